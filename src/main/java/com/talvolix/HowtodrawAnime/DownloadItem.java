/*
 * Downloads one lesson zip and unpacks it off the UI thread. download() starts an AsyncTask that
 * shows a progress dialog, fetches uri + ident + ".zip" in the background and streams the body
 * through unzip into the storage directory. Back on the UI thread it either shows an "Error" alert
 * or marks the lesson loaded in the fragment, then redraws the fragment's list. The fragment
 * serves twice: its activity is the context for both dialogs, and its status and adapter take the
 * outcome.
 */
package com.talvolix.HowtodrawAnime;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads one lesson as "<uri><ident>.zip" and unpacks its files into Utils.getStoragePath,
 * then marks the lesson's row in the fragment as loaded.
 */
public class DownloadItem {
    private FragmentList fragment;
    private int ident;
    private String uri;

    public DownloadItem(FragmentList _fragment, int _ident, String _uri) {
        this.fragment = _fragment;
        this.ident = _ident;
        this.uri = _uri;
    }

    /**
     * Each call starts a new task. The fragment's activity at the time of the call becomes the
     * context for both dialogs.
     */
    public void download() {
        new DownloadItemAsync(fragment.getActivity()).execute();
    }

    private class DownloadItemAsync extends AsyncTask<Void, Void, Boolean> {
        Context context;
        ProgressDialog dialog;

        private DownloadItemAsync(Context _context) {
            super();
            this.context = _context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(context, "Downloading item", "Please wait...", true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This stays false after any exception, after a non-200 status and after a zip that
            // gives no files, so all three lead to the same error alert.
            Boolean result = false;
            HttpURLConnection connection = null;
            try {
                // The URL is a plain concatenation: a uri ending in "/zip/" with ident 3 asks for
                // ".../zip/3.zip".
                connection = (HttpURLConnection) new URL(uri + ident + ".zip").openConnection();
                // A 404, for example, throws here and lands in the catch below, which leaves
                // result false.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // The response is unpacked straight from the connection stream, with no temporary
                // file in between.
                int filesCounter = unzip(connection.getInputStream(), Utils.getStoragePath(context));
                Log.e("DOWNLOADED FILES", Integer.toString(filesCounter));
                result = filesCounter > 0;
            } catch (Exception e) {
                Log.e("DOWNLOAD ERROR", "" + e.getMessage());
            } finally {
                // Runs on success and on failure, and is skipped when the URL could not be opened.
                if (connection != null) connection.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (!result) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage("Error");
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                // The status is set only after a successful unzip.
                fragment.setLoadedStatus(ident, true);
            }
            // Redrawn either way, so the busy icon of the clicked row goes.
            fragment.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes every file of the zip into dir under its plain name; a stream that is no zip holds
     * no entries and gives 0.
     */
    private static int unzip(InputStream in, File dir) throws IOException {
        int filesCounter = 0;
        ZipInputStream zip = new ZipInputStream(in);
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            // getNextEntry moves to the next entry and returns null after the last one.
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Any folders in the entry name are dropped, so "a/b/i_3_icon.png" is written as
                // dir/i_3_icon.png, and entries with the same name in different folders overwrite
                // each other.
                OutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
                try {
                    int n;
                    // read returns -1 at the end of the current entry, not of the whole stream.
                    while ((n = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                filesCounter++;
            }
        } finally {
            // Closing the ZipInputStream also closes the response stream it wraps.
            zip.close();
        }
        return filesCounter;
    }
}
