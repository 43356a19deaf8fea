/*
 * Reacts to two download broadcasts. When a download completes, it looks the download up by id and
 * builds the matching path in the public Downloads folder. If a file is there, it asks another app
 * to open it through a content URI, using the MIME type the download service reports. When the
 * download notification is tapped, it opens the system downloads list. A failure in the completion
 * branch is logged and shown as a toast; any other failure is only logged.
 */
package de.alnevan.knetapp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      try {
         String action = intent.getAction();

         if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            try {
               // A missing extra gives -1, the query then finds no row and fileName stays empty:
               // the path is then the Download directory itself, which isFile() rejects below.
               long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

               DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

               DownloadManager.Query query = new DownloadManager.Query();
               query.setFilterById(downloadId);
               // The cursor holds the row for downloadId, if there is one, and is closed once the
               // status and URI have been read.
               Cursor c = downloadManager.query(query);

               String fileName = "";
               // fileName is set only when the row exists and the status is successful. It is the
               // decoded last path segment, so ".../my%20report.pdf" gives "my report.pdf".
               if (c.moveToFirst()) {

                  int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                  if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                     String downloadFileLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                     fileName = Uri.parse(downloadFileLocalUri).getLastPathSegment();
                  }
               }

               c.close();

               // Only the file name is taken from the download; the file is looked for in the
               // public Downloads folder. A download stored anywhere else fails isFile(), and
               // nothing is opened.
               String fileP = Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;

               KAppManager.logError("check  file  ", "file=" + fileP);
               File file = new File(fileP);
               Intent intent2 = null;

               if (file.isFile()) {

                  KAppManager.logError("download complete ", "file ok");

                  // FileProvider.getUriForFile throws when no provider with this authority covers
                  // the file. That exception reaches the catch below and shows the toast.
                  Uri fileUri = FileProvider.getUriForFile(context,
                     "de.alnevan.kapp.fileprovider", file);

                  intent2 = new Intent(Intent.ACTION_VIEW);

                  KAppManager.logError("choosen mime", downloadManager.getMimeTypeForDownloadedFile(downloadId));
                  intent2.setDataAndType(fileUri,
                     downloadManager.getMimeTypeForDownloadedFile(downloadId));
                  // NEW_TASK is needed to start an activity from a receiver's context, and the
                  // read grant lets the chosen viewer open the content URI.
                  intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                  context.startActivity(intent2);
               }

            } catch (Exception e) {
               KAppManager.logError("DownloadReaction", "Error with DownloadManager:" + e);
               KAppManager.showToast(context, KAppManager.translateResource(context,"FileDownloadError"));
            }
         } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent intent3 = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent3);
         }
      } catch (Exception e) {
         KAppManager.logError("DownReceiver", e.toString());
      }
   }
}
