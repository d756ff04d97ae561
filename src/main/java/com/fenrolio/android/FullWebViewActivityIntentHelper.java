package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;

import com.fenrolio.android.common.intenthelpers.ActivityIntentHelper;

/**
 * Extras of FullWebViewActivity: the URL to show and the label of its close button. T is the
 * concrete subclass, so the with-methods keep its type when chained.
 */
public class FullWebViewActivityIntentHelper<T extends FullWebViewActivityIntentHelper> extends ActivityIntentHelper<T> {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_BUTTON_TEXT = "buttonText";

    protected FullWebViewActivityIntentHelper(Context context) {
        super(context, FullWebViewActivity.class);
    }

    protected FullWebViewActivityIntentHelper(Intent intent) {
        super(intent);
    }

    public String getUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
    }

    public T withUrl(String url) {
        getIntent().putExtra(EXTRA_URL, url);
        return (T) this;
    }

    /**
     * Null when not set; the activity then shows its default label.
     */
    public String getButtonText() {
        return getIntent().getStringExtra(EXTRA_BUTTON_TEXT);
    }

    public T withButtonText(String buttonText) {
        getIntent().putExtra(EXTRA_BUTTON_TEXT, buttonText);
        return (T) this;
    }
}
