/*
 * Fragment that, on each resume, logs the simple class name of the activity returned by
 * getIASActivity.
 */
package com.norvanor.sample;

import com.norvanor.fragment.IASFragment;

public class SampleFragment extends IASFragment {
    @Override
    public void onResume() {
        super.onResume();
        Events.add("fragment in " + getIASActivity().getClass().getSimpleName());
    }
}
