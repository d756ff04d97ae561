/*
 * Shows a URL full screen in a WebView with JavaScript enabled, plus one button that closes the
 * activity. Callers build the launch intent with the newIntent factories, which set the URL on an
 * IntentHelper. onCreate then reads the URL and the button text back from the received intent
 * through the same helper type. preloadUrl loads the page early in a detached WebView set up by
 * the same setupWebView, so both views use the same cache mode.
 */
package com.fenrolio.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.fenrolio.android.databinding.ActivityFullWebViewBinding

/**
 * Activity with a full screen web view and a single button to close.
 */

class FullWebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityFullWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Wraps the launching intent, so values set by newIntent and the helper's with-methods are
        // read back here.
        val helper = IntentHelper(intent)

        setupWebView(binding.activityFullWebViewContent)
        binding.activityFullWebViewContent.loadUrl(helper.url)

        // A null or empty button text falls back to the Done string.
        binding.activityFullWebViewButton.text = helper.buttonText.takeUnless(TextUtils::isEmpty)
                ?: getString(R.string.Action_Done)
        binding.activityFullWebViewButton.setOnClickListener { finish() }
    }

    class IntentHelper : FullWebViewActivityIntentHelper<IntentHelper> {
        constructor(context: Context) : super(context)
        constructor(intent: Intent) : super(intent)

        /**
         * Loads the URL in a throwaway WebView that is never attached to a window, then returns
         * this so calls can be chained.
         */
        fun preloadUrl(context: Context): IntentHelper {
            val webView = WebView(context)
            setupWebView(webView)
            webView.loadUrl(url)

            return this
        }
    }

    class IntentHelperStub {
        val url: String = ""
        val buttonText: String = ""
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context, @StringRes urlResId: Int): IntentHelper {
            return IntentHelper(context)
                    .withUrl(context.getString(urlResId))
        }

        @JvmStatic
        fun newIntent(context: Context, url: String): IntentHelper {
            return IntentHelper(context)
                    .withUrl(url)
        }

        private fun setupWebView(webView: WebView) {
            webView.webViewClient = WebViewClient()
            val settings = webView.settings
            settings.javaScriptEnabled = true
            // Uses cached content even when it has expired, and goes to the network only when
            // nothing is cached.
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
    }
}
