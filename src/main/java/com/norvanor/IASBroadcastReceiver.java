/*
 * Abstract receiver base that is not itself a BroadcastReceiver: subclasses implement onReceive,
 * and the ordered-broadcast helpers (result code, data, extras, abort flag, debug flag, ordered
 * hint, peekService) work on the real BroadcastReceiver stored by setBroadcastReceiverProxy. Each
 * helper dereferences proxyReceiver, so calling one before that setter throws
 * NullPointerException.
 */
package com.norvanor;

public abstract class IASBroadcastReceiver {

    /**
     * The platform receiver whose result and abort state the helpers read and write;
     * getBroadcastReceiver exposes it.
     */
    private android.content.BroadcastReceiver proxyReceiver;

    public void setBroadcastReceiverProxy(android.content.BroadcastReceiver proxyReceiver)
    {
        this.proxyReceiver = proxyReceiver;

    }

    public abstract void onReceive(android.content.Context context, android.content.Intent intent);


    /**
     * Abort and result calls change the state of the broadcast that the real receiver is handling,
     * so they only matter while that receiver is in its own onReceive.
     */
    public final void abortBroadcast()
    {
        this.proxyReceiver.abortBroadcast();
    }
    public final void clearAbortBroadcast()
    {
        this.proxyReceiver.clearAbortBroadcast();
    }
    public final boolean getAbortBroadcast()
    {
        return this.proxyReceiver.getAbortBroadcast();
    }
    public final boolean getDebugUnregister()
    {
        return this.proxyReceiver.getDebugUnregister();
    }
    public final int getResultCode()
    {
        return this.proxyReceiver.getResultCode();
    }
    public final String getResultData()
    {
        return this.proxyReceiver.getResultData();
    }
    public final android.os.Bundle getResultExtras(boolean makeMap)
    {
        return this.proxyReceiver.getResultExtras(makeMap);
    }
    /**
     * Unlike the other helpers this one is not final, so a subclass may change how an
     * already-running service is looked up.
     */
    public android.os.IBinder peekService(android.content.Context myContext, android.content.Intent service)
    {
        return this.proxyReceiver.peekService(myContext,service);
    }
    public final void setDebugUnregister(boolean debug)
    {
        this.proxyReceiver.setDebugUnregister(debug);
    }
    public final void setOrderedHint(boolean isOrdered)
    {
        this.proxyReceiver.setOrderedHint(isOrdered);
    }
    public final void setResult(int code, String data, android.os.Bundle extras)
    {
        this.proxyReceiver.setResult(code,data,extras);
    }
    public final void setResultCode(int code)
    {
        this.proxyReceiver.setResultCode(code);
    }
    public final void setResultData(String data)
    {
        this.proxyReceiver.setResultData(data);
    }
    public final void setResultExtras(android.os.Bundle extras)
    {
        this.proxyReceiver.setResultExtras(extras);
    }

    public android.content.BroadcastReceiver getBroadcastReceiver()
    {
        return proxyReceiver;
    }

}
