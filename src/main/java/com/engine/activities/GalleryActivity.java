package com.engine.activities;

import androidx.fragment.app.Fragment;

public class GalleryActivity extends Fragment {
    public static GalleryActivity newInstance(String folder) {
        return new GalleryActivity();
    }

    public void updateGallery(String folder) {
    }
}
