package com.stripe.android.connect.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

/**
 * This interface allows us to mock [WebView] when running Paparazzi tests.
 */
interface WebViewForPaparazzi {
    WebSettings getSettings();

    /**
     * This can return null, so callers must check it before using the client.
     */
    @Nullable
    WebChromeClient getWebChromeClient();

    WebViewClient getWebViewClient();
}
