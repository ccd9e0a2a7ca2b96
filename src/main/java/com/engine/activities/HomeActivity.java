package com.engine.activities;

import androidx.fragment.app.Fragment;

public class HomeActivity extends Fragment {
    public void selectPhoto() {
    }
}
