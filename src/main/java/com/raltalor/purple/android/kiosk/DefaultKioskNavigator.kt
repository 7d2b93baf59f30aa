/*
 * Each download runs on its own thread. One BehaviorSubject per content id holds the package's
 * version and state. start, pause and removeContent change that subject under the object's lock,
 * and a running Download reports progress and its end through the same lock. package.json is
 * rewritten on every state change, so after a restart the subject is rebuilt from it on first use.
 */
package com.raltalor.purple.android.kiosk

import com.google.gson.Gson
import com.raltalor.purple.android.content.IssueInstallState
import com.raltalor.purple.android.content.PackageInstallState
import com.raltalor.purple.android.content.manager.database.ContentPackage
import com.raltalor.purple.android.content.manager.database.PackageBundle
import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.kiosk.purple.model.IssueIdParser
import com.raltalor.purple.android.kiosk.purple.model.IssueIds
import com.raltalor.purple.android.mapping.PackageMappers
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import mu.KLogging
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/**
 * Downloads the content packages of issues (their bundles and assets, see [PackageMappers]) from [baseUrl] into
 * [contentDir], one folder per package holding its files and its stored [ContentPackage], and reports their
 * install states by content id.
 */
class DefaultKioskNavigator(
    private val contentDir: File,
    private val client: OkHttpClient,
    private val baseUrl: String
) : KioskNavigator {

    private val gson = Gson()
    /**
     * Created lazily per content id and never dropped, so every observer of an id shares one
     * subject.
     */
    private val states = ConcurrentHashMap<String, BehaviorSubject<PackageState>>()
    /**
     * Running downloads only; an entry here makes start return early, and only the registered
     * Download may save its end state.
     */
    private val downloads = ConcurrentHashMap<String, Download>()

    override fun startDownload(issue: Issue): Completable = Completable.fromAction { start(issue) }

    override suspend fun startDownloads(issues: List<Issue>) = issues.forEach { start(it) }

    override fun pauseDownload(issue: Issue): Completable = Completable.fromAction { pause(issue.issueId) }

    /**
     * The current state of the issue's package, then each change.
     */
    override fun observeIssueState(ids: IssueIds, version: Int?): Observable<IssueState> =
        Observable.defer { subject(IssueIdParser.contentId(ids.issueId.toString())) }
            .map { it.stateFor(version) }
            .distinctUntilChanged()

    /**
     * Both read the subject's current value for the version asked; the first read of an id builds
     * it from package.json.
     */
    override fun getIssueState(contentId: String, version: Int): IssueState = issueState(contentId, version)

    override suspend fun loadIssueState(contentId: String, version: Int?): IssueState = issueState(contentId, version)

    /**
     * The content ids of the packages stored locally, the least recently changed first.
     */
    override suspend fun getLocalContentIds(): List<String> =
        contentDir.listFiles().orEmpty()
            .filter { File(it, PACKAGE_FILE).isFile }
            .sortedBy { File(it, PACKAGE_FILE).lastModified() }
            .mapNotNull { stored(it)?.issueId }

    /**
     * The installed copy of a page of the issue's package: the index page of its unpacked bundle, or null.
     */
    fun localPageUrl(contentId: String, url: String): String? =
        File(File(packageDir(contentId), url.substringAfterLast('/').removeSuffix(".zip")), "index.html")
            .takeIf { it.isFile }?.toURI()?.toString()

    /**
     * Stops a running download of the package and removes its files.
     */
    @Synchronized
    fun removeContent(contentId: String) {
        // Removing the entry and setting paused stops the thread within one buffer and keeps its
        // finish from saving, so the folder can be deleted.
        downloads.remove(contentId)?.paused = true
        packageDir(contentId).deleteRecursively()
        // A null version makes stateFor give NOT_INSTALLED at 0 whatever version is asked for.
        subject(contentId).onNext(PackageState(null, IssueState(IssueInstallState.NOT_INSTALLED)))
    }

    /**
     * Locked so that two starts of the same issue cannot both pass the check below and register
     * two downloads.
     */
    @Synchronized
    private fun start(issue: Issue) {
        val contentId = issue.issueId
        val current = subject(contentId).value!!
        // Returns while a download runs or when this very version is installed; a paused package,
        // or one of another version, starts again.
        if (downloads.containsKey(contentId) || current.stateFor(issue.version).installState == IssueInstallState.INSTALLED) {
            return
        }
        val dir = packageDir(contentId)
        // Files of another version are dropped because Download skips every bundle whose file
        // exists; the same version keeps its finished bundles.
        if (current.version != issue.version) {
            dir.deleteRecursively()
        }
        dir.mkdirs()
        val contentPackage = PackageMappers.toContentPackage(issue, dir.name)
        val download = Download(contentPackage, PackageMappers.toPackageBundles(issue), dir)
        // Registered before the thread starts, so a pause or removal right after finds it.
        downloads[contentId] = download
        // Stored as DOWNLOADING with the same version's progress so far, for example 40 for a
        // paused one, otherwise 0.
        save(contentPackage.copy(state = PackageInstallState.DOWNLOADING), current.stateFor(issue.version).progress)
        Schedulers.newThread().scheduleDirect(download)
    }

    private fun issueState(contentId: String, version: Int?) = subject(contentId).value!!.stateFor(version)

    @Synchronized
    private fun pause(contentId: String) {
        // Removing the entry first means the thread's finish can no longer save, so this PAUSED
        // state with the last reported progress stays.
        val download = downloads.remove(contentId) ?: return
        download.paused = true
        save(download.contentPackage.copy(state = PackageInstallState.PAUSED), subject(contentId).value!!.state.progress)
    }

    /**
     * Writing package.json also updates the modification time that getLocalContentIds sorts by,
     * and the emitted state matches what was written.
     */
    private fun save(contentPackage: ContentPackage, progress: Int) {
        File(File(contentDir, contentPackage.storageId), PACKAGE_FILE).writeText(gson.toJson(contentPackage))
        subject(contentPackage.issueId).onNext(PackageState(contentPackage.version, IssueState(contentPackage.state.toIssueInstallState(), progress)))
    }

    /**
     * computeIfAbsent builds it at most once per id. For example, a stored INSTALLED version 3
     * starts as version 3 at 100, and any other stored state starts at 0.
     */
    private fun subject(contentId: String): BehaviorSubject<PackageState> = states.computeIfAbsent(contentId) {
        val contentPackage = stored(packageDir(contentId))
        BehaviorSubject.createDefault(
            if (contentPackage == null) {
                PackageState(null, IssueState(IssueInstallState.NOT_INSTALLED))
            } else {
                // a download stored as running was cut off with the process that ran it
                val state = contentPackage.state.toIssueInstallState().takeIf { it != IssueInstallState.DOWNLOADING } ?: IssueInstallState.PAUSED
                PackageState(contentPackage.version, IssueState(state, if (state == IssueInstallState.INSTALLED) 100 else 0))
            }
        )
    }

    private fun stored(dir: File): ContentPackage? =
        File(dir, PACKAGE_FILE).takeIf { it.isFile }?.let { gson.fromJson(it.readText(), ContentPackage::class.java) }

    /**
     * Colons are replaced in the folder name, for example catalog:42 becomes catalog_42.
     */
    private fun packageDir(contentId: String) = File(contentDir, contentId.replace(':', '_'))

    private fun PackageInstallState.toIssueInstallState() = when (this) {
        PackageInstallState.UNKNOWN -> IssueInstallState.NOT_INSTALLED
        PackageInstallState.DOWNLOADING -> IssueInstallState.DOWNLOADING
        PackageInstallState.PAUSED -> IssueInstallState.PAUSED
        PackageInstallState.INSTALLED -> IssueInstallState.INSTALLED
    }

    /**
     * A package's state for its stored [version]; another version of the issue is not installed.
     */
    private class PackageState(val version: Int?, val state: IssueState) {
        /**
         * A null version takes the stored state as is. With version 3 stored, asking null or 3
         * gives it, while asking 4 gives NOT_INSTALLED at 0.
         */
        fun stateFor(version: Int?) =
            if (version == null || version == this.version) state else IssueState(IssueInstallState.NOT_INSTALLED)
    }

    /**
     * Fetches the package's bundles that are not yet in [dir], each into a part file renamed once complete, so a
     * paused download goes on with the bundles still missing.
     */
    private inner class Download(
        val contentPackage: ContentPackage,
        private val bundles: List<PackageBundle>,
        private val dir: File
    ) : Runnable {

        /**
         * Set by the locked calls on other threads and read by the download thread between
         * buffers.
         */
        @Volatile
        var paused = false

        /**
         * At least 1, so percent never divides by zero when every bundle size is 0.
         */
        private val total = bundles.sumOf { it.size }.coerceAtLeast(1)
        private var done = 0L

        override fun run() {
            try {
                for (bundle in bundles) {
                    val file = File(dir, bundle.fileName)
                    // A file under the bundle's own name is whole, since fetch renames only a
                    // finished part file; its length counts toward progress.
                    if (file.isFile) {
                        done += file.length()
                    } else {
                        fetch(bundle, file)
                    }
                    if (paused) return
                }
                // Unpacking waits until every bundle is present; localPageUrl looks for pages in
                // the folders this creates.
                bundles.forEach { unpack(File(dir, it.fileName)) }
                finish(PackageInstallState.INSTALLED, 100)
            } catch (e: IOException) {
                logger.warn(e) { "Download of ${contentPackage.issueId} failed" }
                finish(PackageInstallState.PAUSED, percent())
            }
        }

        private fun fetch(bundle: PackageBundle, file: File) {
            // A relative bundle url is resolved against baseUrl; an absolute one replaces it.
            val request = Request.Builder().url(baseUrl.toHttpUrl().resolve(bundle.url)!!).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("${bundle.url} answered ${response.code}")
                }
                // The part file is rewritten from the start on each attempt, so a broken transfer
                // never leaves a file that run would count as whole.
                val part = File(dir, bundle.fileName + ".part")
                part.outputStream().use { output ->
                    val input = response.body!!.byteStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var read = input.read(buffer)
                    while (read >= 0 && !paused) {
                        output.write(buffer, 0, read)
                        done += read
                        progress()
                        read = input.read(buffer)
                    }
                }
                // Renamed only when the copy ran to the end; a paused copy leaves its part file
                // for the next attempt to overwrite.
                if (!paused) part.renameTo(file)
            }
        }

        /**
         * Unpacks into a folder named after the file minus .zip, for example cover.zip into cover,
         * making parent folders per entry.
         */
        private fun unpack(file: File) = ZipFile(file).use { zip ->
            val target = File(dir, file.name.removeSuffix(".zip"))
            zip.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
                val out = File(target, entry.name).apply { parentFile!!.mkdirs() }
                zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
            }
        }

        /**
         * Capped so only finish reports 100: 1,000,000 of 1,000,000 bytes gives 99 here.
         */
        private fun percent() = (done * 100 / total).toInt().coerceAtMost(99)

        /**
         * Under the navigator's lock it sees a pause or removal and does not emit over their
         * state. It emits only when the whole percent changes, about every 10,000 bytes of a
         * 1,000,000-byte package.
         */
        private fun progress() = synchronized(this@DefaultKioskNavigator) {
            val current = subject(contentPackage.issueId).value!!.state
            if (!paused && current.progress != percent()) {
                subject(contentPackage.issueId).onNext(PackageState(contentPackage.version, current.copy(progress = percent())))
            }
        }

        /**
         * remove(id, this) succeeds only while this very Download is registered, so a thread left
         * from a pause or removal never saves over a newer download.
         */
        private fun finish(state: PackageInstallState, progress: Int) = synchronized(this@DefaultKioskNavigator) {
            if (!paused && downloads.remove(contentPackage.issueId, this)) {
                save(contentPackage.copy(state = state), progress)
            }
        }
    }

    companion object : KLogging() {
        private const val PACKAGE_FILE = "package.json"
    }
}
