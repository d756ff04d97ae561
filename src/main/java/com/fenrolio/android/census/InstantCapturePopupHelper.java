/*
 * Drives a long-press quick charge flow for a census patient: if the patient is active and the
 * user may add visits, it looks off the UI thread for today's draft by this user and either offers
 * the duplicate-visit dialog or shows a popup of up to five charges plus More. Tapping a charge,
 * or a picker result passed to onPickChargeResult, builds a VisitCreator prefilled from the last
 * visit, validates it, then commits it or opens the full visit screen. Database work runs via
 * Threading.runDatabaseWork; UI steps are posted back to the UI thread. cleanup releases the
 * charge list subscription.
 */
package com.fenrolio.android.census;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenrolio.android.R;
import com.fenrolio.android.VisitScreen;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.intenthelpers.ActivityStartAdapter;
import com.fenrolio.android.common.observable.TrackedObservable;
import com.fenrolio.android.data.ChargeCode;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.searchablelists.ChargeCodeListActivityIntentHelper;
import com.fenrolio.android.searchablelists.ListActivityFactory;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.ListUtils;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.visits.VisitCreator;
import com.fenrolio.android.visits.VisitHelper;
import com.raizlabs.coreutils.threading.ThreadingUtils;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.LocalDate;

public class InstantCapturePopupHelper {

    /**
     * Reason strings sent with the shownFullVisitScreen analytics event when the flow falls back
     * to the full visit screen.
     */
    public static final String REASON_DIAGNOSES_INVALID = "Diagnoses aren't valid";
    public static final String REASON_NO_DIAGNOSES = "No diagnoses";
    public static final String REASON_FAILED_LOCATION = "Failed location";
    public static final String REASON_MID_LEVEL = "User is a mid-level";
    public static final String REASON_FAILED_EDITS = "Failed edits";
    public static final String REASON_PATIENT_CELL_PHONE_REQUIRED = "Patient cell phone required";
    public static final String REASON_PULL_FORWARD_EDITS = "Pull Forward Edits";

    /**
     * Observed from construction so getQuickCharges can read the latest charge list synchronously
     * through getLast; cleanup unsubscribes it.
     */
    private TrackedObservable<List<ChargeCode>> chargeCodeObservable = DatabaseHelper.get().getCharges().observeList();
    /**
     * The most recently shown popup, kept so dismiss can close it; assigned only after
     * showAsDropDown.
     */
    private PopupWindow lastPopup;

    /**
     * Request code for starting the charge picker for a result; the host uses it to route that
     * result to onPickChargeResult.
     */
    private final int chargeRequestCode;

    /**
     * Bundle key under which the patient travels through the charge picker and is read back in
     * onPickChargeResult.
     */
    private static final String KEY_SELECTED_PATIENT = "quickVisit:selectedPatient";

    /**
     * Upper bound on popup charges; [Other] charges are skipped and do not count toward it.
     */
    private static final int MAX_CHARGES = 5;

    public InstantCapturePopupHelper(int chargeRequestCode) {
        this.chargeRequestCode = chargeRequestCode;
    }

    /**
     * For a popup hosted by a Fragment; the charge pick returns to that fragment under
     * chargeRequestCode.
     */
    public void onLongClick(final Patient patient, final View popupAnchor, final long verticalOffset, final Fragment containingFragment) {
        onLongClick(patient, popupAnchor, verticalOffset, ActivityStartAdapter.from(containingFragment, chargeRequestCode));
    }

    /** For a popup hosted directly by an Activity; the charge pick returns to it under chargeRequestCode. */
    public void onLongClick(final Patient patient, final View popupAnchor, final long verticalOffset, final Activity containingActivity) {
        onLongClick(patient, popupAnchor, verticalOffset, ActivityStartAdapter.from(containingActivity, chargeRequestCode));
    }

