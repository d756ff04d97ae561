package com.fenrolio.android.census;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolio.android.AppointmentDetailsScreen;
import com.fenrolio.android.PatientScreen;
import com.fenrolio.android.R;
import com.fenrolio.android.SwipeToRefreshSyncLayout;
import com.fenrolio.android.SwipeToRefreshSyncLayoutListener;
import com.fenrolio.android.Worker;
import com.fenrolio.android.analytics.TimeTrace;
import com.fenrolio.android.common.ComponentUtils;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.SearchQuery;
import com.fenrolio.android.common.SearchType;
import com.fenrolio.android.common.StringProxy;
import com.fenrolio.android.data.Appointment;
import com.fenrolio.android.data.AttachmentsUploadingProgress;
import com.fenrolio.android.data.Patient;
import com.fenrolio.android.data.PatientAttachmentsRepository;
import com.fenrolio.android.data.Template;
import com.fenrolio.android.data.Visit;
import com.fenrolio.android.data.json.TemplateQuestionData;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.PatientsTableHelper;
import com.fenrolio.android.database.QuestionsThatAreShowOnCensus;
import com.fenrolio.android.database.VisitCache;
import com.fenrolio.android.databinding.FragmentCensusApptsBaseBinding;
import com.fenrolio.android.main.MainActivity;
import com.fenrolio.android.main.MainActivityFragment;
import com.fenrolio.android.main.MainActivityFragmentInterface;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.EnableAdvancedSearchDialog;
import com.fenrolio.android.ui.NavLocation;
import com.fenrolio.android.ui.ViewHolder;
import com.fenrolio.android.ui.recyclerview.RecyclerViewItemClickListener;
import com.fenrolio.android.ui.utils.PMDUiUtils;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.PMDSimpleAsyncTask;
import com.fenrolio.android.util.PatientAdvancedSearchUtils;
import com.fenrolio.android.util.PatientAttachmentUtils;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;
import com.fenrolio.android.visits.DraftIntentUtils;
import com.raizlabs.coreutils.threading.ThreadingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.joda.time.LocalDate;

//This class contains code that is common between Appointments and Census
public class CensusApptBaseFragment extends MainActivityFragment
{
    /**
     * A queued request to reload the patients and refresh the census.
     */
    private static final class CensusRefreshRequest
    {
        /**
         * Passed unchanged to the load helper when the request is dequeued.
         */
        public final boolean clearCensusFirst;
        public final boolean mustLoadData;
        public final long patientIdToSelect;

        private CensusRefreshRequest(final boolean clearCensusFirst_, final boolean mustLoadData_, final long patientIdToSelect_)
        {
            this.clearCensusFirst = clearCensusFirst_;
            this.mustLoadData = mustLoadData_;
            this.patientIdToSelect = patientIdToSelect_;
        }
    }

    private final Object visitCacheRefreshMutex = new Object();
    /**
     * Bounded queue of pending reload requests, holding at most 10.
     */
    private Queue<CensusRefreshRequest> censusRefreshQueue = new ArrayBlockingQueue<>(10);
    private Queue<PatientAttachmentUtils.PatientAttachmentUpdate> attachmentActionsQueue;

    private boolean everLoadedDrafts;
    /**
     * Start time of the newest visit cache refresh request. Only that request performs the
     * refresh.
     */
    private long mostRecentVisitCacheRequestTime;
    /**
     * Start time of the newest census load. Older loads stop at the lock.
     */
    private long latestUpdateRequest;

    private final static String LOG_TAG = "CensusApptBase";

