/*
 * Home screen fragment offering three actions: a blank paint screen, the pictures gallery, or a
 * photo from the device. Every navigation goes to the host through OnReplaceFragment. The photo
 * path checks permissions, then opens the system picker. It then copies the chosen image into the
 * cache and opens the paint screen on that copy as an external picture. Each time the view is
 * built, it also asks the host for the "back" interstitial.
 */
package com.engine.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.engine.core.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kids.doodledraw.best.photo.apps.R;

/**
 * The first screen: a blank drawing, the gallery of pictures, or a photo from the device.
 */
public class HomeActivity extends Fragment {
    /**
     * The request code AllInOneActivity.onRequestPermissionsResult answers with selectPhoto().
     */
    public static final int REQUEST_PHOTO = 100;

    /**
     * Set from the host context in onAttach; every button and the picker callback go through it.
     */
    private OnReplaceFragment onReplaceFragment;
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPhotoPicked);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnReplaceFragment, or this cast throws
        // ClassCastException.
        onReplaceFragment = (OnReplaceFragment) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Coming back here after a saved drawing is when the "back" interstitial shows.
        onReplaceFragment.onNeedShowInterstitial("back");
        view.findViewById(R.id.btnPaint).setOnClickListener(v -> onReplaceFragment.onReplace("paint", null, null, false));
        View btnGallery = view.findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(v -> onReplaceFragment.onReplace("gallery", "pictures", null, false));
        // The button's click listener is still set; the resource flag only hides it.
        if (!getResources().getBoolean(R.bool.useGallery))
            btnGallery.setVisibility(View.GONE);
        view.findViewById(R.id.btnPhoto).setOnClickListener(v -> {
            // If any permission is missing, all of them are requested together and the picker
            // stays closed. The host gets the result under REQUEST_PHOTO and calls selectPhoto()
            // itself.
            for (String permission : PaintActivity.permissions()) {
                if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(requireActivity(), PaintActivity.permissions(), REQUEST_PHOTO);
                    return;
                }
            }
            selectPhoto();
        });
        return view;
    }

    /**
     * Opens the system's image picker.
     */
    public void selectPhoto() {
        pickImage.launch("image/*");
    }

    /**
     * Copies the picked image into the cache, where the paint screen reads it and its EXIF, and
     * opens it there as an external picture.
     */
    private void onPhotoPicked(Uri uri) {
        // GetContent delivers a null uri when the picker is cancelled, and a detached fragment has
        // no context to copy with.
        if (uri == null || getActivity() == null)
            return;
        // The millisecond date name gives each pick its own cache file.
        File file = new File(requireContext().getCacheDir(), Utils.getDateFileName() + ".jpg");
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            // Any failure to open or copy leaves the user on this screen with no paint screen
            // opened.
            return;
        }
        onReplaceFragment.onReplace("paint", file.getPath(), null, true);
    }
}
