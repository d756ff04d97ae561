/*
 * Runs a one-time, step-by-step overlay tutorial over the main screen's nav bar.
 * runTutorialIfNeeded works on the UI thread and waits for the nav bar to finish initializing.
 * When the location is census and the tutorial conditions hold, it inflates the tutorial layout,
 * builds a queue of TutorialStep objects and blocks clicks on the normal controls. Each "next"
 * button, and one delayed runnable for the first step, calls goToNextStep. That method hides the
 * current step, polls the queue and shows the next step, moving its view beside an anchor through
 * ViewAnchoring. When the queue runs out, the shades and controls are restored and the seen flag
 * is stored.
 */
package com.fenrolio.android.main;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;

import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.observable.Subscription;
import com.fenrolio.android.common.observable.SubscriptionSet;
import com.fenrolio.android.databinding.ActivityMainBinding;
import com.fenrolio.android.databinding.LayoutNavBarTutorialBinding;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.ui.NavLocation;
import com.fenrolio.android.ui.PmdNavBar;
import com.fenrolio.android.util.CancelableRunnable;
import com.fenrolio.android.util.Threading;
import com.raizlabs.coreutils.functions.Provider;
import com.raizlabs.coreutils.view.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

class NavReworkTutorial {
    /**
     * Milliseconds the first step, which has no view of its own, stays up before the posted
     * runnable moves on to the next step.
     */
    private static final long FIRST_STEP_DELAY = 1500;

    /**
     * Guards the initialization subscription fields while runTutorialIfNeeded checks and sets
     * them.
     */
    private final Object stateLock = new Object();
    private final Provider<ActivityMainBinding> viewProvider;
    private final SubscriptionSet subscriptionSet;
    private final Provider<NavLocation> currentLocationProvider;
    @Nullable
    private Subscription initializationSubscription;
    private boolean subscribingInitialization;
    @Nullable
    private TutorialStep currentStep;
    /**
     * Steps not yet shown, consumed in order by poll in goToNextStep and refilled by loadSteps on
     * each start.
     */
    private Queue<TutorialStep> steps = new LinkedList<>();
    @Nullable
    private CancelableRunnable firstStepRunnable;

    public NavReworkTutorial(Provider<ActivityMainBinding> viewProvider, Provider<NavLocation> currentLocationProvider, SubscriptionSet subscriptionSet) {
        this.viewProvider = viewProvider;
        this.currentLocationProvider = currentLocationProvider;
        this.subscriptionSet = subscriptionSet;
    }

    /**
     * The root id only exists once the stub has been inflated. After inflation the stub forwards
     * visibility changes to the inflated root, so the root's visibility is the one checked.
     */
    public boolean isShowingTutorial(ActivityMainBinding viewBinding) {
        final View navBarTutorialRoot = viewBinding.getRoot().findViewById(R.id.activity_main_navBarTutorialRoot);
        return navBarTutorialRoot != null && navBarTutorialRoot.getVisibility() == View.VISIBLE;
    }

    void runTutorialIfNeeded() {
        // All view access and the subscribe-once checks run on the UI thread, under the lock.
        Threading.runOnUiThread(() -> {
            synchronized (stateLock) {
                final ActivityMainBinding viewBinding = viewProvider.obtainProvided();
                if (viewBinding == null) {
                    return;
                }

                if (viewBinding.activityMainNavBar.isInitialized()) {
                    // Once the bar is initialized, the initialized event is no longer needed.
                    if (initializationSubscription != null) {
                        initializationSubscription.unsubscribe();
                    }

                    final NavLocation currentLocation = currentLocationProvider.obtainProvided();
                    // Only the census location starts the tutorial; at any other location this
                    // call does nothing, and a later call must try again.
                    if (currentLocation == NavLocation.CENSUS && needsTutorial(viewBinding)) {
                        startTutorial(viewBinding);
                    }
                } else if (initializationSubscription == null && !subscribingInitialization) {
                    // Don't subscribe more than once, and don't subscribe again while already subscribing.
                    subscribingInitialization = true;
                    // When the bar reports it is initialized, the callback calls this method
                    // again, which then takes the initialized branch. The subscription also goes
                    // into the shared set so that it is released along with that set.
                    initializationSubscription = viewBinding.activityMainNavBar.observeInitialized()
                            .subscribe(v -> runTutorialIfNeeded());
                    subscriptionSet.addSubscription(initializationSubscription);
                    subscribingInitialization = false;
                }
            }
        });
    }