    private static TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), LOG_TAG);

    protected static final int REQUEST_TRY_TO_CREATE_PATIENT = 1;
    protected static final int REQUEST_PICK_CHARGE = 2;
    /**
     * These workers are static, so every instance of this fragment posts to the same worker
     * loopers.
     */
    private static final Worker patientLastVisitsWorker = new Worker("pMD patient last visits worker");
    private static final Worker customFieldsWorker = new Worker("pMD custom fields worker");
    private static final Worker appointmentPatientAndVisitWorker = new Worker("pMD appointment patient and visit worker");
    private Long selectedCensusGroup;
    private CensusRecyclerViewHelper recyclerViewHelper;
    private CensusAdapter censusAdapter;
    private boolean canViewPatientNote;
    private boolean isMultiCensus;
    private boolean canStaffEditMobileCensus;
    private PatientLastVisitsHandler patientLastVisitsHandler;
    private AppointmentPatientAndVisitLoaderHandler appointmentPatientAndVisitHandler;
    /**
     * Whether the inactive patient search indexes exist. It controls the advanced-search prompt
     * and the MRN banner.
     */
    public boolean doAllInactivePatientIndexesExist;
    // Guards the census update so only the most recent request runs.
    private final Object updateCensusLock = new Object();
    // used to signal whether the data must be reloaded.
    private boolean needToLoadData;
    private CustomFieldsHelper.CustomFieldsHandler customFieldsHandler;

    private FragmentCensusApptsBaseBinding viewBinding;
    private boolean countsExpanded;
    private PatientAttachmentUploadStatusAdapter patientAttachmentUploadStatusAdapter;
    private PatientAttachmentsRepository patientAttachmentsRepository;
    /**
     * Pool that runs patient search filtering. Each submit cancels the previous task.
     */
    private ExecutorService executorForPatientSearching = Executors.newFixedThreadPool(5);
    private Future<Void> currentPatientSearchTask;
    private String previousPatientSearchQueryText;
    /**
     * Position of the row that is currently swiped open, or null when no row is.
     */
    public Integer snappedPosition;
    private boolean userHasAlreadyBeenAskedToEnablePatientAdvancedSearch;
    private BroadcastReceiver attachmentWorkerUpdatedReceiver;

    private final BroadcastReceiver advancedPatientSearchPromptReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Verify intent action
            if (!PatientAdvancedSearchUtils.isPatientAdvancedSearchPromptBroadcast(intent))
            {
                return;
            }

            promptEnableAdvancedSearch();
        }
    };


    private final BroadcastReceiver advancedPatientSearchEnabledReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Verify intent action
            if (!PatientAdvancedSearchUtils.isPatientAdvancedSearchEnabledBroadcast(intent))
            {
                return;
            }

            // The index state is recomputed before reloading with a cleared census, using cached
            // data.
            CensusApptBaseFragment.this.doAllInactivePatientIndexesExist = DatabaseHelper.get().getPatients().doInactivePatientSearchIndexesExist(context);
            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, 0);
        }
    };

    private final BroadcastReceiver userAskedToEnableAdvancedPatientSearchReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Verify intent action
            if (!EnableAdvancedSearchDialog.isUserAskedToEnablePatientAdvancedSearchBroadcast(intent))
            {
                return;
            }

            PMDUtils.logComment("inside user asked to enable patient advanced search broadcast receiver");
            CensusApptBaseFragment.this.userHasAlreadyBeenAskedToEnablePatientAdvancedSearch = true;
        }
    };

    private final BroadcastReceiver noneMatchedByMrnBannerVisibilityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The receiver can fire after the view is destroyed, when the binding is null.
            if (viewBinding == null)
            {
                return;
            }

            // Only hide or show the banner when the inactive patient search indexes exist.
            if (NoneMatchedByMrnBannerVisibilityIntentHelper.isDisplayNoneMatchedByMrnBannerIntent(intent) && CensusApptBaseFragment.this.doAllInactivePatientIndexesExist)
            {
                viewBinding.fragmentCensusNoneMatchingByMrnTextView.setVisibility(NoneMatchedByMrnBannerVisibilityIntentHelper.getVisibility(intent));
            }
        }
    };

    private final BroadcastReceiver searchChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(final Context context, final Intent intent)
        {
            if(viewBinding == null)
            {
                return;
            }

            if (SearchStartingIntentHelper.isSearchStartingIntent(intent))
            {
                redrawMainControls();
                ViewGroup createPatientLayout = viewBinding.fragmentCensusCreatePatientLayout;
                if (createPatientLayout != null)
                {
                    final boolean hasQuery = hasQuery();
                    createPatientLayout.removeAllViews();
                    if (hasQuery)
                    {
                        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.create_patient_button, createPatientLayout);
                        ViewGroup button = (ViewGroup) layout.findViewById(R.id.create_patient_button);
                        TextView t = (TextView) button.findViewById(R.id.create_patient_button_text);
                        t.setText(hasQuery ? getString(R.string.create_patient_label) + " \"" + PMDUtils.notNull(getQuery().query) + "\"" : getString(R.string.create_patient_label));
                        button.setOnClickListener(v ->
                        {
                            // Only create simple patient names if they are alphabetical.
                            final SearchQuery query = getQuery();
                            // Only names made of letters and whitespace, once commas are removed,
                            // are prefilled. Anything else gives an empty name. For example,
                            // "smith, john" becomes "Smith, John", while "o'brien" gives "".
                            String simplePatientName = query == null || query.query == null || !query.query.replace(",", "").matches("[a-zA-Z\\s]+") ? "" : WordUtils.capitalizeFully(query.query, new char[] { ' ', ',' });

                            final Set<Long> validLocations = Singletons.getCensusSettings().getSelectedLocationIds();
                            PatientScreen.newIntent(context).withPatientFullName(simplePatientName).withPatientLocationIds(StringUtils.join(validLocations,",")).withIsCreate().forActivityResult().start(CensusApptBaseFragment.this, REQUEST_TRY_TO_CREATE_PATIENT);
                        });
                        // Move the button out of the inflated wrapper and straight into the create-patient container.
                        layout.removeView(button);
                        createPatientLayout.addView(button);
                    }
                }
            }
            else if (SearchCompletedIntentHelper.isSearchCompletedIntent(intent))
            {
                final SearchCompletedIntentHelper searchCompletedIntentHelper = new SearchCompletedIntentHelper(intent);

                int positionToSelectOnceSearchCompletes = searchCompletedIntentHelper.getPositionToSelect();
                // A negative position means there is nothing to scroll to.
                if (positionToSelectOnceSearchCompletes >= 0)
                {
                    CensusRecyclerViewHelper recyclerViewHelper = getRecyclerViewHelper();
                    if (recyclerViewHelper != null)
                    {
                        recyclerViewHelper.scrollToPosition(positionToSelectOnceSearchCompletes);
                    }
                }

                final boolean isFinallyCompleted = intent.getBooleanExtra("isFinallyCompleted", false);

                // Intermediate completions only scroll. The redraw and the cache refresh wait for
                // the final completion.
                if(!isFinallyCompleted)
                {
                    return;
                }

                redrawMainControls();

                final Context appContext = context.getApplicationContext();

                final long currentTimeMillis = System.currentTimeMillis();
                // Math.max keeps the marker from moving backwards. Only the callback whose time
                // still equals the marker refreshes the caches. Older completions return false and
                // skip the redraw.
                mostRecentVisitCacheRequestTime = Math.max(currentTimeMillis, mostRecentVisitCacheRequestTime);

                Threading.runDatabaseToUiWork(() ->
                {
                    synchronized (visitCacheRefreshMutex)
                    {
                        // Compared under visitCacheRefreshMutex so that only one cache refresh
                        // runs at a time and a newer request can still be recognised.
                        if (currentTimeMillis == mostRecentVisitCacheRequestTime)
                        {
                            DatabaseHelper.get().getCharges().getList(appContext);
                            DatabaseHelper.get().getVisits().refreshCacheButNotDraftVisits(appContext);
                            return true;
                        }
                    }
                    return false;
                }, (refreshRan) ->
                {
                    if (refreshRan)
                    {
                        redrawCensus(false);
                        Threading.runDatabaseWork(() ->
                        {
                            // The drafts-reloaded broadcast is sent only once per fragment
                            // instance, after the first successful cache refresh.
                            if (!everLoadedDrafts)
                            {
                                DraftIntentUtils.sendDraftsReloadedBroadcast(appContext);
                                everLoadedDrafts = true;
                            }

                            // While these are not strictly neccessary to load, the point of their caches are to have them all stay hot
                            // across various application states, so we might as well do them here.
                            DatabaseHelper.get().getReferrals().getList(appContext);
                            DatabaseHelper.get().getDiagnoses().getList(appContext);
                        });
                    }
                });
            }
        }
    };


    /**
     * @return The census adapter to display clinical information.
     */
    protected CensusAdapter getCensusAdapter()
    {
        return censusAdapter;
    }


    /**
     * @return The selected census group id, or null if the none option is selected.
     */
    @SuppressWarnings("WeakerAccess")
    protected Long getSelectedCensusGroup()
    {
        return selectedCensusGroup;
    }


    protected FragmentCensusApptsBaseBinding getViewBinding()
    {
        return viewBinding;
    }


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Context context = getContext();
        if (context == null)
        {
            PMDUtils.logWarningOnProdButCrashDebug(new IllegalStateException("No Context"));
        }

        //Doing this here instead of onViewCreated so that it isn't recreated on every screen rotation
        patientLastVisitsHandler = new PatientLastVisitsHandler(patientLastVisitsWorker.getLooper(), context);

        customFieldsHandler = new CustomFieldsHelper.CustomFieldsHandler(customFieldsWorker.getLooper(), context);

        appointmentPatientAndVisitHandler = new AppointmentPatientAndVisitLoaderHandler(appointmentPatientAndVisitWorker.getLooper(), context);

        patientAttachmentsRepository = new PatientAttachmentsRepository();
        // Bounded queue of attachment updates waiting for a count refresh, holding at most 10.
        attachmentActionsQueue = new ArrayBlockingQueue<>(10);

        attachmentWorkerUpdatedReceiver = PatientAttachmentUtils.createAndRegisterWorkerUpdatedReceiver(context, patientAttachmentsRepository, (update) -> {
            // Returns false without queuing when 10 updates are already waiting.
            attachmentActionsQueue.offer(update);
            processNextPatientAttachmentUpdate();
        });

        // Load the charges and visit caches in case the user opens a visit screen in the mean time
        // and we've never had the chance to download previous visits.
        DatabaseHelper.get().getCharges().getList(getContext());
        DatabaseHelper.get().getVisits().refreshCacheButNotDraftVisits(getContext());
    }

    //Set the attachment count
    private static void setAttachmentCount(@NonNull Fragment fragment, @NonNull TextView numberTextView, int count, @PluralsRes int text)
    {
        // Counts of zero or less hide the label. For example, 2 gives "2 " followed by the plural
        // text for a quantity of 2.
        if(count > 0)
        {
            numberTextView.setVisibility(View.VISIBLE);
            final String strText = fragment.getResources().getQuantityString(text, count);
            numberTextView.setText(String.format("%d %s", count, strText));
        }
        else
        {
            numberTextView.setVisibility(View.GONE);
        }
    }

    //Options:
    //Refresh on the main thread - will lock the main thread until all attachments are processed. Not cool!
    //Refresh on a computation threadthat is passed to the receiver and refresh UI on the main thread from the background thread - a bit of threading magic. Not cool in terms of ugly & side effects!
    //We use the approach of passing and retrieving next event via the receiver.
    private void refreshUploadCounts()
    {
        //only display upload counts if we should and search is not active
        if(!displayUploadCounts() || isSearchShowing())
        {
            if(viewBinding != null)
            {
                viewBinding.fragmentCensusPatientAttachmentUploadCountsContainer.setVisibility(View.GONE);
            }

            return;
        }

        //show it;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Posts results back to the main thread, where the view binding may already be null.
        final Handler handler = new Handler(Looper.getMainLooper());

        // The repository is read on the background thread, and the views are updated through the
        // main-looper handler.
        executor.execute(() -> {
            //get upload data from background
            final AttachmentsUploadingProgress progress = patientAttachmentsRepository.getPatientAttachmentsUploadingProgress(getActivity());

            //return to main and display in view
            handler.post(() -> {

                if(viewBinding != null)
                {
                    // The container is shown only while something is uploading or has failed.
                    // Otherwise it is hidden.
                    if(progress.uploadingCount > 0 || progress.uploadErrorCount > 0)
                    {
                        viewBinding.fragmentCensusPatientAttachmentUploadCountsContainer.setVisibility(View.VISIBLE);

                        setAttachmentCount(this, viewBinding.fragmentCensusStillUploadingCount, progress.uploadingCount, R.plurals.Census_PatientAttachments_StillUploading);
                        setAttachmentCount(this, viewBinding.fragmentCensusUploadErrorCount, progress.uploadErrorCount, R.plurals.Census_PatientAttachments_ErrorUploading);

                        //details
                        patientAttachmentUploadStatusAdapter.dataSet = progress.patientUploadCountTuples;
                        patientAttachmentUploadStatusAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        viewBinding.fragmentCensusPatientAttachmentUploadCountsContainer.setVisibility(View.GONE);
                    }
                }

                //check to see if something else attachment-related has happened; for now simply refresh view,
                //but ultimately, this would handle an actual event to figure out exactly what it is (e.g. to optimize network calls).
                processNextPatientAttachmentUpdate();
            });
        });
        // Let the worker thread end once the task has run.
        executor.shutdown();
    }


    //See note above in refreshUploadCounts
    private void processNextPatientAttachmentUpdate()
    {
        // Handles one queued attachment update per call. refreshUploadCounts calls back here when
        // it finishes, so updates are worked off one refresh at a time.
        PatientAttachmentUtils.PatientAttachmentUpdate seen = attachmentActionsQueue.poll();
        if(seen != null)
        {
            refreshUploadCounts();
        }
    }


    private void promptEnableAdvancedSearch()
    {
        // Don't prompt when the indexes already exist or the user was already asked.
        if(this.doAllInactivePatientIndexesExist || userHasAlreadyBeenAskedToEnablePatientAdvancedSearch)
        {
            return;
        }

        new EnableAdvancedSearchDialog()
            .setBackToButtonText(getResources().getString(R.string.EnablingAdvancedSearch_Done_BackButton_BackToSearch))
            .setRemindAfterDismiss(true)
            .show(getActivity().getSupportFragmentManager(), "enableAdvancedSearchDialog");
    }


    @Nullable
    @Override
    public android.view.View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        viewBinding = FragmentCensusApptsBaseBinding.inflate(inflater, container, false);
        return viewBinding.getRoot();
    }


    private void openPatientDetails(CensusAdapter.PatientViewHolder patientViewHolder, final Context appContext)
    {
        new AsyncTask<Void,Void,Patient>()
        {
            @Override
            protected final Patient doInBackground(final Void... params)
            {
                return DatabaseHelper.get().getPatients().getPatient(patientViewHolder.getPatientId(), appContext, true);
            }

            @Override
            protected final void onPostExecute(final Patient patient)
            {
                // Skips navigation when the patient is missing or the fragment is no longer
                // attached to an activity.
                if (patient == null || getActivity() == null)
                {
                    return;
                }
                PatientScreen.newIntent(appContext, patient).startActivity(CensusApptBaseFragment.this);
            }
        }.execute();
    }


    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final Context context = view.getContext();

        doAllInactivePatientIndexesExist = DatabaseHelper.get().getPatients().doInactivePatientSearchIndexesExist(context);

        recyclerViewHelper = new CensusRecyclerViewHelper(viewBinding.fragmentCensusList, viewBinding.fragmentCensusSwipeRefresh);

        getRecyclerView().addOnItemTouchListener(new RecyclerViewItemClickListener<ViewHolder>()
        {
            @Override
            public void onItemClick(final ViewHolder viewHolder, final RecyclerView recyclerView, final int position, final float rXRaw, final float rYRaw)
            {
                // Ensure we have a holder
                if (viewHolder == null)
                {
                    return;
                }

                final Context appContext = viewHolder.getContext().getApplicationContext();

                if (viewHolder instanceof CensusAdapter.PatientViewHolder)
                {
                    final CensusAdapter.PatientViewHolder patientViewHolder = (CensusAdapter.PatientViewHolder) viewHolder;

                    // Special handling if the view holder is active
                    if (viewHolder instanceof CensusAdapter.ActiveViewHolder)
                    {
                        final CensusAdapter.ActiveViewHolder activeViewHolder = (CensusAdapter.ActiveViewHolder) viewHolder;

                        int[] locationOnScreen = new int[2];
                        recyclerView.getLocationOnScreen(locationOnScreen);

                        // The raw tap offsets are relative to the RecyclerView. Adding its screen
                        // location gives screen coordinates, which isPointInsideViewBounds
                        // compares against.
                        final int absoluteX = locationOnScreen[0] + (int) rXRaw;
                        final int absoluteY = locationOnScreen[1] + (int) rYRaw;

                        // If we should have a patient deactivator view tapped, try to take action on the tap.
                        if (snappedPosition != null && snappedPosition == position && PMDUiUtils.isPointInsideViewBounds(activeViewHolder.getPatientDeactivate(), absoluteX, absoluteY))
                        {
                            // Deactivation is handled only when the tapped row is the swiped-open
                            // one and the tap falls inside its deactivate view. The callback
                            // resets the row's swipe offset.
                            onPatientDeactivateTapped(patientViewHolder, () -> ((CensusAdapter.ActiveViewHolder) patientViewHolder).getSwipeableView().setTranslationX(0));
                            return;
                        }

                        openPatientDetails(patientViewHolder, appContext);
                        // Resets the swipe offset 500 ms after opening, while the patient screen
                        // is being shown.
                        Threading.runOnUiThreadDelayed(() -> ((CensusAdapter.ActiveViewHolder) patientViewHolder).getSwipeableView().setTranslationX(0), 500);
                        return;
                    }

                    // Just handle normal opening of patient screen for any other patient holders
                    openPatientDetails(patientViewHolder, appContext);
                    return;
                }

                if(viewHolder instanceof CensusAdapter.AppointmentViewHolder)
                {
                    final CensusAdapter.AppointmentViewHolder appointmentViewHolder = (CensusAdapter.AppointmentViewHolder) viewHolder;

                    new AsyncTask<Void,Void,Appointment>()
                    {
                        @Override
                        protected final Appointment doInBackground(final Void... params)
                        {
                            return DatabaseHelper.get().getAppointments().getAppointment(appointmentViewHolder.getAppointmentId(), getAppointmentsDate(), appContext);
                        }


                        @Override
                        protected final void onPostExecute(final Appointment appointment)
                        {
                            if (appointment == null)
                            {
                                return;
                            }
                            AppointmentDetailsScreen.newIntent(appContext, appointment).startActivity(CensusApptBaseFragment.this);
                        }
                    }.execute();
                }
            }


            @Override
            public void onItemLongClick(final ViewHolder holder, final RecyclerView recyclerView, final int position, final float rXRaw, final float rYRaw)
            {
                // Only pass the long click on to the super when the subclass allows it
                if(onListLongClick(holder, recyclerView))
                {
                    super.onItemLongClick(holder, recyclerView, position, rXRaw, rYRaw);
                }
            }
        });

        final RecyclerView recyclerView = getRecyclerView();
        recyclerView.addOnScrollListener(createFabStateScrollListener());

        addFabSpacer(recyclerView, true);

        final IntentFilter refreshCensusFilter = new IntentFilter();
        SearchStartingIntentHelper.addToIntentFilter(refreshCensusFilter);
        SearchCompletedIntentHelper.addToIntentFilter(refreshCensusFilter);
        PMDUtils.registerReceiver(context, searchChangedReceiver, refreshCensusFilter);

        final IntentFilter filter = new IntentFilter();
        NoneMatchedByMrnBannerVisibilityIntentHelper.addToIntentFilter(filter);
        PMDUtils.registerReceiver(context, noneMatchedByMrnBannerVisibilityReceiver, filter);

        PMDUtils.registerReceiver(context, advancedPatientSearchPromptReceiver, PatientAdvancedSearchUtils.getPatientAdvancedSearchPromptIntentFilter());
        PMDUtils.registerReceiver(context, advancedPatientSearchEnabledReceiver, PatientAdvancedSearchUtils.getPatientAdvancedSearchEnabledIntentFilter());
        PMDUtils.registerReceiver(context, userAskedToEnableAdvancedPatientSearchReceiver, EnableAdvancedSearchDialog.getUserAskedToEnablePatientAdvancedSearchIntentFilter());

        this.addViewCreatedSubscription(this.observeRoleVersionOfApp(context).subscribe(role ->
        {
            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, true, 0);
        }));
        this.addViewCreatedSubscription(Singletons.getCensusSettings().getFiltersObservable().subscribe((v) -> {
            redrawMainControls();
            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, 0);
        }));

        // Listen to census sorting changes
        this.addViewCreatedSubscription(Singletons.getCensusSettings().getSortOrderObservable().subscribe(newSortOrder ->
        {
            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, true, 0);
        }));

        // Listen to search state changes
        this.addViewCreatedSubscription(this.observeSearchQuery().subscribe((newQuery) ->
        {
            // Setup census list for a patient search
            if (newQuery == null || (!StringUtils.isNotBlank(newQuery.query) && !StringUtils.isNotBlank(previousPatientSearchQueryText)) || newQuery.type != SearchType.PATIENT)
            {
                viewBinding.fragmentCensusStartSearchingMessage.setVisibility(View.VISIBLE);

                // Track the query text
                previousPatientSearchQueryText = (newQuery != null) ? newQuery.query : null;
            }
            else
            {
                previousPatientSearchQueryText = newQuery.query;

                // Load the recyclerview with patients
                loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, 0);
            }

            // Update UI
            if (isSearchShowing())
            {
                if (newQuery != null && !StringUtils.isBlank(newQuery.query))
                {
                    viewBinding.fragmentCensusStartSearchingMessage.setVisibility(View.GONE);
                }
                else
                {
                    viewBinding.fragmentCensusStartSearchingMessage.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                viewBinding.fragmentCensusStartSearchingMessage.setVisibility(View.GONE);
            }
        }));

        //Doing this here instead of onCreate so that it isn't refreshed with every call of onRotate
        final Context backgroundContext = view.getContext().getApplicationContext();

        new PMDSimpleAsyncTask(Threading.WorkType.BACKGROUND)
        {
            @Override
            protected void doInBackground()
            {
                canViewPatientNote = PMDUtils.canViewPatientNote(backgroundContext);
                canStaffEditMobileCensus = PMDUtils.canStaffEditMobileCensus(backgroundContext);
            }


            @Override
            protected void onPostExecute()
            {
                final FragmentCensusApptsBaseBinding localViewBinding = viewBinding;
                if (localViewBinding != null)
                {
                    // The first full reload waits until the permission flags have been loaded, and
                    // runs only while the view still exists.
                    loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, true, 0);
                }
            }
        };

        //Setup attachment upload status views and behavior
        RecyclerView attachmentUploadingRecyclerView = viewBinding.fragmentCensusPatientUploadStatusesRecyclerView;
        attachmentUploadingRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        patientAttachmentUploadStatusAdapter = new PatientAttachmentUploadStatusAdapter(context, ContextCompat.getColor(context, R.color.CensusUploadCounts_ErrorText));
        attachmentUploadingRecyclerView.setAdapter(patientAttachmentUploadStatusAdapter);

        // Get any current state to display.
        refreshUploadCounts();

        viewBinding.fragmentCensusPatientAttachmentUploadCountsToggle.setOnClickListener(v -> {
            //Show or hide the view and change the text
            if(countsExpanded)
            {
                viewBinding.fragmentCensusPatientAttachmentUploadCountsToggle.setText(getResources().getString(R.string.Census_PatientAttachments_UploadCounts_Expand));
                // Collapse and expand both animate over 300 ms.
                PMDUiUtils.collapse(viewBinding.fragmentCensusPatientAttachmentUploadCountsDetailContainer, 300);
            }
            else
            {
                viewBinding.fragmentCensusPatientAttachmentUploadCountsToggle.setText(getResources().getString(R.string.Census_PatientAttachments_UploadCounts_Collapse));
                PMDUiUtils.expand(viewBinding.fragmentCensusPatientAttachmentUploadCountsDetailContainer, 300);
            }

            PMDUiUtils.underline(viewBinding.fragmentCensusPatientAttachmentUploadCountsToggle);

            //notice this toggles the state.
            countsExpanded = !countsExpanded;
        });

        viewBinding.fragmentCensusAddFilterButton.setOnClickListener(v -> showCensusSortAndFilterSlideout(null, null));

        // Populate any filters that have been set
        repopulateFilterBar();
    }

    /**
     * Triggers the display of the census sort/filter slideout menu.
     * @param filterTypeToShow   Optional type of filter to show.  use null to display default filter tab type.
     * @param customFieldIdToSet Optional the id of any custom field filter type to display (requires filterTypeToShow is ALSO set to CensusFilterType.CUSTOM to work).
     */
    private void showCensusSortAndFilterSlideout(@Nullable final CensusFilterType filterTypeToShow, @Nullable final Long customFieldIdToSet)
    {
        final Context context = getContext();
        if (context != null)
        {
            CensusSettingsFragment slidingDrawer = new CensusSettingsFragment();
            slidingDrawer.setDismissAction(() ->
            {
                closeLeftDrawer();
                return null;
            });
            slidingDrawer.setDefaultFilterTypeToDisplay(filterTypeToShow);
            slidingDrawer.setDefaultCustomFieldFilterToDisplay(customFieldIdToSet);
            slidingDrawer.startPrefetch(context);
            showLeftDrawer(slidingDrawer);
        }
    }


    private int addCustomFieldsFilterButtons(final CensusSettingsManager censusSettingsManager, final List<QuestionsThatAreShowOnCensus> visibleCustomFields, final Context context)
    {
        // Add the pill buton for the custom fields
        int customFieldFiltersAdded = 0;
        Map<Long, Set<String>> currentValues = censusSettingsManager.getSelectedCustomFields();

        for (Long customFieldId : currentValues.keySet())
        {
            Set<String> customFieldSelections = currentValues.get(customFieldId);
            boolean fieldAdded = false;

            if (customFieldSelections != null)
            {
                Template templateFilter = DatabaseHelper.get().getTemplates().getTemplateForQuestion(context, customFieldId);
                if (templateFilter != null)
                {
                    // The pill is labelled by the template's show-on-census question with this id.
                    final TemplateQuestionData showOnCensus = templateFilter.getQuestionsThatAreShowOnCensus().stream()
                            .filter(question -> question.id == customFieldId).findFirst().get();
                    fieldAdded = this.addFilterPillButton(customFieldSelections, showOnCensus.label, null, CensusFilterType.CUSTOM, customFieldId, context);

                    if (fieldAdded)
                    {
                        customFieldFiltersAdded++;
                    }
                }
            }
        }
        return customFieldFiltersAdded;
    }

    /**
     * Clears the filter bar and re-populate based on filters currently in force.
     */
    private void repopulateFilterBar()
    {
        final Context context = getContext();
        if (context == null)
        {
            return;
        }

        // Views with an id, such as those declared in the layout, stay in place. Generated pills
        // carry no id, so they are removed and rebuilt.
        PMDUiUtils.removeViewsWithoutId(viewBinding.fragmentCensusFiltersContainer);

        final CensusSettingsManager censusSettingsManager = Singletons.getCensusSettings();
        if (censusSettingsManager != null)
        {
            //Hide the "Add Filter" button when all custom fields, locations and providers already have pills
            final List<QuestionsThatAreShowOnCensus> visibleCustomFields = censusSettingsManager.getFilterOptions().getAccessibleCustomFields();
            final int originalNumberOfFilters = visibleCustomFields.size();
            final int numberOfCustomFieldsDisplayed = addCustomFieldsFilterButtons(censusSettingsManager, visibleCustomFields, context);

            // Counts only pills that were actually added, compared with the accessible custom
            // fields.
            final boolean allCustomFieldsDisplayed = numberOfCustomFieldsDisplayed == originalNumberOfFilters;

            final Set<Long> locations = censusSettingsManager.getSelectedLocationIds();
            final boolean addedLocations = addFilterPillButton(locations, "Locations", (locationId) -> DatabaseHelper.get().getLocations().getLocationName(locationId, context), CensusFilterType.LOCATION, null, context);

            final boolean skipAddFilterButton = allCustomFieldsDisplayed && addedLocations ;

            final Set<Long> providers = censusSettingsManager.getSelectedProviderIds();
            final boolean addedProviders = addFilterPillButton(providers, "Providers", (profileId) -> DatabaseHelper.get().getProfiles().getProfileName(profileId, context), CensusFilterType.PROVIDER, null, context);

            final boolean skipDueToCustomAndLocation = skipAddFilterButton && addedProviders;

            // The Add Filter button is hidden only when every custom field, the locations and the
            // providers all have a pill.
            viewBinding.fragmentCensusAddFilterButton.setVisibility(skipDueToCustomAndLocation ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Given an income custom fields filter, add it to the filter view.
     *
     * @param valuesList  Values of list to display
     * @param prefixLabel The text to display ahead of the count when more than one value is selected
     * @param stringMap   optional function mapping an id to its display name (currently [profile name] or [location name]). Pass null to simply display raw values.
     * @param filterType  The type of census filter pill button to add.
     * @return True if was able to add a filter to the bar.
     */
    @SuppressWarnings({"SameParameterValue", "unused"})
    private <T> boolean addFilterPillButton(final Set<T> valuesList, final String prefixLabel, @Nullable final LongToStringFunction stringMap, final CensusFilterType filterType, final Long filterId, final Context context)
    {
        SpannableString displayString = null;
        if (!valuesList.isEmpty())
        {
            // For multiple entries, show the label with the number of selected entries
            // The label is shown in bold text
            if (valuesList.size() > 1)
            {
                // For example, "Locations" with 3 values gives "Locations (3)". lastIndexOf("(")
                // is 10, so "Locations " is bold and the count is not.
                String labelText = String.format("%s (%d)", prefixLabel, valuesList.size()).trim();
                displayString = new SpannableString(labelText);
                int openParenIndex = labelText.lastIndexOf("(");
                displayString.setSpan(new StyleSpan(Typeface.BOLD), 0, openParenIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else
            {
                // Time for a little optimal branching checks:
                // Use instanceof because we can't assume just because there is just one value, that the
                // string value matches the DB string value, if it represents an ID which can get deleted.
                // So we support:
                // 1. Direct string display of a value
                // 2. Giving an ID and converting the value.
                Object nextValue = valuesList.iterator().next();

                // Long values need a non-null stringMap to get their display name. Custom-field
                // values are strings, and the caller passes null for them.
                if (nextValue instanceof Long)
                {
                    final long filterValueId = (Long) nextValue;
                    String filterName = stringMap.apply(filterValueId);
                    displayString = new SpannableString(filterName.trim());
                }
                else if (nextValue instanceof String)
                {
                    String filterValue = (String) nextValue;
                    displayString = new SpannableString(filterValue.trim());
                }

                // Values that are neither Long nor String produce no pill, and the method returns
                // false.
                if (displayString != null)
                {
                    // Universal part of processing - doesn't matter what we converted the value type from
                    displayString.setSpan(new StyleSpan(Typeface.BOLD), 0, displayString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        if (displayString != null)
        {
            viewBinding.fragmentCensusFiltersContainer.addView(createFilterPillButton(displayString, filterType, filterId, context));
            return true;
        }
        return false;
    }


    /**
     * Create a viewable pill button for a filter for a user to click on that reflects a name to display for a filter.
     *
     * @param displayString Text to display
     * @param filterType    The type of census filter pill button to add.
     * @param context       The context to utilize.
     * @return The pill button.
     */
    private Button createFilterPillButton(final SpannableString displayString, final CensusFilterType filterType, @Nullable final Long customFilterId, final Context context)
    {
        final Button filterPillButton = new Button(context);
        filterPillButton.setText(displayString);
        filterPillButton.setAllCaps(false);
        int textColor = ContextCompat.getColor(context, R.color.Pmd_Main_Navy);
        filterPillButton.setTextColor(textColor);
        // Style the button
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // Corner radius and stroke width are raw pixels. Padding and margins below are converted
        // from dp.
        gradientDrawable.setCornerRadius(50.0f);
        int outlineColor = ContextCompat.getColor(context, R.color.Pmd_Main_Navy);
        gradientDrawable.setStroke(4, outlineColor);
        filterPillButton.setBackground(gradientDrawable);
        // Remove minimum sizes
        filterPillButton.setMinHeight(0);
        filterPillButton.setMinimumHeight(0);
        filterPillButton.setMinWidth(0);
        filterPillButton.setMinimumWidth(0);
        // Custom paddings
        int pHeight = PMDUtils.toPixels(5, context);
        int pWidth = PMDUtils.toPixels(10, context);
        filterPillButton.setPadding(pWidth, pHeight, pWidth, pHeight);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        int marginDp = PMDUtils.toPixels(3, context);
        lp.setMargins(marginDp, marginDp, marginDp, marginDp);
        filterPillButton.setLayoutParams(lp);
        // Set the onCLick behavior
        filterPillButton.setOnClickListener(v -> showCensusSortAndFilterSlideout(filterType, customFilterId));

        return filterPillButton;
    }


    @Override
    protected void onShow()
    {
        super.onShow();
        updateFabExpansionState(getRecyclerView());
    }


    // Unregister receivers here as they are specific to this screen and cannot be reused if the fragment is recreated.
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        final Context context = getContext();
        if (context == null)
        {
            return;
        }

        ComponentUtils.safeUnregister(context, noneMatchedByMrnBannerVisibilityReceiver);
        ComponentUtils.safeUnregister(context, searchChangedReceiver);
        ComponentUtils.safeUnregister(context, advancedPatientSearchPromptReceiver);
        ComponentUtils.safeUnregister(context, advancedPatientSearchEnabledReceiver);
        ComponentUtils.safeUnregister(context, userAskedToEnableAdvancedPatientSearchReceiver);

        //Remove our reference; just in case
        viewBinding = null;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        final Context context = getContext();
        if (context != null)
        {
            ComponentUtils.safeUnregister(context, attachmentWorkerUpdatedReceiver);
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // The result is consumed here and never reaches the super.
        if (requestCode == REQUEST_TRY_TO_CREATE_PATIENT)
        {
            // We do not know the newly created patient to filter for it, so we do nothing upon success.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onInitialSyncValidated()
    {
        // Posts the reload to the UI thread.
        ThreadingUtils.runOnUIThread(() -> loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, true, 0));
    }


    @Override
    protected void onLocalDataChanged(LocalDataChangeIntentHelper localChangeEvent, Context context, MainActivityFragmentInterface fragmentInterface)
    {
        super.onLocalDataChanged(localChangeEvent, context, fragmentInterface);

        // Reload the patients when needed, otherwise just redraw the list.
        if (localChangeEvent.getNeedsPatientReloadFromDb())
        {
            // Does not clear the census. A newly created patient is selected, otherwise the top
            // patient is kept.
            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(false, true, localChangeEvent.getDidCreatePatient() ? localChangeEvent.getPatientId() : 0);
        }
        else if (censusAdapter != null)
        {
            // Without a patient reload, only the current rows are redrawn.
            censusAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void handleDownloadedChangesToDatatype(final List<Integer> datatypesUpdated, final boolean wasSuccessful)
    {
        super.handleDownloadedChangesToDatatype(datatypesUpdated, wasSuccessful);

        final boolean isAppointments = getNavLocation() == NavLocation.APPOINTMENTS;
        boolean needsToLoadData = false;
        boolean needsToRefresh = false;
        // Decide per downloaded data type whether the census data must be reloaded or just redrawn.
        for (final Integer changedDatatypeObject : datatypesUpdated)
        {
            // Each known datatype code sets either the reload flag or the redraw flag. Codes not
            // listed change nothing.
            final long changedDatatype = changedDatatypeObject.intValue();
            if (changedDatatype == 1L || changedDatatype == 2L)
            {
                needsToLoadData = true;
            }
            else if (changedDatatype == 16L)
            {
                if (isAppointments || hasQuery())
                {
                    needsToLoadData = true;
                }
            }
            else if (changedDatatype == 531441L)
            {
                if (!isAppointments)
                {
                    needsToLoadData = true;
                }
            }
            else if (changedDatatype == 64L)
            {
                needsToRefresh = true;
            }
            else if (changedDatatype == 512L)
            {
                if (isAppointments)
                {
                    needsToLoadData = true;
                }
                else
                {
                    needsToRefresh = true;
                }
            }
            else if (changedDatatype == 8192L || changedDatatype == 16384L || changedDatatype == 32L || changedDatatype == 262144L)
            {
                needsToLoadData = true;
            }
            else if (changedDatatype == 1594323L)
            {
                if (!isAppointments)
                {
                    needsToLoadData = true;
                }
            }
        }
        // A reload covers a redraw, so redraw runs only when no reload was needed. The
        // swipe-refresh spinner is stopped in every case.
        if (needsToLoadData)
        {
            loadPatientsOnNewThreadAndRefreshCensusOnUiThread(false, true, 0);
        }
        else if(needsToRefresh)
        {
            redrawCensus(true);
        }

        final CensusRecyclerViewHelper localRecyclerViewHelper = getRecyclerViewHelper();

        if(localRecyclerViewHelper != null)
        {
            localRecyclerViewHelper.setRefreshing(false);
        }
    }


    @Override
    protected void onSearchHidden(final Context context)
    {
        super.onSearchHidden(context);

        // Called while the view exists, so the binding is expected to be non-null.
        viewBinding.fragmentCensusStartSearchingMessage.setVisibility(View.GONE);

        // Restore the censusSettings filter list visibility
        // Prevent this from leaking into other usages of the search view.
        if (displayCensusFiltersBar())
        {
            viewBinding.fragmentCensusFiltersScrollView.setVisibility(View.VISIBLE);
        }

        //Show the upload attachment counts
        refreshUploadCounts();
    }


    @Override
    protected void onSearchShown(final Context context)
    {
        super.onSearchShown(context);

        // Show the start searching message only while there is no query
        viewBinding.fragmentCensusStartSearchingMessage.setVisibility(this.hasQuery() ? View.GONE : View.VISIBLE);

        // Hide the censusSettings filter list visibility
        // Prevent this from leaking into other usages of the search view.
        viewBinding.fragmentCensusFiltersScrollView.setVisibility(View.GONE);

        //hide upload counts
        refreshUploadCounts();

        //If in multi-census and no group is accessible, close the search and tell the user
        final Context appContext = context.getApplicationContext();
        Threading.runDatabaseToUiWork(() ->
        {
            final boolean noAccessibleGroups = DatabaseHelper.get().getGroups().getAccessibleCensusGroups(appContext).isEmpty();

            return noAccessibleGroups;
        }, (Boolean noAccessibleGroups) ->
        {
            // Search is checked again because it may have closed while the groups were being
            // queried.
            if(isSearchShowing() && PMDUtils.isMultiCensus(appContext) && noAccessibleGroups)
            {
                closeSearch();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.census_groups_no_access)
                  .setCancelable(true)
                  .setOnCancelListener((dialog) -> closeSearch())
                  .setNeutralButton(getString(R.string.ok), (dialog, id) ->
                  {
                      dialog.cancel();
                      closeSearch();
                  });
                builder.show();
            }
        });
    }


    @NonNull
    @Override
    public MainActivity.MainControlsData getControlsData(Context context)
    {
        final MainActivity.MainControlsData returnThis = new MainActivity.MainControlsData();

        final long roleVersion = this.getRoleVersionOfApp(context);
        // The FAB is offered unless the role version is 2 or 3 (the staff role versions) and staff
        // cannot edit the mobile census.
        if (this.canStaffEditMobileCensus || (roleVersion != 3L && roleVersion != 2L))
        {
            returnThis.withFab(R.drawable.ic_search, StringProxy.forString("Search/Add"));
        }
        return returnThis;
    }


    @Override
    protected void onFabClicked(Context context)
    {
        openSearch(getString(R.string.census_title_patient_search), null);

        // Each new search may prompt for advanced search again.
        this.userHasAlreadyBeenAskedToEnablePatientAdvancedSearch = false;
    }


    private void processNextCensusRefreshUpdate()
    {
        // Drains the queue completely: each polled request starts its own load task, then recurses
        // for the next one. Ordering between requests is settled by the timestamp gatekeeper, not
        // by this queue.
        CensusRefreshRequest seen = censusRefreshQueue.poll();
        if(seen != null)
        {
            loadPatientsOnNewThreadAndRefreshCensusOnUiThreadHelper(seen.clearCensusFirst, seen.mustLoadData, seen.patientIdToSelect);
            processNextCensusRefreshUpdate();
        }
    }


    /**
     * Loads the list of patients in the background on a new thread and then refreshes on the main thread.
     * {@link CensusApptBaseFragment#needToLoadData} forces a reload from the database if it was set by an earlier request.
     *
     * @param clearCensusFirst    Whether or not to clear the census before reload.
     * @param mustLoadData        True if should force a database reload, otherwise false to use cached version if exists.
     * @param patientIdToSelect   The patient to select once the data is loaded. Set as 0 to select the patient currently at the top of the list.
     * @noinspection WeakerAccess
     */
    protected void loadPatientsOnNewThreadAndRefreshCensusOnUiThread(final boolean clearCensusFirst, final boolean mustLoadData, final long patientIdToSelect)
    {
        // Without a context the request is not queued at all.
        final Context appContext = getContext();
        if (appContext == null)
        {
            return;
        }

        // The queue holds at most 10 requests. ArrayBlockingQueue.offer returns false when it is
        // full, and the request is then not queued.
        censusRefreshQueue.offer(new CensusRefreshRequest(clearCensusFirst, mustLoadData, patientIdToSelect));
        processNextCensusRefreshUpdate();
    }


    private void loadPatientsOnNewThreadAndRefreshCensusOnUiThreadHelper(final boolean clearCensusFirst, final boolean mustLoadData, final long patientIdToSelect)
    {
        final Context appContext_ = getContext();
        if (appContext_ == null)
        {
            return;
        }
        // The application context is used because the background tasks may outlive the fragment.
        final Context appContext = appContext_.getApplicationContext();
        final TimeTrace trace = Singletons.getPerformanceMonitoring().startTrace(LOG_TAG, "loadPatients");

        new AsyncTask<Void, Void, Boolean>()
        {
            boolean stop;
            boolean preferenceChangedThatRequiresClearingCensus = false;
            // Read on the calling thread when the task is created, before doInBackground runs. The
            // onPostExecute access check below uses this same captured value.
            final Long newCensusGroup = Singletons.getCensusSettings().getSelectedCensusGroupId();

            @Override
            protected final Boolean doInBackground(final Void... params)
            {
                DatabaseHelper.get().getProfiles().cacheProfiles(appContext);
                DatabaseHelper.get().getLocations().cacheLocations(appContext);

                // The timestamp is published to latestUpdateRequest before the lock is taken. A
                // task that started earlier sees a newer value once it gets the lock and stops.
                // Two requests started in the same millisecond both pass the check below.
                final long currentTimeMillis = System.currentTimeMillis();

                // Contending gatekeeper
                latestUpdateRequest = currentTimeMillis;

                // Remember if we need to reload data from the database
                needToLoadData = needToLoadData || mustLoadData;

                // Only the most recent request makes it past the lock.
                synchronized (updateCensusLock)
                {
                    // Strictly older requests stop here. Their onPostExecute only finishes the
                    // trace with finished=false and touches no UI.
                    if (currentTimeMillis < latestUpdateRequest)
                    {
                        // only the most recent task gets to keep running.
                        stop = true;
                        return false;
                    }

                    // If the multi census setting changed, we must forcefully clear the census list.
                    final boolean isMultiCensus = PMDUtils.isMultiCensus(appContext);
                    if (isMultiCensus != CensusApptBaseFragment.this.isMultiCensus)
                    {
                        preferenceChangedThatRequiresClearingCensus = true;
                    }

                    CensusApptBaseFragment.this.isMultiCensus = isMultiCensus;

                    // If we use multicensus, remember the selected census group.
                    if (CensusApptBaseFragment.this.isMultiCensus)
                    {

                        // With no group id captured at task creation, the reload is forced and the
                        // group is read from the settings again.
                        if(newCensusGroup == null)
                            {
                            needToLoadData = true;
                            CensusApptBaseFragment.this.selectedCensusGroup = Singletons.getCensusSettings().getSelectedCensusGroupId();
                        }
                        else if(CensusApptBaseFragment.this.selectedCensusGroup == null || !CensusApptBaseFragment.this.selectedCensusGroup.equals(newCensusGroup))
                        {
                            needToLoadData = true;
                            CensusApptBaseFragment.this.selectedCensusGroup = newCensusGroup;
                        }
                    }

                    // Take a copy of the accumulated reload flag, then clear the shared flag
                    // inside the lock. A request that was stopped above still leaves its
                    // mustLoadData in needToLoadData, so the next winning request performs that
                    // reload.
                    boolean needToReloadData = needToLoadData;

                    // Reset the reload flag now that this request handles it.
                    needToLoadData = false;

                    // Clear the census if the 'can view patient notes' option changed.
                    final boolean canViewPatientNotes = PMDUtils.canViewPatientNote(appContext);
                    // Compared with the value from the previous run, or from onViewCreated's
                    // background load. The first comparison may run against the field's default
                    // false.
                    if (canViewPatientNotes != canViewPatientNote)
                    {
                        preferenceChangedThatRequiresClearingCensus = true;
                    }

                    CensusApptBaseFragment.this.canViewPatientNote = canViewPatientNotes;

                    final boolean canStaffEditMobileCensus = PMDUtils.canStaffEditMobileCensus(appContext);
                    if (canStaffEditMobileCensus != CensusApptBaseFragment.this.canStaffEditMobileCensus)
                    {
                        //Force updating the list so that we abide by the permission changes
                        preferenceChangedThatRequiresClearingCensus = true;
                    }
                    CensusApptBaseFragment.this.canStaffEditMobileCensus = canStaffEditMobileCensus;

                    //todo: move refreshTaggingData to the main thread
                    Singletons.getCrashReportingManager().refreshTaggingData(appContext);

                    return needToReloadData;
                }
            }


            @Override
            protected final void onPostExecute(final Boolean needToRecachePatients)
            {
                // A superseded request records the trace as unfinished and leaves the UI
                // untouched.
                if (stop)
                {
                    trace.putAttribute("finished", "false");
                    trace.finish();
                    return;
                }
                redrawMainControls();

                final CensusFiltersById filtersById = Singletons.getCensusSettings().getFiltersById();
                // A search shows patients even on the appointments screen, so appointment mode
                // needs both the nav location and no query.
                final boolean isAppointments = getNavLocation() == NavLocation.APPOINTMENTS && hasQuery() == false;

                // Clear the census, if needed, remembering the patient at the top of the list.
                long topPatientId = 0L;
                // The census is also cleared when the multi-census, patient-note or staff-edit
                // setting changed since the previous run, even if the caller did not ask for it.
                if (clearCensusFirst || preferenceChangedThatRequiresClearingCensus)
                {
                    showLoading();
                    final RecyclerView censusList = getRecyclerView();
                    if (censusList != null)
                    {
                        final Context recyclerViewContext = censusList.getContext();

                        final long roleVersionOfApp = getRoleVersionOfApp(recyclerViewContext);
                        final boolean isStaffRole = roleVersionOfApp == 3L || roleVersionOfApp == 2L;

                        // Clear the census list by replacing the census adapter.
                        censusAdapter = new CensusAdapter(censusList.getContext(), getQueryProxy(), censusList, viewBinding.fragmentCensusNoResults, filtersById, isAppointments, patientLastVisitsHandler, appointmentPatientAndVisitHandler, customFieldsHandler, isStaffRole, canViewPatientNote);

                        // The first visible row is remembered only when no explicit patient id was
                        // requested. Zero or a negative id means "keep the patient at the top".
                        if(patientIdToSelect <= 0)
                        {
                            View rcv = censusList.getChildAt(0);
                            if (rcv != null)
                            {
                                Object obj = rcv.getTag();
                                if (obj != null && obj instanceof CensusAdapter.PatientViewHolder)
                                {
                                    CensusAdapter.PatientViewHolder viewHolder = (CensusAdapter.PatientViewHolder) obj;
                                    topPatientId = viewHolder.getPatientId();
                                }
                            }
                        }

                        //Assign the new adapter
                        censusList.setAdapter(censusAdapter);

                        // instruct the main activity that the main census/appointments content is changing.
                        onMainContentChanging(isAppointments);
                    }
                }
                final long localPatientIdToSelect = topPatientId;
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected final Void doInBackground(final Void... params)
                    {
                        if (needToRecachePatients)
                        {
                            List<Patient> activePatients = DatabaseHelper.get().getPatients().getActivePatients(appContext, PatientsTableHelper.FORCE_REFRESH_FROM_DATABASE, null);

                            // Also recache the appointments
                            DatabaseHelper.get().getAppointments().refreshCache(appContext);

                            final long activeCount = activePatients.size();
                            Threading.runDatabaseWork(() -> logger.debug("Patient recache: Active:" + activeCount + " Total: " + DatabaseHelper.get().getPatients().getRowCount(appContext)));
                        }

                        // If we have custom fields active
                        // Pre-cache all the patients so their associated custom fields are cached
                        if (!CollectionUtils.isNullOrEmpty(filtersById.getCustomFields()))
                        {
                            // With a query, all locations are searched; otherwise only the visible locations.
                            final Set<Long> allowedLocationIds;
                            // With a query, patients from all locations are cached. Without one,
                            // only the visible locations are.
                            if (!CensusApptBaseFragment.this.hasQuery())
                            {
                                allowedLocationIds = getVisibleLocations(appContext);
                            }
                            else
                            {
                                allowedLocationIds = null;
                            }
                            DatabaseHelper.get().getPatients().getActivePatients(appContext, PatientsTableHelper.CAN_USE_CACHED, allowedLocationIds);
                        }

                        //Cache appointment results so the index is up to date
                        //TODO: Do we pass in collections to the Sqlite functions to tell it exactly what to cache?
                        DatabaseHelper.get().getAppointments().getListForDay(appContext, getAppointmentsDate());


                        return null;
                    }


                    @Override
                    protected final void onPostExecute(final Void result)
                    {
                        // Deal with censusGroup changes
                        if(isMultiCensus && newCensusGroup != null && !DatabaseHelper.get().getGroups().getAccessibleCensusGroups(appContext).containsKey(newCensusGroup))
                        {
                            final Context censusContext = getContext();
                            if(censusContext != null)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(censusContext);
                                builder.setMessage(R.string.census_groups_removed_access)
                                  .setCancelable(true)
                                  .setNeutralButton(getString(R.string.ok), (dialog, id) ->
                                  {
                                      loadPatientsOnNewThreadAndRefreshCensusOnUiThread(true, false, 0);
                                      dialog.cancel();
                                  });
                                builder.show();
                            }
                        }


                        final SearchQuery query = getQuery();
                        if (censusAdapter != null && query != null)
                        {
                            //Select the patient we want based on passed in ID or on top of the recyclerview
                            censusAdapter.setItemIdToSelect(patientIdToSelect <= 0 ? localPatientIdToSelect : patientIdToSelect);

                            final List<Patient> rawList = DatabaseHelper.get().getPatients().getActivePatients(appContext, PatientsTableHelper.CAN_USE_CACHED, hasQuery() ? null : getVisibleLocations(appContext));

                            // Do not show patients that are in the process of being deactivated.
                            final MainActivity.SwipeDeactivationHelper swipeDeactivationHelper = getSwipeDeactivationHelper();

                            if (swipeDeactivationHelper != null)
                            {
                                for (MainActivity.SwipeDeactivationHelper.Deactivation deactivation : swipeDeactivationHelper.getPendingDeactivations())
                                {
                                    // Patients with a pending swipe deactivation are removed from
                                    // the list, so they do not reappear before the deactivation
                                    // finishes.
                                    rawList.remove(deactivation.patient);
                                }
                            }

                            logger.debug("Displaying " + rawList.size() + " patients");

                            // Defer all filtering operations from the main thread
                            final Callable filterSearchResultsTask = () ->
                            {
                                // Runs on the patient search pool, not on the main thread.
                                censusAdapter.underlyingDataChanged(rawList, DatabaseHelper.get().getAppointments().getListForDay(appContext, getAppointmentsDate()), filtersById, isAppointments, PMDUtils.notNull(query.query), doAllInactivePatientIndexesExist);
                                return null;
                            };


                            // Cancel any running tasks.
                            if (currentPatientSearchTask != null)
                            {
                                // Interrupts the previous filter run so that only the latest
                                // submitted filter updates the adapter.
                                currentPatientSearchTask.cancel(true);
                            }

                            // Queue up the task to filter search results
                            currentPatientSearchTask = executorForPatientSearching.submit(filterSearchResultsTask);

                            //Store values into performance monitoring
                            trace.putAttribute("finished", "true");
                            trace.putAttribute("query", String.valueOf(hasQuery()));
                            trace.putMetric("patientCount", rawList.size());
                            trace.finish();

                            // While search is showing, refreshUploadCounts only hides the upload
                            // counts container.
                            if(isSearchShowing())
                            {
                                //only do this if search is visible
                                refreshUploadCounts();
                            }
                        }

                        hideLoading();
                    }
                }.execute();
            }
        }.execute();
    }


    public CensusRecyclerViewHelper getRecyclerViewHelper()
    {
        return recyclerViewHelper;
    }


    protected LocalDate getAppointmentsDate()
    {
        // Use the current profile's today.
        return PMDUtils.getProfileCalendar();
    }


    protected boolean getCanStaffEditMobileCensus()
    {
        return canStaffEditMobileCensus;
    }


    protected Set<Long> getVisibleLocations(Context context)
    {
        return DatabaseHelper.get().getLocations().getAllLocationsWithoutUnspecifiedAndOfficeIdSet(context.getApplicationContext());
    }


    protected RecyclerView getRecyclerView()
    {
        RecyclerView censusList = null;
        FragmentCensusApptsBaseBinding localViewBinding = this.viewBinding;
        if (localViewBinding != null)
        {
            censusList = localViewBinding.fragmentCensusList;
        }
        return censusList;
    }


    private void showLoading()
    {
        FragmentCensusApptsBaseBinding localViewBinding = this.viewBinding;
        if (localViewBinding != null)
        {
            localViewBinding.fragmentCensusLoading.setVisibility(View.VISIBLE);
        }
    }


    private void hideLoading()
    {
        FragmentCensusApptsBaseBinding localViewBinding = this.viewBinding;
        if (localViewBinding != null)
        {
            localViewBinding.fragmentCensusLoading.setVisibility(View.GONE);
        }
    }


    private final void redrawCensus(boolean redrawControls)
    {
        final RecyclerView recycleView = getRecyclerView();

        if(recycleView != null)
        {
            recycleView.invalidate();

            if(censusAdapter != null)
            {
                censusAdapter.notifyDataSetChanged();
            }
        }

        if(redrawControls)
        {
            redrawMainControls();
        }

        if (viewBinding == null)
        {
            return;
        }

        repopulateFilterBar();
        LinearLayout noResultsButFiltersSet = viewBinding.fragmentCensusNoResultsWithFilters;
        if (noResultsButFiltersSet != null && displayCensusFiltersBar())
        {
            final boolean display = !this.hasQuery() && Singletons.getCensusSettings().areAnyFiltersSet() && censusAdapter != null && censusAdapter.getItemCount() == 0;
            noResultsButFiltersSet.setVisibility(display ? View.VISIBLE : View.GONE);
        }
        else
        {
            noResultsButFiltersSet.setVisibility(View.GONE);
        }
    }


    /**
     * Off by default. Subclasses that show the filter bar override this.
     */
    public boolean displayCensusFiltersBar()
    {
        return false;
    }


    /**
     * Subclasses return false to hide the upload counts.
     */
    protected boolean displayUploadCounts()
    {
        return true; // default to true for patient census but allow other to provide their own
    }


    @SuppressWarnings("EmptyMethod")
    protected void onMainContentChanging(final boolean isAppointments)
    {

    }


    /**
     * Returning true passes the long click on to the default handling.
     */
    protected boolean onListLongClick(final ViewHolder viewHolder, final View view)
    {
        return false;
    }


    @SuppressWarnings("EmptyMethod")
    public void onPatientDeactivateTapped(CensusAdapter.PatientViewHolder patientViewHolder, final Runnable removeAction)
    {

    }

    /**
     * Sets up the vertical layout manager and keeps the swipe-refresh listener's refreshing state
     * in step with the layout.
     */
    public static class CensusRecyclerViewHelper
    {
        private LinearLayoutManager layoutManager;
        private SwipeToRefreshSyncLayout refreshLayout;
        private SwipeToRefreshSyncLayoutListener refreshListener = new SwipeToRefreshSyncLayoutListener()
        {
            private boolean isRefreshing;


            @Override
            public boolean isScreenCurrentlyRefreshing()
            {
                return isRefreshing;
            }


            @Override
            public void setScreenCurrentlyRefreshing(boolean refreshing)
            {
                isRefreshing = refreshing;
            }
        };


        public CensusRecyclerViewHelper(final RecyclerView recyclerView_, final SwipeToRefreshSyncLayout refreshLayout_)
        {
            final RecyclerView recyclerView = recyclerView_;
            final Context context = recyclerView_.getContext();
            this.refreshLayout = refreshLayout_;
            this.refreshLayout.setListener(refreshListener);

            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
        }


        /**
         * Updates the layout and the listener together, so isScreenCurrentlyRefreshing matches
         * what is shown.
         */
        public void setRefreshing(boolean refreshing)
        {
            this.refreshLayout.setRefreshing(refreshing);
            this.refreshListener.setScreenCurrentlyRefreshing(refreshing);
        }


        public void scrollToPosition(final int positionToScrollTo)
        {
            this.layoutManager.scrollToPosition(positionToScrollTo);
        }
    }

    /**
     * Loads visits that mark an appointment's patient as seen on the worker thread, then hands
     * them to the UI thread.
     */
    public static final class AppointmentPatientAndVisitLoaderHandler extends Handler
    {
        private Context context;

        public AppointmentPatientAndVisitLoaderHandler(final Looper looper, final Context context_)
        {
            super(looper);
            // Handlers run on the shared static workers, so they keep only the application
            // context.
            context = context_.getApplicationContext();
        }

        @Override
        public final void handleMessage(final Message msg)
        {
            DataPackageAppointment dataPackage = ((DataPackageAppointment)msg.obj);

            //This appointment has already scrolled out of view; do nothing
            if (dataPackage.getAppointmentId() != dataPackage.getAppointmentDisplayFields().getAppointmentId())
            {
                return;
            }

            List<Visit> visits = DatabaseHelper.get().getVisits().getVisitsForAppointmentThatMarkPatientAsSeen(context, dataPackage.getPatientId(), dataPackage.getLocationId(), dataPackage.getStartTime());

            Threading.runOnUiThread(new AppointmentFieldUpdater(dataPackage, visits));
        }
    }


    // Maps an id to its display name.
    private interface LongToStringFunction
    {
        String apply(final long valueToTest);
    }

    /**
     * Loads a patient's last-visit cache entry on the worker thread, then updates the field on the
     * UI thread.
     */
    public static final class PatientLastVisitsHandler extends Handler
    {
        private Context context;


        public PatientLastVisitsHandler(final Looper looper, final Context context_)
        {
            super(looper);
            // Keeps only the application context, for the same reason as the appointment handler.
            context = context_.getApplicationContext();
        }


        @Override
        public final void handleMessage(final Message msg)
        {
            DataPackagePatient dataPackage = ((DataPackagePatient)msg.obj);

            //This patient has already scrolled out of view; do nothing
            if (dataPackage.getPatientId() != dataPackage.getLastVisitField().getPatientId())
            {
                return;
            }

            final VisitCache visitCache = DatabaseHelper.get().getVisits().getVisitCache(1);

            List<Patient> patients = new ArrayList<>(1);
            // The cache is loaded for this single patient only.
            patients.add(new Patient(dataPackage.getPatientId()));


            final Collection<Long> censusGroupIds;
            // In multi-census mode, loading is limited to accessible groups plus group 0, which
            // covers visits without a census group. Otherwise no group restriction applies.
            if(PMDUtils.isMultiCensus(context))
            {
                //Restrict to the valid census groups when in multicensus
                censusGroupIds = new HashSet<>();
                censusGroupIds.addAll(DatabaseHelper.get().getGroups().getAccessibleCensusGroups(context).keySet());
                censusGroupIds.add(0L); //allow the ones with no census group as well.
            }
            else
            {
                censusGroupIds = null;
            }

            visitCache.loadCacheEntriesFromDatabase(patients, new LocalDate(), DatabaseHelper.get().getUniqueIds().getUserId(context), censusGroupIds);

            Threading.runOnUiThread(new LastVisitFieldUpdater(dataPackage, visitCache.getExistingCacheEntry(dataPackage.getPatientId())));
        }
    }
}
