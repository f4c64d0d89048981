/*
 * Runnable that, on each run, adds b to Connection.e and then calls one static Connection method
 * with c and the value from c.a.getValue(): selector 0 calls c, 1 calls d, and any other value
 * calls h.
 */
package com.microsoft.cognitiveservices.speech;

/**
 * Registers {@link #b} and then runs one of the connection's native calls,
 * chosen by the selector {@link #a}.
 */
public final class a_2 implements Runnable {
  public final int a;
  public final Connection c;
  public final Connection b;

  public a_2(Connection connection, Connection registered, int selector) {
    a = selector;
    c = connection;
    b = registered;
  }

  @Override
  public final void run() {
    switch (a) {
      case 0:
        {
          // The add comes before the call, so b is already in Connection.e if the call throws.
          Connection.e.add(b);
          Connection connection = this.c;
          Connection.c(connection, connection.a.getValue());
          return;
        }
      case 1:
        {
          Connection.e.add(b);
          Connection connection = this.c;
          Connection.d(connection, connection.a.getValue());
          return;
        }
      default:
        {
          Connection.e.add(b);
          Connection connection = this.c;
          Connection.h(connection, connection.a.getValue());
          return;
        }
    }
  }

}
