package com.talvolix.HowtodrawAnime;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * The app's own directory for downloaded lessons and lists; it is created when missing.
     */
    public static File getStoragePath(Context context) {
        File dir = new File(context.getFilesDir(), "lessons");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e("STORAGE ERROR", "CANNOT CREATE " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Reads the whole stream as UTF-8, closes it and parses it as one JSON object.
     */
    public static JSONObject parseJSONFile(InputStream is) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return new JSONObject(out.toString("UTF-8"));
    }
}
