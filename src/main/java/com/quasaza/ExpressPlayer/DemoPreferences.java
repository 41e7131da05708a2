package com.quasaza.ExpressPlayer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Settings screen started from DemoActivity's options menu; its values land in the default shared preferences.
public class DemoPreferences extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
