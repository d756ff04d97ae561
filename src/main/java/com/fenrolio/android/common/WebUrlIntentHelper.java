/*
 * Opens a URL with an ACTION_VIEW intent. If starting the activity throws, it falls back to
 * copying the URL to the clipboard or showing it in an error dialog. The static startForUrl
 * methods build a helper from a string or a string resource and call tryStartActivity.
 */
package com.fenrolio.android.common;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.StringRes;

import com.fenrolio.android.R;
import com.fenrolio.android.common.intenthelpers.IntentHelper;

public class WebUrlIntentHelper extends IntentHelper {
    public static void startForUrl(Context context, String url) {
        WebUrlIntentHelper helper = new WebUrlIntentHelper(url);
        helper.tryStartActivity(context);
    }

    public static void startForUrl(Context context, @StringRes int urlResId) {
        WebUrlIntentHelper helper = new WebUrlIntentHelper(context.getString(urlResId));
        helper.tryStartActivity(context);
    }

    private String url;

    public WebUrlIntentHelper(String url) {
        super(Intent.ACTION_VIEW);
        this.url = url;

        // The URL becomes the intent's data, which is what ACTION_VIEW opens.
        getIntent().setData(Uri.parse(url));
    }

    @Override
    public void startActivity(Context context) {
        super.startActivity(context);
    }

    /**
     * Catches any exception thrown while starting, so a link nothing can open does not crash the
     * caller.
     */
    public void tryStartActivity(Context context) {
        try {
            startActivity(context);
        } catch (Exception e) {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // With a clipboard, it copies the URL, shows a notice and returns. Without one, the
            // failure dialog puts the URL in its message so the user can still see it.
            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("URL", url));

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.Error_URLLoading_Copied_Title);
                builder.setMessage(R.string.Error_URLLoading_Copied_Message);
                builder.setPositiveButton(R.string.Action_OK, null);
                builder.show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.Error_URLLoading_Failure_Title);
            builder.setMessage(context.getString(R.string.Error_URLLoading_Failure_Message, url));
            builder.setPositiveButton(R.string.Action_OK, null);
            builder.show();
        }
    }
}
