/*
 * A WebViewClient that changes one thing: its URL-loading override declines to take over any
 * request.
 */
package com.solvonia.vip.client

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MyWebViewClient : WebViewClient() {
    // Followed links load inside the WebView
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = false
}
