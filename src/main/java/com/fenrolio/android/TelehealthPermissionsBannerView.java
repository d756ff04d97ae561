/*
 * A banner that is shown only when incoming-call notifications are off, or when camera/microphone
 * permissions are missing and setup asked for that check; otherwise it is hidden. init inflates
 * the layout and starts hidden, except in the layout editor, where it shows sample text. setup
 * stores the onboarding properties and calls refresh. refresh recomputes both checks, picks the
 * text, sets visibility and installs a click handler. A click opens notification settings first,
 * otherwise telehealth onboarding, and logs an error when neither applies. State is read only in
 * refresh, so call it again after the user may have changed settings.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import butterknife.BindView;

import com.fenrolio.android.common.Intents;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.TelehealthPermissionHelper;
import com.fenrolio.android.login.TelehealthOnboardingActivity;
import com.fenrolio.android.login.TelehealthOnboardingProperties;
import com.fenrolio.android.singletons.IncomingCallManager;
import com.raizlabs.coreutils.view.ViewUtils;

/**
 * This can be used when needing to check for whether the user will have certain capabilities enabled on their device, like
 * robust notifications (for incoming telehealth appointments) and camera/microphone access for telehealth appointments.
 * <p/>
 * This can display information about notification permissions (which could be disabled at the system level or the app's level),
 * as well as camera/mic permissions.
 */
public class TelehealthPermissionsBannerView extends FrameLayout {
	private ViewHolder viewHolder;
	/**
	 * Text read from the styled attributes. When it is non-empty, it replaces the computed banner
	 * text in every state.
	 */
	private String customMessage;
	/**
	 * Null means camera and microphone count as granted, so only the notification check decides
	 * visibility.
	 */
	private TelehealthOnboardingProperties properties;

	public TelehealthPermissionsBannerView(@NonNull Context context) {
		super(context);
		// No attributes in this path, so customMessage stays null and the computed texts are used.
		init(null);
	}

	public TelehealthPermissionsBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TelehealthPermissionsBannerView);
		init(a);
		// Recycled right after init has read it, so init must not keep a reference to the
		// TypedArray.
		a.recycle();
	}

	public TelehealthPermissionsBannerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TelehealthPermissionsBannerView, defStyleAttr, 0);
		init(a);
		a.recycle();
	}

	public TelehealthPermissionsBannerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TelehealthPermissionsBannerView, defStyleAttr, defStyleRes);
		init(a);
		a.recycle();
	}

	private void init(TypedArray attributes) {
		LayoutInflater.from(getContext()).inflate(R.layout.view_telehealth_permissions_banner, this);
		viewHolder = new ViewHolder(this);

		if (attributes != null) {
			// Reads the attribute at index 0 of the TelehealthPermissionsBannerView styleable
			// array.
			int index = 0;
			customMessage = attributes.getString(index);
		}

		// The layout editor has no real permission state, so a sample message is shown there
		// instead.
		if (isInEditMode()) {
			viewHolder.textView.setText(R.string.Settings_TelehealthPermissionsBanner_NoNotificationsOrPermissions);
			setVisibility(VISIBLE);
		} else {
			// Start out as gone
			setVisibility(GONE);
		}
	}

	/** If this is not called, camera and microphone permissions are not checked. */
	public void setup(@Nullable TelehealthOnboardingProperties properties) {
		if (properties != null) {
			// Calls asUserInvoked(true) on the caller's object before it is stored and later
			// handed to the onboarding screen.
			properties.asUserInvoked(true);
		}
		this.properties = properties;
		refresh();
	}

	public void refresh() {
		final boolean areIncomingCallNotificationsEnabled = IncomingCallManager.areIncomingCallNotificationsEnabled(getContext());
		// Short-circuits: without properties, the permission check is skipped and counted as
		// passing.
		final boolean permissionsOk = (properties == null) ||
				TelehealthPermissionHelper.hasCameraAndMicrophonePermissions(getContext());

		// When both checks pass, no branch sets text, but the view is hidden just below anyway.
		if (TextUtils.isEmpty(customMessage)) {
			if (!areIncomingCallNotificationsEnabled && !permissionsOk) {
				viewHolder.textView.setText(R.string.Settings_TelehealthPermissionsBanner_NoNotificationsOrPermissions);
			} else if (!areIncomingCallNotificationsEnabled) {
				viewHolder.textView.setText(R.string.Settings_TelehealthPermissionsBanner_NoNotifications);
			} else if (!permissionsOk) {
				viewHolder.textView.setText(R.string.Settings_TelehealthPermissionsBanner_NoPermissions);
			}
		} else {
			viewHolder.textView.setText(customMessage);
		}

		// Visible when either check fails. Example: notifications on, properties set and
		// permissions missing gives the NoPermissions text and a visible banner.
		ViewUtils.setVisibleOrGone(this, !areIncomingCallNotificationsEnabled || !permissionsOk);

		// The listener captures this call's two results, so a click acts on the state at the last
		// refresh. Each refresh replaces the previous listener.
		setOnClickListener(view -> {
			final Context context = view.getContext();
			if (!areIncomingCallNotificationsEnabled) {
				context.startActivity(Intents.getAppNotificationSettingsIntent(context));
			} else if (!permissionsOk) {
				if (properties == null) {
					// This should be a result of not calling setup(), which properly sets the rules for when this view should be visible
					PMDUtils.logErrorOnProdButCrashDebug(new IllegalStateException("Clicked a Telehealth banner that wasn't " +
							"initialized and needed permissions"), "Clicked a Telehealth banner that wasn't " +
							"initialized and needed permissions");
					return;
				}
				// If onboarding declines to show, refresh recomputes the state, which may hide the
				// banner.
				if (TelehealthOnboardingActivity.shouldShow(context, properties)) {
					TelehealthOnboardingActivity.newIntent(context, properties).startActivity(context);
				} else {
					PMDUtils.logErrorOnProdButCrashDebug(new IllegalStateException("Think we should have shown onboarding, " +
							"but the activity disagreed"), "Think we should have shown onboarding, but the activity disagreed");
					refresh();
				}
			} else {
				PMDUtils.logErrorOnProdButCrashDebug(new IllegalStateException("Managed to click the telehealth warning when we " +
						"have nothing to do"), "Managed to click the telehealth warning when we have nothing to do");
				refresh();
			}
		});
	}

	/**
	 * Holds the banner's text view, which the generated binding class fills from
	 * view_telehealthPermissionsBanner_text.
	 */
	static class ViewHolder extends com.fenrolio.android.ui.ViewHolder {
		@BindView(R.id.view_telehealthPermissionsBanner_text) TextView textView;

		public ViewHolder(View view) {
			super(view);
		}
	}
}