    /**
     * Every condition must hold. For example, an initial sync version code of 10400 with the
     * census tab visible and the seen flag false gives true; a version code of 10410 or higher
     * gives false.
     */
    private boolean needsTutorial(@Nullable ActivityMainBinding viewBinding) {
        // Do we need to do the tutorial?
        return viewBinding != null
        && viewBinding.activityMainNavBar.isInitialized()
        && viewBinding.activityMainNavBar.isTabVisible(NavLocation.CENSUS)
        && Singletons.getVersionTracker().getInitialSyncVersionCode() < 10410
        && !Singletons.getUiPrefs().getSeenNavReworkTutorial();

    }

    /**
     * Fills the queue in display order. First comes a blank step with no view or anchor, then
     * search anchored to the FAB, then filters anchored to the toolbar's left action. Appointments
     * anchored to its tab is added only if that tab is visible, so the queue holds three or four
     * steps.
     */
    private void loadSteps(@NonNull PmdNavBar navBar) {
        steps.clear();

        {
            // With no step view, showStep only sets the shades: all of them visible except the
            // reveal-bottom-banners shade. hideStep does nothing for this step.
            final TutorialStep tutorialStep = new TutorialStep(
                    null,
                    null
            );
            steps.add(tutorialStep);
        }

        {
            // With these flags, the step view's right edge moves to the FAB's horizontal center
            // plus the inset, and its bottom edge moves to the FAB's top.
            final ViewAnchoring viewAnchoring = new ViewAnchoring(
                    true,
                    false,
                    viewBinding -> viewBinding.activityMainFab
            );
            final TutorialStep tutorialStep = new TutorialStep(
                    tutorialBinding -> tutorialBinding.navBarTutorialSearch,
                    viewAnchoring
            ).revealBottomBanners();
            steps.add(tutorialStep);
        }

        {
            // With these flags, the step view's left edge moves to the left action's center minus
            // the inset, and its top edge moves to the action's bottom.
            final ViewAnchoring viewAnchoring = new ViewAnchoring(
                    false,
                    true,
                    viewBinding -> viewBinding.activityMainToolbarLeftAction
            );
            final TutorialStep tutorialStep = new TutorialStep(
                    tutorialBinding -> tutorialBinding.navBarTutorialFilters,
                    viewAnchoring
            ).withShadesToDisable(viewBinding -> Arrays.asList(
                    viewBinding.activityMainToolbarShade
            ));
            steps.add(tutorialStep);
        }

        // The step is skipped when the appointments tab is hidden, because that tab is its anchor.
        if (navBar.isTabVisible(NavLocation.APPOINTMENTS)) {
            final ViewAnchoring viewAnchoring = new ViewAnchoring(
                    true,
                    false,
                    viewBinding -> viewBinding.activityMainNavBar.getTabView(NavLocation.APPOINTMENTS)
            );
            final TutorialStep tutorialStep = new TutorialStep(
                    tutorialBinding -> tutorialBinding.navBarTutorialAppointments,
                    viewAnchoring
            ).withShadesToDisable(viewBinding -> Arrays.asList(
                    viewBinding.activityMainNavBarShade
            ));
            steps.add(tutorialStep);
        }
    }

    private void goToNextStep(@NonNull ViewInfo viewInfo) {
        // The current step is hidden before polling, so at most one step view shows at a time.
        // currentStep is not cleared after the end, so a later call hides the last step again and
        // runs endTutorial again.
        if (currentStep != null) {
            currentStep.hideStep(viewInfo);
        }
        final TutorialStep nextStep = steps.poll();

        if (nextStep == null) {
            endTutorial(viewInfo);
        } else {
            currentStep = nextStep;
            currentStep.showStep(viewInfo);
        }
    }

