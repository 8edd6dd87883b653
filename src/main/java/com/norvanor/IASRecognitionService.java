/*
 * Abstract speech-recognition service base: setServiceProxy stores a RecognitionServiceProxy both
 * in IASService and, typed as android.speech.RecognitionService, here, so onBind can hand binding
 * to it. Subclasses implement the cancel, start-listening and stop-listening callbacks.
 */
package com.norvanor;

public abstract class IASRecognitionService extends IASService {
    /**
     * Hides the inherited service field with one typed as RecognitionService, which onBind uses.
     */
    private android.speech.RecognitionService service;

    /**
     * Sets the {@link com.norvanor.RecognitionServiceProxy} that backs this service.
     */
    public void setServiceProxy(RecognitionServiceProxy service){
        super.setServiceProxy(service);
        this.service = service;
    }

    /**
     * Final, so subclasses cannot replace the binder the real recognition service returns.
     */
    public final android.os.IBinder onBind( android.content.Intent intent)
    {
        return this.service.onBind(intent);
    }

    protected abstract void onCancel( android.speech.RecognitionService.Callback listener);

    protected abstract void onStartListening( android.content.Intent recognizerIntent,  android.speech.RecognitionService.Callback listener);

    protected abstract void onStopListening( android.speech.RecognitionService.Callback listener);
    public static final String SERVICE_INTERFACE = "android.speech.RecognitionService";
    public static final String SERVICE_META_DATA = "android.speech";
}
