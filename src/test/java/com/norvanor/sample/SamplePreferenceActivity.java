/*
 * Preference activity that builds its screen in code with a single check box keyed sound. It logs
 * true when findPreference("sound") returns that same object, which shows that lookups reach the
 * screen it set.
 */
package com.norvanor.sample;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.norvanor.IASPreferenceActivity;

public class SamplePreferenceActivity extends IASPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        CheckBoxPreference sound = new CheckBoxPreference(getActivity());
        sound.setKey("sound");
        screen.addPreference(sound);
        setPreferenceScreen(screen);
        Events.add("preference " + (findPreference("sound") == sound));
    }
}