    private void startTutorial(@NonNull ActivityMainBinding viewBinding) {
        // Reuses the inflated root if one exists and otherwise inflates the stub, since a ViewStub
        // can be inflated only once.
        final View navBarTutorialRoot = viewBinding.getRoot().findViewById(R.id.activity_main_navBarTutorialRoot);
        final LayoutNavBarTutorialBinding tutorialBinding = LayoutNavBarTutorialBinding.bind(navBarTutorialRoot != null
                ? navBarTutorialRoot
                : viewBinding.activityMainNavBarTutorialStub.inflate()
        );
        final ViewInfo viewInfo = new ViewInfo(viewBinding, tutorialBinding);

        // The queue must be filled before the first goToNextStep below polls it.
        loadSteps(viewBinding.activityMainNavBar);

        // Disable clicks on shades
        viewBinding.activityMainToolbarShade.setOnClickListener(v -> {
            // Swallow clicks
        });
        viewBinding.activityMainUnderToolbarShade.setOnClickListener(v -> {
            // Swallow clicks
        });
        viewBinding.activityMainContentShade.setOnClickListener(v -> {
            // Swallow clicks
        });
        viewBinding.activityMainContentShadeRevealBottomBanners.setOnClickListener(v -> {
            // Swallow clicks
        });
        viewBinding.activityMainNavBarShade.setOnClickListener(v -> {
            // Swallow clicks
        });

        // Disable clicks on the most important normal controls
        viewBinding.activityMainFab.setClickable(false);
        viewBinding.activityMainToolbarLeftAction.setClickable(false);
        viewBinding.activityMainToolbarRightAction.setClickable(false);
        // Paired with enableClicks in endTutorial.
        viewBinding.activityMainNavBar.disableClicks();

        // Show app tour root and tour steps
        viewBinding.activityMainNavBarTutorialStub.setVisibility(View.VISIBLE);

        // One listener is shared by the three next buttons; each press advances one step.
        final View.OnClickListener nextStepButtonListener = v -> {
            goToNextStep(viewInfo);
        };
        tutorialBinding.navBarTutorialSearchNext.setOnClickListener(nextStepButtonListener);
        tutorialBinding.navBarTutorialFiltersNext.setOnClickListener(nextStepButtonListener);
        tutorialBinding.navBarTutorialAppointmentsNext.setOnClickListener(nextStepButtonListener);

        // Start the first step
        goToNextStep(viewInfo);

        // Set a timer to move on from the first step
        if (firstStepRunnable != null) {
            firstStepRunnable.cancel();
        }
        // Moves past the blank first step without a button press after FIRST_STEP_DELAY. Any
        // earlier pending runnable was cancelled just above.
        firstStepRunnable = new CancelableRunnable() {
            @Override
            public void onRun() {
                goToNextStep(viewInfo);
            }
        };
        // Posted to the UI handler, so the advance runs on the same thread as the click listeners.
        Threading.getUiHandler().postDelayed(firstStepRunnable, FIRST_STEP_DELAY);
    }

    /**
     * Undoes startTutorial: it makes the controls clickable again, sets four shades to GONE and
     * hides the tutorial root. It then stores the seen flag, which makes needsTutorial return
     * false from then on.
     */
    private void endTutorial(ViewInfo viewInfo) {
        // Enable all disabled clicks
        viewInfo.activityBinding.activityMainFab.setClickable(true);
        viewInfo.activityBinding.activityMainToolbarLeftAction.setClickable(true);
        viewInfo.activityBinding.activityMainToolbarRightAction.setClickable(true);
        viewInfo.activityBinding.activityMainNavBar.enableClicks();

        // Disable all shades
        viewInfo.activityBinding.activityMainToolbarShade.setVisibility(View.GONE);
        viewInfo.activityBinding.activityMainUnderToolbarShade.setVisibility(View.GONE);
        viewInfo.activityBinding.activityMainContentShade.setVisibility(View.GONE);
        viewInfo.activityBinding.activityMainNavBarShade.setVisibility(View.GONE);

        // Hide tutorial root
        viewInfo.activityBinding.activityMainNavBarTutorialStub.setVisibility(View.GONE);

        Singletons.getUiPrefs().setSeenNavReworkTutorial(true);
    }

