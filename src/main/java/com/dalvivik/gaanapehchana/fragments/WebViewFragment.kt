/*
 * Shows one web page inside the app, with a title bar, a back icon, pull-to-refresh, a progress
 * bar and an offline error view. newInstance packs the URL, title and blog flag into the
 * arguments, and onCreate reads them back. onViewCreated then wires the header and refresh gesture
 * before setupWebView configures the WebView and loads the page. The inner client switches the
 * indicators as pages start and finish, and sends every link tap through loadUrl, which shares
 * previousUrl with onBackNavigation. When the blog flag is set, EventUtils is called on view
 * creation and again under the same event name on view destruction.
 */
package com.dalvivik.gaanapehchana.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable

class WebViewFragment : BaseFragment() {

    /**
     * Stays empty when no URL argument was given; setupWebView loads whatever is here.
     */
    private var pageUrl = ""
    private var pageTitle = ""
    /**
     * The last URL routed through loadUrl; the initial load in setupWebView does not set it, so a
     * link to the starting page still loads.
     */
    private var previousUrl = ""
    private var isBlog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key yields null, which falls back to an empty string.
            pageUrl = it.getString(PAGE_URL) ?: ""
            pageTitle = it.getString(TITLE) ?: ""
            isBlog = it.getBoolean(IS_BLOG)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isBlog)
            EventUtils.logTimeEvent("Most_time_spent_in_Tab")
        this.view!!.findViewById<TextView>(R.id.title).text = pageTitle
        this.view!!.findViewById<ImageView>(R.id.backIcon).setOnClickListener {
            activity?.onBackPressed()
        }
        setupWebView()
        // Switching to LOAD_DEFAULT before reload makes the refresh follow normal cache rules
        // instead of reusing stale cache; the mode then stays LOAD_DEFAULT for later loads in this
        // view.
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            this.view!!.findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_DEFAULT
            this.view!!.findViewById<WebView>(R.id.webView).reload()
        }
    }

    /**
     * Clearing previousUrl first means that after going back, tapping the same link loads it again
     * instead of only scrolling; view!! throws if the view is gone.
     */
    fun onBackNavigation() {
        previousUrl = ""
        view!!.findViewById<WebView>(R.id.webView).goBack()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        view!!.findViewById<WebView>(R.id.webView).webViewClient = AppWebViewClients()
        view!!.findViewById<WebView>(R.id.webView).webChromeClient = AppWebChromeClient()
        view!!.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        view!!.findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        view!!.findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        // The first load serves cached content even if expired, going to the network only when
        // nothing is cached.
        view!!.findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        view!!.findViewById<WebView>(R.id.webView).loadUrl(pageUrl)
    }

    private inner class AppWebViewClients : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // The progress bar is shown only when the load was not started by pull-to-refresh, so
            // the two spinners never show together.
            if (this@WebViewFragment.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing == false)
                this@WebViewFragment.view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        }

        /**
         * Pre-N overload; both overloads funnel into loadUrl, and returning true stops the WebView
         * from handling the URL itself, so loadUrl must start the load.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return loadUrl(view, url)
        }

        // Tapping the link of the page already shown scrolls back to the top instead of reloading
        private fun loadUrl(view: WebView?, url: String?): Boolean {
            // Example: previousUrl "a", tap "a" scrolls to 0,0 without loading; tap "b" stores "b"
            // and loads it. A null url is stored as "".
            return if (previousUrl == url) {
                this@WebViewFragment.view!!.findViewById<WebView>(R.id.webView).scrollTo(0, 0)
                true
            } else {
                previousUrl = url ?: ""
                view?.loadUrl(url)
                true
            }
        }

        /**
         * API 24+ overload; the request URI is turned into a string so both paths share the same
         * comparison.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return loadUrl(view, request?.url?.toString())
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            activity?.let {
                // The error view appears only when the device reports no network; errors on a live
                // connection leave it hidden.
                if (!isNetworkAvailable(it)) {
                    this@WebViewFragment.view!!.findViewById<View>(R.id.connectionError)?.visibility = View.VISIBLE
                }
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Both indicators are cleared here whichever one the load started with.
            this@WebViewFragment.view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            this@WebViewFragment.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
        }
    }

    /**
     * Has no overrides, so the WebView gets default chrome behaviour.
     */
    private inner class AppWebChromeClient : WebChromeClient()

    override fun onDestroyView() {
        super.onDestroyView()
        if (isBlog)
            /**
             * Pairs with the logTimeEvent call in onViewCreated under the same event name.
             */
            EventUtils.logGroupClickEvent("Most_time_spent_in_Tab",
                    "Tab", "Blog")
    }

    companion object {

        /**
         * Bundle keys written by newInstance and read back in onCreate.
         */
        private const val PAGE_URL: String = "url"
        private const val TITLE: String = "title"
        private const val IS_BLOG = "isBlog"

        /**
         * A null url is stored as-is and becomes "" in onCreate.
         */
        fun newInstance(url: String?, title: String, isBlog: Boolean = false) =
                WebViewFragment().apply {
                    arguments = Bundle().apply {
                        putString(PAGE_URL, url)
                        putString(TITLE, title)
                        putBoolean(IS_BLOG, isBlog)
                    }
                }
    }
}
