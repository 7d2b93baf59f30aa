package com.raltalor.purple.android

import android.app.Application
import android.net.ConnectivityManager
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.catalog.db.CatalogDatabase
import com.raltalor.purple.android.catalog.graphql.GraphQLCatalogRepository
import com.raltalor.purple.android.commons.connectivity.ConnectivityService
import okhttp3.OkHttpClient

/**
 * The start: creates each of the app's parts once, by hand, and sets them going.
 */
class PurpleApplication : Application() {

    lateinit var actionUrlManager: ActionUrlManager
        private set

    lateinit var connectivityService: ConnectivityService
        private set

    lateinit var catalogRepository: GraphQLCatalogRepository
        private set

    val baseUrl: String
        get() = getString(R.string.base_url)

    val homeUrl: String
        get() = getString(R.string.home_url)

    override fun onCreate() {
        super.onCreate()
        actionUrlManager = ActionUrlManager()
        connectivityService = ConnectivityService(getSystemService(ConnectivityManager::class.java)!!)
        catalogRepository = GraphQLCatalogRepository(
            OkHttpClient(), baseUrl.trimEnd('/'), CatalogDatabase.create(this, "catalog.db").catalogDao()
        )
    }
}
