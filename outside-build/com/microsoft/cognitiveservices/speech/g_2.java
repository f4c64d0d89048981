/*
 * Callable whose call creates a one-element result array and a synthesis.SynthesisResultHandler
 * built from a code, this and that array, passes the handler with c to SpeechSynthesizer.v, and
 * returns the array's first element. Selectors 0 to 3 use codes 21 to 24 and a
 * SpeechSynthesisResult array; any other selector uses code 25 and a SynthesisVoicesResult array.
 */
package com.microsoft.cognitiveservices.speech;

import java.util.concurrent.Callable;

/**
 * Runs one of the synthesizer's synchronous operations, chosen by the
 * selector {@link #a}, and returns its result.
 */
public final class g_2 implements Callable {
  public final int a;
  public final SpeechSynthesizer d;
  public final String b;
  public final SpeechSynthesizer c;

  public g_2(SpeechSynthesizer owner, String text, SpeechSynthesizer synthesizer, int selector) {
    a = selector;
    d = owner;
    b = text;
    c = synthesizer;
  }

  @Override
  public final java.lang.Object call() {
    switch (a) {
      case 0:
        {
          // The array is an out-parameter for the handler; it is read right after v returns, so if
          // nothing was stored by then, call returns null.
          SpeechSynthesisResult[] resultArray = new SpeechSynthesisResult[1];
          // Passing this gives the handler the public fields d, b and c.
          synthesis.SynthesisResultHandler resultHandler = new synthesis.SynthesisResultHandler(21, this, resultArray);
          SpeechSynthesizer.v(c, resultHandler);
          return resultArray[0];
        }
      case 1:
        {
          SpeechSynthesisResult[] resultArray = new SpeechSynthesisResult[1];
          synthesis.SynthesisResultHandler resultHandler = new synthesis.SynthesisResultHandler(22, this, resultArray);
          SpeechSynthesizer.v(c, resultHandler);
          return resultArray[0];
        }
      case 2:
        {
          SpeechSynthesisResult[] resultArray = new SpeechSynthesisResult[1];
          synthesis.SynthesisResultHandler resultHandler = new synthesis.SynthesisResultHandler(23, this, resultArray);
          SpeechSynthesizer.v(c, resultHandler);
          return resultArray[0];
        }
      case 3:
        {
          SpeechSynthesisResult[] resultArray = new SpeechSynthesisResult[1];
          synthesis.SynthesisResultHandler resultHandler = new synthesis.SynthesisResultHandler(24, this, resultArray);
          SpeechSynthesizer.v(c, resultHandler);
          return resultArray[0];
        }
      default:
        {
          SynthesisVoicesResult[] resultArray = new SynthesisVoicesResult[1];
          synthesis.SynthesisResultHandler resultHandler = new synthesis.SynthesisResultHandler(25, this, resultArray);
          SpeechSynthesizer.v(c, resultHandler);
          return resultArray[0];
        }
    }
  }

}
