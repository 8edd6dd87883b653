/*
 * A Parcelable result receiver that builds a ResultReceiverProxy around itself and a Handler, then
 * forwards parceling, send and onReceiveResult to it. getProxy exposes that proxy to code that
 * needs the underlying object.
 */
package com.norvanor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class IASResultReceiver implements Parcelable {

    private ResultReceiverProxy proxy;
    public IASResultReceiver(Handler handler) {
         // Passing this gives the proxy a reference back to this receiver along with the handler.
         proxy = new ResultReceiverProxy(this, handler);
    }

    @Override
    public int describeContents() {
        return proxy.proxyDescribeContents();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        proxy.proxyWriteToParcel(out,flags);
    }
    public void send(int resultCode, Bundle resultData)
    {
        proxy.proxySend(resultCode,resultData);
    }
    /**
     * The base version forwards to the proxy; a subclass that overrides it replaces that call.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        proxy.proxyOnReceiveResult(resultCode,resultData);
    }
    public ResultReceiverProxy getProxy()
    {
        return proxy;
    }
}
