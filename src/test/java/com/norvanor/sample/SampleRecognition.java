/*
 * Recognition service of the demo that logs its creation and each start of listening; cancel and
 * stop do nothing.
 */
package com.norvanor.sample;

import android.content.Intent;
import android.speech.RecognitionService;

import com.norvanor.IASRecognitionService;

public class SampleRecognition extends IASRecognitionService {
    @Override
    public void onCreate() {
        Events.add("recognition created");
    }

    @Override
    protected void onCancel(RecognitionService.Callback listener) {
    }

    @Override
    protected void onStartListening(Intent recognizerIntent, RecognitionService.Callback listener) {
        Events.add("listening");
    }

    @Override
    protected void onStopListening(RecognitionService.Callback listener) {
    }
}
