package com.fenrolio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenrolio.android.common.RoleUtils;
import com.fenrolio.android.common.observable.InitializedObservable;
import com.fenrolio.android.common.observable.Observable;
import com.fenrolio.android.common.observable.Subscription;
import com.fenrolio.android.data.Profile;
import com.fenrolio.android.databinding.ViewNavbarBinding;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.Threading;

import java.util.EnumMap;
import java.util.Map;

/**
 * The main screen's bottom bar with one tab per NavLocation (view_navbar). Which tabs show depends
 * on the signed-in user's role, so the bar counts as initialized only once the user's profile has
 * been seen; until then isTabVisible is not meaningful. A tapped tab is reported to the listener;
 * the selection is shown through showLocationSelected.
 */
public class PmdNavBar extends FrameLayout {

    public interface LocationPickedListener {
        /**
         * Returns true when the app went to the location right away.
         */
        boolean onLocationPicked(@NonNull NavLocation location);
    }

    private final Map<NavLocation, PmdNavBarButton> tabs = new EnumMap<>(NavLocation.class);
    private final InitializedObservable<Boolean> initializedObservable = new InitializedObservable<>(false);
    @Nullable
    private LocationPickedListener locationPickedListener;
    private boolean clicksEnabled = true;
    @Nullable
    private Subscription profileSubscription;

    public PmdNavBar(Context context) {
        super(context);
        init();
    }

    public PmdNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PmdNavBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ViewNavbarBinding binding = ViewNavbarBinding.inflate(LayoutInflater.from(getContext()), this, true);

        tabs.put(NavLocation.CENSUS, binding.viewNavbarCensus);
        tabs.put(NavLocation.APPOINTMENTS, binding.viewNavbarAppointments);
        tabs.put(NavLocation.DRAFTS, binding.viewNavbarDrafts);
        tabs.put(NavLocation.MESSAGES, binding.viewNavbarMessages);

        for (Map.Entry<NavLocation, PmdNavBarButton> tab : tabs.entrySet()) {
            final NavLocation location = tab.getKey();
            tab.getValue().setOnClickListener(v -> {
                LocationPickedListener listener = locationPickedListener;
                if (clicksEnabled && listener != null) {
                    listener.onLocationPicked(location);
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (profileSubscription == null) {
            // The profile observable replays the current profile on subscribe.
            profileSubscription = Singletons.getUserProfileManager().observeUserProfile(getContext())
                    .subscribe(this::onUserProfile);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (profileSubscription != null) {
            profileSubscription.unsubscribe();
            profileSubscription = null;
        }
    }

    /**
     * Tab rules per role are those of RoleUtils; messages are open to every user. A null profile
     * (no user yet) leaves the tabs as they are.
     */
    private void onUserProfile(@Nullable Profile profile) {
        if (profile == null) {
            return;
        }

        Context appContext = getContext().getApplicationContext();
        final boolean showCensus = RoleUtils.allowCensus(profile);
        final boolean showAppointments = RoleUtils.allowAppointments(appContext, profile);
        final boolean showDrafts = RoleUtils.allowDrafts(appContext, profile);

        Threading.runOnUiThread(() -> {
            setTabVisible(NavLocation.CENSUS, showCensus);
            setTabVisible(NavLocation.APPOINTMENTS, showAppointments);
            setTabVisible(NavLocation.DRAFTS, showDrafts);
            setTabVisible(NavLocation.MESSAGES, true);

            if (!isInitialized()) {
                initializedObservable.onNext(true);
            }
        });
    }

    private void setTabVisible(NavLocation location, boolean visible) {
        tabs.get(location).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLocationPickedListener(@Nullable LocationPickedListener listener) {
        locationPickedListener = listener;
    }

    /**
     * Marks the tab of the given location as selected and every other tab as not; null selects none.
     */
    public void showLocationSelected(@Nullable NavLocation location) {
        for (Map.Entry<NavLocation, PmdNavBarButton> tab : tabs.entrySet()) {
            tab.getValue().setSelected(tab.getKey() == location);
        }
    }

    public boolean isInitialized() {
        Boolean initialized = initializedObservable.getLast();
        return initialized != null && initialized;
    }

    /**
     * Emits the current state on subscribe, then true once the tabs are known.
     */
    public Observable<Boolean> observeInitialized() {
        return initializedObservable;
    }

    public boolean isTabVisible(NavLocation location) {
        return tabs.get(location).getVisibility() == View.VISIBLE;
    }

    public View getTabView(NavLocation location) {
        return tabs.get(location);
    }

    public void disableClicks() {
        setClicksEnabled(false);
    }

    public void enableClicks() {
        setClicksEnabled(true);
    }

    private void setClicksEnabled(boolean enabled) {
        clicksEnabled = enabled;
        for (PmdNavBarButton tab : tabs.values()) {
            tab.setClickable(enabled);
        }
    }
}