    /**
     * Both public overloads land here with the host wrapped. The enable check and profile lookup
     * run on the calling thread, and the draft check then moves to database work.
     */
    private void onLongClick(final Patient patient, final View popupAnchor, final long verticalOffset, final ActivityStartAdapter containingHost) {
        final Context context = popupAnchor.getContext();

        if (!isPopupEnabled(patient, context)) {
            return;
        }

        final Profile userProfile = getUserProfile(context);
        // Last name, a comma, then first and middle names, e.g. "Smith, Jane Ann"; the duplicate
        // dialog shows it upper-cased.
        final String title = patient.getLastName(context) + ", " + patient.getFirstAndMiddleName(context);

        // Ensure we are on a non-UI thread
        Threading.runDatabaseWork(new Runnable() {
            @Override
            public void run() {
                // Check for existing draft visits from the current user for today. Refuse to create a quick visit and direct them to where the draft already is.
                final Visit lastVisit = VisitHelper.getLastVisitWithoutExtras(patient.getId(), context);
                LocalDate patientCalendar = PMDUtils.getProfileCalendar();
                // True only when a last visit exists, a profile is loaded, that visit is a draft
                // for this user and it falls on the same profile-calendar day as now; a null
                // profile therefore always leads to the popup.
                final boolean loascc = (lastVisit != null && userProfile != null && lastVisit.isDraftForUser(userProfile.getId()) && PMDUtils.isSameDay(patientCalendar, PMDUtils.getProfileCalendar(lastVisit.getDate())));
                if (loascc) {
                    ThreadingUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each listener method runs from a dialog button; onCreateAnother
                            // opens the full screen with initAsDirty false, unlike the validation
                            // fallbacks.
                            VisitHelper.createDuplicateVisitDialog(context, new VisitHelper.DuplicateVisitDialogListener() {
                                @Override
                                public void onViewExisting(DialogInterface dialog) {
                                    // User wants to view the existing draft visit. Let's do that.
                                    VisitScreen.newIntent(context, patient).withExistingVisit(lastVisit).startActivity(context);
                                }

                                @Override
                                public void onCreateAnother(DialogInterface dialog) {
                                    // User wants to create another visit, despite having created one today
                                    VisitCreator visitCreator = createVisitCreator(patient, context);
                                    showVisitScreen(visitCreator, patient, context, "Duplicate visit", false);
                                }

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // User cancelled out of the dialog and doesn't want to create a duplicate draft nor view the existing one. Dismiss the dialog and
                                    // leave the user on the current screen.
                                    dialog.cancel();
                                }
                            }).setTitle(title.toUpperCase()).show();
                        }
                    });
                } else {
                    // No draft from today, so show the popup
                    Threading.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPopup(patient, title, popupAnchor, verticalOffset, containingHost);
                        }
                    });
                }
            }
        });

        // Preload the charge groupings data
        Singletons.getChargeGroupingsManager().prepAsync(context);
    }

    /**
     * Does nothing when no popup is tracked; clearing the field keeps a second call from
     * dismissing the same window again.
     */
    public void dismiss() {
        if (lastPopup != null) {
            lastPopup.dismiss();
            lastPopup = null;
        }
    }

    /**
     * Runs on the UI thread. Hides the keyboard, fills the popup with quick charges, sizes it to
     * the screen and shows it at the anchor. With no quick charges it toasts and returns before
     * showing, leaving lastPopup unchanged.
     */
    private void showPopup(final Patient patient, String title, View popupAnchor, long verticalOffset, final ActivityStartAdapter containingHost) {
        final Context context = popupAnchor.getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);


        // The host context is null for a detached fragment; the keyboard is then left alone.
        Activity activity = containingHost.getContext() instanceof Activity ? (Activity) containingHost.getContext() : null;
        // Before showing the new window, hide the keyboard.
        if (activity != null) {
            // Hiding needs a window token; with nothing focused the anchor's token is used
            // instead.
            View focusedView = activity.getCurrentFocus();
            if (focusedView == null) {
                focusedView = popupAnchor;
            }

            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        PopupViewHolder viewHolder = new PopupViewHolder(context);


        // Created with zero size; width and height come from measuring the root view further down,
        // before it is shown.
        final PopupWindow popupWindow = new PopupWindow(viewHolder.getRootView(), 0, 0);

        viewHolder.title.setText(title);

        final List<ChargeCode> quickCharges = getQuickCharges();
        if (ListUtils.isEmpty(quickCharges)) {
            Toast.makeText(context, R.string.InstantCapture_NoChargesAvailable, Toast.LENGTH_SHORT).show();
            return;
        }

        ChargeAdapter chargeAdapter = new ChargeAdapter();
        chargeAdapter.loadItemList(quickCharges);

        // A tap queues visit creation off the UI thread, dismisses the popup at once and logs the
        // charge id; the outcome arrives later as a toast, a dialog or the full visit screen.
        UniversalConverterFactory.create(chargeAdapter, viewHolder.chargesGroup).setItemClickedListener((adapter, item, itemViewHolder, position) -> {
            createQuickVisit(item, patient, context);
            popupWindow.dismiss();
            Singletons.getAnalyticsManager().getEvents().instantCapture().tappedCharge(item.getId());
        });

        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The creator is built in database work and the picker started back on the UI
                // thread, while the popup is dismissed right away without waiting for either.
                Threading.runDatabaseWork(new Runnable() {
                    @Override
                    public void run() {
                        final VisitCreator visitCreator = createVisitCreator(patient, context);
                        Threading.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showChargePicker(visitCreator, patient, containingHost, context);
                            }
                        });

                        Singletons.getAnalyticsManager().getEvents().instantCapture().tappedMore();
                    }
                });

                popupWindow.dismiss();
            }
        });

        Point displaySize = new Point();
        context.getSystemService(WindowManager.class).getDefaultDisplay().getSize(displaySize);
        // Subtracting the offset leaves the height between the top of the screen and the top of
        // the anchor.
        displaySize.y -= verticalOffset; // Size available between the top of the screen and the top of the popup anchor

        // Caps the popup at two thirds of each dimension, e.g. a 1080x1920 display with an offset
        // of 600 leaves 1320 rows, so at most 720 wide and 880 tall.
        viewHolder.getRootView().measure(
                View.MeasureSpec.makeMeasureSpec(displaySize.x * 2 / 3, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(displaySize.y * 2 / 3, View.MeasureSpec.AT_MOST));

        popupWindow.setWidth(viewHolder.getRootView().getMeasuredWidth());
        popupWindow.setHeight(viewHolder.getRootView().getMeasuredHeight());
        popupWindow.setFocusable(true);
        popupWindow.setElevation(context.getResources().getDimensionPixelSize(R.dimen.Margin_Standard));

        popupWindow.showAsDropDown(popupAnchor, Gravity.CENTER, 0, 0);

        // Recorded only once shown, so dismiss targets a window that is actually on screen.
        lastPopup = popupWindow;

        Singletons.getAnalyticsManager().getEvents().instantCapture().shown();
    }

    /**
     * The result goes to containingHost under chargeRequestCode, and the host must forward
     * it to onPickChargeResult.
     */
    private void showChargePicker(VisitCreator visitCreator, Patient patient, ActivityStartAdapter containingHost, Context context) {
        // Preloads the picker with the creator's charge ids, other note and modifiers, which
        // createVisitCreator has just reset to empty.
        ChargeCodeListActivityIntentHelper intentHelper =
                ListActivityFactory.newChargesIntent(context)
                        .withChargeIds(visitCreator.getChargeIds())
                        .withOtherText(visitCreator.getOtherChargeNote())
                        .withModifiers(visitCreator.getChargeModifiers());

        Bundle customBundle = new Bundle();
        // Patient is Serializable here and returns inside the result intent's custom bundle, so
        // onPickChargeResult can recover it.
        customBundle.putSerializable(KEY_SELECTED_PATIENT, patient);
        intentHelper.withCustomBundle(customBundle);
        intentHelper.forActivityResult().start(containingHost);
    }

    /**
     * Single-charge path from a popup tap; the creator is built and checked on the database
     * thread.
     */
    private void createQuickVisit(final ChargeCode chargeCode, final Patient patient, final Context context) {
        Threading.runDatabaseWork(new Runnable() {
            @Override
            public void run() {
                final VisitCreator visitCreator = createVisitCreator(patient, context).withChargeId(chargeCode.getId());
                doCreateQuickVisit(visitCreator, patient, context);
            }
        });
    }

    /**
     * Multi-charge path from the picker result, carrying the picked modifiers and other note as
     * well.
     */
    private void createQuickVisit(final Patient patient, final List<Long> chargeIds, final HashMap<Long, List<Long>> chargeModifiers, final String otherChargeNote, final Context context) {
        Threading.runDatabaseWork(new Runnable() {
            @Override
            public void run() {
                final VisitCreator visitCreator = createVisitCreator(patient, context).withChargeIds(chargeIds).withChargeModifiers(chargeModifiers).withOtherChargeNote(otherChargeNote);
                doCreateQuickVisit(visitCreator, patient, context);
            }
        });
    }

    /**
     * Runs on the database thread and checks in order: a loaded profile, a cached supervising
     * provider for a mid-level user, then validation. Only a passing validation commits straight
     * away; every other path ends in a toast, a dialog or the full visit screen.
     */
    private void doCreateQuickVisit(VisitCreator visitCreator, Patient patient, final Context context) {
        Profile userProfile = getUserProfile(context);

        if (userProfile == null) {
            PMDUtils.logError(new RuntimeException(), "Can't fetch user profile from database for quick visit");
            ThreadingUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.InstantCapture_Failure_NoProfile, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        if (userProfile.isMidLevel()) {
            long supervisingProviderId = Singletons.getVisitSettingsManager().getCachedSupervisingProviderProfileId();

            // A non-positive cached id, e.g. 0, means no supervisor is known, so the visit opens
            // in the full screen marked dirty.
            if (supervisingProviderId <= 0) {
                // We have no cached supervising provider ID, so we cannot log the visit.
                showVisitScreen(visitCreator, patient, context, REASON_MID_LEVEL);
                return;
            } else {
                visitCreator = visitCreator.withAssistedById(supervisingProviderId);
            }
        }

        // The failure branches below are checked in a fixed order, so when several problems exist
        // only the first one listed decides the outcome: no diagnoses, invalid diagnoses, failed
        // edits, inaccessible location, then a missing cell phone.
        final VisitCreator.ValidationResult result = visitCreator.validate(patient, true, context);

        if (!result.isSuccess()) {
            if (!result.hasDiagnoses()) {
                showVisitScreen(visitCreator, patient, context, REASON_NO_DIAGNOSES);
            } else if (!result.areDiagnosesValid()) {
                showVisitScreen(visitCreator, patient, context, REASON_DIAGNOSES_INVALID);
            } else if (!result.getEditResult().didPass()) {
                showVisitScreen(visitCreator, patient, context, REASON_FAILED_EDITS);
            } else if (!result.isLocationAccessible()) {
                showVisitScreen(visitCreator, patient, context, REASON_FAILED_LOCATION);
            } else if (result.isPatientCellPhoneRequiredAndMissing()) {
                // visitCreator is reassigned above, so this final copy is what the anonymous
                // listeners capture.
                final VisitCreator finalVC = visitCreator;
                Threading.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context)
                                .setMessage(context.getString(R.string.patient_validation_missing_cell_phone))
                                .setCancelable(true)
                                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showVisitScreen(finalVC, patient, context, REASON_PATIENT_CELL_PHONE_REQUIRED);
                                    }
                                })
                                .setNeutralButton(context.getString(R.string.patient_validation_cell_phone_cannot_obtain), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing that the cell phone cannot be obtained commits
                                        // anyway, called from the dialog button on the UI thread
                                        // rather than from database work.
                                        commitVisit(finalVC, patient, context);
                                    }
                                })
                                .show();
                    }
                });
            } else {
                // Validation failed for an unknown reason. Just show them a message that something went wrong.
                Threading.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.InstantCapture_Failure_Creation, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Failed validation, but we know exactly why and have notified them. Either we kicked back to the full visit screen, or we notified the user why the user can't continue.
            return;
        }

        commitVisit(visitCreator, patient, context);
    }

    private void commitVisit(VisitCreator visitCreator, Patient patient, Context context) {
        // Commits on whichever thread calls this, and logs the creation event whether or not the
        // commit succeeded.
        final VisitCreator.CommitResult commitResult = visitCreator.commit("Quick Visit", context, true);
        Singletons.getAnalyticsManager().getEvents().visitCreated("instant_capture", commitResult.getVisit())
                .withShownFullVisitScreen(false).commit();

        Threading.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On success the toast names the patient first-and-middle then last, e.g. "Jane
                // Ann Smith".
                if (commitResult.isSuccess()) {
                    String message = patient.getFirstAndMiddleName(context) + " " + patient.getLastName(context);
                    Toast.makeText(context, "You entered a charge on " + message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.InstantCapture_Failure_Creation, Toast.LENGTH_LONG).show();
                    if (commitResult.getCommitException() != null) {
                        PMDUtils.logError(commitResult.getCommitException(), "Failed to commit quick visit");
                    } else {
                        PMDUtils.logError(commitResult.getCommitException(), "Unknown error saving quick visit");
                    }
                }
            }
        });
    }

    /**
     * Acts only on RESULT_OK with at least one charge id or a non-empty other note; the patient is
     * read from the bundle set in showChargePicker.
     */
    public void onPickChargeResult(final Context context, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            ChargeCodeListActivityIntentHelper intentHelper = ListActivityFactory.parseChargesResult(data);
            Bundle customBundle = intentHelper.getCustomBundle();
            Patient patient = (Patient) customBundle.getSerializable(KEY_SELECTED_PATIENT);

            List<Long> chargeIds = intentHelper.getChargeIdsAsList();
            HashMap<Long, List<Long>> chargeModifiers = intentHelper.getModifiers();
            String otherChargeNote = intentHelper.getOtherText();

            if (ListUtils.isEmpty(chargeIds) && TextUtils.isEmpty(otherChargeNote)) {
                return; // Nothing selected. Nothing to do.
            }

            createQuickVisit(patient, chargeIds, chargeModifiers, otherChargeNote, context);
            // One analytics event per picked charge, logged after creation has been queued.
            if (!ListUtils.isEmpty(chargeIds)) {
                for (long chargeId : chargeIds) {
                    Singletons.getAnalyticsManager().getEvents().instantCapture().pickedMoreCharge(chargeId);
                }
            }
        }
    }

    /**
     * Releases the charge list subscription and forgets the popup without dismissing it.
     */
    public void cleanup() {
        chargeCodeObservable.unsubscribe();
        lastPopup = null;
    }

    /**
     * Uses the current user and the selected census group (0 when none), fills from the patient's
     * last visit and backfills location, then empties charges, modifiers, other note and encrypted
     * note so only the chosen charges carry over.
     */
    private VisitCreator createVisitCreator(Patient patient, Context context) {
        long groupId = Singletons.getCensusSettings().getSelectedCensusGroupIdOrZero();
        long providerId = DatabaseHelper.get().getUniqueIds().getUserId(context);
        return new VisitCreator(patient.getId(), providerId, patient.getLocationId(), groupId)
                .fillWithLastVisit(context)
                .backfillLocation(context)
                .withChargeIds(new LinkedList<Long>())
                .withOtherChargeNote(null)
                .withChargeModifiers(new HashMap<Long, List<Long>>())
                .withVisitNoteEncrypted(null);
    }

    private void showVisitScreen(final VisitCreator visitCreator, final Patient patient, final Context context, String reason) {
        showVisitScreen(visitCreator, patient, context, reason, true);
    }

    /**
     * Starts the screen on the UI thread while the analytics event is logged on the calling
     * thread, so the event may be sent before the activity starts.
     */
    private void showVisitScreen(final VisitCreator visitCreator, final Patient patient, final Context context, String reason, final boolean initAsDirty) {
        Threading.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final VisitScreen.IntentHelper intent = VisitScreen.newIntent(context, patient)
                        .withSource("instant_capture")
                        .loadVisitCreator(visitCreator, context);
                if (initAsDirty) {
                    intent.withInitAsDirty();
                }
                intent.startActivity(context);
            }
        });
        Singletons.getAnalyticsManager().getEvents().instantCapture().shownFullVisitScreen(reason);
    }

    /**
     * Null or inactive patients never get the popup; otherwise the user's role decides whether
     * visits can be added.
     */
    private boolean isPopupEnabled(Patient patient, Context context) {
        if (patient == null || !patient.isActive()) {
            return false;
        }

        return RoleUtils.canAddVisits(context, RoleUtils.getRoleVersionOfApp(context));
    }

    private Profile getUserProfile(final Context context) {
        TrackedObservable<Profile> observable = Singletons.getUserProfileManager().observeUserProfile(context);
        return observable.getLast();
    }

    /**
     * Keeps the first five non-Other charges in list order, e.g. [A, Other, B, C, D, E, F] gives
     * [A, B, C, D, E]; a null list gives an empty one, which showPopup turns into a toast.
     */
    private List<ChargeCode> getQuickCharges() {
        List<ChargeCode> charges = chargeCodeObservable.getLast();
        if (charges == null) {
            return new ArrayList<>(0);
        }

        List<ChargeCode> quickCharges = new ArrayList<>(MAX_CHARGES);
        // We don't want to put the [Other] option on, so we need to iterate through the charges looking for non-Other charges
        for (int i = 0; quickCharges.size() < MAX_CHARGES && i < charges.size(); ++i) {
            ChargeCode code = charges.get(i);
            if (!code.isOther()) {
                quickCharges.add(code);
            }
        }

        return quickCharges;
    }

    /**
     * Looks up the title, charge container and More button in the inflated popup layout.
     */
    private static class PopupViewHolder extends com.fenrolio.android.ui.ViewHolder {

        final TextView title;
        final ViewGroup chargesGroup;
        final View moreButton;

        public PopupViewHolder(Context context) {
            super(context, R.layout.popup_instant_capture);

            title = (TextView) getRootView().findViewById(R.id.popup_instantCapture_title);
            chargesGroup = (ViewGroup) getRootView().findViewById(R.id.popup_instantCapture_charges);
            moreButton = getRootView().findViewById(R.id.popup_instantCapture_more);
        }
    }

    /**
     * Binds each ChargeCode as one row showing its trimmed name; the row's root view is itself the
     * TextView.
     */
    private static class ChargeAdapter extends ListBasedAdapter<ChargeCode, ChargeAdapter.ViewHolder> {

        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(parent);
        }

        @Override
        protected void onBindViewHolder(ViewHolder viewHolder, ChargeCode item, int position) {
            viewHolder.textView.setText(item.getName().trim());
        }

        private static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {

            final TextView textView;

            public ViewHolder(ViewGroup parent) {
                super(parent, R.layout.list_item_instant_capture);
                textView = (TextView) getRootView();
            }
        }
    }
}
