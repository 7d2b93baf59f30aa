/*
 * Every value is read from resources once, when the object is built. homeUrl is converted to an
 * action URI. purpleManagerUrl is resolved against base_url, so a relative path is joined to it
 * and an absolute URL replaces it. The two switches are var and can be changed at runtime; the
 * URLs cannot.
 */
package com.raltalor.purple.android.kiosk.config

import android.content.Context
import android.net.Uri
import com.raltalor.purple.android.R
import com.raltalor.purple.android.actionurls.toActionUri
import java.net.URL

/**
 * The kiosk's settings: its pages, the manager server and the sign-in switches (res/values/kiosk.xml, below base_url).
 */
class KioskConfigurationManager(context: Context) {

    val homeUrl: String = Uri.parse(context.getString(R.string.home_url)).toActionUri().toString()

    val menuUrl: String = context.getString(R.string.menu_url)

    val searchUrl: String = context.getString(R.string.search_url)

    val storeUrl: String = context.getString(R.string.store_url)

    val purpleManagerUrl: String =
        URL(URL(context.getString(R.string.base_url)), context.getString(R.string.purple_manager_url)).toString()

    var isEntitlementEnabled: Boolean = context.resources.getBoolean(R.bool.entitlement_enabled)

    var isOAuthEnabled: Boolean = context.resources.getBoolean(R.bool.oauth_enabled)
}
