package com.norvanor.fragment;

import android.app.Fragment;

import com.norvanor.IASActivity;
import com.norvanor.ProxyEnvironment;

/**
 * Replacement for android.app.Fragment which properly handles calls to getActivity().
 *
 */
public class IASFragment extends Fragment {

	/**
	 * @return An activity which has been installed into the shell
	 */
	public final IASActivity getIASActivity(){
		// getActivity() is null while the fragment is not attached, and that null is passed on to
		// ProxyEnvironment.
		return ProxyEnvironment.getTargetActivity(getActivity());
	}	
	
}
