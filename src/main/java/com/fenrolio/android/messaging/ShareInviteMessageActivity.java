/*
 * Shows a screen that asks the user to send an invite message to a set of contacts, with cancel,
 * copy and share actions. A caller builds the launch intent through IntentHelper or newIntent,
 * which store the contact list and two string resource ids as extras. onCreate reads them back
 * through the same helper, removes patient contacts, and finishes at once if either text is empty
 * or no contacts remain. Share first opens an SMS app addressed to the remaining phone numbers,
 * then falls back to a generic plain-text share, and shows a failure toast only when that fallback
 * also cannot be launched.
 */
package com.fenrolio.android.messaging;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.fenrolio.android.PMDActivity;
import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;
import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;

public class ShareInviteMessageActivity extends PMDActivity {
    /**
     * Intent extra keys shared by IntentHelper's setters and getters; each pair must use the same
     * key.
     */
    private static class Extras {
        static final String INVITED_CONTACTS = "invitedContacts";
        static final String INVITE_TEXT = "inviteText";
        static final String PROMPT_TEXT = "promptText";
    }

    /**
     * The Context constructor builds a new intent aimed at this activity, while the Intent
     * constructor wraps a received intent so the getters can read it.
     */
    public static class IntentHelper extends ActivityIntentHelper<IntentHelper> {
        public IntentHelper(Context context) {
            super(context, ShareInviteMessageActivity.class);
        }

        protected IntentHelper(Intent intent) {
            super(intent);
        }

        @Override
        public void startActivity(Context context) {
            super.startActivity(context);
        }

        /**
         * A null list removes any earlier contacts extra, so getInvitedContacts then yields an
         * empty list.
         */
        public IntentHelper withInvitedContacts(List<InvitedContact> invitedContacts) {
            if (invitedContacts != null) {
                // putParcelableArrayListExtra requires an ArrayList
                ArrayList<InvitedContact> arrayList = new ArrayList<>(invitedContacts);
                getIntent().putParcelableArrayListExtra(Extras.INVITED_CONTACTS, arrayList);
            } else {
                getIntent().removeExtra(Extras.INVITED_CONTACTS);
            }
            return this;
        }

        /**
         * Never returns null: an absent extra becomes a new empty list, which onCreate may still
         * modify through removePatients.
         */
        public List<InvitedContact> getInvitedContacts() {
            ArrayList<InvitedContact> invitedContacts = getIntent().getParcelableArrayListExtra(Extras.INVITED_CONTACTS);
            return (invitedContacts != null) ? invitedContacts : new ArrayList<>(0);
        }

        /**
         * Stores the string resource id, not the text; getInviteText resolves it against a Context
         * when read.
         */
        public IntentHelper withInviteText(int inviteTextId) {
            getIntent().putExtra(Extras.INVITE_TEXT, inviteTextId);
            return this;
        }

        public String getInviteText(Context context) {
            final int inviteTextId = getIntent().getIntExtra(Extras.INVITE_TEXT, 0);
            return context.getString(inviteTextId);
        }

        public IntentHelper withPromptText(int promptTextId) {
            getIntent().putExtra(Extras.PROMPT_TEXT, promptTextId);
            return this;
        }

        public String getPromptText(Context context) {
            final int promptTextId = getIntent().getIntExtra(Extras.PROMPT_TEXT, 0);
            return context.getString(promptTextId);
        }
    }

    /**
     * The ids here must exist in the layout set in onCreate, because binding throws on any missing
     * view.
     */
    static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {
        @BindView(R.id.activity_shareInviteMessage_title) TextView title;
        @BindView(R.id.activity_shareInviteMessage_prompt) TextView prompt;
        @BindView(R.id.activity_shareInviteMessage_cancel) View cancel;
        @BindView(R.id.activity_shareInviteMessage_share) View share;
        @BindView(R.id.activity_shareInviteMessage_copy) View copy;

        public ViewHolder(Activity activity) {
            super(activity);
        }
    }

    /**
     * Chains the three setters; a null contact list leaves no contacts extra on the intent.
     */
    public static IntentHelper newIntent(Context context, List<InvitedContact> invitedContacts,
                                         int inviteText, int promptText) {
        return new IntentHelper(context)
                .withInvitedContacts(invitedContacts)
                .withInviteText(inviteText)
                .withPromptText(promptText);
    }