    /**
     * Moves a step view next to an anchor view by adding, to the view's margins, the on-screen gap
     * between a reference point on each view.
     */
    private static class ViewAnchoring {
        private static final int HORIZONTAL_INSET_DP = 8;
        private final boolean anchorToRight;
        private final boolean anchorToBottom;
        @NonNull
        private final Function<ActivityMainBinding, View> anchorAccessor;

        public ViewAnchoring(
                boolean anchorToRight,
                boolean anchorToBottom,
                @NonNull Function<ActivityMainBinding, View> anchorAccessor) {
            this.anchorToRight = anchorToRight;
            this.anchorToBottom = anchorToBottom;
            this.anchorAccessor = anchorAccessor;
        }

        /**
         * Returns false and logs when either view is null or the layout params carry no margins.
         * For example, take a FAB at x=900, width 120, so its center is 960. A step view at x=100,
         * width 600 has its right edge at 700. An 8dp inset at density 2 is 16, so leftMargin
         * grows by 960−700+16=276. For y, a FAB top of 1600 and a view bottom of 1500 (y=1200,
         * height 300) give topMargin +100.
         */
        public boolean anchor(@Nullable View viewToAnchor, @NonNull ActivityMainBinding viewBinding) {
            final View anchorToView = anchorAccessor.apply(viewBinding);
            if (anchorToView == null || viewToAnchor == null) {
                PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Can't apply anchor - A view is null"));
                return false;
            }

            final ViewGroup.LayoutParams layoutParams = viewToAnchor.getLayoutParams();

            if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
                PMDUtils.logWarningOnProdButCrashDebug(new IllegalArgumentException("Can't apply anchor - Unexpected LayoutParams"));
                return false;
            }
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;

            final int[] anchorToLocation = new int[2];
            anchorToView.getLocationOnScreen(anchorToLocation);
            // Despite the name, this is always the anchor's horizontal center.
            final int anchorToRightX = anchorToLocation[0] + anchorToView.getWidth() / 2;
            // The anchor's bottom edge when anchorToBottom is set, otherwise its top edge.
            final int anchorToBottomY = anchorToLocation[1] + (anchorToBottom ? anchorToView.getHeight() : 0);

            final int[] viewLocation = new int[2];
            viewToAnchor.getLocationOnScreen(viewLocation);
            // The view's right edge when anchorToRight is set, otherwise its left edge.
            final int viewToAnchorRightX = viewLocation[0] + (anchorToRight ? viewToAnchor.getWidth() : 0);
            // The view's top edge when anchorToBottom is set, so the view ends up below the
            // anchor; otherwise its bottom edge, so it ends up above.
            final int viewToAnchorBottomY = viewLocation[1] + (anchorToBottom ? 0 : viewToAnchor.getHeight());
            // The inset pushes the view right when anchoring by its right edge and left otherwise.
            final int viewToAnchorAnchorToRightX = (int)ViewUtils.dipsToPixels(HORIZONTAL_INSET_DP, viewToAnchor) * (anchorToRight ? 1 : -1);
            final int xMarginAdjust = anchorToRightX - viewToAnchorRightX + viewToAnchorAnchorToRightX;
            final int yMarginAdjust = anchorToBottomY - viewToAnchorBottomY;

            marginLayoutParams.leftMargin += xMarginAdjust;
            marginLayoutParams.topMargin += yMarginAdjust;

