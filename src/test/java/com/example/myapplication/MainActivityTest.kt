package com.example.myapplication

import android.Manifest
import android.app.*
import android.app.DownloadManager.*
import android.content.*
import android.net.Uri
import android.os.*
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shop = "https://www.shop.example"
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /** The update server: JSON for version [answer], or 404 when null. */
    private var answer: String? = null
    /**
     * Counts finished replies; it goes up only after the body is written, so a change means the
     * app's request was fully answered.
     */
    private val served = AtomicInteger()
    /**
     * Port 0 takes any free port, and the URL is published in the update.json.url system property
     * before any test launches the activity.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = (answer?.let { """{"latestVersion":"$it","apkUrl":"$apkUrl"}""" } ?: "Not Found").toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            served.incrementAndGet()
        }
        start()
        System.setProperty("update.json.url", "http://127.0.0.1:${address.port}/update.json")
    }
    /**
     * Must stay below server, since it reads the port that server bound.
     */
    private val apkUrl: String = "http://127.0.0.1:${server.address.port}/app.apk"

    /**
     * JUnit builds a new test instance, and so a new server, for each test, so each one is stopped
     * here.
     */
    @After
    fun stop() = server.stop(0)

    /** Starts MainActivity from the manifest's launcher intent. */
    private fun launch(url: String? = null) = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        .let { Robolectric.buildActivity(MainActivity::class.java, it.apply { url?.let { putExtra("url", url) } }).setup() }

    /** Starts the app with the server answering [version]; idles until it has, and [done]. */
    private fun launchAnswering(version: String?, done: () -> Boolean = { true }) {
        answer = version
        val before = served.get()
        launch()
        val end = System.currentTimeMillis() + 10_000
        // Stops once a reply has arrived and done() holds, or after 10 seconds; a timeout does not
        // fail by itself, so the assertions that follow catch it. Each 20 ms pass idles the main
        // looper so the app's posted callbacks run.
        while ((served.get() == before || !done()) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webview)

    private fun MainActivity.loaded() = shadowOf(webView()).lastLoadedUrl

    /**
     * Null when no AlertDialog has been shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun downloadUpdate(): Long {
        // Version 2.0 differs from the installed one, so the dialog appears, and its positive
        // button starts the download; the id comes back as -1 if none was stored.
        launchAnswering("2.0") { dialog() != null }
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return app.getSharedPreferences("updates", Context.MODE_PRIVATE).getLong("download_id", -1)
    }

    /**
     * The start intent reaches the stub service's onStartCommand, which calls onNewToken when
     * EXTRA_TOKEN is present and onMessageReceived otherwise.
     */
    private fun deliver(intent: Intent?) = Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)

    /**
     * The data bundle is always present and may hold a null url; passing a null notification gives
     * a data-only message.
     */
    private fun message(notification: Bundle?, url: String? = null) = Intent(FirebaseMessaging.ACTION_MESSAGING_EVENT)
        .putExtra("data", Bundle().apply { putString("url", url) }).apply { notification?.let { putExtra("notification", it) } }

    @Test
    fun startShowsShopAfterSplash() {
        val activity = launch().get()
        val webView = activity.webView()
        val splash = activity.findViewById<View>(R.id.splashScreen)
        assertEquals(shop, activity.loaded())
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(View.VISIBLE, splash.visibility)
        assertNotEquals(View.VISIBLE, webView.visibility)

        // Simulates the page finishing, then lets one second of looper time pass so the delayed
        // splash hide can run.
        shadowOf(webView).webViewClient.onPageFinished(webView, shop)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, splash.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomNavigationView).visibility)

        // A url extra on the launch intent replaces the shop home page.
        assertEquals("$shop/p/1", launch("$shop/p/1").get().loaded())
    }

    @Test
    fun startRegistersPushLogsOpenAndAsksNotificationPermission() {
        val activity = launch().get()
        // Lets the token and topic callbacks post their FCM log lines.
        idle()
        val fcm = ShadowLog.getLogsForTag("FCM").map { it.msg }
        assertTrue(fcm.any { it.matches(Regex("Token dispositivo: .+")) } && "Iscritto al topic tutti" in fcm)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "app_open" in it.msg })
        assertTrue(ShadowLog.getLogsForTag("FirebaseInAppMessaging").any { "show_modal" in it.msg })
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        assertEquals(1001, request.requestCode)
    }

    @Test
    fun bottomBarLoadsPagesAndGoesBackOnlyWithHistory() {
        val activity = launch().get()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        val webView = shadowOf(activity.webView())
        // With empty history, back must not call goBack.
        bar.selectedItemId = R.id.nav_back
        assertEquals(0, webView.goBackInvocations)
        // History becomes shop, login, cart, shop, so one back lands on the cart page, as the last
        // assertion checks.
        webView.pushEntryToHistory(shop)
        for ((item, url) in listOf(R.id.nav_login to "$shop/login", R.id.nav_cart to "$shop/carrello?action=show", R.id.nav_home to shop)) {
            bar.selectedItemId = item
            assertEquals(url, webView.lastLoadedUrl)
            webView.pushEntryToHistory(url)
        }
        bar.selectedItemId = R.id.nav_back
        assertEquals(1, webView.goBackInvocations)
        assertEquals("$shop/carrello?action=show", activity.webView().url)
    }

    @Test
    fun backKeyGoesBackElseLeaves() {
        val activity = launch().get()
        listOf(shop, "$shop/login").forEach(shadowOf(activity.webView())::pushEntryToHistory)
        // Sends both DOWN and UP so the test passes whichever phase of the key the activity
        // handles.
        fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // From login, the first back returns to shop; with only shop left, the second back
        // finishes the activity.
        back()
        assertEquals(shop, activity.webView().url)
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newIntentLoadsItsUrlOnly() {
        val controller = launch()
        controller.newIntent(Intent().putExtra("url", "$shop/p/2"))
        assertEquals("$shop/p/2", controller.get().loaded())
        // An intent without a url must leave the loaded page unchanged.
        controller.newIntent(Intent())
        assertEquals("$shop/p/2", controller.get().loaded())
    }

    @Test
    fun updateCheckOpensDialogOnlyForAnotherVersion() {
        // Neither a 1.0 answer nor a 404 should leave a dialog; the 404 run waits for the error
        // log so the check is known to be finished.
        launchAnswering("1.0")
        launchAnswering(null) { ShadowLog.getLogsForTag("UpdateCheck").any { it.msg == "Errore nel controllo aggiornamenti" } }
        assertNull(dialog())
        launchAnswering("2.0") { dialog() != null }
        assertEquals("Aggiornamento Disponibile", shadowOf(dialog()).title)
        assertEquals("Scarica", dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Annulla", dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun scaricaEnqueuesApkIntoDownloads() {
        // The shadow DownloadManager keeps each enqueued request, looked up by the id the app
        // stored.
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(downloadUpdate()))
        assertEquals(Uri.parse(apkUrl), request.uri)
        assertEquals(Uri.fromFile(File(downloads, "MyApp-latest.apk")), request.destination)
        assertEquals("Download in corso…", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun successfulDownloadInstallsOnlyForStoredId() {
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        val manager = app.getSystemService(DownloadManager::class.java)
        // An unrelated download, whose success must not trigger an install.
        val other = manager.enqueue(DownloadManager.Request(Uri.parse(apkUrl)).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "other.apk"))
        val update = downloadUpdate()
        // Three broadcasts: the other id succeeds, then the update fails, then it succeeds; only
        // the last should start the installer.
        for ((id, status) in listOf(other to STATUS_SUCCESSFUL, update to STATUS_FAILED, update to STATUS_SUCCESSFUL)) {
            shadowOf(shadowOf(manager).getRequest(id)).status = status
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            idle()
        }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The APK is exposed through the app's content provider rather than a file URI, hence the
        // read-permission grant flag.
        assertEquals(Uri.parse("content://com.example.myapplication.provider/downloads/MyApp-latest.apk"), install.data)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags)
        // A second install intent would mean a wrong id or the failed status also installed.
        assertNotEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun notificationTapOpensMessageUrl() {
        val activity = launch()
        deliver(message(Bundle().apply { putString("title", "Saldi"); putString("body", "Fino al 50%") }, "$shop/saldi"))
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("FCM_CHANNEL", notification.channelId)
        assertEquals("Notifiche Firebase", notifications.getNotificationChannel("FCM_CHANNEL").name)
        assertEquals("Saldi", shadowOf(notification).contentTitle)
        assertEquals("Fino al 50%", shadowOf(notification).contentText)

        // Robolectric records the activity started by the PendingIntent, which is then handed to
        // the running activity as its new intent.
        notification.contentIntent.send()
        activity.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals("$shop/saldi", activity.get().loaded())
    }

    @Test
    fun dataOnlyMessagePostsNothingAndMissingTextsDefault() {
        // Without a notification bundle nothing is posted; an empty bundle still posts, using the
        // default title and text.
        deliver(message(null, shop))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        deliver(message(Bundle()))
        val notification = shadowOf(shadowOf(notifications).allNotifications.single())
        assertEquals("Nuova Notifica", notification.contentTitle)
        assertEquals("Hai ricevuto un nuovo messaggio", notification.contentText)
    }

    @Test
    fun newTokenIsLogged() {
        launch()
        idle()
        val token = ShadowLog.getLogsForTag("FCM").first { it.msg.startsWith("Token dispositivo: ") }.msg.substringAfter(": ")
        deliver(shadowOf(app).nextStartedService)
        assertTrue(ShadowLog.getLogsForTag("FCM").any { it.msg == "Nuovo token registrato: $token" })
    }
}
