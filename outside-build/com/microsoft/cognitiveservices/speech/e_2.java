/*
 * Callable whose call builds a RecognitionActionTask from itself and a code, 25 for selector 0, 26
 * for 1 and 28 for any other value, and hands it to b.doAsyncRecognitionAction.
 */
package com.microsoft.cognitiveservices.speech;

import recognition.RecognitionActionTask;

import java.util.concurrent.Callable;

/**
 * Starts one of the recognizer's asynchronous recognition actions,
 * chosen by the selector {@link #a}.
 */
public final class e_2 implements Callable {
  public final int a;
  public final SpeechRecognizer c;
  public final SpeechRecognizer b;

  public e_2(SpeechRecognizer recognizer, SpeechRecognizer target, int selector) {
    a = selector;
    c = recognizer;
    b = target;
  }

  @Override
  public final java.lang.Object call() {
    switch (a) {
      case 0:
        {
          RecognitionActionTask task = new RecognitionActionTask(this, 25);
          b.doAsyncRecognitionAction(task);
          // call always returns null, so a Future around it yields null as soon as
          // doAsyncRecognitionAction returns.
          return null;
        }
      case 1:
        {
          RecognitionActionTask task = new RecognitionActionTask(this, 26);
          b.doAsyncRecognitionAction(task);
          return null;
        }
      default:
        {
          RecognitionActionTask task = new RecognitionActionTask(this, 28);
          b.doAsyncRecognitionAction(task);
          return null;
        }
    }
  }

}
