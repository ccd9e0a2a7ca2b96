/*
 * Records finger strokes as groups of paths, each group with its own list of paints, and renders
 * them onto an offscreen layer over a background color and an optional photo. It can also replay
 * the history as an animation, optionally encoding each frame into an MP4 that is then handed to
 * the media scanner. Touch events grow the last group's newest path, and on release the stroke is
 * baked into bmpLayer. A copy of the last group's paints is then appended, so the history normally
 * ends with an empty group ready for the next stroke. Undo and redo move groups between
 * magicPathes and redoMagicPathes and then drop the layer and set needRedraw, so the next draw
 * repaints every group. onDraw either draws the static picture or advances the replay cursor by
 * one frame and invalidates itself again until every group has played.
 */
package com.engine.app_paint.paint;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.engine.activities.BitmapToVideoEncoder;
import com.engine.core.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kids.doodledraw.best.photo.apps.R;

public class PaintView extends View {

	/**
	 * Receives replay events: OnDrawPathWithPriority after each group finishes playing, and
	 * OnAnimEnded once at the end with the encoded file, which is null unless the replay was
	 * started with needSave.
	 */
	public interface OnAnimState
	{
		void OnAnimEnded(File file);

		void OnDrawPathWithPriority(long nPriority);
	}
	
	/**
	 * onRedoClear fires each time the redo stack is emptied; onNeedCheckUndoRedo fires after a
	 * stroke is committed on touch release.
	 */
	public interface OnPaintViewListener {
		void onRedoClear();
		void onNeedCheckUndoRedo();
	}

	/**
	 * Called on ACTION_UP with the release coordinates, after the stroke has been committed.
	 */
	public interface OnFrameworkListener {
		void onNeedFramework(float x, float y);
	}

	/**
	 * MODE_FILL sends ACTION_DOWN to the flood fill in paint() instead of drawing; mode starts as
	 * MODE_STROKE.
	 */
	public static final int MODE_FILL = 0;
	public static final int MODE_STROKE = 1;

	public static final int MIN_ANIMATION_STEP = 30;
	public static final int MAX_ANIMATION_STEP = 120;
	/**
	 * Frames spent drawing one path during replay; onDraw halves it while recording video.
	 */
	private static int iMaxAnimationStep = 60;

	/**
	 * Minimum movement in pixels, along either axis, before touch_move extends the path.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private Context context;

	private static final int ALPHA_TRESHOLD = 0xE0;
	/**
	 * Buffers used by the flood fill: width and height are taken from the first non-zero size, and
	 * paint() copies paintMask into workingMask and fills into pixels before writing them to
	 * paintedBitmap.
	 */
	private static class State {
		private int width;
		private int height;
		private Bitmap outlineBitmap;
		private Bitmap paintedBitmap;
		private byte[] workingMask;
		private int[] pixels;
		private int color;
		private byte[] paintMask;
	}
	private Paint paint= new Paint();
	private State state = new State();
	private LifecycleListener lifecycleListener;
	public interface LifecycleListener {
		void onPreparedToLoad();
	}
		
	/**
	 * Background photo decoded by loadBitmap; matrix places it in the view and is recomputed when
	 * the layer is rebuilt or a replay starts.
	 */
	private Bitmap bmp;
	private Matrix matrix;
	private Matrix loadMatrix = new Matrix();
	private float loadScale = 1.0f;
	private float fSegmentLen;
	private float sx;
	private float sy;

	/**
	 * bmpLayer holds every committed stroke; null means it must be rebuilt, which undo, redo,
	 * setBGColor and setImagePath force by recycling it.
	 */
	private Canvas canvasLayer;
	private Bitmap bmpLayer;
	/**
	 * bmpLayerVideo accumulates finished paths during replay, while bmpLayerVideoActive is the
	 * composite handed to the encoder and erased after each frame.
	 */
	private Canvas canvasLayerVideo;
	private Canvas canvasLayerVideoActive;
	private Bitmap bmpLayerVideo;
	private Bitmap bmpLayerVideoActive;


	private int mode = MODE_STROKE;
	private float mX, mY;
	private Path currentPath;

	/**
	 * A value of -1 makes drawArt paint the in-progress stroke straight into the layer instead of
	 * onto the screen canvas.
	 */
	private int brushNumber=0;	
	private int[] brushColors;
	private int[] bgColors;
	private int[] neonColors;
	
	/**
	 * Template group whose paints are copied into the empty group appended after undo and redo;
	 * color and width setters update it.
	 */
	private MagicPathes current = new MagicPathes();

	/**
	 * History of groups, oldest first; the last entry receives the next stroke. The redo list is a
	 * stack whose last entry is redone first.
	 */
	private List<MagicPathes> magicPathes = new ArrayList<MagicPathes>();
	private List<MagicPathes> redoMagicPathes = new ArrayList<MagicPathes>();
	
	/**
	 * Zero is fully transparent, so by default only the photo and strokes show.
	 */
	private int bgColor = 0;
	private int neonColor = 0xFFFFFFFF;
	private boolean needRedraw=false;
	private boolean needLoadBitmap=false;
	private String imagePath;

	private boolean enableDraw = true;
	private boolean isPreview = false;
	private boolean isPatternHidden = false;
	private boolean randomColorMode = false;
	/**
	 * Maps a brush color to the color it alternates with on the multiline brush, filled from the
	 * multiline_transitions resource.
	 */
	private Map<Integer, Integer> transitionMap = new HashMap<Integer, Integer>();

	
	private int currMaxAnimationStep = iMaxAnimationStep;

	private PathMeasure pm ;
	private boolean animEnabled = false;
	private boolean needSave = false;
	private OnAnimState onAnimState;
	private int iCurStep = 0;
	private OnPaintViewListener onPaintViewListener;
	private OnFrameworkListener onFrameworkListener;

	/**
	 * Replay cursor: group index, path index inside that group, and frame within that path.
	 */
	private int stepMagicPathes = 0;
	private int stepPathes = 0;
	private boolean startAnim = false;


	private long time = 0;
	
