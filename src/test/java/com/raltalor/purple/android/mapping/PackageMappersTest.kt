/*
 * Loads a channel issue and a plain issue from the stub server through the catalog repository. It
 * checks how PackageMappers turns the channel issue into a content package record and download
 * bundles. It also checks that isChannel and isChannelIssue classify both issues the same way.
 */
package com.raltalor.purple.android.mapping

import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.channels.isChannel
import com.raltalor.purple.android.content.PackageInstallState
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.issue.isChannelIssue
import com.raltalor.purple.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PackageMappersTest {

    @Test
    fun issueMapsToItsContentPackageAndBundlesNamedByTheirUrls() {
        // The stub server must be running before the repository is queried, since both issues and
        // the bundle URLs are served from it.
        StubServer.start()
        val repository = (RuntimeEnvironment.getApplication() as PurpleApplication).catalogRepository
        val channel = repository.issueById("s1").blockingGet()
        val plain = repository.issueById("w1").blockingGet()

        // The package id prefixes the issue id with catalog:, so s1 becomes catalog:s1 with
        // version 1; the second argument is carried through unchanged and the install state starts
        // as UNKNOWN.
        assertEquals(ContentPackage("catalog:s1", 1, "catalog", "storage", PackageInstallState.UNKNOWN), PackageMappers.toContentPackage(channel, "storage"))
        val bundles = PackageMappers.toPackageBundles(channel)
        assertEquals(listOf("s1-content" to "s1.zip", "s1-assets" to "assets.zip"), bundles.map { it.id to it.fileName })
        assertTrue(bundles.all { it.issueId == "catalog:s1" && it.version == 1 })
        // The size recorded on the first bundle must equal the number of bytes actually served at
        // its URL.
        assertEquals(bundles[0].size, URL(bundles[0].url).readBytes().size.toLong())

        assertTrue(isChannel(channel))
        assertTrue(channel.isChannelIssue())
        assertFalse(isChannel(plain))
        assertFalse(plain.isChannelIssue())
    }
}
