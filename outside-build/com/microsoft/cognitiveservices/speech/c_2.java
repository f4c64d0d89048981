/*
 * Runnable that, on each run, adds b to the set KeywordRecognizer.d, reads b.a.getValue(), and
 * passes c with that value to KeywordRecognizer.c when selector a is 0, or to KeywordRecognizer.d
 * for any other selector, giving the result to Contracts.throwIfFail.
 */
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.util.Contracts;

import java.util.Set;

/**
 * Registers {@link #b} and then runs one of the recognizer's native calls,
 * chosen by the selector {@link #a}.
 */
public final class c_2 implements Runnable {
  public final int a;
  public final KeywordRecognizer c;
  public final KeywordRecognizer b;

  public c_2(KeywordRecognizer recognizer, KeywordRecognizer registered, int selector) {
    a = selector;
    c = recognizer;
    b = registered;
  }

  @Override
  public final void run() {
    switch (a) {
      case 0:
        {
          Set instances = KeywordRecognizer.d;
          KeywordRecognizer target = this.b;
          instances.add(target);
          // Unlike a_2, the value is read from b, the object just added, not from c.
          long value = target.a.getValue();
          Contracts.throwIfFail(KeywordRecognizer.c(c, value));
          return;
        }
      default:
        {
          Set instances = KeywordRecognizer.d;
          KeywordRecognizer target = this.b;
          instances.add(target);
          long value = target.a.getValue();
          Contracts.throwIfFail(KeywordRecognizer.d(c, value));
          return;
        }
    }
  }

}