	BitmapToVideoEncoder bitmapToVideoEncoder=null;
	private File videoFile = null;
	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initMagicPaint();
	}

	public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initMagicPaint();
	}

	/**
	 * The delegated constructor already runs initMagicPaint, so here it runs a second time over
	 * the same resources and map.
	 */
	public PaintView(Context context) {
		this(context,null);
		initMagicPaint();		
	}

	public void setOnAnimState(OnAnimState onAnimState) {
		this.onAnimState = onAnimState;
	}
	
	public boolean isPreview() {
		return isPreview;
	}

	public void setPreview(boolean preview) {
		isPreview = preview;
	}

	public boolean isAnimEnabled() {
		return animEnabled;
	}

	/**
	 * Resets the replay cursor and sets startAnim so the next onDraw does the one-time setup
	 * (photo placement, encoder start when needSave) before playing.
	 */
	public void setAnimEnabled(boolean animEnabled, boolean needSave) {
		this.stepMagicPathes = 0;
		this.stepPathes = 0;
		this.iCurStep = 0;

		this.startAnim = true;
		this.animEnabled = animEnabled;
		this.needSave = needSave;
		invalidate();
	}

	public void setOnPaintViewListener(OnPaintViewListener onPaintViewListener) {
		this.onPaintViewListener = onPaintViewListener;
	}

	public void setOnFrameworkListener(OnFrameworkListener onFrameworkListener) {
		this.onFrameworkListener = onFrameworkListener;
	}


	public void setEnableDraw(boolean enableDraw) {
		this.enableDraw = enableDraw;
	}

	
	/**
	 * Loading is deferred to the next draw because it needs the view size; dropping the layer
	 * makes drawArt rebuild it and honour needLoadBitmap.
	 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
		if (this.bmpLayer != null) {
			if (!this.bmpLayer.isRecycled()) {
				this.bmpLayer.recycle();
			}
			this.bmpLayer = null;
		}		
		needLoadBitmap = true;		
		invalidate();
	}
	
	/**
	 * Goes through getLastMagicPathes, so an empty history first gets a default group.
	 */
	public List<Path> getLastPathes()
	{
		return getLastMagicPathes().pathes;
	}
	
	/**
	 * Recycling the layer rebuilds it empty, and needRedraw then repaints every group over the new
	 * background.
	 */
	public void setBGColor(int bgColor)
	{
		
		if (this. bmpLayer != null) {
			if (!this. bmpLayer.isRecycled()) {
				this. bmpLayer.recycle();
			}
			this. bmpLayer = null;
		}
		this.bgColor = bgColor;
		needRedraw = true;
		invalidate();
	}
	
	public int getBGColor()
	{
		return bgColor;
	}
	
	/**
	 * Never fails on an empty history: initDefaultPaint first adds a group with a blue 8-pixel
	 * stroke paint.
	 */
	public MagicPathes getLastMagicPathes()
	{		
		if (magicPathes.size() == 0)
			initDefaultPaint();
		return magicPathes.get(magicPathes.size() - 1);
	}
	
	
	/**
	 * Empty groups count as clear, because the history always keeps a group ready for the next
	 * stroke, and each brush choice starts another.
	 */
	public boolean isClear()
	{
		if (magicPathes == null)
			return true;
		
		if (magicPathes.size() == 0)
			return true;
		
		for (MagicPathes mp : magicPathes)
			if (mp.pathes.size() != 0)
				return false;
		
		return true;
	}
	
	
	
	public void clearMagicPathes()
	{
		magicPathes.clear();
		redoMagicPathes.clear();
		
		if (onPaintViewListener != null) {
			onPaintViewListener.onRedoClear();

		}
		
		invalidate();
	}
	
	/**
	 * Trailing empty groups are skipped, then the highest priority among the remaining groups is
	 * returned, or -1 if none. Example: priorities [3, 5, 2] with the last group empty gives 5.
	 */
	public long getMaxPriorityUndo()
	{

		if (magicPathes.size() == 0) 
			return -1;
			
		int last = magicPathes.size() - 1;
		while ((last != -1) && (magicPathes.get(last).pathes.size() == 0))
			last--;
		
		long res = -1;
		for (int i = 0; i <= last; i++)
			if (res < magicPathes.get(i).priority)
				res = magicPathes.get(i).priority;
		
		return res;

	}

	/**
	 * Long.MAX_VALUE for an empty stack, so any priority compares as lower.
	 */
	public long getMinPriorityRedo()
	{
		if (redoMagicPathes.size() == 0) 
			return Long.MAX_VALUE;
		
		long res = Long.MAX_VALUE;
		for (int i = 0; i < redoMagicPathes.size(); i++)
			if (res > redoMagicPathes.get(i).priority)
				res = redoMagicPathes.get(i).priority;
		
		return res;
	}

	/**
	 * Trailing empty groups are dropped first so the group undone is the last one holding paths. A
	 * fresh copy of current's paints is then appended to restore the empty group that the next
	 * stroke needs. Example: [A with 1 path, B empty] becomes [C empty] with A on the redo stack.
	 */
	public void undoMagicPath()
	{
		
		if (magicPathes.size() == 0) {
			return;
		}

		while (magicPathes.size() != 0) 
		{
			if (magicPathes.get(magicPathes.size() - 1).pathes.size() != 0)
				break;
			magicPathes.remove(magicPathes.size() - 1);
		}
		
		if (magicPathes.size() != 0)		
			redoMagicPathes.add(magicPathes.remove(magicPathes.size() - 1));
		
		magicPathes.add(current.createPaintCopy());

		if (this.bmpLayer != null) {
			if (!this.bmpLayer.isRecycled()) {
				this.bmpLayer.recycle();
			}
			this.bmpLayer = null;
		}
		
		
		needRedraw = true;
		invalidate();
		
	}
	
	/**
	 * Same trimming as undo, then the most recently undone group is restored and an empty group is
	 * appended after it for the next stroke.
	 */
	public void redoMagicPath()
	{
		if (redoMagicPathes.size() == 0) {
			return;
		}

		while (magicPathes.size() != 0) {
			if (magicPathes.get(magicPathes.size() - 1).pathes.size() != 0)
				break;
			magicPathes.remove(magicPathes.size() - 1);
		}

		magicPathes.add(redoMagicPathes.remove(redoMagicPathes.size() - 1));
		magicPathes.add(current.createPaintCopy());

		if (this.bmpLayer != null) {
			if (!this.bmpLayer.isRecycled()) {
				this.bmpLayer.recycle();
			}
			this.bmpLayer = null;
		}
		
		needRedraw = true;
		invalidate();
	}
	
	public boolean isUndoActive()
	{
		return !isClear();
	}
	

	public boolean isRedoActive()
	{
		return redoMagicPathes.size() > 0;
	}
	
	/**
	 * Starts a new group with the given paint list; it becomes both current and the last history
	 * entry, and the redo stack is cleared.
	 */
	public void setMagicPaint(List<Paint> paint) {
		current = new MagicPathes();

		magicPathes.add(current);
		 magicPathes.get(magicPathes.size() - 1).paint = paint;
		redoMagicPathes.clear();
		if (onPaintViewListener != null) {
			onPaintViewListener.onRedoClear();
		}

	}

	/**
	 * The brush number picks the draw routine for the group: 10 for multicolored lines, above 22
	 * for patterns, anything else for plain paths.
	 */
	public void setBrushNumber(int brushNumber) {				
		
		this.brushNumber=brushNumber;
		current.brushNumber = brushNumber;
		getLastMagicPathes().brushNumber=brushNumber;
		redoMagicPathes.clear();
		if (onPaintViewListener != null) {
			onPaintViewListener.onRedoClear();
		}
	}

	public int getBrushNumber() {
		return brushNumber;
	}
	
	/**
	 * Turning the mode on immediately picks a neon color different from the previous one and
	 * applies it to the last group. Neon-group brushes get it on their first paint only, and other
	 * brushes on every paint.
	 */
	public void setRandomColorMode(boolean set) {
		randomColorMode=set;
		if (set)
		{
			neonColor=generatePencilColor(neonColor);
			if (BrushesGenerator.isBrushNeonGroup(current.brushNumber))
				getLastMagicPathes().paint.get(0).setColor(neonColor);			
			else
			{
				for (int i=0;i<getLastMagicPathes().paint.size();i++)
					getLastMagicPathes().paint.get(i).setColor(neonColor);
			}
		}
	}

	
	public boolean getRandomColorMode() {
		return randomColorMode;
	}
	
	/**
	 * Applies the color to both current and the last group, because undo and redo copy from
	 * current while the next stroke draws with the last group.
	 */
	public synchronized void setPaintColor(int color) {
		current = current.createPaintCopy();
				
		// brush 18 carries its color in a shadow layer as well
		if (current.brushNumber == 18)
			current.paint.get(0).setShadowLayer(15, 5, 5, color);

		if (getLastMagicPathes().brushNumber == 18)
		{
			for (int i=0;i<getLastMagicPathes().paint.size();i++)
				getLastMagicPathes().paint.get(i).setShadowLayer(15, 5, 5, color);
		}

		if (BrushesGenerator.isBrushNeonGroup(current.brushNumber))
			current.paint.get(0).setColor(color);
		else			
		{
			for (int i=0;i<current.paint.size();i++)
				current.paint.get(i).setColor(color);
		}
		

		if (BrushesGenerator.isBrushNeonGroup(getLastMagicPathes().brushNumber))
			getLastMagicPathes().paint.get(0).setColor(color);
		else
		{
			for (int i=0;i<getLastMagicPathes().paint.size();i++)
				getLastMagicPathes().paint.get(i).setColor(color);
		}
		
		redoMagicPathes.clear();

		if (onPaintViewListener != null) {
			onPaintViewListener.onRedoClear();
		}
	}

	public synchronized void setStrokeWidth(int size) {
		setStrokeWidth(current, size);
		// The next stroke draws with the last group's paints, which current may no longer be.
		setStrokeWidth(getLastMagicPathes(), size);
		
		redoMagicPathes.clear();
		if (onPaintViewListener != null) {
			onPaintViewListener.onRedoClear();
		}
	}

	/**
	 * Neon-group brushes use twice the width for their first paint and half for the rest, using
	 * integer division: size 7 gives 14 and 3.
	 */
	private static void setStrokeWidth(MagicPathes mp, int size) {
		if (BrushesGenerator.isBrushNeonGroup(mp.brushNumber))
		{
			for (int i=0;i<mp.paint.size();i++)
			{
				if (i==0)
					mp.paint.get(i).setStrokeWidth(size*2);
				else
					mp.paint.get(i).setStrokeWidth(size/2);				
			}	
		}
		else
		{
		for (int i=0;i<mp.paint.size();i++)
			mp.paint.get(i).setStrokeWidth(size);
		}
	}

	public void clearRedoViews() {
		redoMagicPathes.clear();
		if (onPaintViewListener != null) {
			onPaintViewListener.onRedoClear();
		}
	}
	/**
	 * Only called when the history is empty, so it creates the single group and gives it one
	 * default stroke paint.
	 */
	private void initDefaultPaint() {
		if (magicPathes.size() == 0) {
			magicPathes.add(new MagicPathes());
		}
		Paint paint = new Paint();

		paint.setStrokeWidth(8.0f);
		paint.setColor(Color.parseColor("#68B7FF"));
		paint.setStyle(Paint.Style.STROKE);
		magicPathes.get(magicPathes.size() - 1).paint.add(paint);
		redoMagicPathes.clear();

		if (onPaintViewListener != null) {
			onPaintViewListener.onRedoClear();
		}
	}
	
	/**
	 * Loads the color palettes and parses each transition entry by removing spaces and splitting
	 * on "->" into a source and target color string for Color.parseColor.
	 */
	private void initMagicPaint()
	{
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		brushColors=getResources().getIntArray(R.array.brush_colors);
		bgColors=getResources().getIntArray(R.array.bg_colors);
		neonColors=getResources().getIntArray(R.array.neon_colors);
		String[] data=getResources().getStringArray(R.array.multiline_transitions);
		for (int i=0;i<data.length;i++)
		{
			String[] tokens=data[i].replaceAll(" ", "").split("->");
			transitionMap.put(Color.parseColor(tokens[0]), Color.parseColor(tokens[1]));			
		}
		
		
	}
	
	/**
	 * Renders the same picture as the static view into a new bitmap the size of the view, then
	 * writes it as PNG.
	 */
	public synchronized void saveToFile(File file) {
		Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(),Bitmap.Config.ARGB_8888);
		file.getParentFile().mkdirs();
		if (b != null) {
			Canvas canvas = new Canvas(b);
			drawArt(canvas);
			saveFile(file, b);
			b.recycle();
		}
	}



	/**
	 * The quality argument does not matter for PNG, which is lossless; write errors are only
	 * printed.
	 */
	public void saveFile(File dest, Bitmap bmp) {
		try {
			dest.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(dest);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, os);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first non-zero size is recorded and announced to the lifecycle listener; later size
	 * changes leave state unchanged.
	 */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		synchronized (this) {
			if (state.width == 0 || state.height == 0) {

				state.width = w;
				state.height = h;
				Log.d("ColoringBook","state.width = "+state.width+" state.height = "+state.height);

				if (lifecycleListener != null) {
					lifecycleListener.onPreparedToLoad();
				}
			}
		}
	}

	/**
	 * Tries a thumbnail sized to the view, with the height rounded down to even, then falls back
	 * to decoding the path as an asset. It then rotates by the EXIF orientation, which defaults to
	 * 0 degrees when the path cannot be read as a file.
	 */
	private void loadBitmap()
	{
		if (imagePath != null)
		{
			if (bmp != null) {
				if (!bmp.isRecycled()) {
					bmp.recycle();
				}
				bmp = null;
			}

			bmp = Utils.getThumbnailFromPath(imagePath,
						getWidth(), getHeight() / 2 * 2);

			if (bmp == null)
			{
				try (InputStream in = context.getAssets().open(imagePath)) {
					bmp = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}

			if (bmp != null) {

				int orientation;
				try {
					ExifInterface exif = new ExifInterface(imagePath);
					orientation = Utils.exifToDegrees(exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL));
				} catch (IOException e) {
					e.printStackTrace();
					orientation = 0;
				}

				bmp = Utils.rotateBitmap(bmp,orientation);

			}


		}

	}

	/**
	 * Layers are painted in order: background color, photo, baked strokes, then the stroke still
	 * being drawn.
	 */
	public void drawArt(Canvas canvas)
	{

		canvas.drawColor(bgColor);
		
		if (bmpLayer == null) {
			// Height is rounded down to even, so 1081 becomes 1080, matching the replay and video
			// layers.
			bmpLayer = Bitmap.createBitmap(getWidth(), getHeight() / 2 * 2, Bitmap.Config.ARGB_8888);
			canvasLayer = new Canvas(bmpLayer);
			
			
			if (imagePath != null)
			{
				
				if (needLoadBitmap)
				{				
					loadBitmap();
					needLoadBitmap = false;
					
				}
				
				
				if (bmp != null) {
					matrix = new Matrix();

					float scaleX = (float) (1.0 * getWidth() / bmp.getWidth());
					float scaleY = (float) (1.0 * getHeight() / bmp.getHeight());
					// Fit scale is the smaller ratio, then clamped: a photo wider than the view is
					// never enlarged, and a narrower one is never shrunk. Example: a 1080x1920
					// view and a 2160x1440 photo give 0.5, a 1080x720 image at dx 0, dy 600.
					float scale = Math.min(scaleX, scaleY);

					if (bmp.getWidth() > getWidth())
						scale = (float) Math.min(scale, 1.0);
					else
						scale = (float) Math.max(scale, 1.0);


					int dx = (int) ((getWidth() - scale * bmp.getWidth()) / 2.0f);
					int dy = (int) ((getHeight() - scale * bmp.getHeight()) / 2.0f);
					matrix.preScale(scale, scale);
					matrix.postTranslate(dx, dy);
				}
			}			
						

		}
				
		if (bmp != null)
			canvas.drawBitmap(bmp, matrix, null);


		// brush 10 draws multicolored lines, brushes above 22 draw patterns
		if (needRedraw) {

			for (int j = 0; j < magicPathes.size(); j++
				) {
								
				MagicPathes mp=magicPathes.get(j);				
				if (mp.brushNumber == 10)
				{
				for (int i = 0; i < mp.pathes.size(); i++)
					for (int f = 0; f < mp.paint.size(); f++)
						drawMultiLine(canvasLayer, mp.pathes.get(i),mp.paint.get(f));
				}
				else
					if (mp.brushNumber > 22)
					{
						for (int i = 0; i < mp.pathes.size(); i++)
							for (int f = 0; f < mp.paint.size(); f++)
								drawPicture(canvasLayer, mp.pathes.get(i),mp.paint.get(f), mp.brushNumber);							
							
					}
					else
				for (int i = 0; i < mp.pathes.size(); i++)
					for (int f = 0; f < mp.paint.size(); f++)
						canvasLayer.drawPath(mp.pathes.get(i),
								mp.paint.get(f));					
			}
			needRedraw = false;
		} 
		
		
		canvas.drawBitmap(bmpLayer, new Matrix(), null);

		if (magicPathes.size() == 0)
			return;

		// The stroke in progress is drawn on the screen canvas each frame and only baked into the
		// layer by touch_up.
		if (currentPath == null)
			return;

		MagicPathes mp=magicPathes.get(magicPathes.size()-1);
		{				
			
		if (mp.brushNumber == 10)
		{
			for (int f = 0; f < mp.paint.size(); f++)
				drawMultiLine(canvas, currentPath,mp.paint.get(f));
		}
		else
			if (mp.brushNumber > 22)
			{
				for (int f = 0; f < mp.paint.size(); f++)
						drawPicture(canvas, currentPath,mp.paint.get(f), mp.brushNumber);							
					
			}
			else
				for (int f = 0; f < mp.paint.size(); f++)
					if (brushNumber!=-1)
						canvas.drawPath(currentPath, mp.paint.get(f));
					else
					canvasLayer.drawPath(currentPath, mp.paint.get(f));
		}		
		
		
	}
	

	/**
	 * Same as drawArt except the photo is never drawn, used for preview or while the pattern is
	 * hidden; the placement matrix is still computed, using the larger ratio.
	 */
	public void drawBitmapOnlyArt(Canvas canvas)
	{

		canvas.drawColor(bgColor);
		
		if (bmpLayer == null) {
			bmpLayer = Bitmap.createBitmap(getWidth(), getHeight() / 2 * 2, Bitmap.Config.ARGB_8888);
			canvasLayer = new Canvas(bmpLayer);
			
			
			if (imagePath != null)
			{
				
				if (needLoadBitmap)
				{				
					loadBitmap();
					needLoadBitmap = false;
					
				}
				
				
				if (bmp != null) {
					matrix = new Matrix();

					float scaleX = (float) (1.0 * getWidth() / bmp.getWidth());
					float scaleY = (float) (1.0 * getHeight() / bmp.getHeight());
					float scale = Math.max(scaleX, scaleY);

					if (bmp.getWidth() > getWidth())
						scale = (float) Math.min(scale, 1.0);
					else
						scale = (float) Math.max(scale, 1.0);


					int dx = (int) ((getWidth() - scale * bmp.getWidth()) / 2.0f);
					int dy = (int) ((getHeight() - scale * bmp.getHeight()) / 2.0f);
					matrix.preScale(scale, scale);
					matrix.postTranslate(dx, dy);
				}
			}			
						

		}

		if (needRedraw) {

			for (int j = 0; j < magicPathes.size(); j++
				) {
								
				MagicPathes mp=magicPathes.get(j);				
				if (mp.brushNumber == 10)
				{
				for (int i = 0; i < mp.pathes.size(); i++)
					for (int f = 0; f < mp.paint.size(); f++)
						drawMultiLine(canvasLayer, mp.pathes.get(i),mp.paint.get(f));
				}
				else
					if (mp.brushNumber > 22)
					{
						for (int i = 0; i < mp.pathes.size(); i++)
							for (int f = 0; f < mp.paint.size(); f++)
								drawPicture(canvasLayer, mp.pathes.get(i),mp.paint.get(f), mp.brushNumber);							
							
					}
					else
				for (int i = 0; i < mp.pathes.size(); i++)
					for (int f = 0; f < mp.paint.size(); f++)
						canvasLayer.drawPath(mp.pathes.get(i),
								mp.paint.get(f));					
			}
			needRedraw = false;
		} 
		
		
		canvas.drawBitmap(bmpLayer, new Matrix(), null);

		if (magicPathes.size() == 0)
			return;

		if (currentPath == null)
			return;

		MagicPathes mp=magicPathes.get(magicPathes.size()-1);
		{				
						
		if (mp.brushNumber == 10)
		{
			for (int f = 0; f < mp.paint.size(); f++)
				drawMultiLine(canvas, currentPath,mp.paint.get(f));
		}
		else
			if (mp.brushNumber > 22)
			{
				for (int f = 0; f < mp.paint.size(); f++)
						drawPicture(canvas, currentPath,mp.paint.get(f), mp.brushNumber);							
					
			}
			else
				for (int f = 0; f < mp.paint.size(); f++)
					if (brushNumber!=-1)
						canvas.drawPath(currentPath, mp.paint.get(f));
					else
					canvasLayer.drawPath(currentPath, mp.paint.get(f));
		}		
		
		
	}

	 /**
	  * Samples the path at fixed spacing: with width 1000 the step is 70, so a 500-long path gives
	  * 7 points at 0, 70, up to 420. A path shorter than one step gives an empty array.
	  */
	 private FloatPoint[] getPoints(Path path,int maxPointCount)
	 {
	   PathMeasure pm=new PathMeasure(path,false);
	   float length=pm.getLength();
	   // sample points every 7% of the view width along the path
	   float distance=getWidth()*0.07f;
	   int count=(int)(length/distance);
	   FloatPoint[] f=new FloatPoint[count];
	   float[] xy=new float[2];
	   float currentDistance=0;
	   int i=0;
	   while ((currentDistance<length)&&(i<count))
	   {
	    pm.getPosTan(currentDistance,xy,null);            
	    f[i]=new FloatPoint(xy[0],xy[1]);  
	    i++;
	    currentDistance+=distance;
	   }

	   return f;
	 }

	
	  
	 /**
	  * The fixed seed makes the same path scatter the same way on live drawing, redraw and replay.
	  * Each sample is shifted diagonally by width/60 or width/50 and given a size type from 0 to
	  * 3.
	  */
	 public List<IntPoint> createPositions(Path path,int patternResIndex,int percent)
	 {
	  List<IntPoint> res=new ArrayList<IntPoint>();
	  FloatPoint[] f=getPoints(path,60);
		if (f == null)
			return null;
	  
	  Drawable bm=context.getResources().getDrawable(patternResIndex);
	  
	  Random rand=new Random(1200);
	  int d=0;
	  for (int i=0;i<f.length;i++)
	  {
	   d= 0;
	   int pos = rand.nextInt(2);
	   if (pos == 0) {
		   d = getWidth()/60;
	   } else if (pos == 1){
		   d = getWidth()/50;
	   }

	   FloatPoint p=f[i];
	   if (p!=null)
	   {
	   int x = (int)p.getX();
	   int y = (int)f[i].getY();
	   
	   int sizeRand=rand.nextInt(4);
	   if (rand.nextBoolean())
	    res.add(new IntPoint(x + d, y + d, sizeRand,bm));
	   else
	    res.add(new IntPoint(x - d, y - d, sizeRand,bm));   
	   }
	  }
	  return res;   
	 } 
	 
	 private void drawPicture(Canvas canvas,Path path,Paint paint,int brushNumber)
	 {
		 drawPicture(canvas,path,paint,brushNumber,100);
	 }
	 
	 
	 /**
	  * The drawable is looked up by name, so brush 23 uses "pattern1". percent limits how many
	  * positions are drawn: 10 positions at 45% draw 4.
	  */
	 private void drawPicture(Canvas canvas,Path path,Paint paint,int brushNumber,int percent)
	 {
	  int patternResIndex=getResources().getIdentifier("pattern"+(brushNumber-22), "drawable", context.getPackageName());
	  
	  
	  List<IntPoint> positions=createPositions(path,patternResIndex,percent);
	  if (positions==null)
		  return;
	  
	  
	  int w = getWidth();
	  
	  int color = paint.getColor();
	  Random rand=new Random(25);
	  
	  // colors outside the brush palette are replaced by random neon colors
	  boolean randColor = true;
	  for (int i=0;i<brushColors.length;i++)
	  {
			if (brushColors[i]==color)
			{
				randColor = false;
				break;
			}
	  }
	  
	  
	  int maxPoints=positions.size()*percent/100;
	  for (int i=0;i<maxPoints;i++)
	  {
		  // Every position carries the same Drawable, so the color filter is set again before each
		  // draw.
		  Drawable bm = positions.get(i).shape;

		  if (randColor)
			  color = generatePencilColor(color, rand);
		  bm.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		  
		  IntPoint p = positions.get(i);
		  int randomSizeType = p.getRandomSizeType();
			int x = p.getX();
			int y = p.getY();
			int d = w; 
			// Half-sizes: type 1 is width/16, type 2 is width/24, and type 0 is width/46.
			if (randomSizeType == 3) {
				// size type 3 leaves a gap
			} else {
				if (randomSizeType == 1) {
					d = w / 16;
				} else if (randomSizeType == 2) {
					d = w / 24;
				} else {
					d = w / 46;
				}

			bm.setBounds(x-d,y-d,x+d,y+d);
			bm.draw(canvas);
			}
	  }

	 }
	private void drawMultiLine(Canvas canvas,Path path,Paint paint)
	{
		drawMultiLine(canvas,path,paint,100);
	}

    /**
     * Draws one straight segment per sample point, each in its own color. The first segment runs
     * from the first point to itself, so it has zero length.
     */
    private void drawMultiLine(Canvas canvas,Path path,Paint paint,int percent)
	{
		boolean randomColors=true;
		int color = paint.getColor();
		
		FloatPoint[] f=getPoints(path,60);
		if ((f == null) || (f.length == 0))
			return;
		

		int transitionColor = 0;

		// colors with a transition alternate with it, others get random neon colors
		if (transitionMap.containsKey(color))
		{
			transitionColor = transitionMap.get(color);
			randomColors = false;
		}

		Paint checkPaint=new Paint();
		// Fixed seed, so the random color sequence is the same on every redraw and replay; each
		// color differs from the one before it.
		Random rand=new Random(25);
		
		int sX=(int)f[0].x;
		int sY=(int)f[0].y;
		
		checkPaint.setStrokeCap(Paint.Cap.ROUND);
		checkPaint.setAntiAlias(true);
		checkPaint.setStyle(Paint.Style.STROKE); 
		checkPaint.setFilterBitmap(true);
		checkPaint.setDither(true);  
		Path p = new Path(); 
		
		int eX=-1;
		int eY=-1;
		// Partial draws round: 7 points at 50% draw Math.round(3.5) = 4 segments.
		int maxPoints = f.length;
		if (percent != 100)
			maxPoints = Math.round(f.length*percent/100.0f);
		
		int newPencilColor = 0;
		for (int i=0;i<maxPoints;i++)
		{
			if (randomColors)				
				newPencilColor = generatePencilColor(newPencilColor, rand);
			else
				if (i%2==0)
					newPencilColor = paint.getColor();
				else
					newPencilColor = transitionColor;
				  
			checkPaint.setColor(newPencilColor);
			checkPaint.setStrokeWidth(paint.getStrokeWidth());
			FloatPoint point = f[i];

			final int x = (int)point.getX();
			final int y = (int)point.getY();
				   
			eX = x;
			eY = y;
			p.reset();
			p.moveTo(sX, sY);
			p.lineTo(eX, eY);
			canvas.drawPath(p, checkPaint);
			sX=eX;
			sY=eY;
					   
					   
		}            
	}
	
	/**
	 * Switches the static view to drawBitmapOnlyArt and keeps the photo out of the replay layer.
	 */
	public void hidePattern() {
		isPatternHidden = true;
		invalidate();
	}

	public void showPattern() {
		isPatternHidden = false;
		invalidate();
	}

	/**
	 * Replay runs as one step per frame. It does setup, draws the baked replay layer, then ends,
	 * advances to the next group, bakes a finished path, or draws a growing part of the current
	 * path. When saving, it queues the composite frame, then invalidates to schedule the next
	 * step.
	 */
	@Override protected synchronized void onDraw(Canvas canvas) {

		if (!animEnabled) {

			if ((isPreview()) || (isPatternHidden)) {
				drawBitmapOnlyArt(canvas);
			}
			else {
				drawArt(canvas);
			}
		}
		else {

			if (startAnim) {
				canvas.drawColor(bgColor);
				if (imagePath != null) {

					if (needLoadBitmap) {
						loadBitmap();
						needLoadBitmap = false;

					}


					if (bmp != null) {
						matrix = new Matrix();

						float scaleX = (float) (1.0 * getWidth() / bmp.getWidth());
						float scaleY = (float) (1.0 * getHeight() / bmp.getHeight());
						float scale = Math.min(scaleX, scaleY);

						if (bmp.getWidth() > getWidth())
							scale = (float) Math.min(scale, 1.0);
						else
							scale = (float) Math.max(scale, 1.0);


						int dx = (int) ((getWidth() - scale * bmp.getWidth()) / 2.0f);
						int dy = (int) ((getHeight() - scale * bmp.getHeight()) / 2.0f);
						matrix.preScale(scale, scale);
						matrix.postTranslate(dx, dy);
					}
				}

				if (this.bmpLayerVideo != null) {
					if (!this.bmpLayerVideo.isRecycled()) {
						this.bmpLayerVideo.recycle();
					}
					this.bmpLayerVideo = null;
				}


				if (needSave) {

					// Saving halves the frames per path, so with 60 each path is recorded over 30
					// frames.
					this.currMaxAnimationStep = iMaxAnimationStep / 2;
					videoFile = new File(newImageFileName());
					bitmapToVideoEncoder = new BitmapToVideoEncoder(new BitmapToVideoEncoder.IBitmapToVideoEncoderCallback() {
						@Override
						public void onEncodingComplete(File outputFile) {
							// On Android Q and later, the file is first copied into the shared
							// Movies collection and that URI is scanned; older versions scan the
							// file URI directly.
							try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								try {
									Uri uri = copyVideo(context, outputFile.getPath());
									context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							else {
								context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
							}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					});


					Log.d("AAA", "CODEC H = "+getHeight()+" W = "+getWidth());
					// Encoder height is rounded down to even to match the frame bitmaps queued
					// later.
					bitmapToVideoEncoder.startEncoding(getWidth(), getHeight()/2*2, videoFile);


				}
				else
					currMaxAnimationStep = iMaxAnimationStep;


				startAnim = false;
			}


			if (needSave) {
				if (bmpLayerVideoActive == null) {
					bmpLayerVideoActive = Bitmap.createBitmap(getWidth(), getHeight()/2*2, Bitmap.Config.ARGB_8888);
					canvasLayerVideoActive = new Canvas(bmpLayerVideoActive);
				}
			}

			// Recreated after startAnim recycles it, with the background and photo baked in once;
			// finished paths are drawn on top as replay proceeds.
			if (bmpLayerVideo == null) {
				bmpLayerVideo = Bitmap.createBitmap(getWidth(), getHeight()/2*2, Bitmap.Config.ARGB_8888);
				canvasLayerVideo = new Canvas(bmpLayerVideo);
				canvasLayerVideo.drawColor(bgColor);

				if (imagePath != null) {

					if (needLoadBitmap) {
						loadBitmap();
						needLoadBitmap = false;

					}


					if (bmp != null) {
						matrix = new Matrix();

						float scaleX = (float) (1.0 * getWidth() / bmp.getWidth());
						float scaleY = (float) (1.0 * getHeight() / bmp.getHeight());
						float scale = Math.min(scaleX, scaleY);

						if (bmp.getWidth() > getWidth())
							scale = (float) Math.min(scale, 1.0);
						else
							scale = (float) Math.max(scale, 1.0);


						int dx = (int) ((getWidth() - scale * bmp.getWidth()) / 2.0f);
						int dy = (int) ((getHeight() - scale * bmp.getHeight()) / 2.0f);
						matrix.preScale(scale, scale);
						matrix.postTranslate(dx, dy);
					}
				}

				if ((bmp != null) && (!isPatternHidden))
					canvasLayerVideo.drawBitmap(bmp, matrix, null);


			}


			canvas.drawBitmap(bmpLayerVideo, new Matrix(), null);
			if (needSave)
				canvasLayerVideoActive.drawBitmap(bmpLayerVideo, new Matrix(), null);


			// End of history: replay is switched off, so the next onDraw returns to static
			// drawing. When saving, the encoder is stopped and any failure is rethrown from
			// onDraw.
			if (stepMagicPathes >= magicPathes.size()) {
				Log.d("AAA", "playVector stepMagicPathes (" + stepMagicPathes + ") >= magicPathes.size(" + magicPathes.size() + ")");
				stepMagicPathes = 0;
				animEnabled = false;

				File oldVideoFile = videoFile;
				videoFile = null;
				if (needSave) {

					try {
						if (bitmapToVideoEncoder != null)
							bitmapToVideoEncoder.stopEncoding();
					}
					catch(Exception e)
					{
						throw new RuntimeException(e);
					}

				}

				if (onAnimState != null)
					onAnimState.OnAnimEnded(oldVideoFile);

				return;
			}
			else {
				Log.d("AAA", "playVector stepMagicPathes (" + stepMagicPathes + ")");

			}

			MagicPathes mp = magicPathes.get(stepMagicPathes);
			// A finished group only advances the cursor; this frame adds no new stroke but still
			// queues a frame when saving.
			if (stepPathes >= mp.pathes.size()) {
				Log.d("AAA","playVector stepPathes ("+stepPathes+") >= mp.pathes.size("+mp.pathes.size()+")");
				if (onAnimState != null)
					onAnimState.OnDrawPathWithPriority(mp.priority);

				stepPathes = 0;
				stepMagicPathes++;
			}
				else {
					Log.d("AAA","playVector stepPathes ("+stepPathes+")");
				// After the last frame of a path, the full path is baked into the replay layer so
				// later frames keep it, and the cursor moves to the next path.
				if (iCurStep >= currMaxAnimationStep) {
					Log.d("AAA","playVector iCurStep ("+iCurStep+") >= currMaxAnimationStep("+currMaxAnimationStep+")");
					Path p = mp.pathes.get(stepPathes);
					pm = new PathMeasure(p, false);

					if (mp.brushNumber == 10)
					{
						for (int f = 0; f < mp.paint.size(); f++)
							drawMultiLine(canvasLayerVideo, mp.pathes.get(mp.pathes.size()-1),mp.paint.get(f));
					}
					else
						if (mp.brushNumber > 22)
						{
							for (int i=0;i<mp.pathes.size();i++)
								for (int f = 0; f < mp.paint.size(); f++)
									drawPicture(canvasLayerVideo, mp.pathes.get(i),mp.paint.get(f), mp.brushNumber);							

						}
						else
							for (int f = 0; f < mp.paint.size(); f++)
								canvasLayerVideo.drawPath(p, mp.paint.get(f));

						canvas.drawBitmap(bmpLayerVideo, new Matrix(), null);
						if (needSave)
							canvasLayerVideoActive.drawBitmap(bmpLayerVideo, new Matrix(), null);

								 iCurStep = 0;
										 stepPathes++;
									 }
									 else
									 {
									 Path p = mp.pathes.get(stepPathes);
									 pm = new PathMeasure(p, false);
									 // Each frame draws the first iCurStep slices of the path: a
									 // 600-long path over 60 steps reveals 10 more units per
									 // frame, so frame 15 shows the first 150.
									 fSegmentLen = pm.getLength()/currMaxAnimationStep;

									 Path res = new Path();
									 Log.d("AAA","playVector iCurStep = "+iCurStep+" stepPathes = "+stepPathes+" stepMagicPathes = "+stepMagicPathes);
									 pm.getSegment(0, iCurStep*fSegmentLen, res, true);

									 res.rLineTo(0.0f, 0.0f);
									 int percent = iCurStep*100/currMaxAnimationStep;
									 
									 if (mp.brushNumber == 10)
									 {
										 for (int f = 0; f < mp.paint.size(); f++)
										 {
											 drawMultiLine(canvas, mp.pathes.get(mp.pathes.size()-1),mp.paint.get(f),percent);	
											 if (needSave)
												 drawMultiLine(canvasLayerVideoActive, mp.pathes.get(mp.pathes.size()-1), mp.paint.get(f),percent);	
											 
										 }
									 }	
									 else
										 if (mp.brushNumber > 22)
										 {
											 for (int i=0;i<mp.pathes.size();i++)
												 for (int f = 0; f < mp.paint.size(); f++)
											 {
										 drawPicture(canvas, mp.pathes.get(i),mp.paint.get(f), mp.brushNumber,percent);	
												 if (needSave)
													 drawPicture(canvasLayerVideoActive, mp.pathes.get(i), mp.paint.get(f), mp.brushNumber,percent);
											 }
										 }
										 else
										 for (int f = 0; f < mp.paint.size(); f++)
										 {
											 canvas.drawPath(res, mp.paint.get(f));
											 Log.d("AAA","playVector paint("+f+").stroke = "+mp.paint.get(f).getStrokeWidth());
											 if (needSave)
												canvasLayerVideoActive.drawPath(res, mp.paint.get(f));
										 }
									 iCurStep++;
								 }
							 }
							 if (needSave) {
								 // The composite is copied because it is erased right after,
								 // giving the encoder a bitmap of its own.
								 Bitmap frame = bmpLayerVideoActive.copy(bmpLayerVideoActive.getConfig(), true);
								 frame.setHasAlpha(true);

								 if (bitmapToVideoEncoder != null)
									 bitmapToVideoEncoder.queueFrame(frame);
								 bmpLayerVideoActive.eraseColor(Color.TRANSPARENT);
							 }

							 // Keeps the replay going; only the end-of-history branch returns
							 // without invalidating.
							 invalidate();
						 }
					 }

	private String newImageFileName() {
		return Utils.getFullFileName(context, context.getString(R.string.saved_dir), "mp4");
	}

	/**
	 * Creates a MediaStore video record under Movies in the saved_dir folder, named by
	 * Utils.getDateFileName with the source file's extension, then copies the bytes in. On failure
	 * the record is deleted and the error rethrown; the stream is closed either way.
	 */
	public Uri copyVideo(Context context, String path) throws IOException {

		String relativeLocation = Environment.DIRECTORY_MOVIES + File.separator + context.getString(R.string.saved_dir);
		String fileExtension = path.substring(path.lastIndexOf(".") + 1);
		String fileName = Utils.getDateFileName()+"."+fileExtension;


		final ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
		contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

		final ContentResolver resolver = context.getContentResolver();

		OutputStream stream = null;
		Uri uri = null;

		try {
			final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			uri = resolver.insert(contentUri, contentValues);

			if (uri == null)
			{
				throw new IOException("Failed to create new MediaStore record.");
			}

			stream = resolver.openOutputStream(uri);

			if (stream == null) {
				throw new IOException("Failed to get output stream.");
			}

			Utils.copy(new File(path), stream);

		} catch (IOException e) {

			if (uri != null) {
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


	/**
	 * The new path goes into the last group, and currentPath lets drawArt show it before it is
	 * baked.
	 */
	private void touch_start(float x, float y) {
        Path p = new Path();
        p.moveTo(x, y);
        getLastPathes().add(p);
        redoMagicPathes.clear();
        if (onPaintViewListener != null) {
            onPaintViewListener.onRedoClear();
        }
        mX = x;
        mY = y;
        currentPath = p;
    }

	/**
	 * Quadratic segments use the previous touch as control point and the midpoint as end: moving
	 * from x 10 to 20 ends the segment at 15. Smaller moves are ignored, but the redo stack is
	 * still cleared.
	 */
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			Path path = getLastPathes().get(getLastPathes().size() - 1);
			path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
		redoMagicPathes.clear();
		if (onPaintViewListener != null) {
			onPaintViewListener.onRedoClear();
		}
	}

	private void touch_up() {

		List<Path> paths = getLastPathes();

		if ((paths != null) && (paths.size() > 0)) {

			Path path = paths.get(paths.size() - 1);
			
			// Finishes at the last accepted point, not at the release position.
			path.lineTo(mX, mY);
				// commit the path to our offscreen
				redoMagicPathes.clear();
				if (onPaintViewListener != null) {
					onPaintViewListener.onRedoClear();
				}
				
				MagicPathes mp = magicPathes.get(magicPathes.size()-1);
				mp.updatePriority();

				// Only the new path is baked, not the whole history, so each release stays cheap.
				if (canvasLayer != null) {
					if (mp.brushNumber == 10) {
						for (int f = 0; f < mp.paint.size(); f++)
							drawMultiLine(canvasLayer, mp.pathes.get(mp.pathes.size() - 1), mp.paint.get(f));
					} else if (mp.brushNumber > 22) {
						for (int f = 0; f < mp.paint.size(); f++)
							drawPicture(canvasLayer, mp.pathes.get(mp.pathes.size() - 1), mp.paint.get(f), mp.brushNumber);

					} else
						for (int f = 0; f < mp.paint.size(); f++)
							canvasLayer.drawPath(mp.pathes.get(mp.pathes.size() - 1), mp.paint.get(f));
				}
		}
        currentPath = null;
		if (onPaintViewListener != null) {
			onPaintViewListener.onNeedCheckUndoRedo();
		}

    }

	public int getNeonColor() {
		return neonColor;
	}

	public int generatePencilColor(int previousColor) {
		return generatePencilColor(previousColor,null);
	}
	
	/**
	 * Picks a random neon color different from previousColor; neonColors must hold some other
	 * color, or the loop never ends.
	 */
	private int generatePencilColor(int previousColor,Random rand) {
		int pencil;
		int pencilR;
		if (rand==null)
			rand = new Random();
		pencilR = rand.nextInt(neonColors.length);
		pencil = neonColors[pencilR]; 
		while (pencil == previousColor)
		{
			pencilR = rand.nextInt(neonColors.length);
			pencil = neonColors[pencilR]; 
		}

		return pencil;
	}
	
	/**
	 * Disabled drawing still consumes events, so nothing beneath the view receives them.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		if (!enableDraw) {
			return true;
		}
		
		if (mode == MODE_FILL) {
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				paint(x, y);
			}
			}
			return true;
		}
		
		float x = event.getX();
		float y = event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touch_start(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					// A move with no path yet in the group starts one, so a gesture still draws if
					// its down event was missed.
					if (getLastPathes().size() == 0)
						touch_start(x, y);
					else
						touch_move(x, y);
					invalidate();
					break;
				// touch_up must run before the new group is appended, or the commit would target
				// the empty copy. Appending the copy keeps one empty group at the end for the next
				// stroke, and random color mode recolors that copy.
				case MotionEvent.ACTION_UP:
					touch_up();
					if (onFrameworkListener != null) {
						onFrameworkListener.onNeedFramework(x, y);
					}
					invalidate();
					MagicPathes mp = magicPathes.get(magicPathes.size()-1);
					magicPathes.add(mp.createPaintCopy());
					if (randomColorMode)
					{
						neonColor=generatePencilColor(neonColor);
						if (BrushesGenerator.isBrushNeonGroup(current.brushNumber))
							getLastMagicPathes().paint.get(0).setColor(neonColor);
						else
						{
							for (int i=0;i<getLastMagicPathes().paint.size();i++)
								getLastMagicPathes().paint.get(i).setColor(neonColor);
						}
					}


					break;

			}
			
		return true;
	}

	/**
	 * workingMask is reset from paintMask each tap, so marks from an earlier fill don't block this
	 * one; all three arrays must hold at least width*height entries.
	 */
	private synchronized void paint(int x, int y) {
		System.arraycopy(state.paintMask, 0, state.workingMask, 0, state.width * state.height);
		FloodFill.fillRaw(x, y, state.width, state.height, state.workingMask, state.pixels, state.color);
		state.paintedBitmap.setPixels(state.pixels, 0, state.width, 0, 0, state.width, state.height);

		invalidate();
	}

	/**
	 * A sampled position along a path, as produced by getPoints.
	 */
	class FloatPoint
	{
				
		
		float x;
		float y;

		public FloatPoint(float x,float y)
		{
			this.x=x;
			this.y=y;
		}
		
		public  float getX()
	  	{
	  		return x;
	  	}
	  	public float getY()
	  	{
	  		return y;
	  	}

	}

}
