/*
 * Copies every photo whose row has data_ready equal to 1 from the content provider into a folder
 * under the external storage DCIM directory, then hands the new files to the media scanner.
 * onHandleIntent runs on the IntentService worker thread: it walks the cursor, calls exportPhoto
 * for each row, and collects the paths that were written. It then blocks on a ScannerClient until
 * the scanner has reported every file, so the service finishes only after all exports have been
 * scanned.
 */
package com.mirevex.melanoom.photo;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.mirevex.melanoom.data.MolesProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ExportService extends IntentService {
    /**
     * Column order matters because exportPhoto reads by index: 0 is _id, 1 timestamp, 2 spot_id, 3
     * person_name and 4 spot_name.
     */
    private static final String[] PHOTO_PROJECTION = new String[] {
        "_id",
        "timestamp",
        "spot_id",
        "person_name",
        "spot_name"
    };

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy-HH-mm");
    /**
     * Counts scan callbacks and wakes the waiting export thread when the count reaches the number
     * of files submitted; the counter is changed and compared only while holding the client's
     * monitor.
     */
    private class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private final int filesCount;
        private int filesScanned = 0;

        private ScannerClient(int filesCount) {
            this.filesCount = filesCount;
        }

        @Override
        public void onMediaScannerConnected() {
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            synchronized (this) {
                if (++filesScanned == filesCount) {
                    notifyAll();
                }
            }
        }
    }

    public ExportService() {
        super("Photo export service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Cursor cursor = getContentResolver().query(MolesProvider.PHOTOS_URI,
            PHOTO_PROJECTION, "data_ready=?", new String[] {"1"}, null);

        File destination = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Huidmonitor");

        try {
            // A failure here is only logged, and the export loop still runs.
            FileUtils.forceMkdir(destination);
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<String> paths = new ArrayList<String>();

        if (cursor.moveToFirst()) {
            do {
                String path = exportPhoto(cursor, destination.getAbsolutePath());

                if (path != null) {
                    paths.add(path);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        // Scanning and waiting happen only when at least one file was written.
        if (paths.size() > 0) {
            ScannerClient client = new ScannerClient(paths.size());
            String[] array = new String[paths.size()];
            MediaScannerConnection.scanFile(this, paths.toArray(array) , null, client);
            // Block until the media scanner has reported every exported file
            synchronized (client) {
                try {
                    // The scanner may answer before this wait starts.
                    while (client.filesScanned < client.filesCount) {
                        client.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the service finishes without waiting
                    // for the remaining callbacks.
                    e.printStackTrace();
                }
            }
        }

        Log.i("Huidmonitor", "Photo export finished");
    }

    private String exportPhoto(Cursor cursor, String destination) {
        Date timestamp = new Date(cursor.getLong(1));
        // A row with _id 12, person P and spot S gives "P_S_<dd-MM-yyyy-HH-mm>_photo12.jpg"; the
        // _id suffix keeps two photos from the same minute apart.
        String filename = cursor.getString(3) + "_" + cursor.getString(4) + "_" + DATE_FORMAT.format(timestamp) + "_photo" + cursor.getLong(0) + ".jpg";
        // A separator in a person or spot name would lead out of the export folder.
        filename = filename.replace(File.separatorChar, '_');
        // The image's content path is the spots URI followed by spot_id, "images" and the photo's
        // _id.
        Uri uri = MolesProvider.SPOTS_URI.buildUpon().appendPath(cursor.getString(2)).appendPath("images").appendPath(cursor.getString(0)).build();
        File outputFile = new File(destination + "/" + filename);
        InputStream stream = null;

        try {
            Log.i("Huidmonitor", "Exporting " + filename + " to " + destination);
            stream = getContentResolver().openInputStream(uri);
            FileUtils.copyInputStreamToFile(stream, outputFile);
            // The path is returned only after a full copy; any open or copy failure is logged and
            // returns null, so that row is left out of the scan.
            return outputFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(stream);
        }

        return null;
    }
}
