package com.norvanor.fragment;

import android.preference.PreferenceFragment;

import com.norvanor.IASActivity;
import com.norvanor.ProxyEnvironment;

/**
 * Replacement for android.preference.PreferenceFragment which 
 * properly handles calls to getActivity().
 *
 */
public class IASPreferenceFragment extends PreferenceFragment {

	/**
	 * @return An activity which has been installed into the shell
	 */
	public final IASActivity getIASActivity(){
		// getActivity() is null while the fragment is not attached, and that null goes straight to
		// ProxyEnvironment.
		return ProxyEnvironment.getTargetActivity(getActivity());
	}	
	
}
