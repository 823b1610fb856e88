/*
 * Hosts a full-screen WebView. At creation and on every resume, it posts the installed version
 * code to a Retrofit endpoint, which decides whether to load the site or offer an update. When the
 * server reports a higher version, an update dialog starts a DownloadManager download into an
 * "apk" folder under Downloads. Both a 500 ms polling thread and a completion broadcast receiver
 * track that download. Whichever finds the progress dialog still showing replaces it with an
 * install prompt, which hands the file to the package installer through a FileProvider URI.
 * startDownload sets downloadId and apkFile, which the tracking and install steps read.
 */
package com.solvonia.vip

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.solvonia.network.AppRequest
import com.solvonia.network.RetrofitClient
import com.solvonia.vip.client.MyWebViewClient
import com.solvonia.vip.model.ApiResponse
import com.solvonia.vip.model.AppInfo
import com.solvonia.vip.model.LatestVersion

import java.io.File
import java.text.DecimalFormat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Last URL passed to loadWebsite. It is null until the first load, and fetchAppDataFromApi
     * uses it to tell whether a page still needs loading or whether the server's URL changed.
     */
    private var currentWebsiteUrl: String? = null
    private lateinit var progressDialog: Dialog
    /**
     * Kept so showUpdateDialog can tell that an update prompt is already on screen when another
     * API response arrives.
     */
    private var updateDialog: Dialog? = null
    /**
     * DownloadManager id of the active download, with -1 meaning none. The receiver and the
     * polling thread both filter on it, and cancelDownload resets it.
     */
    private var downloadId: Long = -1
    /**
     * Held together with downloadingVersionName so the permission callback can start the same
     * download after storage access is granted.
     */
    private var currentDownloadUrl: String? = null
    private var downloadingVersionName: String? = null
    /**
     * Target file chosen in startDownload and read by installApk. It stays null when the path
     * check rejects the version name, and installApk then returns without action.
     */
    private var apkFile: File? = null

    // Function to get current app version code from local Android
    private fun getCurrentVersionCode(): Int {
        // Falls back to 1 when the package lookup throws, so the comparison with the server's
        // latest_version still has a number. A server value of 2 would then count as newer.
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionCode
        } catch (e: Exception) {
            1 // Default version
        }
    }

    // Function to get current app version name from local Android
    private fun getCurrentVersionName(): String {
        // Returns "1.0" both when versionName is null and when the lookup throws; the result is
        // only printed.
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    /**
     * Completion broadcasts arrive for any DownloadManager download, so the id check limits this
     * to the one enqueued here, and the URI check confirms a file was stored. The receiver and the
     * polling thread's posted block both run on the main thread. Whichever sees the progress
     * dialog first dismisses it and shows the install prompt; the other finds it dismissed and
     * does nothing.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            if (id == downloadId && progressDialog.isShowing && downloadManager.getUriForDownloadedFile(id) != null) {
                progressDialog.dismiss()
                showInstallationDialog()
            }
        }
    }

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires. It only fires after downloadAndInstallApk asks for WRITE_EXTERNAL_STORAGE on
     * Android 9 and below.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted && currentDownloadUrl != null && downloadingVersionName != null) {
            startDownload(currentDownloadUrl!!, downloadingVersionName!!)
        } else {
            Toast.makeText(this, "Storage permission required for update", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // Set status bar color
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)

        // These flags let the layout extend under the system bars and hide the navigation bar.
        // Sticky immersive mode shows the bar only briefly after a swipe.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        // Set status bar to a dark color
        window.statusBarColor = Color.parseColor("#141417")
        // With the dark color set above, false selects light status bar icons so they stay
        // readable.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false

        // Pads the root view by the system bar insets, so the WebView is not drawn beneath bars
        // that edge-to-edge mode lays over the content.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // webView and progressDialog are lateinit and read by the response handlers, so both
        // initializers stay ahead of fetchAppDataFromApi.
        initializeWebView()
        initializeProgressDialog()
        fetchAppDataFromApi()
        registerDownloadReceiver()

        // Display current version for debugging
        println("Current App Version: ${getCurrentVersionName()} (Code: ${getCurrentVersionCode()})")
    }

    private fun registerDownloadReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Exported because the completion broadcast comes from the system download service, not
        // from this app.
        ContextCompat.registerReceiver(this, onDownloadComplete, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws when the receiver was never registered, for example if
        // onCreate stopped before registerDownloadReceiver.
        try {
            unregisterReceiver(onDownloadComplete)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initializeWebView() {
        webView = findViewById(R.id.webView)

        // Configure WebView settings
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false

        // Set WebViewClient to handle page loading
        webView.webViewClient = MyWebViewClient()

        // Set default WebChromeClient
        webView.webChromeClient = WebChromeClient()
    }

    private fun initializeProgressDialog() {
        // Non-cancelable, so back cannot hide it during a download. The close icon is the only way
        // out, and it removes the download from DownloadManager before dismissing.
        progressDialog = Dialog(this).apply {
            setContentView(R.layout.download_progress_dialog)
            setCancelable(false)
            val btnCancel = findViewById<ImageView>(R.id.btnCancelDownload)
            btnCancel.setOnClickListener {
                cancelDownload()
                dismiss()
            }
        }
    }

    /**
     * Runs from both onCreate and onResume, so the version check and site load repeat whenever the
     * activity returns to the foreground.
     */
    private fun fetchAppDataFromApi() {
        // Send the locally installed app version to the server
        val request = AppRequest(
            app_version = getCurrentVersionCode().toString(),
            package_name = "com.solvonia.vip"
        )

        println("Sending API request with version: ${getCurrentVersionCode()}")

        RetrofitClient.apiService.getAppData(request).enqueue(object : Callback<ApiResponse> {
            override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                // A successful HTTP code is not enough: the body's status flag must also be true,
                // otherwise the default site is loaded.
                if (response.isSuccessful && response.body()?.status == true) {
                    val appData = response.body()?.data
                    appData?.let { data ->
                        println("API Response - Current: ${data.update_info.current_version}, Latest: ${data.update_info.latest_version}")
                        println("Update Available: ${data.update_info.update_available}")
                        // The update branch needs both the server flag and a latest_version above
                        // the local code. For example, latest 12 against local 11 shows the
                        // dialog, while latest 12 against local 12 loads the site even when
                        // update_available is true.
                        println("Local Version Code: ${getCurrentVersionCode()}")

                        // Check if update is available
                        if (data.update_info.update_available && data.update_info.latest_version > getCurrentVersionCode()) {
                            // Update available - show update dialog
                            showUpdateDialog(data.latest_version, data.app_info)
                        } else {
                            // No update available - load the website
                            println("No update needed or already up to date")
                            // On a repeat fetch the page reloads only when the server returns a
                            // different URL. If website_active is false, the current page stays.
                            if (data.app_info.website_active && currentWebsiteUrl != data.app_info.website_url) {
                                loadWebsite(data.app_info.website_url)
                            }
                        }

                        // Load website if active and nothing is loaded yet
                        if (data.app_info.website_active && currentWebsiteUrl == null) {
                            // This also runs after the update branch. On the first fetch
                            // currentWebsiteUrl is null, so the site loads behind the update
                            // dialog. In the no-update branch the load above has already set
                            // currentWebsiteUrl, so the page is not loaded twice.
                            loadWebsite(data.app_info.website_url)
                        }
                    }
                } else {
                    // API failed, load default website
                    Toast.makeText(this@MainActivity, "Failed to load app data", Toast.LENGTH_SHORT).show()
                    // loadWebsite records the fallback URL, so a later successful response with a
                    // different URL replaces it through the comparison above.
                    loadDefaultWebsite()
                }
            }

            override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                // Network error, load default website
                Toast.makeText(this@MainActivity, "Network error: ${t.message}", Toast.LENGTH_SHORT).show()
                loadDefaultWebsite()
            }
        })
    }

    private fun loadDefaultWebsite() {
        val defaultWebsiteUrl = "https://app-home.example"
        loadWebsite(defaultWebsiteUrl)
    }

    private fun loadWebsite(websiteUrl: String) {
        // Set before loading, so the comparisons in fetchAppDataFromApi see the requested URL even
        // if the page never finishes loading.
        currentWebsiteUrl = websiteUrl
        webView.loadUrl(websiteUrl)
    }

    private fun showUpdateDialog(latestVersion: LatestVersion, appInfo: AppInfo) {
        // The update is already offered or downloading
        if (updateDialog?.isShowing == true || progressDialog.isShowing) return

        // No parent is passed, since the AlertDialog supplies the container when the view is set.
        val dialogView = layoutInflater.inflate(R.layout.update_dialog_layout, null)

        val dialogTitle = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val fileSize = dialogView.findViewById<TextView>(R.id.fileSize)
        val versionBadge = dialogView.findViewById<TextView>(R.id.versionBadge)
        val updateInfo = dialogView.findViewById<TextView>(R.id.updateInfo)
        val whatsNew = dialogView.findViewById<TextView>(R.id.whatsNew)
        val btnLater = dialogView.findViewById<AppCompatButton>(R.id.btnLater)
        val btnUpdate = dialogView.findViewById<AppCompatButton>(R.id.btnUpdate)

        // Set dialog content
        dialogTitle.text = "Update ${appInfo.app_name}"
        fileSize.text = "Download size: ${latestVersion.file_size_mb} MB"
        versionBadge.text = "v${latestVersion.version_name}"
        updateInfo.text = "A new version of ${appInfo.app_name} is available. Update now to enjoy the latest features and improvements."
        whatsNew.text = latestVersion.whats_new

        // Show/hide Later button based on force_update
        if (latestVersion.force_update) {
            // With force_update the Later button is gone, so the non-cancelable dialog can only be
            // closed by starting the download.
            btnLater.visibility = View.GONE
        } else {
            btnLater.visibility = View.VISIBLE
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        // Saved before show, so a response arriving while the prompt is visible is turned away by
        // the guard at the top.
        updateDialog = dialog

        btnUpdate.setOnClickListener {
            // Dismissed first so the progress dialog, shown next, is the only dialog on screen;
            // the guard keeps blocking new prompts while it shows.
            dialog.dismiss()
            // Start APK download and installation
            downloadAndInstallApk(latestVersion.download_url, latestVersion.version_name, latestVersion.file_size_mb)
        }

        btnLater.setOnClickListener {
            dialog.dismiss()
            // User postponed update, load the website
            if (appInfo.website_active) {
                // Postponing only closes the prompt. The next fetch, such as after the next
                // onResume, offers the update again.
                loadWebsite(appInfo.website_url)
            }
        }

        dialog.show()
    }

    /**
     * The size passed in is the server's figure and is shown as the total until DownloadManager
     * reports a real byte count.
     */
    private fun downloadAndInstallApk(downloadUrl: String, versionName: String, fileSizeMb: Double) {
        // Store download info
        currentDownloadUrl = downloadUrl
        downloadingVersionName = versionName

        // Show progress dialog
        updateProgressDialog(0.0, fileSizeMb, 0)
        // Shown before any permission prompt, so it is already open when the receiver or polling
        // thread checks isShowing.
        progressDialog.show()

        // Start download; Android 9 and below first asks for the storage that startDownload writes to
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // On Android 10 and later the target is app-specific storage, which needs no
            // permission, so only older versions reach this request. The answer arrives in
            // requestPermissionLauncher.
            requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            startDownload(downloadUrl, versionName)
        }
    }

    private fun startDownload(downloadUrl: String, versionName: String) {
        try {
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val downloadDir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ (Scoped Storage)
                File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apk")
            } else {
                // Android 9 and below
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "apk")
            }

            // Create directory if it doesn't exist
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }

            // Create APK file reference
            apkFile = File(downloadDir, "app_v${versionName}.apk")

            // Keep the APK file directly inside the download directory
            if (apkFile!!.canonicalFile.parentFile != downloadDir.canonicalFile) {
                // The version name comes from the server and becomes part of a path. "1.4" gives
                // app_v1.4.apk directly inside the apk folder and passes. "../x" resolves to a
                // file in a folder named app_v.. and is rejected here, before anything is
                // enqueued.
                apkFile = null
                throw IllegalArgumentException("Invalid version name")
            }

            // Delete existing file if needed
            if (apkFile!!.exists()) {
                // Removed so a file left from an earlier download of the same version is not taken
                // by installApk for the new one.
                apkFile!!.delete()
            }

            val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                setTitle("App Update")
                setDescription("Downloading new version")
                // Only the completion notification appears; progress is shown in the in-app dialog
                // instead.
                setNotificationVisibility(getCompatibleNotificationVisibility())
                setDestinationUri(Uri.fromFile(apkFile))
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            // Assigned before polling starts, since startProgressUpdate and the receiver both
            // filter on this id.
            downloadId = downloadManager.enqueue(request)

            // Start progress tracking
            startProgressUpdate()

        } catch (e: Exception) {
            // Any failure here, including a rejected version name, closes the progress dialog and
            // shows the exception message.
            progressDialog.dismiss()
            Toast.makeText(this, "Download failed: ${e.message}", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    private fun getCompatibleNotificationVisibility(): Int {
        return DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION
    }

    /**
     * Polls on a background thread and posts each UI change with runOnUiThread, because views may
     * only change on the main thread.
     */
    private fun startProgressUpdate() {
        Thread {
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            var isDownloading = true

            // The loop ends on success, on failure, or when no row matches the id. A missing row
            // is what follows cancelDownload, which removes the download and resets downloadId to
            // -1. Pending and paused states keep looping.
            while (isDownloading) {
                try {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = downloadManager.query(query)

                    if (cursor.moveToFirst()) {
                        val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        val downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                        // getColumnIndex returns -1 for a missing column, so all three indexes are
                        // checked before reading.
                        if (statusIndex != -1 && downloadedIndex != -1 && totalIndex != -1) {
                            val status = cursor.getInt(statusIndex)
                            val downloaded = cursor.getLong(downloadedIndex)
                            val total = cursor.getLong(totalIndex)

                            when (status) {
                                DownloadManager.STATUS_RUNNING -> {
                                    // Total is -1 while the size is unknown, so progress is shown
                                    // only once it is positive. For example, 5,242,880 of
                                    // 10,485,760 bytes gives 50% and "5.0 MB / 10.0 MB".
                                    if (total > 0) {
                                        val progress = (downloaded * 100 / total).toInt()
                                        val downloadedMb = downloaded.toDouble() / (1024 * 1024)
                                        val totalMb = total.toDouble() / (1024 * 1024)

                                        runOnUiThread {
                                            updateProgressDialog(downloadedMb, totalMb, progress)
                                        }
                                    }
                                }
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    isDownloading = false
                                    runOnUiThread {
                                        // The same isShowing gate as in the broadcast receiver, so
                                        // only the first of the two shows the install prompt, and
                                        // a cancelled download skips it.
                                        if (progressDialog.isShowing) {
                                            progressDialog.dismiss()
                                            showInstallationDialog()
                                        }
                                    }
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    isDownloading = false
                                    runOnUiThread {
                                        progressDialog.dismiss()
                                        Toast.makeText(this@MainActivity, "Download failed", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    } else {
                        // The download was removed
                        isDownloading = false
                    }
                    cursor.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Outside the try, so every pass, including one whose query threw, waits 500 ms
                // before the next query.
                Thread.sleep(500) // Check every 500ms
            }
        }.start()
    }

    private fun updateProgressDialog(downloadedMb: Double, totalMb: Double, progress: Int) {
        // "#0.0" keeps one decimal and at least one integer digit, so 0.0 prints as 0.0 and 12.34
        // as 12.3.
        val df = DecimalFormat("#0.0")

        // The views come from the content set in initializeProgressDialog, so this also works
        // before the dialog is first shown, as downloadAndInstallApk relies on.
        val downloadedText = progressDialog.findViewById<TextView>(R.id.txtDownloaded)
        val progressText = progressDialog.findViewById<TextView>(R.id.txtProgress)
        val progressBar = progressDialog.findViewById<ProgressBar>(R.id.progressBar)

        downloadedText.text = "${df.format(downloadedMb)} MB / ${df.format(totalMb)} MB"
        progressText.text = "$progress%"
        progressBar.progress = progress
    }

    private fun cancelDownload() {
        // Skips remove when no download id is held.
        if (downloadId != -1L) {
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.remove(downloadId)
            downloadId = -1
        }
    }

    /**
     * Non-cancelable, so the user must pick Install or Cancel; Cancel leaves the downloaded file
     * in place.
     */
    private fun showInstallationDialog() {
        val dialogView = layoutInflater.inflate(R.layout.installation_dialog_layout, null)
        val installTitle = dialogView.findViewById<TextView>(R.id.installTitle)
        val btnInstall = dialogView.findViewById<AppCompatButton>(R.id.btnInstall)
        val btnCancel = dialogView.findViewById<AppCompatButton>(R.id.btnCancelInstall)

        installTitle.text = "Update downloaded successfully. Ready to install?"

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        btnInstall.setOnClickListener {
            dialog.dismiss()
            installApk()
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
            Toast.makeText(this, "Update installation cancelled", Toast.LENGTH_SHORT).show()
        }

        dialog.show()
    }

    private fun installApk() {
        // Returns silently when startDownload never set a file or rejected the version name.
        val file = apkFile ?: return
        if (file.exists()) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // The authority must match a FileProvider declared for this package whose
                    // paths cover the file's folder. Otherwise getUriForFile throws and the catch
                    // below reports it.
                    val uri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "${packageName}.fileprovider",
                        file
                    )
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK starts the installer in its own task. The read grant lets it open
                    // the content URI behind the file.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                Toast.makeText(this, "Starting installation...", Toast.LENGTH_SHORT).show()
                startActivity(intent)

            } catch (e: Exception) {
                Toast.makeText(this, "Installation failed: ${e.message}", Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        } else {
            Toast.makeText(this, "APK file not found", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        // onResume also follows onCreate, so a fresh launch sends two requests. The guard in
        // showUpdateDialog and the URL comparison keep the second response from repeating the
        // prompt or reloading the page.
        super.onResume()
        // Refresh app data whenever the activity resumes
        fetchAppDataFromApi()
    }
}
