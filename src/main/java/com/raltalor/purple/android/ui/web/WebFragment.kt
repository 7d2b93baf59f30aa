package com.raltalor.purple.android.ui.web

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.kiosk.KioskContext
import com.raltalor.purple.android.presenter.storytelling.ContentPresenter
import com.raltalor.purple.android.ui.web.bookmark.BookmarkJavaScriptInterface
import com.raltalor.purple.android.ui.web.catalog.CatalogJavaScriptInterface
import com.raltalor.purple.android.ui.web.content.ContentJavaScriptInterface
import com.raltalor.purple.android.ui.web.media.MediaJavaScriptInterface
import java.io.File
import java.net.URL

/**
 * Holds the WebView of a kiosk page: registers the JavaScript interfaces on it and hands its action-URL links to
 * the action-URL manager.
 */
class WebFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; other fragments reach it through safe
     * calls.
     */
    var webView: WebView? = null
        private set

    /** The JavaScript interfaces registered on the WebView, by the name the page calls them. */
    val bridges = linkedMapOf<String, BaseJavaScriptInterface>()

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val app = requireContext().applicationContext as PurpleApplication
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // The manager's result is returned as is, so the WebView does not load a link the
            // manager handles and loads every other link normally.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                app.actionUrlManager.handleActionUrl(request.url.toString())

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                request.url.takeIf { it.scheme == "resource" && it.authority == "bookmarks" }
                    ?.let { File(File(app.filesDir, "bookmarks"), it.path.orEmpty()) }?.takeIf { it.isFile }
                    ?.let { WebResourceResponse("image/png", null, it.inputStream()) }
        }
        // Set before registerBridges, because addBridge dereferences this field.
        this.webView = webView
        // Bridges must exist before loadUrl, since an injected interface becomes visible to
        // JavaScript only from the next page load.
        registerBridges(app, webView)
        webView.loadUrl(resolveUrl(app.baseUrl, requireArguments().getString(ARG_URL)!!))
        return webView
    }

    private fun registerBridges(app: PurpleApplication, webView: WebView) {
        addBridge("media", MediaJavaScriptInterface(webView))
        // Bookmarks get the nearest enclosing ContentPresenter fragment, or null when no such
        // fragment encloses this one.
        addBridge("bookmarks", BookmarkJavaScriptInterface(webView, app.bookmarkManager, contentPresenter()))
        (activity as? KioskContext)?.let {
            addBridge(
                "catalog", CatalogJavaScriptInterface(
                    webView, it, app.catalogRepository, app.kioskManager, app.kioskNavigator, app.purchasesManager,
                    app.subscriptionCodesManager, app.entitlementManager, app.issueCleanupManager, app.connectivityService,
                    app.accountService
                )
            )
            addBridge("content", ContentJavaScriptInterface(webView, it, app.connectivityService, app.catalogRepository))
        }
    }

    private fun contentPresenter(): ContentPresenter? =
        generateSequence(parentFragment) { it.parentFragment }.filterIsInstance<ContentPresenter>().firstOrNull()

    private fun addBridge(name: String, bridge: BaseJavaScriptInterface) {
        // The map key is also the object name the page's JavaScript uses.
        bridges[name] = bridge
        webView!!.addJavascriptInterface(bridge, name)
    }

    override fun onDestroyView() {
        // Bridges close while the WebView still exists. The WebView is then destroyed and the
        // field cleared, so later safe calls do nothing.
        bridges.values.forEach { it.close() }
        bridges.clear()
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_URL = "url"

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            url: String,
            actionUrl: String? = null,
            type: String? = null,
            backLabel: String? = null,
            closeLabel: String? = null,
            backOperation: String? = null,
            closeOperation: String? = null
        ): WebFragment = WebFragment().apply {
            arguments = bundleOf(
                ARG_URL to url, "actionUrl" to actionUrl, "type" to type, "backLabel" to backLabel,
                "closeLabel" to closeLabel, "backOperation" to backOperation, "closeOperation" to closeOperation
            )
        }

        /**
         * A `resource://dynamic/<path>` URL is the page at that path below the base URL (an absolute URL as path stays absolute).
         */
        fun resolveUrl(baseUrl: String, url: String): String {
            val uri = Uri.parse(url)
            // Any other scheme or authority, plain web URLs included, comes back untouched.
            if (uri.scheme != "resource" || uri.authority != "dynamic") return url
            // The leading slash is dropped so the path resolves against the base URL's directory,
            // and then percent escapes are decoded; query and fragment stay encoded.
            val path = Uri.decode(uri.encodedPath.orEmpty().removePrefix("/"))
            val query = uri.encodedQuery?.let { "?$it" }.orEmpty()
            val fragment = uri.encodedFragment?.let { "#$it" }.orEmpty()
            return URL(URL(baseUrl), path + query + fragment).toString()
        }
    }
}