            viewToAnchor.setLayoutParams(marginLayoutParams);
            return true;
        }
    }

    /**
     * Built once per tutorial start and shared by all steps. shades lists the five shade views
     * that showStep toggles.
     */
    private static class ViewInfo {
        public final ActivityMainBinding activityBinding;
        public final LayoutNavBarTutorialBinding tutorialBinding;
        public final Collection<View> shades;

        public ViewInfo(ActivityMainBinding activityBinding, LayoutNavBarTutorialBinding tutorialBinding) {
            this.activityBinding = activityBinding;
            this.tutorialBinding = tutorialBinding;

            shades = new LinkedList<>();
            shades.add(activityBinding.activityMainToolbarShade);
            shades.add(activityBinding.activityMainUnderToolbarShade);
            shades.add(activityBinding.activityMainContentShade);
            shades.add(activityBinding.activityMainContentShadeRevealBottomBanners);
            shades.add(activityBinding.activityMainNavBarShade);
        }
    }

    /**
     * Configured fluently through revealBottomBanners and withShadesToDisable, then driven only by
     * showStep and hideStep.
     */
    private static class TutorialStep {
        @Nullable
        private final ViewAnchoring viewAnchoring;
        @Nullable
        private final Function<LayoutNavBarTutorialBinding, View> stepViewAccessor;
        private boolean revealBottomBanners = false;
        @Nullable
        private Function<ActivityMainBinding, Collection<View>> shadesToDisableAccessor;

        public TutorialStep(
                @Nullable Function<LayoutNavBarTutorialBinding, View> stepViewAccessor,
                @Nullable ViewAnchoring viewAnchoring) {
            this.viewAnchoring = viewAnchoring;
            this.stepViewAccessor = stepViewAccessor;
        }

        public TutorialStep revealBottomBanners() {
            revealBottomBanners = true;
            return this;
        }

        public TutorialStep withShadesToDisable(@Nullable Function<ActivityMainBinding, Collection<View>> shadesToDisableAccessor) {
            this.shadesToDisableAccessor = shadesToDisableAccessor;
            return this;
        }

        public void showStep(@NonNull ViewInfo viewInfo) {
            // Take the filters step: the loop hides the toolbar shade and shows the other four.
            // The two calls after the loop then hide the reveal-bottom-banners shade and show the
            // content shade. For the search step, the loop shows all five, then the reveal shade
            // stays visible and the content shade is hidden.
            final Collection<View> disabledShades = shadesToDisableAccessor != null
                    ? shadesToDisableAccessor.apply(viewInfo.activityBinding)
                    : null;
            // An empty list stands in for a missing accessor, so the contains checks below return
            // false.
            final Collection<View> shadesToDisable = disabledShades != null ? disabledShades : new ArrayList<>(0);
            for (View shade : viewInfo.shades) {
                ViewUtils.setVisibleOrInvisible(shade, !shadesToDisable.contains(shade));
            }
            // This call and the next override the loop's result for these two shades.
            ViewUtils.setVisibleOrInvisible(viewInfo.activityBinding.activityMainContentShadeRevealBottomBanners, revealBottomBanners && !shadesToDisable.contains(viewInfo.activityBinding.activityMainContentShadeRevealBottomBanners));
            // Make the content shade visible if this step isn't supposed to reveal bottom banners
            // and the content shade isn't supposed to be disabled. Make it invisible otherwise.
            ViewUtils.setVisibleOrInvisible(viewInfo.activityBinding.activityMainContentShade, !revealBottomBanners && !shadesToDisable.contains(viewInfo.activityBinding.activityMainContentShade));

            // A step without a view, such as the blank first step, only changes the shades.
            if (stepViewAccessor != null) {
                final View stepView = stepViewAccessor.apply(viewInfo.tutorialBinding);
                if (viewAnchoring != null) {
                    // Anchoring reads the view's current screen position, so it runs before the
                    // view is made visible.
                    viewAnchoring.anchor(stepView, viewInfo.activityBinding);
                }
                stepView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * INVISIBLE keeps the view's layout space. Shades are left alone here, for the next
         * showStep or endTutorial to set.
         */
        public void hideStep(@NonNull ViewInfo viewInfo) {
            if (stepViewAccessor != null) {
                stepViewAccessor.apply(viewInfo.tutorialBinding).setVisibility(View.INVISIBLE);
            }
        }
    }
}