    /**
     * Does nothing on data updates; the screen works only from its intent extras.
     */
    @Override
    public void handleDownloadedChangesToDatatype(List<Integer> dataTypes, boolean wasSuccessful) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final IntentHelper intentHelper = new IntentHelper(getIntent());
        final String inviteText = intentHelper.getInviteText(this);
        // Finishing before setContentView means nothing is shown when either text resolves empty.
        if (TextUtils.isEmpty(inviteText)) {
            PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException("Tried to share invites with empty invite text"), "Tried to share invites with empty invite text");
            finish();
            return;
        }

        final String promptText = intentHelper.getPromptText(this);
        if (TextUtils.isEmpty(promptText)) {
            PMDUtils.logErrorOnProdButCrashDebug(new IllegalArgumentException("Tried to share invites with empty prompt text"), "Tried to share invites with empty prompt text");
            finish();
            return;
        }

        final List<InvitedContact> invitedContacts = intentHelper.getInvitedContacts();
        // Patients are removed before the emptiness check, so a list holding only patients also
        // closes the screen.
        removePatients(invitedContacts);
        if (ListUtils.isEmpty(invitedContacts)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_share_invite_message);
        // Touches outside the window do not dismiss it; the user must pick cancel, copy or share.
        setFinishOnTouchOutside(false);
        final ViewHolder viewHolder = new ViewHolder(this);

        int inviteCount = invitedContacts.size();
        if (inviteCount == 0) {
            inviteCount = 1;
        }
        // The plural form of the title follows the number of contacts left after patients were
        // removed.
        final String title = getResources().getQuantityString(R.plurals.Invites_InvitePrompt_Title, inviteCount);
        viewHolder.title.setText(title);
        viewHolder.prompt.setText(promptText);

        viewHolder.cancel.setOnClickListener(v -> finish());
        // Copy places the text on the clipboard, confirms with a toast and then closes the screen.
        viewHolder.copy.setOnClickListener(v -> {
            copyInviteTextToClipboard(inviteText);
            Toast.makeText(ShareInviteMessageActivity.this, R.string.Invites_InvitePrompt_CopyConfirmation, Toast.LENGTH_SHORT).show();
            finish();
        });
        // Tries the addressed SMS intent first, then a generic text share; the screen stays open
        // with a failure toast only when both return false.
        viewHolder.share.setOnClickListener(v -> {
            if (trySharingInviteTextMessage(inviteText, invitedContacts)) {
                finish();
            } else if (trySharingInviteAsText(inviteText)) {
                finish();
            } else {
                Toast.makeText(ShareInviteMessageActivity.this, R.string.Invites_InvitePrompt_ShareFailure, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns false without launching anything when there are no contacts or no non-patient phone
     * numbers, so the caller falls back to a generic share.
     */
    private boolean trySharingInviteTextMessage(String inviteText, List<InvitedContact> invitedContacts) {
        if (ListUtils.isEmpty(invitedContacts)) {
            return false;
        }

        final String phoneNumberUri = buildPhoneNumberUri(invitedContacts);
        if (StringUtils.isBlank(phoneNumberUri)) {
            return false;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The message body travels in the sms_body extra while the recipients go in the URI.
        intent.putExtra("sms_body", inviteText);
        intent.setData(Uri.parse("sms:" + phoneNumberUri));

        // Any exception from startActivity, for example when no app handles the sms: scheme, moves
        // on to a second attempt with the same intent and extras but the smsto: scheme.
        try {
            startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }

        // Fallback scheme
        intent.setData(Uri.parse("smsto:" + phoneNumberUri));

        try {
            startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Opens the system share flow for plain text; a launch failure is logged and reported as
     * false.
     */
    private boolean trySharingInviteAsText(String inviteText) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, inviteText);

        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            PMDUtils.logError(e, "Error sharing invite as text");
            return false;
        }
    }

    private void copyInviteTextToClipboard(String inviteText) {
        // The clip carries a localized label alongside the invite text.
        ClipboardManager clipboardManager = getSystemService(ClipboardManager.class);
        clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.Invites_InvitePrompt_ClipboardLabel), inviteText));
    }

    /**
     * Joins the phones of non-patient contacts with semicolons, e.g. phones 111, a patient, then
     * 222 give "111;222"; the first flag keeps a separator off the front, and an empty or
     * all-patient list gives an empty string.
     */
    private String buildPhoneNumberUri(List<InvitedContact> invitedContacts) {
        final StringBuilder builder = new StringBuilder();
        boolean first = true;

        for (InvitedContact invitedContact : invitedContacts) {
            // Patients (type 400) are not added as SMS recipients
            if (invitedContact.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT) {
                continue;
            }

            if (!first) {
                builder.append(";");
            }
            builder.append(invitedContact.getPhone());
            first = false;
        }

        return builder.toString();
    }

    /**
     * Removes patient contacts from the given list in place; removing through the ListIterator
     * avoids the ConcurrentModificationException that removing inside a for-each loop would raise.
     */
    private void removePatients(List<InvitedContact> invitedContacts) {
        if (ListUtils.isEmpty(invitedContacts)) {
            return;
        }

        final ListIterator<InvitedContact> invitedContactsIter = invitedContacts.listIterator();
        while (invitedContactsIter.hasNext()) {
            final InvitedContact contact = invitedContactsIter.next();
            if (contact.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT) {
                invitedContactsIter.remove();
            }
        }
    }
}
