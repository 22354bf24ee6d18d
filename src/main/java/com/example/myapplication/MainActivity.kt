/*
 * Shows a web site in a WebView behind a splash view and a bottom navigation bar, and sets up
 * Firebase messaging, analytics and in-app messaging. A "url" extra from a notification tap picks
 * the first page, and onNewIntent loads later ones in the same WebView. Updates go from
 * checkForUpdates to showUpdateDialog to startApkDownload. startApkDownload stores the download ID
 * that DownloadReceiver waits for before installing.
 */
package com.example.myapplication

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : AppCompatActivity() {
    /**
     * ID returned by DownloadManager for the latest update download; it stays -1 until one is
     * enqueued.
     */
    private var downloadId: Long = -1L

    /**
     * Compared as a plain string with the remote latestVersion, not ordered as a number.
     */
    private val CURRENT_VERSION = "1.0"
    /**
     * A system property named update.json.url takes precedence over the built-in address.
     */
    private val UPDATE_JSON_URL = System.getProperty("update.json.url") ?: "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/ultimo%20update.json?alt=media&token=YOUR_ACCESS_TOKEN"

    override fun onCreate(savedInstanceState: Bundle?) {
        WebView.setWebContentsDebuggingEnabled(true)
        // The theme is set before super.onCreate so it applies before any view is inflated.
        setTheme(R.style.Theme_MyApplication)
        super.onCreate(savedInstanceState)

        FirebaseApp.initializeApp(this)
        setContentView(R.layout.activity_main)

        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(false)
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.APP_OPEN, null)

        // The update check is asynchronous, so its dialog may appear at any point after the page
        // starts loading.
        requestNotificationPermission()
        checkForUpdates()

        val webView: WebView = findViewById(R.id.webview)
        val splashScreen: View = findViewById(R.id.splashScreen)
        val bottomNavigationView: BottomNavigationView = findViewById(R.id.bottomNavigationView)

        // Ottenere e loggare token FCM
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                Log.d("FCM", "Token dispositivo: $token")
            }
        }

        // Iscrizione al topic FCM
        FirebaseMessaging.getInstance().subscribeToTopic("tutti")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "Iscritto al topic tutti")
                } else {
                    Log.w("FCM", "Errore iscrizione al topic", task.exception)
                }
            }

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        // The splash covers the screen until onPageFinished reveals the WebView and the navigation
        // bar.
        splashScreen.visibility = View.VISIBLE

        webView.webViewClient = object : WebViewClient() {
            // Called after every finished load, so the fade and the visibility changes repeat and
            // leave the same state each time.
            override fun onPageFinished(view: WebView?, url: String?) {
                splashScreen.animate()
                    .alpha(0f)
                    .setDuration(100)
                    .withEndAction {
                        splashScreen.visibility = View.GONE
                        webView.visibility = View.VISIBLE
                        bottomNavigationView.visibility = View.VISIBLE
                    }
            }

            // Load errors are only logged; nothing else changes here.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Log.e("WebView", "Errore nel caricamento: $description URL: $failingUrl")
            }
        }

        // The "url" extra is set on the notification intent built by MyFirebaseMessagingService;
        // without it the home page loads.
        val urlToLoad = intent.getStringExtra("url") ?: "https://www.shop.example"
        Log.d("FCM", "URL da caricare: $urlToLoad")
        webView.loadUrl(urlToLoad)

        FirebaseInAppMessaging.getInstance().triggerEvent("show_modal")

        // Returning true marks the tapped item as selected. Back does nothing when the WebView has
        // no history.
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_back -> if (webView.canGoBack()) webView.goBack()
                R.id.nav_home -> webView.loadUrl("https://www.shop.example")
                R.id.nav_login -> webView.loadUrl("https://www.shop.example/login")
                R.id.nav_cart -> webView.loadUrl("https://www.shop.example/carrello?action=show")
            }
            true
        }
    }

    /**
     * Enqueues the APK with the system DownloadManager under a fixed file name in the public
     * Downloads folder. The system shows progress in its own notification.
     */
    private fun startApkDownload(apkUrl: String) {
        // 1) costruisci la richiesta
        val request = DownloadManager.Request(Uri.parse(apkUrl)).apply {
            setTitle("Download aggiornamento")
            setDescription("Scaricamento versione aggiornata")
            // Assicurati di chiamare setDestinationInExternalPublicDir
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "MyApp-latest.apk"
            )
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
            )
        }

        // 2) accoda il download
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // DownloadReceiver compares completed downloads against the "download_id" key in the
        // "updates" preferences; apply writes it asynchronously.
        downloadId = dm.enqueue(request)

        // 3) memorizza l'ID per il receiver
        getSharedPreferences("updates", MODE_PRIVATE)
            .edit()
            .putLong("download_id", downloadId)
            .apply()

        Toast.makeText(this, "Download in corso…", Toast.LENGTH_SHORT).show()
        // Dopo questo, IL SISTEMA mostrerà la notifica con barra di avanzamento
    }

    /**
     * Because the notification sets CLEAR_TOP and SINGLE_TOP, a tap while this activity exists
     * arrives here instead of onCreate. An intent without a "url" extra leaves the current page as
     * it is.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val url = intent?.getStringExtra("url")
        if (url != null) {
            val webView: WebView = findViewById(R.id.webview)
            webView.loadUrl(url)
            Log.d("FCM", "Apertura URL dalla notifica (onNewIntent): $url")
        }
    }

    /**
     * System back first walks the WebView history and leaves the activity only once that history
     * is empty.
     */
    override fun onBackPressed() {
        val webView: WebView = findViewById(R.id.webview)
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Fetches the JSON once per onCreate and reads latestVersion and apkUrl from its top level.
     * Network and response errors of the request are only logged.
     */
    private fun checkForUpdates() {
        val queue = Volley.newRequestQueue(this)
        val request = JsonObjectRequest(
            Request.Method.GET, UPDATE_JSON_URL, null,
            { response ->
                val latest = response.getString("latestVersion")
                val apkUrl = response.getString("apkUrl")
                // Any difference triggers the dialog: "1.1" and "0.9" both differ from "1.0",
                // while an equal "1.0" shows nothing.
                if (latest != CURRENT_VERSION) {
                    showUpdateDialog(apkUrl)
                }
            },
            { error ->
                Log.e("UpdateCheck", "Errore nel controllo aggiornamenti", error)
            }
        )
        queue.add(request)
    }

    /**
     * Only the download button starts the download; the cancel button just closes the dialog.
     */
    private fun showUpdateDialog(apkUrl: String) {
        AlertDialog.Builder(this)
            .setTitle("Aggiornamento Disponibile")
            .setMessage("È disponibile una nuova versione. Scaricarla?")
            .setPositiveButton("Scarica") { _, _ ->
                startApkDownload(apkUrl)
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    /**
     * Notification permission is a runtime permission only from Android 13; 1001 is the request
     * code passed back with the result.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }
}
