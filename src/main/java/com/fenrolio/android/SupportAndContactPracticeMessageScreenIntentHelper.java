/*
 * Builds or reads an Intent for SupportAndContactPracticeMessageScreen that carries a company id
 * and a message text. The Context constructor targets that screen for launching, and the Intent
 * constructor wraps a received Intent so the same keys can be read back.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

/**
 * Contains inbound parameters for a given Intent.
 */
public class SupportAndContactPracticeMessageScreenIntentHelper extends ActivityIntentHelper<SupportAndContactPracticeMessageScreenIntentHelper> {

	protected SupportAndContactPracticeMessageScreenIntentHelper(Context context) {
		super(context, SupportAndContactPracticeMessageScreen.class);
	}

	protected SupportAndContactPracticeMessageScreenIntentHelper(Intent intent) {
		super(intent);
	}

	/**
	 * When no company id was put on the Intent, this falls back to PMDUtils.COMPANY_ID_PMD rather
	 * than 0.
	 */
	public long getCompanyId() {
		return getIntent().getLongExtra("companyId", PMDUtils.COMPANY_ID_PMD);
	}

	public SupportAndContactPracticeMessageScreenIntentHelper withCompanyId(long value) {
		getIntent().putExtra("companyId", value);
		return this;
	}

	/**
	 * Returns null if no message was set.
	 */
	public String getMessage() {
		return getIntent().getStringExtra("message");
	}

	public SupportAndContactPracticeMessageScreenIntentHelper withMessage(String value) {
		getIntent().putExtra("message", value);
		return this;
	}

}
