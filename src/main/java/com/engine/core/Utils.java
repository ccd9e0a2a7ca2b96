package com.engine.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * A new path "<app external files dir>/<dir>/<date name>.<ext>"; the folder is made.
     */
    public static String getFullFileName(Context context, String dir, String ext) {
        File folder = new File(context.getExternalFilesDir(null), dir);
        // mkdirs does nothing when the folder already exists.
        folder.mkdirs();
        return new File(folder, getDateFileName() + "." + ext).getPath();
    }

    /**
     * A name made of the date and time down to the millisecond.
     */
    public static String getDateFileName() {
        // Locale.US keeps ASCII digits on every device; two calls in the same millisecond give the
        // same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * Only the input is closed; out stays open and belongs to the caller.
     */
    public static void copy(File src, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
    }

    /**
     * Decodes the image file at path, scaled down by powers of two until it fits width x height;
     * null when there is no such file or it is no image.
     */
    public static Bitmap getThumbnailFromPath(String path, int width, int height) {
        if (path == null || !new File(path).isFile())
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the size, with no pixels; a file that is no image leaves outWidth at -1, so
        // no scaling happens and the decode below returns null.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // A width or height of 0 or less decodes at full size.
        if (width > 0 && height > 0) {
            // 4000x3000 into 1000x1000: sample 2 gives 2000x1500, sample 4 gives 1000x750, so
            // sample is 4.
            while (options.outWidth / sample > width || options.outHeight / sample > height)
                sample *= 2;
        }
        // Fresh options turn inJustDecodeBounds off again.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;
        // Normal, undefined and the mirrored orientations all give 0.
        return 0;
    }

    /**
     * The bitmap turned by degrees; the same bitmap for 0.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // true filters the result, which smooths the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getBitmapFromAsset(Context context, String path) {
        // Null on a missing asset, and null too when the stream is no image.
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
