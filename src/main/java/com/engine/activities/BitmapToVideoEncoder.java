package com.engine.activities;

import android.graphics.Bitmap;

import java.io.File;

public class BitmapToVideoEncoder {
    public interface IBitmapToVideoEncoderCallback {
        void onEncodingComplete(File outputFile);
    }

    public BitmapToVideoEncoder(IBitmapToVideoEncoderCallback callback) {
    }

    public static boolean isMediaCodecExists() {
        return false;
    }

    public void startEncoding(int width, int height, File outputFile) {
    }

    public void queueFrame(Bitmap bitmap) {
    }

    public void stopEncoding() {
    }
}
