/*
 * Robolectric tests that drive MainActivity against a local ApiServer, which serves
 * stubs/apps.json with per-test edits. Each test points RetrofitClient.baseUrl at the server
 * before building the activity, then pumps the main looper with idleUntil until a toast, dialog,
 * server count or WebView load appears. The tests pin the whole flow: the startup request, the
 * website load, the update dialog, and the download through DownloadManager with progress,
 * completion, install and cancel. The views and dialogs are looked up again on each access, so
 * they follow whichever activity the last launch built.
 */
package com.solvonia.vip

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.webkit.WebView
import com.google.gson.JsonObject
import com.solvonia.network.RetrofitClient
import com.solvonia.vip.client.MyWebViewClient
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.ApiServer
import stubs.idleUntil

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var server: ApiServer? = null
    /**
     * Set by launch or directly by a test; a second launch in one test replaces it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Custom getters run on each access, so after a relaunch these point at the new activity and
     * its WebView, not the first one.
     */
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity.findViewById<WebView>(R.id.webView))
    private val downloads get() = shadowOf(activity.getSystemService(DownloadManager::class.java))
    /**
     * Null until some toast has been shown in the current test.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()

    @After
    fun stop() {
        server?.stop()
    }

    // Starts the stand-in server with stubs/apps.json as edited, then MainActivity
    private fun launch(edit: JsonObject.() -> Unit = {}) {
        // Relaunching within a test stops the earlier server so its port and counters don't mix
        // with the new one.
        server?.stop()
        // load() reads the file afresh each time, so one test's edits never reach another; baseUrl
        // must be set before setup(), because the activity's calls use it.
        server = ApiServer(ApiServer.load().apply(edit)).also { RetrofitClient.baseUrl = it.url }
        // setup() takes the activity through create, start and resume, which together send two
        // requests.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The data file is keyed by package name; this reaches one sub-object of the app entry so an
     * edit lambda can change its fields in place.
     */
    private fun JsonObject.app(part: String) = getAsJsonObject("com.solvonia.vip").getAsJsonObject(part)

    private fun shownDialog(): Dialog {
        // Waits up to the 10-second default, so a dialog shown from a network callback still
        // counts.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.click(id: Int) {
        findViewById<View>(id).performClick()
        // Pumps the looper for 100 ms so work the click posts runs before the caller asserts.
        idleUntil(100) { false }
    }

    private fun Dialog.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    private fun startUpdate(edit: JsonObject.() -> Unit = {}): Dialog {
        launch(edit)
        shownDialog().click(R.id.btnUpdate)
        // After Update is clicked, the latest dialog is the download progress dialog.
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun networkErrorShowsToastAndLoadsDefaultWebsite() {
        // Nothing normally listens on port 1 of the loopback address, so the request fails fast
        // and takes the error path.
        RetrofitClient.baseUrl = "http://127.0.0.1:1/"
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = activity.findViewById<WebView>(R.id.webView)
        assertTrue(view.settings.javaScriptEnabled)
        assertTrue(shadowOf(view).webViewClient is MyWebViewClient)
        idleUntil { toast != null }
        assertTrue(toast, toast.startsWith("Network error: "))
        // The fallback address has no trailing slash and differs from baseUrl, so it doesn't come
        // from the client setup.
        assertEquals("https://app-home.example", webView.lastLoadedUrl)
    }

    @Test
    fun startPostsVersionCodeAndPackageName() {
        launch()
        idleUntil { server!!.requests.isNotEmpty() }
        // The version code is sent as the string "1", which the server turns back into a number
        // with toInt().
        assertEquals("1", server!!.requests[0]["app_version"].asString)
        assertEquals("com.solvonia.vip", server!!.requests[0]["package_name"].asString)
    }

    @Test
    fun noUpdateLoadsWebsiteOnlyWhenActive() {
        // Latest code 1 against installed version 1 gives update_available false, since 1 > 1
        // fails.
        launch { app("latest_version").addProperty("code", 1) }
        idleUntil { webView.lastLoadedUrl != null }
        assertEquals("https://app-home.example/home", webView.lastLoadedUrl)
        assertNull(ShadowDialog.getLatestDialog())
        // Standing in for the user following a link, so a reload on resume would overwrite this
        // address.
        activity.findViewById<WebView>(R.id.webView).loadUrl("https://app-home.example/page") // a followed link
        controller.pause().resume()
        // Two requests come from setup and a third from the resume.
        idleUntil { server!!.answered == 3 }
        // Runs the looper a further 500 ms so a late response handler would already have run.
        idleUntil(500) { false }
        // A no-update answer on resume leaves the followed page in place.
        assertEquals("https://app-home.example/page", webView.lastLoadedUrl)

        launch {
            app("latest_version").addProperty("code", 1)
            app("app_info").addProperty("website_active", false)
        }
        // A fresh server restarts its count, so the two startup answers are awaited.
        idleUntil { server!!.answered == 2 }
        idleUntil(500) { false }
        // With website_active false, nothing is loaded at all.
        assertNull(webView.lastLoadedUrl)
    }

    @Test
    fun statusFalseShowsToastAndLoadsDefaultWebsite() {
        // Without its package entry, the server answers status false with no data.
        launch { remove("com.solvonia.vip") }
        idleUntil { toast != null }
        assertEquals("Failed to load app data", toast)
        assertEquals("https://app-home.example", webView.lastLoadedUrl)
    }

    @Test
    fun resumeAsksTheServerAgain() {
        launch()
        idleUntil { server!!.requests.size == 2 }
        controller.pause().resume()
        idleUntil { server!!.answered == 3 }
        idleUntil(500) { false }
        assertEquals(3, server!!.requests.size)
        // Three answers arrived, yet one update dialog is showing, so a resume does not stack
        // another.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing }) // one update dialog, not three
    }

    @Test
    fun updateDialogShowsTheServersData() {
        launch()
        val dialog = shownDialog()
        assertEquals("Update VIP", dialog.text(R.id.dialogTitle))
        assertEquals("Download size: 12.5 MB", dialog.text(R.id.fileSize))
        assertEquals("v1.1", dialog.text(R.id.versionBadge))
        assertEquals("Faster pages and fixes.", dialog.text(R.id.whatsNew))
        // Later stays visible while force_update is left as the data file sets it.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnLater).visibility)
    }

    @Test
    fun forceUpdateHidesLater() {
        launch { app("latest_version").addProperty("force_update", true) }
        assertEquals(View.GONE, shownDialog().findViewById<View>(R.id.btnLater).visibility)
    }

    @Test
    fun laterClosesDialogAndLoadsWebsite() {
        launch()
        val dialog = shownDialog()
        // Clearing the page first lets the next assertion show that Later loads the site again
        // rather than that the earlier load is still there.
        activity.findViewById<WebView>(R.id.webView).loadUrl("about:blank") // the site already loaded behind the dialog
        dialog.click(R.id.btnLater)
        assertFalse(dialog.isShowing)
        assertEquals("https://app-home.example/home", webView.lastLoadedUrl)
    }

    @Test
    fun updateDownloadsAndInstalls() {
        val progress = startUpdate()
        assertTrue(progress.isShowing)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // The destination is an apk folder under the app's external Downloads directory, with the
        // version name in the file name.
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apk/app_v1.1.apk")
        assertEquals(Uri.fromFile(apk), request.destination)

        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 4L * 1024 * 1024
        request.bytesSoFar = 1024L * 1024
        // 1 MB of 4 MB gives 25%, shown both as text and as the progress bar value.
        idleUntil { progress.text(R.id.txtProgress) == "25%" }
        // Sizes show in megabytes to one decimal place.
        assertEquals("1.0 MB / 4.0 MB", progress.text(R.id.txtDownloaded))
        assertEquals(25, progress.findViewById<android.widget.ProgressBar>(R.id.progressBar).progress)

        // The device's part: the file is written and the completion broadcast sent; the poll sees it too
        apk.writeText("apk")
        request.status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(complete(0))
        val install = shownDialog()
        assertFalse(progress.isShowing)
        idleUntil(1000) { false }
        // The broadcast and the poll both saw the end, yet only one installation dialog opened.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing }) // one installation dialog
        install.click(R.id.btnCancelInstall)
        assertEquals("Update installation cancelled", toast)

        // Resumed, the update is offered again; this time the poll alone sees the end
        controller.pause().resume()
        // The second download is request 1, because DownloadManager ids follow the order of
        // requests.
        shownDialog().click(R.id.btnUpdate)
        apk.writeText("apk")
        shadowOf(downloads.getRequest(1)).status = DownloadManager.STATUS_SUCCESSFUL
        idleUntil { ShadowDialog.getLatestDialog() !== progress }
        activity.sendBroadcast(complete(1)) // late
        // The late broadcast for a download the poll already finished must not open a second
        // dialog.
        idleUntil(100) { false }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        shownDialog().click(R.id.btnInstall)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        // The install intent carries a FileProvider content URI, not a file URI.
        assertTrue(started.data.toString().startsWith("content://com.solvonia.vip.fileprovider/"))

        controller.pause().resume()
        shownDialog().click(R.id.btnUpdate)
        // This time the request reports success but no APK is written, so the install step must
        // find no file.
        shadowOf(downloads.getRequest(2)).status = DownloadManager.STATUS_SUCCESSFUL // no file written
        activity.sendBroadcast(complete(2))
        idleUntil { ShadowDialog.getLatestDialog() !== progress }
        shownDialog().click(R.id.btnInstall)
        assertEquals("APK file not found", toast)
    }

    /**
     * Builds the broadcast DownloadManager sends when a download ends, keyed by its id.
     */
    private fun complete(id: Long) = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)

    @Test
    fun versionNameLeavingTheFolderIsRefused() {
        // A version name of "../x" would lead the file path out of the apk folder; it is refused
        // before anything is enqueued.
        val progress = startUpdate { app("latest_version").addProperty("version_name", "../x") }
        assertEquals(0, downloads.requestCount)
        assertFalse(progress.isShowing)
        assertEquals("Download failed: Invalid version name", toast)
    }

    @Test
    fun android9AsksForStorageBeforeDownloading() {
        launch()
        val dialog = shownDialog()
        // Forcing SDK_INT to Android 9 makes the update path need WRITE_EXTERNAL_STORAGE first.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        dialog.click(R.id.btnUpdate)
        assertEquals(0, downloads.requestCount)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Granting the permission by hand lets the held download go ahead.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun failedDownloadClosesProgress() {
        val progress = startUpdate()
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_FAILED
        activity.sendBroadcast(complete(0)) // sent for failures too
        idleUntil { toast != null }
        assertEquals("Download failed", toast)
        assertFalse(progress.isShowing)
        // The progress dialog is still the latest one, so no installation dialog was opened.
        assertTrue(ShadowDialog.getLatestDialog() === progress) // no installation dialog
    }

    @Test
    fun cancelRemovesTheDownload() {
        val progress = startUpdate()
        progress.click(R.id.btnCancelDownload)
        // Cancelling removes the request from DownloadManager, not only the dialog.
        assertEquals(0, downloads.requestCount)
        assertFalse(progress.isShowing)
        // Scans every live thread's stack for a frame whose method name begins with
        // startProgressUpdate; the prefix match also catches names that extend it.
        val polling = { Thread.getAllStackTraces().values.any { trace -> trace.any { it.methodName.startsWith("startProgressUpdate") } } }
        // Allows up to two seconds for the polling loop to notice the cancel and end.
        idleUntil(2000) { !polling() }
        assertFalse(polling())
    }
}
