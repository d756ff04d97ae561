/*
 * Activity that lists what to do when Wi-Fi is not working. It reads the isCaptivePortal flag set
 * through newIntent, chooses a subheader, and lists options as string resource ids, adding a
 * sign-in option only for a captive portal. Tapping an option switches on that same resource id:
 * open Wi-Fi settings, open a web page, or just continue offline. Every option closes the screen
 * afterwards.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrolio.android.common.WebUrlIntentHelper;

import java.util.ArrayList;
import java.util.List;

public final class WifiHelpScreen extends PMDListActivity
{
    private boolean isCaptivePortal;
    /**
     * Holds string resource ids. Each id is both the row text and the key the click handler
     * switches on.
     */
    List<Integer> optionList = new ArrayList<>();

    private static class IntentHelperStub {
        boolean isCaptivePortal;
    }

    /**
     * Builds the launch intent, with the flag stored under the key that onCreate reads.
     */
    public static WifiHelpScreenIntentHelper newIntent(Context context, boolean isCaptivePortal) {
        return new WifiHelpScreenIntentHelper(context).withIsCaptivePortal(isCaptivePortal);
    }

    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_help);

        // The key must match WifiHelpScreenIntentHelper's key. A missing extra means not a captive
        // portal.
        isCaptivePortal = getIntent().getBooleanExtra("isCaptivePortal", false);

        { // Initialize UI elements
            TextView subheader = findViewById(R.id.wifi_help_sub_header_label);
            if (subheader != null) {
                if (isCaptivePortal) {
                    subheader.setText(getString(R.string.wifi_help_tos_sub_header));
                } else {
                    subheader.setText(getString(R.string.wifi_help_not_connecting_sub_header));
                }
            }
        }

        populateList();
    }

    protected final void onDestroy()
    {
        super.onDestroy();
    }

    public final void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful)
    {

    }

    /**
     * Only the done button is handled. Clicks from any other view are ignored.
     */
    public final void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.wifi_help_done:
                finish();
                break;
        }
    }

    protected final void populateList()
    {
        // A new list is built each time. Its order is sign-in (captive portal only), turn off
        // Wi-Fi, then continue offline, so a non-captive call gives two rows.
        optionList = new ArrayList<>();
        if (isCaptivePortal) {
            optionList.add(R.string.wifi_help_sign_in);
        }
        optionList.add(R.string.wifi_help_turn_off);
        optionList.add(R.string.wifi_help_continue_offline);

        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.wifi_help_list_item, optionList) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = convertView;
                WifiHelpItemHolder wifiHelpItemHolder;

                // A new row is inflated only when there is no view to recycle. The holder in the
                // tag avoids repeating findViewById.
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.wifi_help_list_item, parent, false);
                    wifiHelpItemHolder = new WifiHelpItemHolder();

                    wifiHelpItemHolder.txtTitle = rowView.findViewById(R.id.wifi_help_item_title);

                    rowView.setTag(wifiHelpItemHolder);
                }
                else {
                    wifiHelpItemHolder = (WifiHelpItemHolder) rowView.getTag();
                }

                // Resolves the stored resource id to its displayed text.
                String optionText = getString(optionList.get(position));
                wifiHelpItemHolder.txtTitle.setText(optionText);

                return rowView;
            }
        };
        this.setListAdapter(adapter);
    }

    static class WifiHelpItemHolder {
        TextView txtTitle;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The item is the Integer resource id placed in optionList.
        Integer wifiHelpOption = (Integer) getListView().getItemAtPosition(position);
        if (wifiHelpOption == null) {
            return;
        }

        switch (wifiHelpOption) {
            case R.string.wifi_help_continue_offline:
                finish();
                break;
            case R.string.wifi_help_turn_off:
                // Opens the system Wi-Fi settings screen and then closes this screen.
                openWifiSettings();
                finish();
                break;
            case R.string.wifi_help_sign_in:
                openWebPage();
                finish();
                break;
        }
    }

    private void openWifiSettings()
    {
        Intent openSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(openSettings);
    }

    private void openWebPage()
    {
        // Opens the fixed sign-in web address through WebUrlIntentHelper.
        WebUrlIntentHelper.startForUrl(this, "http://www.portal.example");
    }

}
