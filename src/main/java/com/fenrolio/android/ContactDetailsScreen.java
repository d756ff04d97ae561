/*
 * Shows one contact's details from the contact carried in its launch intent, and closes at once if
 * that contact is missing or has a blank name. onCreate fills in the name, the provider marker,
 * the practice names and the message row, then calls showHideCallButtons. That method runs again
 * whenever a sync reports downloaded preference changes. onClick dispatches taps by view id, and
 * the call rows start the call service, open the call screen and record an analytics event.
 */
package com.fenrolio.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrolio.android.analytics.CallingEvents;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.UserPreferencesManager;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.sync.SyncFetchIntentService;
import com.fenrolio.android.video.CallService;
import com.fenrolio.android.video.activity.CallActivity;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class ContactDetailsScreen extends PMDActivity {

    /**
     * Set once in onCreate from the intent and read by every later handler; onResume still allows
     * for it being null.
     */
    Contact contact;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.contact_details_screen);

        ContactDetailsScreenIntentHelper helper = new ContactDetailsScreenIntentHelper(getIntent());
        contact = helper.getContact();
        // isBlank treats null, empty and whitespace-only names alike, and the return stops the
        // setup below from using a contact that isn't there.
        if (contact == null || StringUtils.isBlank(contact.getName())) {
            finish();
            return;
        }

        TextView contactNameTextView = (TextView)findViewById(R.id.contact_details_contact_name);
        // Each view lookup is null-checked, so a layout without one of these ids just skips that
        // piece.
        if (contactNameTextView != null) {
            contactNameTextView.setText(contact.getName());
        }

        if (contact.isProvider()) {
            View isProviderTextView = findViewById(R.id.contact_details_is_provider);
            if (isProviderTextView != null) {
                isProviderTextView.setVisibility(View.VISIBLE);
            }
        }

        // Visibility is only ever set to VISIBLE here, so disabling messaging leaves the row as
        // the layout declares it.
        if (!helper.getDisableMessaging()) {
            View messaingLayoutView = findViewById(R.id.contact_details_message_layout);
            if (messaingLayoutView != null) {
                messaingLayoutView.setVisibility(View.VISIBLE);
            }
        }

        if (!StringUtils.isBlank(contact.getPracticeNames(true))) {
            TextView practiceNamesTextView = (TextView)findViewById(R.id.contact_details_practice_names);
            if (practiceNamesTextView != null) {
                // Practice names are capped at 300 characters; a 350-character string shows its
                // first 297 characters followed by "...".
                practiceNamesTextView.setText(StringUtils.abbreviate(contact.getPracticeNames(true), 300));
                practiceNamesTextView.setVisibility(View.VISIBLE);
            }
        }

        showHideCallButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The literal "null" placeholders keep the log line well formed when no contact was
        // loaded.
        String contactId = contact == null ? "null" : Long.toString(contact.getId());
        String messagingId = contact == null ? "null" : contact.getMessagingId();

        Singletons.getLogger().debug("ContactDetailsScreen", String.format("Resuming. ContactID=%s MessagingId=%s", contactId, messagingId));
    }

    /**
     * Ids other than the three rows fall through the switch and do nothing.
     */
    public final void onClick(View view) {
        Bundle extras = new Bundle();

        switch (view.getId()) {
            case R.id.contact_details_message_layout:
                // The single contact's id is passed as a one-element recipient array.
                ComposeSingleMessageScreen.newIntent(this).
                        withProfileIds(new long[] {contact.getId()}).
                        startActivity(this);
                break;

            case R.id.contact_details_call_layout:
                placeCall(contact, false);
                break;

            case R.id.contact_details_video_call_layout:
                placeCall(contact, true);
                break;
        }
    }

    /**
     * The call service is started in the foreground before the call screen opens, and then the
     * voice or video analytics event is logged with the contact-details source.
     */
    private void placeCall(Contact contact, boolean video) {
        CallService.newPlaceCallIntent(this, contact)
                .asVideo(video)
                .startForegroundService(this);

        CallActivity.newIntent(this).startActivity(this);

        if (video) {
            Singletons.getAnalyticsManager().getEvents().calling().placedVideoCall(CallingEvents.Source.CONTACT_DETAILS);
        } else {
            Singletons.getAnalyticsManager().getEvents().calling().placedVoiceCall(CallingEvents.Source.CONTACT_DETAILS);
        }
    }

    @Override
    public final void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful) {
        // The call buttons are re-evaluated only when the downloaded data types include
        // preferences, and wasSuccessful is not consulted.
        if (datatypes.contains(Integer.valueOf(SyncFetchIntentService.DATABASE_PREFERENCES))) {
            showHideCallButtons();
        }
    }

    /**
     * Both call rows always move together. They are shown only when the contact is not a pending
     * invite and calling is enabled in user preferences, and otherwise set to GONE, so a later
     * preference change can hide rows shown earlier.
     */
    private void showHideCallButtons() {
        View videoCallView = findViewById(R.id.contact_details_video_call_layout);
        View voiceCallView = findViewById(R.id.contact_details_call_layout);

        if (!contact.isPendingInvite() && UserPreferencesManager.voiceAndVideoCallingEnabled(getApplicationContext())) {
            if (videoCallView != null) {
                videoCallView.setVisibility(View.VISIBLE);
            }

            if (voiceCallView != null) {
                voiceCallView.setVisibility(View.VISIBLE);
            }
        } else {
            if (videoCallView != null) {
                videoCallView.setVisibility(View.GONE);
            }

            if (voiceCallView != null) {
                voiceCallView.setVisibility(View.GONE);
            }
        }
    }

    private static class IntentHelperStub {
        Contact contact;
        boolean disableMessaging;
    }

    /**
     * The built intent carries only the contact, so messaging stays enabled unless
     * withDisableMessaging is chained on the result.
     */
    public static ContactDetailsScreenIntentHelper newIntent(Context context, Contact contact) {
        return new ContactDetailsScreenIntentHelper(context).
                withContact(contact);
    }
}
