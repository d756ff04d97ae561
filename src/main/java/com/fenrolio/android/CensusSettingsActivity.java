package com.fenrolio.android;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.sync.SyncFetchIntentService;

import java.util.List;

public class CensusSettingsActivity extends SettingsActivity {

    /**
     * Main method to launch this activity.
     * 
     * @param caller   the context from which this method is being called
     * @return  IntentHelper object to configure the intent and/or launch the activity from the caller.
     */

    public static ActivityIntentHelper<ActivityIntentHelper> newIntent(Context caller) {
        return new ActivityIntentHelper<>(caller, CensusSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        TextView tv = (TextView) findViewById(R.id.settings_layout_title);
        tv.setText("Filters");
        getFragmentManager().beginTransaction().add(R.id.settings_content, new CensusSettingsFragment()).commit();
    }

    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> dataTypes, boolean wasSuccessful) {
        CensusSettingsFragment fragment = null;
        // rebuild the filters fragment if any of the data types it depends on changed
        boolean fetch = false;

        for (int dataType : dataTypes) {
            // The listed codes are compared as given, and any one of them is enough. The wasSuccessful
            // flag is not considered.
            if (dataType == SyncFetchIntentService.DATABASE_PREFERENCES || dataType == SyncFetchIntentService.DATABASE_TEMPLATES
                    || dataType == SyncFetchIntentService.DATABASE_LOCATIONS || dataType == SyncFetchIntentService.DATABASE_PROFILES
                    || dataType == SyncFetchIntentService.DATABASE_GROUPS) {
                fetch = true;
                break;
            }
        }

        if (fetch) {
            // Only a CensusSettingsFragment in settings_content is refreshed; anything else there
            // is left alone.
            Fragment currentFragment = getActivity().getFragmentManager().findFragmentById(R.id.settings_content);
            if (currentFragment instanceof CensusSettingsFragment) {
                fragment = (CensusSettingsFragment) currentFragment;
                // Replacing the fragment with a new instance in one transaction rebuilds all filter
                // entries. Allowing state loss keeps the commit from throwing if
                // state was already saved.
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.replace(R.id.settings_content, new CensusSettingsFragment());
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Both exits, back and done, send the filter-change broadcast before the activity goes
        // away.
        UserPreferencesManager.getCensusFilterChangeBroadcastIntent().sendBroadcast(getApplicationContext());
        super.onBackPressed();
    }
    
    
    public final void onClick(View v) {
        switch(v.getId()) {
            case R.id.settings_done:
                UserPreferencesManager.getCensusFilterChangeBroadcastIntent().sendBroadcast(getApplicationContext());
                finish();
                break;
            default:
                // Only the done button is handled here; SettingsActivity wires its own views.
                break;
        }
    }
    
}
