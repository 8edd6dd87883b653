/*
 * Supplies the proxy's lifecycle callbacks. One application callback and one activity callback are
 * created with the factory, and every call returns the same instances. Service, content provider
 * and receiver callbacks are not provided and come back as null.
 */
package com.norvanor.devappsdirect.callbacks;

import com.norvanor.callbacks.ContentProviderLifecycleCallback;
import com.norvanor.callbacks.ReceiverLifecycleCallback;
import com.norvanor.callbacks.ServiceLifecycleCallback;

public class LifecycleCallbackFactory implements com.norvanor.callbacks.LifecycleCallbackFactory{
	
	private ApplicationLifecycleCallback appCallback;
	private ActivityLifecycleCallback activityCallback;
	
	public LifecycleCallbackFactory()
	{
		appCallback=new ApplicationLifecycleCallback();
		activityCallback = new ActivityLifecycleCallback();
	}
	

	@Override
	public com.norvanor.callbacks.ActivityLifecycleCallback getActivityLifecycleCallback() {
		return activityCallback;
	}

	@Override
	public ServiceLifecycleCallback getServiceLifecycleCallback() {
		// Null here means this factory offers no service hooks, and the same holds for providers
		// and receivers below.
		return null;
	}

	@Override
	public com.norvanor.callbacks.ApplicationLifecycleCallback getApplicationLifecycleCallback() {
		return appCallback;
	}

	@Override
	public ContentProviderLifecycleCallback getContentProviderLifecycleCallback() {
		return null;
	}

	@Override
	public ReceiverLifecycleCallback getReceiverLifecycleCallback() {
		return null;
	}
}
