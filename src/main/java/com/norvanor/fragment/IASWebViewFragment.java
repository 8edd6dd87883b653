package com.norvanor.fragment;

import android.webkit.WebViewFragment;

import com.norvanor.IASActivity;
import com.norvanor.ProxyEnvironment;

/**
 * Replacement for android.webkit.WebViewFragment which properly handles calls to 
 * getActivity().
 *
 */
public class IASWebViewFragment extends WebViewFragment {

	/**
	 * @return An activity which has been installed into the shell
	 */
	public final IASActivity getIASActivity(){
		// getActivity() is null while the fragment is not attached, and that null goes straight to
		// ProxyEnvironment.
		return ProxyEnvironment.getTargetActivity(getActivity());
	}	
	
}
