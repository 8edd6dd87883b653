/*
 * Sends a ResultReceiver's overridable calls to an IASResultReceiver held in target. The
 * proxy-prefixed methods reach the ResultReceiver implementations directly. The Handler goes to
 * the superclass, which uses it when proxySend delivers a result.
 */
package com.norvanor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;

public class ResultReceiverProxy extends ResultReceiver{

    private IASResultReceiver target;
    
    public ResultReceiverProxy(IASResultReceiver resultsReceiver, Handler handler)
    {
        super(handler);
        this.target = resultsReceiver;
    }
    
    @Override
    public int describeContents() {
        return target.describeContents();
    }
    
    public int proxyDescribeContents()
    {
        return super.describeContents();
    }

    @Override
    public void send(int resultCode, Bundle resultData) {
        target.send(resultCode, resultData);
    }
    
    public void proxySend(int resultCode, Bundle resultData)
    {
        super.send(resultCode, resultData);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        target.writeToParcel(out, flags);
    }
    
    public void proxyWriteToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // For an in-process receiver, a proxySend call arrives here through the superclass, so the
        // result still reaches target.
        target.onReceiveResult(resultCode, resultData);
    }
    
    public void proxyOnReceiveResult(int resultCode, Bundle resultData)
    {
        super.onReceiveResult(resultCode, resultData);
    }
    
    public IASResultReceiver getTarget()
    {
        return this.target;
    }
    
    
    
}
