/*
 * Installs the update APK once its download finishes. On the system's download-complete broadcast
 * it checks the ID against the one MainActivity stored, confirms success through a DownloadManager
 * query, and opens the package installer on a FileProvider content URI for the file.
 */
package com.example.myapplication

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

class DownloadReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // 1) prendo l'action
    val action = intent.action
    if (action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
      // 2) recupero l'ID salvato
      val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
      val savedId = prefs.getLong("download_id", -1L)
      // 3) prendo l'ID del download completato dall'Intent
      val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)

      // Broadcasts for any other download end here.
      if (completedId == savedId) {
        // 4) ottengo il path reale
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(completedId)
        dm.query(query).use { cursor ->
          if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
            val uriString = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
            Log.d("DownloadReceiver", "uriString = $uriString")
            // Only the path part of the local file URI is kept; the non-null assertion throws if
            // there is none.
            val path = Uri.parse(uriString).path!!
            val file = File(path)
            Log.d("DownloadReceiver", "file.exists = ${file.exists()}, path = $path")

            // getUriForFile throws unless a FileProvider registered under this authority exposes
            // the download folder.
            val authority = context.packageName + ".provider"
            Log.d("DownloadReceiver", "using authority = $authority")
            val contentUri = FileProvider.getUriForFile(context, authority, file)
            Log.d("DownloadReceiver", "contentUri = $contentUri")

            val install = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
              data = contentUri
              putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
              // NEW_TASK is required to start an activity from a receiver's context, and the read
              // grant lets the installer open the content URI.
              flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(install)
          }
        }
      }
    }
  }
}
