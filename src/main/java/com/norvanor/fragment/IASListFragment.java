package com.norvanor.fragment;

import android.app.ListFragment;

import com.norvanor.IASActivity;
import com.norvanor.ProxyEnvironment;

/**
 * Replacement for android.app.ListFragment which properly handles calls 
 * to getActivity().
 *
 */
public class IASListFragment extends ListFragment {

	/**
	 * @return An activity which has been installed into the shell
	 */
	public final IASActivity getIASActivity(){
		// getActivity() is null while the fragment is not attached, and that null is passed on to
		// ProxyEnvironment.
		return ProxyEnvironment.getTargetActivity(getActivity());
	}	
	
}
