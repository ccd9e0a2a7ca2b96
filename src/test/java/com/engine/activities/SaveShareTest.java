/*
 * Tests saving and sharing a drawing as a PNG or an MP4, replaying strokes, and the New button's
 * save dialog. Before each test a blank paint screen gets two horizontal strokes, and showsStrokes
 * compares their rows with the background between them. Video tests register an AVC encoder first
 * and then advance the replay with replay(), which draws the view until its animation flag turns
 * off. Saved files are looked up by extension in the folder kept in dir, and sent files through
 * the next started activity.
 */
package com.engine.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.provider.MediaStore;
import android.view.View;

import com.burhanrashid52.imageeditor.photoeditor.PhotoEditorView;
import com.engine.app_paint.paint.PaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import kids.doodledraw.best.photo.apps.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {
    private AllInOneActivity activity;
    private PaintView view;
    private File dir;

    @Before
    public void drawTwoStrokes() {
        activity = AppDriver.start();
        PaintActivity paint = AppDriver.openBlankPaint(activity);
        view = ((PhotoEditorView) paint.requireView().findViewById(R.id.photoEditorView)).getPaintView();
        // Strokes at rows 60 and 200 leave row 130 between them as background, which showsStrokes
        // compares against.
        AppDriver.stroke(view, 40, 60, 280, 60);
        AppDriver.stroke(view, 40, 200, 280, 200);
        // Saves are expected in the saved_dir folder under the app's external files directory.
        dir = new File(activity.getExternalFilesDir(null), activity.getString(R.string.saved_dir));
    }

    @Test
    public void playReplaysStrokesToTheEnd() {
        AppDriver.tap(activity, R.id.btnPlay);
        Bitmap first = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(first));
        // The first frame after play shows neither stroke yet; replaying to the end shows both.
        assertFalse(showsStrokes(first));
        assertTrue(showsStrokes(replay()));
    }

    @Test
    public void saveImageWritesPngAndToasts() {
        chooseFormat(R.id.btnSave, R.id.btnDialogYesImage);
        File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(1, files.length);
        assertTrue(showsStrokes(BitmapFactory.decodeFile(files[0].getPath())));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The copy in MediaStore is named "<date>.png".
        ContentValues copy = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // No dot before the extension, so the name carries a single .png suffix.
        assertTrue(copy.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("[^.]+\\.png"));
    }

    @Test
    public void shareImageSendsIt() {
        chooseFormat(R.id.btnShare, R.id.btnDialogYesImage);
        assertSent("image/png");
    }

    @Test
    public void saveVideoEncodesReplayToMp4() throws Exception {
        // The encoder is registered before the save dialog opens, since without one the dialog
        // keeps its video option hidden.
        addAvcEncoder();
        chooseFormat(R.id.btnSave, R.id.btnDialogYesVideo);
        replay();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        assertEquals(1, files.length);
        // The stand-in codec passes frames through: the file is the frames' NV12 bytes in a row.
        byte[] video = Files.readAllBytes(files[0].toPath());
        // NV12 takes width*height*3/2 bytes per frame, with the height rounded down to even; a 320
        // x 481 view gives 320*480*3/2 = 230400.
        int w = view.getWidth(), frame = w * (view.getHeight() / 2 * 2) * 3 / 2;
        // More than one frame, and whole frames only.
        assertTrue(video.length > frame && video.length % frame == 0);
        int last = video.length - frame;
        // Luma comes first in NV12, so row*w+160 in the last frame compares the stroke at row 60
        // with the background at row 130.
        assertNotEquals(video[last + 60 * w + 160], video[last + 130 * w + 160]);
        // The video path's toast is lowercase, unlike the image save's "Saved".
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        // The encoder reported the finished file: PaintView copied it into MediaStore's videos.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> String.valueOf(i.getData()).contains("/video/")));
        // A later replay that saves nothing hands its listener no file.
        File[] ended = {files[0]};
        view.setOnAnimState(new PaintView.OnAnimState() {
            @Override
            public void OnAnimEnded(File file) {
                ended[0] = file;
            }

            @Override
            public void OnDrawPathWithPriority(long priority) {
            }
        });
        // Restarts the replay with the second flag false.
        view.setAnimEnabled(true, false);
        replay();
        assertNull(ended[0]);
    }

    @Test
    public void shareVideoSendsIt() {
        addAvcEncoder();
        chooseFormat(R.id.btnShare, R.id.btnDialogYesVideo);
        replay();
        assertSent("video/mp4");
    }

    @Test
    public void videoOfferedOnlyWithAvcEncoder() {
        AppDriver.tap(activity, R.id.btnSave);
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYesVideo).getVisibility());
        // MediaCodecList keeps the list it read first, so it is reset before each new list.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(codec("d", false, MediaFormat.MIMETYPE_VIDEO_AVC));
        // An AVC decoder and an HEVC encoder do not count: an encoder for AVC is required.
        ShadowMediaCodecList.addCodec(codec("e", true, MediaFormat.MIMETYPE_VIDEO_HEVC));
        assertFalse(BitmapToVideoEncoder.isMediaCodecExists());
        ShadowMediaCodecList.reset();
        addAvcEncoder();
        assertTrue(BitmapToVideoEncoder.isMediaCodecExists());
    }

    @Test
    public void newAsksToSaveThenClears() throws Exception {
        // A save that fails (a file stands where the folder goes) keeps the drawing.
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());
        AppDriver.tap(activity, R.id.btnNew);
        click(R.id.btnDialogYes);
        assertFalse(view.isClear());
        assertEquals("Not saved", ShadowToast.getTextOfLatestToast());
        assertTrue(dir.delete());
        AppDriver.tap(activity, R.id.btnNew);
        click(R.id.btnDialogYes);
        // With the folder path free again, Yes writes one file and clears the view.
        assertEquals(1, dir.listFiles().length);
        assertTrue(view.isClear());
        AppDriver.stroke(view, 40, 60, 280, 60);
        AppDriver.tap(activity, R.id.btnNew);
        click(R.id.btnDialogNo);
        // No clears the view without adding a file.
        assertEquals(1, dir.listFiles().length);
        assertTrue(view.isClear());
    }

    private void chooseFormat(int button, int format) {
        AppDriver.tap(activity, button);
        click(format);
    }

    private static void click(int id) {
        // Clicks in the dialog shown last, then lets queued work run.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppDriver.idle();
    }

    /** Draws the view frame by frame until the replay ends; returns the last frame. */
    private Bitmap replay() {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // Capped at 1000 draws, so a replay that never ends fails the next assertion instead of
        // looping forever.
        for (int i = 0; i < 1000 && view.isAnimEnabled(); i++)
            view.draw(canvas);
        assertFalse(view.isAnimEnabled());
        // Lets work queued at the replay's end run before callers check files, toasts or intents.
        AppDriver.idle();
        return frame;
    }

    /** Both strokes differ from the background between them. */
    private static boolean showsStrokes(Bitmap b) {
        int bg = b.getPixel(160, 130);
        return b.getPixel(160, 60) != bg && b.getPixel(160, 200) != bg;
    }

    private void assertSent(String type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(type, intent.getType());
        // The shared file must be attached as the stream extra.
        assertNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The host's stand-in for a device H.264 encoder: it passes each frame through unchanged. */
    private static void addAvcEncoder() {
        // The same name links the codec list entry to the encoder behaviour registered on the next
        // line.
        ShadowMediaCodecList.addCodec(codec("avc.encoder", true, MediaFormat.MIMETYPE_VIDEO_AVC));
        // Input and output buffers of 1 << 18 = 262144 bytes; each input buffer is copied to the
        // output unchanged.
        ShadowMediaCodec.addEncoder("avc.encoder", new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in)));
    }

    /**
     * Describes a codec with one MIME type and the YUV420 semi-planar colour format, as an encoder
     * or a decoder.
     */
    private static android.media.MediaCodecInfo codec(String name, boolean encoder, String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build();
    }
}
