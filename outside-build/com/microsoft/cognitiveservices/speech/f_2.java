/*
 * Runnable that, on each run, adds b to the static set SpeechSynthesizer.g, reads the handle field
 * b of that same object, and passes c with that handle to one of eight static SpeechSynthesizer
 * methods picked by selector a. The value each method returns goes to Contracts.throwIfFail, and
 * the cases differ only in which method they call.
 */
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.util.Contracts;
import com.microsoft.cognitiveservices.speech.util.SafeHandle;

import java.util.Set;

/**
 * Registers {@link #b} and then runs one of the synthesizer's native calls,
 * chosen by the selector {@link #a}.
 */
public final class f_2 implements Runnable {
  public final int a;
  public final SpeechSynthesizer c;
  public final SpeechSynthesizer b;

  public f_2(SpeechSynthesizer synthesizer, SpeechSynthesizer registered, int selector) {
    a = selector;
    c = synthesizer;
    b = registered;
  }

  @Override
  public final void run() {
    // Selector 0 calls h, 1 calls j, 2 calls l, 3 calls n, 4 calls u, 5 calls B, 6 calls c, and
    // every other value, negative ones included, calls d.
    switch (a) {
      case 0:
        {
          Set instances = SpeechSynthesizer.g;
          SpeechSynthesizer target = this.b;
          // The add comes before the call, so b is already in g when the call fails and
          // throwIfFail throws.
          instances.add(target);
          // The handle is taken from b while c is passed as the first argument; when both refer to
          // one synthesizer, that is its own handle.
          SafeHandle handle = target.b;
          Contracts.throwIfFail(SpeechSynthesizer.h(c, handle));
          return;
        }
      case 1:
        {
          Set instances = SpeechSynthesizer.g;
          SpeechSynthesizer target = this.b;
          instances.add(target);
          SafeHandle handle = target.b;
          Contracts.throwIfFail(SpeechSynthesizer.j(c, handle));
          return;
        }
      case 2:
        {
          Set instances = SpeechSynthesizer.g;
          SpeechSynthesizer target = this.b;
          instances.add(target);
          SafeHandle handle = target.b;
          Contracts.throwIfFail(SpeechSynthesizer.l(c, handle));
          return;
        }
      case 3:
        {
          Set instances = SpeechSynthesizer.g;
          SpeechSynthesizer target = this.b;
          instances.add(target);
          SafeHandle handle = target.b;
          Contracts.throwIfFail(SpeechSynthesizer.n(c, handle));
          return;
        }
      case 4:
        {
          Set instances = SpeechSynthesizer.g;
          SpeechSynthesizer target = this.b;
          instances.add(target);
          SafeHandle handle = target.b;
          Contracts.throwIfFail(SpeechSynthesizer.u(c, handle));
          return;
        }
      case 5:
        {
          Set instances = SpeechSynthesizer.g;
          SpeechSynthesizer target = this.b;
          instances.add(target);
          SafeHandle handle = target.b;
          Contracts.throwIfFail(SpeechSynthesizer.B(c, handle));
          return;
        }
      case 6:
        {
          Set instances = SpeechSynthesizer.g;
          SpeechSynthesizer target = this.b;
          instances.add(target);
          SafeHandle handle = target.b;
          Contracts.throwIfFail(SpeechSynthesizer.c(c, handle));
          return;
        }
      default:
        {
          Set instances = SpeechSynthesizer.g;
          SpeechSynthesizer target = this.b;
          instances.add(target);
          SafeHandle handle = target.b;
          Contracts.throwIfFail(SpeechSynthesizer.d(c, handle));
          return;
        }
    }
  }

}
