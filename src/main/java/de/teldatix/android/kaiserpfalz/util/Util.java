/*
 * Holds static helpers for the app's UI. They load images scaled to a target width, read JSON and
 * HTML files into single strings with the line breaks dropped, and restart the system UI service
 * through the "am" shell command. They also fill {{key}} placeholders in HTML with strings that
 * Cache returns for MainActivity.LANG.
 */
package de.teldatix.android.kaiserpfalz.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import de.teldatix.android.kaiserpfalz.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Decodes the image twice. The second decode is subsampled by the integer ratio of the image's
     * width to the target width, and the result is then scaled to exactly that width while keeping
     * the aspect ratio. For example, a 2000x1500 image with width 600 gives a ratio of 3, which
     * BitmapFactory rounds down to the power of two 2. That decodes 1000x750, and a factor of 0.6
     * then yields 600x450. A target wider than the image gives a ratio of 0, which BitmapFactory
     * treats as 1.
     */
    public static Bitmap loadBitmap(File imgFile, int width) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The bounds decode reads only the image's size into outWidth, on which the scale rests.
        loadBitmap(imgFile, opts);
        int scale = (int) Math.floor((float) opts.outWidth / width);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;
        Bitmap bitmap = loadBitmap(imgFile, opts);
        float factor = (float) width / bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, width, (int) (bitmap.getHeight() * factor), true);
    }

    /**
     * With inJustDecodeBounds set, decodeStream returns null and only fills the out fields of
     * opts.
     */
    private static Bitmap loadBitmap(File imgFile, BitmapFactory.Options opts) throws Exception {
        InputStream in = new FileInputStream(imgFile);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
        in.close();
        return bitmap;
    }

    public static Drawable loadDrawable(File iconFile) {
        return Drawable.createFromPath(iconFile.getAbsolutePath());
    }

    /**
     * Drops line breaks like the MapUtils loaders do, but passes errors to the caller instead of
     * logging them.
     */
    public static JSONObject loadJsonObject(File languageFile) throws IOException, JSONException {
        try (FileReader fileReader = new FileReader(languageFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line);
            return new JSONObject(stringBuilder.toString());
        }
    }

    public static String readHtmlFile(String filePathString) throws IOException {
        Uri uri = Uri.parse(filePathString);
        try (FileReader fileReader = new FileReader(uri.getPath());
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Runs the command and blocks until it exits. The exit code is ignored, and only start or
     * interrupt errors are logged.
     */
    public static void enabledStatusBar() {
        try {
            // Enable StatusBar
            Process proc = Runtime.getRuntime().exec(new String[]{"am",
                    "startservice", "-n", "com.android.systemui/.SystemUIService"});
            proc.waitFor();
        } catch (IOException | InterruptedException e) {
            Logger.log(e);
        }
    }

    /**
     * Each {{key}} is replaced with the string for the current language. On lookup failure the
     * placeholder becomes the bare key. replace substitutes every occurrence of the same
     * placeholder at once. A "{{" with no "}}" after it is left as it is.
     */
    public static String translateHtml(Context context, String htmlString) {
        int i = 0;
        // i is not advanced after a replacement, so the next search starts inside the inserted
        // text. A value that itself contains {{...}} is therefore expanded as well.
        while ((i = htmlString.indexOf("{{", i)) != -1 && htmlString.indexOf("}}", i) != -1) {
            String val = htmlString.substring(i+2, htmlString.indexOf("}}", i));

            try {
                htmlString = htmlString.replace("{{" + val + "}}", getString(val, context));
            } catch (Resources.NotFoundException e) {
                htmlString = htmlString.replace("{{" + val + "}}", val);
                Logger.log("Not found: ", e);
            } catch (NullPointerException e){
                htmlString = htmlString.replace("{{" + val + "}}", val);
                Logger.log("Not found: " + val,e);
            }
        }
        return htmlString;
    }

    public static String getString(String id, Context context) {
        // Overwrites the locale field of the resources' shared configuration. That is the same
        // field loadHotspots reads to choose its language folder. The lookup itself goes only to
        // Cache.
        context.getResources().getConfiguration().locale = new Locale(MainActivity.LANG);
        return Cache.INSTANCE.getStrings(MainActivity.LANG).get(id);
    }

    public static String getString(Context context, String id, Object... formatArgs) {
        // When the id is known, the string is used as a format pattern, so "%d steps" with the
        // argument 3 returns "3 steps".
        String str = getString(id, context);
        // An unknown id gives the id itself, as a placeholder of a page does.
        return str == null ? id : String.format(str, formatArgs);
    }
}
