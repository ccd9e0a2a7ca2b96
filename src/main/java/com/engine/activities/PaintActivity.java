/*
 * Runs the drawing screen as a fragment. Freehand and pattern brushes paint into a PaintView,
 * while text, emoji and stickers are added as movable views through a PhotoEditor laid over the
 * same PhotoEditorView. Undo, redo and the replay animation treat both layers as one timeline:
 * they compare the priority each layer reports for its newest undoable and oldest redoable step,
 * and each layer clears the other's redo history when it gains content. Toolbar buttons toggle
 * five option panels through hideAllExcept and swap icons to mark the active tool. The host
 * activity must implement OnReplaceFragment, which receives navigation requests and ad prompts.
 * Saving and sharing write a PNG file and, on Android 10 and later, copy it into the media store.
 */
package com.engine.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.burhanrashid52.imageeditor.TextEditorDialogFragment;
import com.burhanrashid52.imageeditor.photoeditor.OnPhotoEditorListener;
import com.burhanrashid52.imageeditor.photoeditor.PhotoEditor;
import com.burhanrashid52.imageeditor.photoeditor.PhotoEditorView;
import com.burhanrashid52.imageeditor.photoeditor.ViewType;
import com.engine.app_paint.paint.BrushesGenerator;
import com.engine.app_paint.paint.PaintView;
import com.engine.core.SettingsHelper;
import com.engine.core.TypefaceManager;
import com.engine.core.Utils;
import com.engine.lib.MarketingHelper;
import com.engine.lib.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kids.doodledraw.best.photo.apps.R;

/**
 * Also serves as the click listener for the text, emoji and sticker buttons wired in initViews;
 * those clicks arrive in the switch of onClick(View).
 */
