/*
 * Callbacks that PhotoEditor makes as items are added, removed, dragged or tapped; the counts it
 * passes are the items shown after the change.
 */
package com.burhanrashid52.imageeditor.photoeditor;

import android.view.View;

public interface OnPhotoEditorListener {
    void onEditTextChangeListener(View rootView, String text, String colorCode, int selectedTextStyle);

    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewListener(int numberOfAddedViews);

    void onStartViewChangeListener(ViewType viewType);

    void onStopViewChangeListener(ViewType viewType);
}