public class PaintActivity extends Fragment implements View.OnClickListener {
    //Bundle identifier
    public static final String EXTRA_IMAGE_PATHS = "extra_image_paths";
    /**
     * Used as the settings key read by isItemPurchased; a stored true makes isAdsHidden return
     * true.
     */
    public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
    private static final String TAG = "PaintActivity";
    public static final int REQUEST_BUY_SUB = 1100;
    //Main components
    private static MarketingHelper marketingHelper;
    /**
     * Static, so every instance shares it; it is reset to 0 whenever the view is built and
     * whenever the save dialog opens.
     */
    public static long priority = 0;
    /**
     * permissions() returns this list below API 33 and the next one on API 33 and above.
     */
    public static String[] storage_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static String[] storage_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
    };
    /**
     * Restored from its string form in onCreate. When true, saving keeps the pattern layer
     * visible, and Back goes home rather than to the gallery.
     */
    boolean isExternalPicture = false;
    private PaintView paintView;
    private BrushesGenerator brushesGenerator;
    private ViewGroup colorPanel;
    private ViewGroup colorPanelScroll;
    private ViewGroup colorBGPanel;
    private ViewGroup colorBGPanelScroll;
    //Panels views
    private View brushPanel;
    private View patternPanel;
    private View seekBarContainer;
    private ViewGroup okCancelTextEmojiPanel;
    //Buttons
    private View btnBack;
    private ImageView btnNew;
    private View btnPreview;
    private View btnLeft;
    private View btnRight;
    private ImageView btnPencil;
    private ImageView btnPatternPanel;
    private ImageView pencilColor;
    private ImageView btnChooseColor;
    private ImageView btnPencilWidth;
    private ImageView btnEraser;
    private ImageView btnText;
    private ImageView btnEmoji;
    private ImageView btnStickers;
    private View btnOK;
    private View btnCancel;
    private View btnUndo;
    private View btnRedo;
    private View btnSave;
    private View btnShare;
    private View btnRevert;
    private View btnPlay;
    //Seekbars
    private SeekBar sbStrokeWidth;
    //Other buttons
    private List<View> brushesButtons;
    private List<View> patternsButtons;
    //Colors
    private int[] brushColors;
    private int[] bgColors;
    private int[] neonColors;
    //Last brush & pattern chosen
    private int lastBrushNumber = -1;
    /**
     * Tag index of the last pattern applied, or -1 if none yet; opening the pattern panel
     * reapplies it.
     */
    private int lastPatternNumber = -1;
    private int bannerCount = -1;
    /**
     * Asset path of a built-in picture, or null otherwise. When set, onCreateView copies it into
     * imagePath, and on Back its segments pick the gallery folder.
     */
    private String assetPath;
    /**
     * Path of the picture under the drawing. Null means a plain colored canvas, the only case in
     * which New changes the background color and opens the background color panel.
     */
    private String imagePath;
    /**
     * Flipped by each press on the preview button and passed to PaintView.setPreview.
     */
    private boolean isPreview = false;
    private OnReplaceFragment onReplaceFragment;
    private Typeface mWonderFont;
    /**
     * Previous photo editor
     */
    private PhotoEditorView mPhotoEditorView;
    private PhotoEditor mPhotoEditor;
    /**
     * Sticker and Emoji
     */
    private RecyclerView rvEmoji, rvStickers;
    private EmojiStickerListener mEmojiStickerListener;
    private List<String> pictures = new ArrayList<>();

    /**
     * Packs the arguments in the form onCreate reads back. The flag becomes the text "true" or
     * "false", and the list is flattened into a count plus keys picture_0, picture_1 and so on.
     * recreate goes into a static field instead of the Bundle, so it applies to whichever instance
     * attaches next.
     */
    public static PaintActivity newInstance(String assetPath, String imagePath, List<String> pictures, boolean recreate, boolean isExternalPicture) {

        PaintActivity fragment = new PaintActivity();
        Bundle args = new Bundle();
        args.putString("assetPath", assetPath);
        args.putString("imagePath", imagePath);
        args.putString("isExternalPicture", "" + isExternalPicture);

        // A null list is stored as a count of 0, so onCreate rebuilds it as an empty list.
        int picturesCount = pictures != null ? pictures.size() : 0;
        args.putInt("picturesCount", picturesCount);
        for (int i = 0; i < picturesCount; i++)
            args.putString("picture_" + i, pictures.get(i));

        PaintActivity.recreate = recreate;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set by newInstance and read in onAttach, where it separates an arrow-driven reload from a
     * fresh open.
     */
    private static boolean recreate = false;

    public void setEmojiListener(EmojiStickerListener mEmojiStickerListener) {
        this.mEmojiStickerListener = mEmojiStickerListener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnReplaceFragment) {
            onReplaceFragment = (OnReplaceFragment) context;

            // A reload bumps a stored counter and asks for an interstitial only when the new count
            // leaves 3 after dividing by 4. That happens on counts 3, 7, 11 and so on, once every
            // fourth reload. A fresh open asks every time.
            if (recreate) {
                int recreateCount = Settings.getInt(context, "recreate_count", 0);
                recreateCount++;
                Settings.setInt(context, "recreate_count", recreateCount);

                if (onReplaceFragment != null && recreateCount % 4 == 3) {
                    //check timer & show interstitial ads
                    onReplaceFragment.onNeedShowInterstitial("Android_Interstitial");
                }
            } else
            if (onReplaceFragment != null) {
                //check timer & show interstitial ads
                onReplaceFragment.onNeedShowInterstitial("Android_Interstitial");
            }
        } else {
            // A host without the interface fails here at attach time, before any listener can call
            // onReplaceFragment.
            throw new ClassCastException(context.toString() + " must implement OnReplaceFragment");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetPath = getArguments().getString("assetPath", null);
        imagePath = getArguments().getString("imagePath", null);
        // Any value other than "true" in some letter case, including a missing argument, reads as
        // false.
        isExternalPicture = "true".equalsIgnoreCase(getArguments().getString("isExternalPicture", null));

        pictures = new ArrayList<String>();

        // A missing count reads as 0 and leaves the list empty.
        int picturesCount = getArguments().getInt("picturesCount");

        for (int i = 0; i < picturesCount; i++) {
            String picName = getArguments().getString("picture_" + i, null);
            pictures.add(picName);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_paint, container, false);
        // Building the view resets the shared priority counter.
        priority = 0;
        //Generate colors
        brushColors = getResources().getIntArray(R.array.brush_colors);
        bgColors = getResources().getIntArray(R.array.bg_colors);
        neonColors = getResources().getIntArray(R.array.neon_colors);

        //Find Views
        btnBack = view.findViewById(R.id.btnBack);
        btnNew = view.findViewById(R.id.btnNew);
        btnRevert = view.findViewById(R.id.btnRevert);
        btnPreview = view.findViewById(R.id.btnPreview);

        btnLeft = view.findViewById(R.id.btnLeft);
        btnRight = view.findViewById(R.id.btnRight);

        btnPencil = view.findViewById(R.id.btnPencil);
        btnPatternPanel = view.findViewById(R.id.btnPattern);

        brushPanel = view.findViewById(R.id.brushPanel);
        patternPanel = view.findViewById(R.id.patternPanel);

        pencilColor = view.findViewById(R.id.pencilColor);
        btnChooseColor = view.findViewById(R.id.btnChooseColor);
        btnPencilWidth = view.findViewById(R.id.btnPencilWidth);
        btnEraser = view.findViewById(R.id.btnEraser);

        btnUndo = view.findViewById(R.id.btnUndo);
        btnRedo = view.findViewById(R.id.btnRedo);
        btnPlay = view.findViewById(R.id.btnPlay);
        btnShare = view.findViewById(R.id.btnShare);
        btnSave = view.findViewById(R.id.btnSave);

        //Init view groups for colors
        colorPanel = view.findViewById(R.id.colorPanel);
        colorPanelScroll = view.findViewById(R.id.colorPanelScroll);
        colorBGPanel = view.findViewById(R.id.colorBGPanel);
        colorBGPanelScroll = view.findViewById(R.id.colorBGPanelScroll);

        //Init PaintView
        mPhotoEditorView = view.findViewById(R.id.photoEditorView);
        // The paint layer is taken from the editor view, so strokes and overlay views are drawn on
        // one surface.
        paintView = mPhotoEditorView.getPaintView();
        brushesGenerator = new BrushesGenerator(getActivity());

        //Init seekBar container
        seekBarContainer = view.findViewById(R.id.seekBarContainer);

        //Init seekBars
        sbStrokeWidth = view.findViewById(R.id.sbStrokeWidth);

        //Editor submit panel
        okCancelTextEmojiPanel = view.findViewById(R.id.okCancelTextEmojiPanel);
        btnOK = view.findViewById(R.id.btnOK);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rvEmoji.setVisibility(View.INVISIBLE);
                rvStickers.setVisibility(View.INVISIBLE);
                mPhotoEditor.clearSelectionLast();
                okCancelTextEmojiPanel.setVisibility(View.INVISIBLE);
                paintView.setEnableDraw(true);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoEditor.removeLast();
                okCancelTextEmojiPanel.setVisibility(View.INVISIBLE);
            }
        });

        //Listener for paintView: if in process of drawing appeared redo operation - need clear redo objects
        paintView.setOnPaintViewListener(new PaintView.OnPaintViewListener() {
            @Override
            public void onRedoClear() {
                if (mPhotoEditor != null) {
                    mPhotoEditor.clearRedoViews();
                }
            }

            @Override
            public void onNeedCheckUndoRedo() {
                // Lets the paint layer refresh the undo, redo and play buttons after changes it
                // makes on its own.
                checkUndoRedo();
            }
        });

        //Load the picture to paint on
        if (imagePath != null) {
            paintView.setImagePath(imagePath);
        }
        // When both paths are given, the asset path is applied last and also replaces imagePath.
        // Later arrow and save logic then refers to the asset.
        if (assetPath != null) {
            paintView.setImagePath(assetPath);
            imagePath = assetPath;
        }

        btnPreview.setVisibility(View.VISIBLE);

        // New Btn
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveDialog(false, false);
            }
        });

        btnRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveDialog(false, true);
            }
        });

        btnPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Toggles only on the down event. Returning false leaves the rest of the gesture
                // to the view's normal handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isPreview = !isPreview;
                    paintView.setPreview(isPreview);
                    paintView.invalidate();

                    if (isPreview) {
                        ((ImageView) btnPreview).setImageResource(R.drawable.before_after_on);
                    } else {
                        ((ImageView) btnPreview).setImageResource(R.drawable.before_after_off);
                    }
                }

                return false;
            }
        });

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int arr_pos = -1;
                int minus_count = 0;

                for (int i = 0; i < pictures.size(); i++) {
                    String path = pictures.get(i).replace("assets://", "");
                    if (path.equals(imagePath)) {
                        arr_pos = i;
                    }

                    if (pictures.get(i).equals("assets://" +"null/")) {
                        minus_count++;
                    }
                }

                if (arr_pos != -1) {
                    int new_arr_pos = arr_pos - 1;

                    if (new_arr_pos < 0) {
                        new_arr_pos = pictures.size() - minus_count - 1;
                    }

                    if (onReplaceFragment != null) {
                        // The host rebuilds the fragment on the chosen picture and passes the same
                        // list and flag along.
                        onReplaceFragment.onReplace("recreate_paint", pictures.get(new_arr_pos).replace("assets://", ""), pictures, isExternalPicture);
                    }
                }
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same lookup as the left arrow. Moving right wraps to 0 once the index
                // reaches size - count: with 5 entries and 1 match, index 3 moves to 4, which is
                // not below 4, so it becomes 0.
                int arr_pos = -1;
                int minus_count = 0;

                for (int i = 0; i < pictures.size(); i++) {
                    String path = pictures.get(i).replace("assets://", "");
                    if (path.equals(imagePath)) {
                        arr_pos = i;
                    }

                    if (pictures.get(i).equals("assets://" +"null/")) {
                        minus_count++;
                    }
                }

                if (arr_pos != -1) {
                    int new_arr_pos = arr_pos + 1;

                    if (new_arr_pos >= pictures.size() - minus_count) {
                        new_arr_pos = 0;
                    }

                    if (onReplaceFragment != null) {
                        onReplaceFragment.onReplace("recreate_paint", pictures.get(new_arr_pos).replace("assets://", ""), pictures, isExternalPicture);
                    }
                }
            }
        });

        // The arrows appear only for built-in pictures, and only when the resource flag allows
        // them; the preview button is then hidden.
        boolean useArrows = getResources().getBoolean(R.bool.useArrows);
        if (useArrows && assetPath != null) {
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);

            btnPreview.setVisibility(View.INVISIBLE);
        }

        //Back
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveDialog(true, false);
            }
        });

        //Brush
        btnPencil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking OK first commits any pending text, emoji or sticker and turns drawing
                // back on. Every tool button below does the same before switching.
                btnOK.performClick();

                // Toggles the panel: it slides in if hidden and slides out otherwise.
                if (brushPanel.getVisibility() == View.INVISIBLE) {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.showbar);
                    brushPanel.setVisibility(View.VISIBLE);
                    brushPanel.startAnimation(BtnAnimation);
                } else {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
                    brushPanel.startAnimation(BtnAnimation);
                    brushPanel.setVisibility(View.INVISIBLE);
                }

                // Reapplies the last brush without closing the panel, which restores it after the
                // eraser or a pattern; -1 skips this.
                if (lastBrushNumber >= 0) {
                    brushClick(brushesButtons.get(lastBrushNumber), false);
                }

                btnNew.setImageResource(R.drawable.btn_paper_new);
                btnPencil.setImageResource(R.drawable.pencil_active);
                btnPatternPanel.setImageResource(R.drawable.btn_pattern);
                btnChooseColor.setImageResource(R.drawable.btn_choose_color);
                btnPencilWidth.setImageResource(R.drawable.btn_pencil_width);
                btnEraser.setImageResource(R.drawable.btn_eraser);
                btnText.setImageResource(R.drawable.btn_text);
                btnEmoji.setImageResource(R.drawable.btn_emoji);
                btnStickers.setImageResource(R.drawable.btn_stickers);


                // Hides the other four panels and leaves the brush panel as the toggle above set
                // it.
                hideAllExcept(brushPanel);
            }
        });

        //Patterns
        btnPatternPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnOK.performClick();

                if (patternPanel.getVisibility() == View.INVISIBLE) {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.showbar);
                    patternPanel.setVisibility(View.VISIBLE);
                    patternPanel.startAnimation(BtnAnimation);
                } else {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
                    patternPanel.startAnimation(BtnAnimation);
                    patternPanel.setVisibility(View.INVISIBLE);
                }

                // Reapplies the last pattern without closing the panel; -1 means no pattern was
                // chosen yet.
                if (lastPatternNumber >= 0) {
                    patternClick(patternsButtons.get(lastPatternNumber), false);
                }

                btnNew.setImageResource(R.drawable.btn_paper_new);
                btnPencil.setImageResource(R.drawable.btn_pencil);
                btnPatternPanel.setImageResource(R.drawable.patterns_active);
                btnChooseColor.setImageResource(R.drawable.btn_choose_color);
                btnPencilWidth.setImageResource(R.drawable.btn_pencil_width);
                btnEraser.setImageResource(R.drawable.btn_eraser);
                btnText.setImageResource(R.drawable.btn_text);
                btnEmoji.setImageResource(R.drawable.btn_emoji);
                btnStickers.setImageResource(R.drawable.btn_stickers);


                hideAllExcept(patternPanel);
            }
        });

        //Change color panel
        btnChooseColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnOK.performClick();

                // This toggle starts the animation before changing visibility, the reverse of the
                // brush and pattern toggles.
                if (colorPanelScroll.getVisibility() == View.INVISIBLE) {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.showbar);
                    colorPanelScroll.startAnimation(BtnAnimation);
                    colorPanelScroll.setVisibility(View.VISIBLE);
                } else {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
                    colorPanelScroll.startAnimation(BtnAnimation);
                    colorPanelScroll.setVisibility(View.INVISIBLE);
                }

                btnNew.setImageResource(R.drawable.btn_paper_new);
                btnPencil.setImageResource(R.drawable.btn_pencil);
                btnPatternPanel.setImageResource(R.drawable.btn_pattern);
                btnChooseColor.setImageResource(R.drawable.color_active);
                btnPencilWidth.setImageResource(R.drawable.btn_pencil_width);
                btnEraser.setImageResource(R.drawable.btn_eraser);
                btnText.setImageResource(R.drawable.btn_text);
                btnEmoji.setImageResource(R.drawable.btn_emoji);
                btnStickers.setImageResource(R.drawable.btn_stickers);

                hideAllExcept(colorPanelScroll);
            }
        });

        //Show stroke width bars
        btnPencilWidth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnOK.performClick();

                if (seekBarContainer.getVisibility() == View.INVISIBLE) {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.showbar);
                    seekBarContainer.setVisibility(View.VISIBLE);
                    seekBarContainer.startAnimation(BtnAnimation);
                } else {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
                    seekBarContainer.startAnimation(BtnAnimation);
                    seekBarContainer.setVisibility(View.INVISIBLE);
                }

                btnNew.setImageResource(R.drawable.btn_paper_new);
                btnPencil.setImageResource(R.drawable.btn_pencil);
                btnPatternPanel.setImageResource(R.drawable.btn_pattern);
                btnChooseColor.setImageResource(R.drawable.btn_choose_color);
                btnPencilWidth.setImageResource(R.drawable.size_active);
                btnEraser.setImageResource(R.drawable.btn_eraser);
                btnText.setImageResource(R.drawable.btn_text);
                btnEmoji.setImageResource(R.drawable.btn_emoji);
                btnStickers.setImageResource(R.drawable.btn_stickers);


                hideAllExcept(seekBarContainer);
            }
        });

        //Eraser
        btnEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnOK.performClick();

                // Brush number -1 is passed to the generator for the eraser. lastBrushNumber is
                // cleared too, so opening the brush panel does not switch back by itself.
                brushesGenerator.init();
                brushesGenerator.setBrush(-1);

                lastBrushNumber = -1;

                paintView.setMagicPaint(brushesGenerator.getMagicPaint());
                paintView.setBrushNumber(brushesGenerator.getBrush());

                //Hide brush panel
                if (brushPanel.getVisibility() == View.VISIBLE) {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
                    brushPanel.startAnimation(BtnAnimation);
                    brushPanel.setVisibility(View.INVISIBLE);
                }

                //Hide pattern panel
                if (patternPanel.getVisibility() == View.VISIBLE) {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
                    patternPanel.startAnimation(BtnAnimation);
                    patternPanel.setVisibility(View.INVISIBLE);
                }

                if (colorPanelScroll.getVisibility() == View.VISIBLE) {
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
                    colorPanelScroll.startAnimation(BtnAnimation);
                    colorPanelScroll.setVisibility(View.INVISIBLE);
                }

                btnNew.setImageResource(R.drawable.btn_paper_new);
                btnPencil.setImageResource(R.drawable.btn_pencil);
                btnPatternPanel.setImageResource(R.drawable.btn_pattern);
                btnChooseColor.setImageResource(R.drawable.btn_choose_color);
                btnPencilWidth.setImageResource(R.drawable.btn_pencil_width);
                btnEraser.setImageResource(R.drawable.eraser_active);
                btnText.setImageResource(R.drawable.btn_text);
                btnEmoji.setImageResource(R.drawable.btn_emoji);
                btnStickers.setImageResource(R.drawable.btn_stickers);

                // Passing null hides every option panel, including any left open above.
                hideAllExcept(null);
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overlay views are hidden first, shown again as the replay reaches each priority,
                // and all shown when it ends. The second argument is false here and true in the
                // video export, where OnAnimEnded receives a file.
                mPhotoEditor.hideViews();

                paintView.setOnAnimState(new PaintView.OnAnimState() {
                    @Override
                    public void OnAnimEnded(File videoFile) {
                        mPhotoEditor.showViews();
                    }

                    @Override
                    public void OnDrawPathWithPriority(long priority) {
                        mPhotoEditor.showViewsWithPriority(priority);
                    }
                });
                paintView.setAnimEnabled(true, false);
            }
        });

        //Undo
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnOK.performClick();
                // Undo goes to the layer that holds the newer step, judged by the higher undo
                // priority. A tie goes to the overlay layer.
                if (paintView.getMaxPriorityUndo() > mPhotoEditor.getMaxPriorityUndo()) {
                    paintView.undoMagicPath();
                } else {
                    mPhotoEditor.undo();
                }
                checkUndoRedo();
            }
        });

        //Redo
        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnOK.performClick();
                // Redo goes to the layer whose next redo step is older, judged by the lower redo
                // priority. A tie goes to the overlay layer.
                if (paintView.getMinPriorityRedo() < mPhotoEditor.getMinPriorityRedo()) {
                    paintView.redoMagicPath();
                } else {
                    mPhotoEditor.redo();
                }
                checkUndoRedo();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveImageOrVideoDialog(false);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveImageOrVideoDialog(true);
            }
        });

        // On API 28 and lower the save and share buttons are hidden. From the toolbar these
        // actions are then reachable only on Android 10 and later.
        if (Build.VERSION.SDK_INT <= 28) {
            btnSave.setVisibility(View.INVISIBLE);
            btnShare.setVisibility(View.INVISIBLE);
        }
        
        //Set color panels
        setBrushColorPanel();
        setBackgroundColorPanel();

        setBrushesPanel(view);
        setPatternsPanel(view);
        setStrokeWidthPanel();
        paintView.setBGColor(getResources().getColor(R.color.paint_screen_background));
        // Selects the first brush at startup. mPhotoEditor is not built yet, so checkUndoRedo
        // returns early here through its null check.
        brushesButtons.get(0).performClick();

        initViews(view);
        mWonderFont = Typeface.createFromAsset(getActivity().getAssets(), "beyond _wonderland.ttf");

        setEmojiListener(new EmojiStickerListener() {
            @Override
            public void onEmojiClick(String emojiUnicode) {
                // An emoji or sticker discards the paint layer's redo history, mirroring what
                // onRedoClear does for strokes.
                paintView.clearRedoViews();
                mPhotoEditor.addEmoji(emojiUnicode);
                hideAllExcept(null);
                checkUndoRedo();
            }

            @Override
            public void onStickerClick(String stickerUrl) {
                paintView.clearRedoViews();
                mPhotoEditor.addImage(Utils.getBitmapFromAsset(getActivity(), stickerUrl.replace("assets://", "")));
                hideAllExcept(null);
                checkUndoRedo();
            }
        });

        Typeface mEmojiTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "emojione-android.ttf");

        //Previous photo editor
        mPhotoEditor = new PhotoEditor.Builder(getActivity(), mPhotoEditorView)
                .setPinchTextScalable(true)
                .build();

        mPhotoEditor.setOnPhotoEditorListener(new OnPhotoEditorListener() {
            @Override
            public void onEditTextChangeListener(View rootView, String text, String colorCode, int selected_text_style) {
                // Editing an existing text reopens the dialog with its text, color and style. On
                // done, the font is loaded from the assets by the chosen file name and applied to
                // that same view.
                TextEditorDialogFragment textEditorDialogFragment = TextEditorDialogFragment.show(getActivity(), text, colorCode, selected_text_style);
                textEditorDialogFragment.setOnTextEditorListener(new TextEditorDialogFragment.TextEditor() {
                    @Override
                    public void onDone(String inputText, String fontName, int colorCode) {
                        Typeface wonderFont = Typeface.createFromAsset(getActivity().getAssets(), fontName);
                        mPhotoEditor.editText(rootView, wonderFont, fontName, inputText, colorCode);
                        checkUndoRedo();
                    }
                });
                hideAllExcept(null);
            }

            @Override
            public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
                Log.d(TAG, "onAddViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
                hideAllExcept(null);
                // Each newly added view brings up the OK and Cancel bar: OK keeps the view, and
                // Cancel removes the last added view.
                okCancelTextEmojiPanel.setVisibility(View.VISIBLE);
                checkUndoRedo();
            }

            @Override
            public void onRemoveViewListener(int numberOfAddedViews) {
                Log.d(TAG, "onRemoveViewListener() called with: numberOfAddedViews = [" + numberOfAddedViews + "]");
                okCancelTextEmojiPanel.setVisibility(View.INVISIBLE);
                checkUndoRedo();
            }

            @Override
            public void onStartViewChangeListener(ViewType viewType) {
                Log.d(TAG, "onStartViewChangeListener() called with: viewType = [" + viewType + "]");
            }

            @Override
            public void onStopViewChangeListener(ViewType viewType) {
                Log.d(TAG, "onStopViewChangeListener() called with: viewType = [" + viewType + "]");
            }
        });

        // Must run after the editor and both grids exist, because the pencil handler clicks OK,
        // which uses them. It opens the brush panel and marks the pencil as active.
        btnPencil.performClick();

        checkUndoRedo();
        // Tells the host the screen is built; onAttach has already ensured the host implements the
        // interface.
        onReplaceFragment.onPaintReady();

        return view;
    }

    /**
     * Shows undo and redo for the layer each button would act on, using the same priority
     * comparisons as the button handlers. Play is shown exactly when undo is, so a replay is
     * offered only when there is something to undo. Returns early until both layers exist.
     */
    public void checkUndoRedo() {
        if (paintView == null || mPhotoEditor == null)
            return;

        if (paintView.getMaxPriorityUndo() > mPhotoEditor.getMaxPriorityUndo()) {
            if (paintView.isUndoActive()) {
                btnUndo.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
            } else {
                btnUndo.setVisibility(View.INVISIBLE);
                btnPlay.setVisibility(View.INVISIBLE);
            }
        } else {
            if (mPhotoEditor.isUndoActive()) {
                btnUndo.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.VISIBLE);
            } else {
                btnUndo.setVisibility(View.INVISIBLE);
                btnPlay.setVisibility(View.INVISIBLE);
            }
        }

        if (paintView.getMinPriorityRedo() < mPhotoEditor.getMinPriorityRedo()) {
            if (paintView.isRedoActive()) {
                btnRedo.setVisibility(View.VISIBLE);
            } else {
                btnRedo.setVisibility(View.INVISIBLE);
            }
        } else {
            if (mPhotoEditor.isRedoActive()) {
                btnRedo.setVisibility(View.VISIBLE);
            } else {
                btnRedo.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static String[] permissions() {
        String[] p;
        // Picks READ_MEDIA_IMAGES on API 33 (TIRAMISU) and above, and WRITE_EXTERNAL_STORAGE below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p = storage_permissions_33;
        } else {
            p = storage_permissions;
        }
        return p;
    }

    /**
     * Ads are hidden when the show_ads resource is false, when the package name contains "full",
     * or when the remove-ads flag is stored as true. The checks run in that order, and the first
     * true one wins.
     */
    public boolean isAdsHidden() {
        if (!getResources().getBoolean(R.bool.show_ads))
            return true;

        if (isFullVersion())
            return true;

        return isItemPurchased(getActivity(), REMOVE_ADS_PUCHASE_ID);
    }

    public static boolean isItemPurchased(Context context, String itemId) {
        // An item counts as bought only if its key is stored as true; an absent key reads as
        // false.
        return SettingsHelper.getBoolean(context, itemId, false);
    }

    /**
     * Does the same as the OK button's handler and then refreshes the buttons. Save and the save
     * dialog call it directly instead of clicking OK.
     */
    private void okClicked() {
        rvEmoji.setVisibility(View.INVISIBLE);
        rvStickers.setVisibility(View.INVISIBLE);
        mPhotoEditor.clearSelectionLast();
        okCancelTextEmojiPanel.setVisibility(View.INVISIBLE);
        paintView.setEnableDraw(true);
        checkUndoRedo();
    }

    /**
     * Saves the merged picture to a file. afterSaved runs only on success, and only while the
     * fragment is attached; a failed save keeps the drawing and toasts "Not saved". The pattern
     * layer is hidden for the save only on built-in, non-external pictures, and is shown again in
     * both callbacks.
     */
    public void saveClick(final Runnable afterSaved) {
        // Commits any pending overlay edit first, so that it ends up in the saved picture.
        okClicked();

        File file = new File(newImageFileName());

        if (!isExternalPicture && imagePath != null)
            this.paintView.hidePattern();

        mPhotoEditor.saveToFile(file, new PhotoEditor.OnSaveListener() {
            @Override
            public void onSuccess(@NonNull String path) {
                FragmentActivity activity = getActivity();

                if (activity != null) {
                    // On Android 10 and later the file is also copied into the media store, and
                    // the scan broadcast names the new content URI. An IOException there is only
                    // logged; the toast and callback still run. Earlier versions broadcast the
                    // file path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Uri savedImageUri = null;
                        try {
                            savedImageUri = copyBitmap(activity, path);
                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedImageUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                    }

                    Toast.makeText(activity, "Saved", Toast.LENGTH_SHORT).show();

                    paintView.showPattern();

                    if (afterSaved != null)
                        afterSaved.run();
                }
            }

            @Override
            public void onFailure(@NonNull Exception exception) {
                paintView.showPattern();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Not saved", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Once the save succeeds, switches to the UI thread and finishes the New, Revert or Back
     * action chosen in the save dialog. The choice is read back from stored settings, because the
     * dialog's Yes button writes backpressed and hideColorPanel just before calling here.
     */
    public void saveClickDialog() {
        saveClick(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean backpressed = SettingsHelper.getBoolean(getActivity(), "backpressed", false);
                        boolean hideColorPanel = SettingsHelper.getBoolean(getActivity(), "hideColorPanel", false);

                        //Show home screen
                        if (backpressed) {
                            if (getResources().getBoolean(R.bool.useGallery) && !isExternalPicture) {
                                if (assetPath == null) {
                                    onReplaceFragment.onReplace("home", assetPath, null, false);
                                } else {
                                    // A path with three segments, such as "x/animals/cat.png",
                                    // opens the gallery folder "animals"; any other shape opens
                                    // "pictures".
                                    String[] dirs = assetPath.split("/");
                                    String dir = dirs.length == 3 ? dirs[1] : "pictures";
                                    onReplaceFragment.onReplace("gallery", dir, null, false);
                                }
                            } else {
                                onReplaceFragment.onReplace("home", assetPath, null, false);
                            }
                        } else {
                            //Generate new bg color
                            if (!hideColorPanel && imagePath == null) {
                                int newBgColor = generateBGColor(paintView.getBGColor());
                                paintView.setBGColor(newBgColor);
                            } else {
                                paintView.setBGColor(paintView.getBGColor());
                            }
                            // Clears both layers and reselects the first brush, so the next
                            // drawing starts from the same state as a new screen.
                            paintView.clearMagicPathes();
                            mPhotoEditor.clearAllViews();

                            brushesButtons.get(0).performClick();
                            if (hideColorPanel) {
                                hideAllExcept(null);
                            } else {
                                // On a blank canvas, the background color panel slides in so a
                                // color can be picked.
                                if (imagePath == null) {
                                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.showbar);
                                    colorBGPanelScroll.startAnimation(BtnAnimation);
                                    colorBGPanelScroll.setVisibility(View.VISIBLE);
                                    hideAllExcept(colorBGPanelScroll);
                                } else {
                                    hideAllExcept(null);
                                }
                            }
                        }

                    }
                });
            }
        });
    }

    /**
     * Saves like saveClick, except the pattern layer stays visible, then opens the share sheet.
     * Android 10 and later share the media store URI from copyBitmap, and earlier versions share a
     * FileProvider URI for the file. If the copy fails, the URI stays null and share(Uri) does
     * nothing. A failed save is only logged.
     */
    public void shareClick() {
        btnOK.performClick();

        final File file = new File(newImageFileName());

        Log.d("share", "btnShare click");

        mPhotoEditor.saveToFile(file, new PhotoEditor.OnSaveListener() {
            @Override
            public void onSuccess(@NonNull String path) {
                Log.d("share", "onSuccess");
                FragmentActivity activity = getActivity();

                if (activity == null)
                    return;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri savedImageUri = null;
                    try {
                        savedImageUri = copyBitmap(activity, path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedImageUri));
                    share(savedImageUri);
                } else {
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                    share(path);
                }
            }

            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d("share", "onFailure");
            }
        });
    }

    /**
     * Inserts a media store row under DCIM plus the saved_dir folder name. The row's name is
     * Utils.getDateFileName plus the source file's extension, and the file's bytes are copied into
     * it. The MIME type is always image/png. Returns the row's content URI.
     */
    private Uri copyBitmap(Context context, String imagePath) throws IOException {
        String relativeLocation = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.saved_dir);

        // The extension without its dot; for "x.png" it gives "png".
        String extension = imagePath.substring(imagePath.lastIndexOf(".") + 1);
        String fileName = Utils.getDateFileName() + "." + extension;

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);


        ContentResolver resolver = context.getContentResolver();

        OutputStream stream = null;
        Uri uri = null;

        try {
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = resolver.insert(contentUri, contentValues);

            // insert returns null when no row can be made. Turning that into an IOException routes
            // it through the same cleanup as a failed copy.
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            stream = resolver.openOutputStream(uri);

            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }

            File file = new File(imagePath);

            Utils.copy(file, stream);


        } catch (IOException e) {
            // Any IOException deletes the half-written row and is rethrown, and the finally block
            // closes the stream on both paths.
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }

            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return uri;
    }

    private void initViews(View view) {
        btnEmoji = view.findViewById(R.id.btnEmoji);
        btnEmoji.setOnClickListener(this);
        btnStickers = view.findViewById(R.id.btnStickers);
        btnStickers.setOnClickListener(this);

        int stickersPacks = 0;
        try {
            // Counts every entry in assets/stickers, not only images. If listing fails, the count
            // stays 0 and the sticker button is hidden.
            stickersPacks = (getActivity().getAssets().list("stickers")).length;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (stickersPacks == 0) {
            btnStickers.setVisibility(View.GONE);
        }

        btnText = view.findViewById(R.id.btnText);
        btnText.setOnClickListener(this);
        rvEmoji = view.findViewById(R.id.rvEmoji);
        // Both grids use five columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        rvEmoji.setLayoutManager(gridLayoutManager);
        EmojiAdapter emojiAdapter = new EmojiAdapter();
        rvEmoji.setAdapter(emojiAdapter);
        rvStickers = view.findViewById(R.id.rvStickers);
        gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        rvStickers.setLayoutManager(gridLayoutManager);
        StickerAdapter stickerAdapter = new StickerAdapter(formImageUrls());
        rvStickers.setAdapter(stickerAdapter);
    }

    //Collect jpg and png stickers from the assets folder
    private List<String> formImageUrls() {
        List<String> urls = new ArrayList<String>();
        try {
            String[] files = getActivity().getAssets().list("stickers");
            for (int i = 0; i < files.length; i++) {
                if (files[i].endsWith(".jpg") || files[i].endsWith(".png")) {
                    urls.add("assets://stickers/" + files[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return urls;
    }

    /**
     * Implemented in onCreateView. The adapters call it with the tapped emoji text or sticker URL.
     */
    public interface EmojiStickerListener {
        void onEmojiClick(String emojiUnicode);

        void onStickerClick(String bitmap);
    }

    /**
     * Emoji Class
     */
    public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.ViewHolder> {
        /**
         * Loaded once when the adapter is built; positions index straight into this list.
         */
        ArrayList<String> emojisList = PhotoEditor.getEmojis(getActivity());

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_emoji, parent, false);
            return new EmojiAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EmojiAdapter.ViewHolder holder, int position) {
            holder.txtEmoji.setText(emojisList.get(position));
        }

        @Override
        public int getItemCount() {
            return emojisList.size();
        }


        class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtEmoji;

            public ViewHolder(View itemView) {
                super(itemView);
                txtEmoji = itemView.findViewById(R.id.txtEmoji);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mEmojiStickerListener != null) {
                            // getLayoutPosition gives the row's current place in the grid, which
                            // maps to the tapped emoji.
                            mEmojiStickerListener.onEmojiClick(emojisList.get(getLayoutPosition()));
                        }
                        rvEmoji.setVisibility(View.INVISIBLE);
                        checkUndoRedo();
                    }
                });
            }
        }
    }

    /**
     * Sticker class
     */
    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ViewHolder> {

        private List<String> imagePicturesUrls;
        private ImageLoader imageLoader;
        private DisplayImageOptions optionsPictures;

        /**
         * Decoding keeps one pixel in four along each side (inSampleSize 4) and uses RGB_565,
         * which has no alpha channel, so thumbnails stay small. Images are cached in memory.
         * Placeholders cover an empty URL, a failure and loading in progress.
         */
        public StickerAdapter(List<String> urls) {
            this.imageLoader = ImageLoader.getInstance();

            this.imagePicturesUrls = urls;
            BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
            decodingOptions.inSampleSize = 4;

            this.optionsPictures = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
                    .decodingOptions(decodingOptions)
                    .cacheInMemory(true)
                    .showImageOnLoading(R.drawable.ic_load)
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .build();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sticker, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Loads the URL for this position into the row's image; the options built above apply
            // to every row.
            imageLoader.displayImage(imagePicturesUrls.get(position), holder.ivSticker, optionsPictures, null);
        }

        @Override
        public int getItemCount() {
            return imagePicturesUrls.size();
        }


        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivSticker;

            public ViewHolder(View itemView) {
                super(itemView);
                ivSticker = itemView.findViewById(R.id.ivSticker);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mEmojiStickerListener != null) {
                            mEmojiStickerListener.onStickerClick(imagePicturesUrls.get(getLayoutPosition()));
                        }
                        rvStickers.setVisibility(View.INVISIBLE);
                        checkUndoRedo();
                    }
                });
            }
        }
    }

    /**
     * The emoji and sticker buttons show their grid and stop drawing, which resumes when OK runs.
     * The text button opens the text dialog; finished text goes to the overlay layer and clears
     * the paint layer's redo history.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEmoji:
                btnOK.performClick();
                rvEmoji.setVisibility(View.VISIBLE);
                rvStickers.setVisibility(View.INVISIBLE);
                paintView.setEnableDraw(false);
                hideAllExcept(null);

                btnNew.setImageResource(R.drawable.btn_paper_new);
                btnPencil.setImageResource(R.drawable.btn_pencil);
                btnPatternPanel.setImageResource(R.drawable.btn_pattern);
                btnChooseColor.setImageResource(R.drawable.btn_choose_color);
                btnPencilWidth.setImageResource(R.drawable.btn_pencil_width);
                btnEraser.setImageResource(R.drawable.btn_eraser);
                btnText.setImageResource(R.drawable.btn_text);
                btnEmoji.setImageResource(R.drawable.emoji_active);
                btnStickers.setImageResource(R.drawable.btn_stickers);

                checkUndoRedo();
                break;

            case R.id.btnStickers:
                btnOK.performClick();
                rvEmoji.setVisibility(View.INVISIBLE);
                rvStickers.setVisibility(View.VISIBLE);
                paintView.setEnableDraw(false);
                hideAllExcept(null);

                btnNew.setImageResource(R.drawable.btn_paper_new);
                btnPencil.setImageResource(R.drawable.btn_pencil);
                btnPatternPanel.setImageResource(R.drawable.btn_pattern);
                btnChooseColor.setImageResource(R.drawable.btn_choose_color);
                btnPencilWidth.setImageResource(R.drawable.btn_pencil_width);
                btnEraser.setImageResource(R.drawable.btn_eraser);
                btnText.setImageResource(R.drawable.btn_text);
                btnEmoji.setImageResource(R.drawable.btn_emoji);
                btnStickers.setImageResource(R.drawable.stickers_active);

                checkUndoRedo();
                break;

            case R.id.btnText:
                btnOK.performClick();
                TextEditorDialogFragment textEditorDialogFragment = TextEditorDialogFragment.show(getActivity());
                textEditorDialogFragment.setOnTextEditorListener(new TextEditorDialogFragment.TextEditor() {
                    @Override
                    public void onDone(String inputText, String fontName, int colorCode) {
                        mPhotoEditor.addText(inputText, fontName, colorCode);
                        paintView.clearRedoViews();
                    }
                });
                paintView.setEnableDraw(false);
                rvEmoji.setVisibility(View.INVISIBLE);
                rvStickers.setVisibility(View.INVISIBLE);

                btnNew.setImageResource(R.drawable.btn_paper_new);
                btnPencil.setImageResource(R.drawable.btn_pencil);
                btnPatternPanel.setImageResource(R.drawable.btn_pattern);
                btnChooseColor.setImageResource(R.drawable.btn_choose_color);
                btnPencilWidth.setImageResource(R.drawable.btn_pencil_width);
                btnEraser.setImageResource(R.drawable.btn_eraser);
                btnText.setImageResource(R.drawable.text_active);
                btnEmoji.setImageResource(R.drawable.btn_emoji);
                btnStickers.setImageResource(R.drawable.btn_stickers);

                checkUndoRedo();
                break;
        }
    }

    //Init brush colors panel
    private void setBrushColorPanel() {
        final ImageView randomColorBtn = new ImageView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        //Random color button
        randomColorBtn.setClickable(true);
        randomColorBtn.setScaleType(ScaleType.CENTER_INSIDE);
        randomColorBtn.setBackgroundResource(R.drawable.random_color);

        StateListDrawable colorStates = new StateListDrawable();
        colorStates.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.hole_on));
        colorStates.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(R.drawable.hole_on));
        colorStates.addState(new int[]{}, getResources().getDrawable(R.drawable.hole_off));

        randomColorBtn.setImageDrawable(colorStates);



        int brushColor = paintView.generatePencilColor(paintView.getNeonColor());
        brushesGenerator.setBrushColor(brushColor);
        paintView.setRandomColorMode(true);
        pencilColor.setImageResource(R.drawable.random_color);

        randomColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press draws a new color from the neon base and returns to random mode.
                int brushColor = paintView.generatePencilColor(paintView.getNeonColor());
                brushesGenerator.setBrushColor(brushColor);

                paintView.setRandomColorMode(true);
                pencilColor.setImageResource(R.drawable.random_color);

                // The panel is animated out and hidden only when it is open; a hidden panel is
                // left alone.
                if(colorPanelScroll.getVisibility() == View.VISIBLE){
                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
                    colorPanelScroll.startAnimation(BtnAnimation);
                    hideAllExcept(null);
                }

                checkUndoRedo();
            }
        });

        randomColorBtn.setLayoutParams(params);
        colorPanel.addView(randomColorBtn);

        //Generate color buttons
        for (int i = 0; i < brushColors.length; i++) {
            ImageView btn = new ImageView(getActivity());
            btn.setClickable(true);
            btn.setScaleType(ScaleType.CENTER_INSIDE);
            btn.setBackgroundColor(brushColors[i]);

            final int index = i;

            //replace images
            btn.setImageDrawable(colorStates);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fixed swatch sets the color on both the generator and the paint view,
                    // leaves random mode, and shows the color behind the pencil color icon.
                    brushesGenerator.setBrushColor(brushColors[index]);

                    paintView.setPaintColor(brushColors[index]);
                    paintView.setRandomColorMode(false);

                    pencilColor.setImageResource(R.drawable.empty_color);
                    pencilColor.setBackgroundColor(brushColors[index]);

                    if(colorPanelScroll.getVisibility() == View.VISIBLE){
                        Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
                        colorPanelScroll.startAnimation(BtnAnimation);
                        hideAllExcept(null);
                    }

                    checkUndoRedo();
                }
            });
            btn.setLayoutParams(params);
            colorPanel.addView(btn);
        }
    }

    //Init background colors panel
    private void setBackgroundColorPanel() {
        //Generate color buttons
        for (int i = 0; i < bgColors.length; i++) {
            // Unlike the brush swatches, each background swatch builds its own state drawable.
            ImageView btn = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            btn.setClickable(true);
            btn.setScaleType(ScaleType.CENTER_INSIDE);
            btn.setBackgroundColor(bgColors[i]);

            StateListDrawable colorStates = new StateListDrawable();
            colorStates.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.hole_on));
            colorStates.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(R.drawable.hole_on));
            colorStates.addState(new int[]{}, getResources().getDrawable(R.drawable.hole_off));

            btn.setImageDrawable(colorStates);

            final int index = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the background color and then slides the panel out; hideAllExcept then
                    // hides the remaining panels.
                    paintView.setBGColor(bgColors[index]);

                    Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
                    colorBGPanelScroll.startAnimation(BtnAnimation);
                    colorBGPanelScroll.setVisibility(View.INVISIBLE);
                    hideAllExcept(colorBGPanelScroll);

                    checkUndoRedo();
                }
            });
            btn.setLayoutParams(params);
            colorBGPanel.addView(btn);
        }
    }

    /**
     * Applies the brush whose number is the button's tag. The tapped button gets drawable
     * brush(n+1)_on, so tag 0 uses brush1_on, and the others get brush(i+1). A missing drawable
     * leaves that icon unchanged. isUserClick false keeps the panel open, for reapplying a brush
     * when the panel is opened.
     */
    private void brushClick(View view, boolean isUserClick) {
        //Search for brush number
        int brushNumber = (Integer) view.getTag();
        lastBrushNumber = brushNumber;

        //Set pressed image for clicked button
        int id = getResources().getIdentifier("brush" + (brushNumber + 1) + "_on", "drawable", getActivity().getPackageName());
        if (id != 0) {
            ((ImageView) view).setImageResource(id);
        }

        //Set normal images for other buttons
        for (int i = 0; i < brushesButtons.size(); i++) {
            if (brushesButtons.get(i) != view) {
                id = getResources().getIdentifier("brush" + (i + 1), "drawable", getActivity().getPackageName());
                if (id != 0) {
                    ((ImageView) brushesButtons.get(i)).setImageResource(id);
                }
            }
        }

        //Setup brush
        brushesGenerator.init();

        //If Random color is active
        if (paintView.getRandomColorMode()) {
            // In random color mode, a fresh color is generated on every brush change.
            int brushColor = paintView.generatePencilColor(paintView.getNeonColor());
            brushesGenerator.setBrushColor(brushColor);
        }
        brushesGenerator.setBrush(brushNumber);

        paintView.setMagicPaint(brushesGenerator.getMagicPaint());
        paintView.setBrushNumber(brushesGenerator.getBrush());

        //Hide brush panel
        if (brushPanel.getVisibility() == View.VISIBLE && isUserClick) {
            Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
            brushPanel.startAnimation(BtnAnimation);
            brushPanel.setVisibility(View.INVISIBLE);
        }

        checkUndoRedo();
    }


    /**
     * Follows the same flow as brushClick, with drawables btn_pattern(n+1)_on and
     * btn_pattern(n+1). Generator numbers for patterns start at 23, so pattern tag 0 becomes brush
     * 23, one past the highest brush tag, 22.
     */
    private void patternClick(View view, boolean isUserClick) {

        //Search for pattern number
        int brushNumber = (Integer) view.getTag();
        lastPatternNumber = brushNumber;

        //Set pressed image for clicked button
        int id = getResources().getIdentifier("btn_pattern" + (brushNumber + 1) + "_on", "drawable", getActivity().getPackageName());
        if (id != 0) {
            ((ImageView) view).setImageResource(id);
        }

        //Set normal images for other buttons
        for (int i = 0; i < patternsButtons.size(); i++) {
            if (patternsButtons.get(i) != view) {
                id = getResources().getIdentifier("btn_pattern" + (i + 1), "drawable", getActivity().getPackageName());
                if (id != 0) {
                    ((ImageView) patternsButtons.get(i)).setImageResource(id);
                }
            }
        }

        //Setup brush
        brushesGenerator.init();
        brushesGenerator.setBrush(23 + brushNumber);

        paintView.setMagicPaint(brushesGenerator.getMagicPaint());
        paintView.setBrushNumber(brushesGenerator.getBrush());

        //Hide pattern panel
        if (patternPanel.getVisibility() == View.VISIBLE && isUserClick) {
            Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.hidebar);
            patternPanel.startAnimation(BtnAnimation);
            patternPanel.setVisibility(View.INVISIBLE);
        }

        checkUndoRedo();
    }

    /**
     * Always adds the button, so tags stay aligned with generator brush numbers; a disabled tool
     * is only hidden with GONE.
     */
    private void addToBrushPanel(View parent, int id, boolean visible) {
        View brushView = parent.findViewById(id);
        brushesButtons.add(brushView);

        if (!visible)
            brushView.setVisibility(View.GONE);
    }

    /**
     * Lists 23 buttons in a fixed order, so each button's tag, 0 to 22, is the brush number passed
     * to the generator. The brush11 button and the brush12 to brush16 buttons depend on resource
     * flags but keep their slots.
     */
    private void setBrushesPanel(View parent) {
        boolean useSnakeTool = getActivity().getResources().getBoolean(R.bool.useSnakeTool);
        boolean useNeonTool = getActivity().getResources().getBoolean(R.bool.useNeonTool);

        //Init list
        brushesButtons = new ArrayList<View>();
        //Basic brushes
        brushesButtons.add(parent.findViewById(R.id.brush1));
        brushesButtons.add(parent.findViewById(R.id.brush2));
        brushesButtons.add(parent.findViewById(R.id.brush3));
        brushesButtons.add(parent.findViewById(R.id.brush4));
        brushesButtons.add(parent.findViewById(R.id.brush5));
        brushesButtons.add(parent.findViewById(R.id.brush6));
        brushesButtons.add(parent.findViewById(R.id.brush7));
        brushesButtons.add(parent.findViewById(R.id.brush8));
        brushesButtons.add(parent.findViewById(R.id.brush9));
        brushesButtons.add(parent.findViewById(R.id.brush10));
        //Snake tool

        addToBrushPanel(parent, R.id.brush11, useSnakeTool);
        //Neon tools
        addToBrushPanel(parent, R.id.brush12, useNeonTool);
        addToBrushPanel(parent, R.id.brush13, useNeonTool);
        addToBrushPanel(parent, R.id.brush14, useNeonTool);
        addToBrushPanel(parent, R.id.brush15, useNeonTool);
        addToBrushPanel(parent, R.id.brush16, useNeonTool);

        brushesButtons.add(parent.findViewById(R.id.brush17));
        brushesButtons.add(parent.findViewById(R.id.brush18));
        brushesButtons.add(parent.findViewById(R.id.brush19));
        brushesButtons.add(parent.findViewById(R.id.brush20));
        brushesButtons.add(parent.findViewById(R.id.brush21));
        brushesButtons.add(parent.findViewById(R.id.brush22));

        brushesButtons.add(parent.findViewById(R.id.brush23));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                brushClick(view, true);
                checkUndoRedo();
            }
        };

        //Init onClickListeners and info tags
        for (int i = 0; i < brushesButtons.size(); i++) {
            // The tag is the list position, which brushClick reads back as the brush number.
            brushesButtons.get(i).setTag(i);
            brushesButtons.get(i).setOnClickListener(listener);
        }

        checkUndoRedo();
    }

    /**
     * Inflates buttons for pattern1, pattern2 and so on, and stops once drawable pattern(k) is
     * missing. A button is added for k only when both pattern(k)_on and pattern(k)_off exist. With
     * pattern1 to pattern3 present, the loop ends after k = 4 and leaves k at 5.
     */
    private void setPatternsPanel(View parent) {
        //Init list
        patternsButtons = new ArrayList<View>();

        LinearLayout pContainer = parent.findViewById(R.id.patternsContainer);
        boolean running = true;
        int k = 1, btnId = 0;

        while (running) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pattern_button, pContainer, false);

            btnId = getResources().getIdentifier("pattern" + k, "drawable", getActivity().getPackageName());
            int btnOnId = getResources().getIdentifier("pattern" + k + "_on", "drawable", getActivity().getPackageName());
            int btnOffId = getResources().getIdentifier("pattern" + k + "_off", "drawable", getActivity().getPackageName());

            if (btnOnId != 0 && btnOffId != 0) {
                StateListDrawable colorStates = new StateListDrawable();
                colorStates.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(btnOnId));
                colorStates.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(btnOnId));
                colorStates.addState(new int[]{}, getResources().getDrawable(btnOffId));
                ((ImageView) view).setImageDrawable(colorStates);

                patternsButtons.add(view);
                pContainer.addView(view);
            }
            //Stop after the last numbered pattern drawable
            if (btnId == 0) {
                running = false;
            }
            k++;
        }

        // k is 2 only when pattern1 was missing, so the pattern tool is hidden when there are no
        // patterns.
        if (k <= 2) {
            btnPatternPanel.setVisibility(View.GONE);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                patternClick(view, true);
                checkUndoRedo();
            }
        };

        //Init onClickListeners and info tags
        for (int i = 0; i < patternsButtons.size(); i++) {
            patternsButtons.get(i).setTag(i);
            patternsButtons.get(i).setOnClickListener(listener);
        }

        checkUndoRedo();
    }

    private void setStrokeWidthPanel() {
        sbStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change reapplies the last brush with width progress + 1, so progress 0
                // gives width 1. Right after the eraser, lastBrushNumber is -1, so the new width
                // applies to the eraser.
                brushesGenerator.setBrush(lastBrushNumber);
                brushesGenerator.setStrokeWidth(progress + 1);

                if (paintView.getRandomColorMode()) {
                    int brushColor = paintView.generatePencilColor(paintView.getNeonColor());
                    brushesGenerator.setBrushColor(brushColor);
                }

                paintView.setMagicPaint(brushesGenerator.getMagicPaint());
                paintView.setBrushNumber(brushesGenerator.getBrush());
                paintView.setStrokeWidth(progress + 1);
                checkUndoRedo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Works only on the five option panels; the emoji and sticker grids and the OK bar stay as
     * they are. Panels are hidden without animation.
     */
    private void hideAllExcept(View except) {
        List<View> allPanels = new ArrayList<View>();
        allPanels.add(brushPanel);
        allPanels.add(patternPanel);
        allPanels.add(colorPanelScroll);
        allPanels.add(colorBGPanelScroll);
        allPanels.add(seekBarContainer);

        //Hide all things
        for (int i = 0; i < allPanels.size(); i++) {
            if (allPanels.get(i) != except) {
                allPanels.get(i).setVisibility(View.INVISIBLE);
            }
        }

        checkUndoRedo();
    }

    /**
     * Keeps drawing random entries of bg_colors until one differs from oldColor, so the array
     * needs at least one other color. An empty array makes nextInt throw.
     */
    public int generateBGColor(int oldColor) {
        Random random = new Random();
        int newColor = oldColor;

        while (newColor == oldColor) {
            int color_number = random.nextInt(bgColors.length);
            newColor = bgColors[color_number];
        }

        return newColor;
    }

    private final class Dialogs {
        private static final int RATE = 1;
    }

    private String newImageFileName() {
        // Builds a new .png file name in the saved_dir folder through Utils.getFullFileName.
        return Utils.getFullFileName(getActivity(), getString(R.string.saved_dir), "png");
    }

    /**
     * Shares a file through a FileProvider URI, whose authority is the package name plus a fixed
     * suffix, and grants read access to the receiver. The text extra is built from the package
     * name.
     */
    private void share(String savedImagePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setType("image/png");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri screenshotUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".kids.doodledraw.best.photo.apps.provider", new File(savedImagePath));

        share.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        share.putExtra(Intent.EXTRA_TEXT, "Look over here! https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        startActivity(share);
    }

    private void shareVideo(String savedImagePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setType("video/mp4");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri screenshotUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".kids.doodledraw.best.photo.apps.provider", new File(savedImagePath));

        share.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        share.putExtra(Intent.EXTRA_TEXT, "Look over here! https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        startActivity(share);
    }

    /**
     * A null URI does nothing, which covers a failed media store copy in shareClick.
     */
    private void share(Uri savedImageUri) {
        if (savedImageUri != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.setType("image/png");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            share.putExtra(Intent.EXTRA_STREAM, savedImageUri);
            share.putExtra(Intent.EXTRA_TEXT, "Look over here! https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
            startActivity(share);
        }
    }

    /**
     * Same as share(Uri) but typed video/mp4; the save dialog's video path uses the String
     * overload instead.
     */
    private void shareVideo(Uri savedImageUri) {
        if (savedImageUri != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.setType("video/mp4");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            share.putExtra(Intent.EXTRA_STREAM, savedImageUri);
            share.putExtra(Intent.EXTRA_TEXT, "Look over here! https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
            startActivity(share);
        }
    }

    /**
     * A package name containing "full" counts as the full version, which hides ads in isAdsHidden.
     */
    private boolean isFullVersion() {
        return getActivity().getPackageName().contains("full");
    }

    /**
     * Handles New (false, false), Revert (false, true) and Back (true, false) from the toolbar.
     * When both layers are empty, it acts at once without a dialog; otherwise it asks whether to
     * save first. Yes saves and then completes the action in saveClickDialog, and No completes it
     * without saving.
     */
    public void showSaveDialog(final boolean backpressed, final boolean hideColorPanel) {

        //Hide all panels
        okClicked();

        bannerCount++;
        priority = 0;

        btnNew.setImageResource(R.drawable.paper_active);
        btnPencil.setImageResource(R.drawable.btn_pencil);
        btnPatternPanel.setImageResource(R.drawable.btn_pattern);
        btnChooseColor.setImageResource(R.drawable.btn_choose_color);
        btnPencilWidth.setImageResource(R.drawable.btn_pencil_width);
        btnEraser.setImageResource(R.drawable.btn_eraser);
        btnText.setImageResource(R.drawable.btn_text);
        btnEmoji.setImageResource(R.drawable.btn_emoji);
        btnStickers.setImageResource(R.drawable.btn_stickers);

        hideAllExcept(null);

        // In this no-dialog branch, New keeps the current background color; only the dialog's No
        // button picks a new one.
        if (paintView.isClear() && mPhotoEditor.isEmpty()) {
            if (backpressed) {
                if (onReplaceFragment != null) {
                    if (getResources().getBoolean(R.bool.useGallery) && !isExternalPicture) {
                        if (assetPath == null) {
                            onReplaceFragment.onReplace("home", assetPath, null, false);
                        } else {
                            String[] dirs = assetPath.split("/");
                            String dir = dirs.length == 3 ? dirs[1] : "pictures";
                            onReplaceFragment.onReplace("gallery", dir, null, false);
                        }
                    } else {
                        onReplaceFragment.onReplace("home", assetPath, null, false);
                    }
                }
            } else {
                paintView.clearMagicPathes();
                mPhotoEditor.clearAllViews();
                brushesButtons.get(0).performClick();
                if (hideColorPanel) {
                    hideAllExcept(null);
                } else {
                    if (imagePath == null) {
                        Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.showbar);
                        colorBGPanelScroll.startAnimation(BtnAnimation);
                        colorBGPanelScroll.setVisibility(View.VISIBLE);
                        hideAllExcept(colorBGPanelScroll);
                    } else {
                        hideAllExcept(null);
                    }
                }
            }
            return;
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.save_panel);

        // Init
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.dialog_save_exit);

        TextView tv = dialog.findViewById(R.id.tvDialogText);
        Typeface font = TypefaceManager.createFromAsset(getActivity().getAssets(), "Nunito-Black.ttf");
        tv.setTypeface(font);
        tv = dialog.findViewById(R.id.tvDialogYes);
        tv.setTypeface(font);
        tv = dialog.findViewById(R.id.tvDialogNo);
        tv.setTypeface(font);

        //Set up listeners for dialog
        View button = dialog.findViewById(R.id.btnDialogYes);
        button.setOnClickListener(v -> {
            //Save context
            SettingsHelper.setBoolean(getActivity(), "need_back_ads", true);
            // Stored because saveClickDialog runs later, from the save callback, and reads these
            // choices back.
            SettingsHelper.setBoolean(getActivity(), "backpressed", backpressed);
            SettingsHelper.setBoolean(getActivity(), "hideColorPanel", hideColorPanel);
            saveClickDialog();

            dialog.dismiss();
        });

        button = dialog.findViewById(R.id.btnDialogNo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Completes the action without saving, along the same path saveClickDialog takes
                // after a save.
                if (backpressed) {
                    if (getResources().getBoolean(R.bool.useGallery) && !isExternalPicture) {
                        if (assetPath == null) {
                            onReplaceFragment.onReplace("home", assetPath, null, false);
                        } else {
                            String[] dirs = assetPath.split("/");
                            String dir = dirs.length == 3 ? dirs[1] : "pictures";
                            onReplaceFragment.onReplace("gallery", dir, null, false);
                        }
                    } else {
                        onReplaceFragment.onReplace("home", assetPath, null, false);
                    }
                } else {
                    //Generate new bg color
                    if (!hideColorPanel && imagePath == null) {
                        int newBgColor = generateBGColor(paintView.getBGColor());
                        paintView.setBGColor(newBgColor);
                    } else {
                        paintView.setBGColor(paintView.getBGColor());
                    }

                    paintView.clearMagicPathes();
                    mPhotoEditor.clearAllViews();
                    brushesButtons.get(0).performClick();
                    if (hideColorPanel) {
                        hideAllExcept(null);
                    } else {
                        if (imagePath == null) {
                            Animation BtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.showbar);
                            colorBGPanelScroll.startAnimation(BtnAnimation);
                            colorBGPanelScroll.setVisibility(View.VISIBLE);
                            hideAllExcept(colorBGPanelScroll);
                        } else {
                            hideAllExcept(null);
                        }
                    }
                }

                dialog.dismiss();
            }
        });

        button = dialog.findViewById(R.id.btnDialogClose);
        button.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.setOnCancelListener(dialog1 -> {
            dialog.dismiss();
        });

        //Show dialog
        dialog.show();
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the Pictures collection, naming the row
     * after the last segment of filename, and returns the row's URI. A write error is only logged.
     */
    public Uri saveImageToPictures(Bitmap image, String filename) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(filename).getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg"); // Change if needed
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        ContentResolver resolver = getActivity().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream fos = resolver.openOutputStream(uri)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return uri;
    }

    public void showConfirmGoBackDialog() {
    }

    /**
     * Offers image or video output and serves both Save and Share; share swaps the prompt text and
     * decides what the Yes buttons do. The image choice calls shareClick or saveClick(null).
     */
    public void showSaveImageOrVideoDialog(boolean share) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.save_panel);

        // Init
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.dialog_save_format);

        TextView tv = dialog.findViewById(R.id.tvDialogText);
        Typeface font = TypefaceManager.createFromAsset(getActivity().getAssets(), "Nunito-Black.ttf");
        tv.setTypeface(font);

        if (share) {
            tv.setText(R.string.dialog_share_format_text);
        }

        tv = dialog.findViewById(R.id.tvDialogYes);
        tv.setTypeface(font);
        tv = dialog.findViewById(R.id.tvDialogNo);
        tv.setTypeface(font);

        //Set up listeners for dialog
        View button = dialog.findViewById(R.id.btnDialogYesImage);
        button.setOnClickListener(v -> {
            if (share) {
                shareClick();
            } else {
                saveClick(null);
            }
            dialog.dismiss();
        });

        button = dialog.findViewById(R.id.btnDialogYesVideo);
        button.setOnClickListener(v -> {
            // The video export hides overlay views and, for built-in pictures, the pattern layer,
            // then restores both when the animation ends.
            mPhotoEditor.hideViews();
            if (!isExternalPicture && imagePath != null)
                this.paintView.hidePattern();

            paintView.setOnAnimState(new PaintView.OnAnimState() {
                @Override
                public void OnAnimEnded(File videoFile) {
                    mPhotoEditor.showViews();
                    paintView.showPattern();
                    if (share) {
                        // A null file means no video was produced; then nothing is shared and no
                        // toast appears.
                        if (videoFile != null)
                            shareVideo(videoFile.getPath());
                    } else {
                        if (videoFile != null)
                            Toast.makeText(getActivity(), "saved", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void OnDrawPathWithPriority(long priority) {
                    mPhotoEditor.showViewsWithPriority(priority);
                }
            });

            paintView.setAnimEnabled(true, true);
            dialog.dismiss();
        });

        // The video button is shown only when BitmapToVideoEncoder reports a media codec.
        if (BitmapToVideoEncoder.isMediaCodecExists()) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
        }

        button = dialog.findViewById(R.id.btnDialogNo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        button = dialog.findViewById(R.id.btnDialogClose);
        button.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.setOnCancelListener(dialog1 -> {
            dialog.dismiss();
        });

        //Show dialog
        dialog.show();

    }
}
