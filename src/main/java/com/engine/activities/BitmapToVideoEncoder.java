package com.engine.activities;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes a sequence of bitmaps into an H.264 MP4 file. Frames are queued from the UI thread and
 * encoded on a thread of their own.
 */
public class BitmapToVideoEncoder {
    public interface IBitmapToVideoEncoderCallback {
        void onEncodingComplete(File outputFile);
    }

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    /**
     * 2 Mbit/s.
     */
    private static final int BIT_RATE = 2000000;
    /**
     * One key frame each second.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Each dequeue waits at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    /** Queued after the last frame to tell the encoding thread to finish the stream. */
    private static final Bitmap END_OF_STREAM = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    private final IBitmapToVideoEncoderCallback callback;
    /**
     * Unbounded, so queueFrame never blocks, however far encoding falls behind.
     */
    private final BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private File outputFile;
    private int width;
    private int height;
    private int colorFormat;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int trackIndex;
    private int frameIndex;
    private Thread thread;

    public BitmapToVideoEncoder(IBitmapToVideoEncoderCallback callback) {
        this.callback = callback;
    }

    /**
     * True when the device has an H.264 encoder.
     */
    public static boolean isMediaCodecExists() {
        return findEncoder() != null;
    }

    private static MediaCodecInfo findEncoder() {
        // The first H.264 encoder in list order is chosen.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder())
                continue;
            for (String type : info.getSupportedTypes())
                if (type.equalsIgnoreCase(MIME_TYPE))
                    return info;
        }
        return null;
    }

    /**
     * Planar or semi-planar input when the encoder takes it, as these can be written straight into
     * the input buffer; otherwise the flexible format, written through the input image.
     */
    private static int selectColorFormat(MediaCodecInfo info) {
        int[] formats = info.getCapabilitiesForType(MIME_TYPE).colorFormats;
        for (int format : formats)
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                return format;
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    }

    /**
     * Sets up the encoder and the MP4 muxer writing outputFile, and starts the encoding thread.
     * Width and height must be even.
     */
    public void startEncoding(int width, int height, File outputFile) {
        this.width = width;
        this.height = height;
        this.outputFile = outputFile;

        // Throws NullPointerException when no encoder exists; check isMediaCodecExists first.
        MediaCodecInfo info = findEncoder();
        colorFormat = selectColorFormat(info);

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        try {
            codec = MediaCodec.createByCodecName(info.getName());
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The muxer is started later in drain, once the encoder reports its output format.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode();
            }
        }, "BitmapToVideoEncoder");
        thread.start();
    }

    /**
     * Hands a frame of the video size to the encoding thread, which recycles it once encoded.
     */
    public void queueFrame(Bitmap bitmap) {
        // From here on the encoder owns the bitmap; the caller must not reuse or recycle it.
        frames.add(bitmap);
    }

    /**
     * Ends the stream, waits until the encoder and muxer have written and closed the file, then
     * reports the file to the callback.
     */
    public void stopEncoding() {
        // Blocks the caller until every queued frame is encoded and the file is closed.
        frames.add(END_OF_STREAM);
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Runs on the thread that called stopEncoding.
        callback.onEncodingComplete(outputFile);
    }

    private void encode() {
        while (true) {
            Bitmap bitmap = takeFrame();
            int index = dequeueInputBuffer();
            // Long arithmetic: frame 45 gives 1,500,000 us, and an int product would overflow past
            // frame 2147.
            long presentationTimeUs = frameIndex * 1000000L / FRAME_RATE;
            if (bitmap == END_OF_STREAM) {
                // The end-of-stream buffer is empty and carries the timestamp after the last
                // frame.
                codec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                break;
            }
            writeFrame(bitmap, index);
            // Safe to recycle here, since its pixels are already copied into the codec buffer.
            bitmap.recycle();
            // 1.5 bytes per pixel: 1280x720 gives 1,382,400 bytes.
            codec.queueInputBuffer(index, 0, width * height * 3 / 2, presentationTimeUs, 0);
            frameIndex++;
            // Draining after each frame frees output buffers so the encoder can accept more input.
            drain(false);
        }
        // Waits for the end-of-stream buffer, so the muxer holds every sample before it stops.
        drain(true);
        codec.stop();
        codec.release();
        muxer.stop();
        muxer.release();
    }

    private Bitmap takeFrame() {
        try {
            return frames.take();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private int dequeueInputBuffer() {
        int index;
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0)
            drain(false);
        return index;
    }

    /**
     * Moves what the encoder has produced into the muxer. Without endOfStream it returns as soon
     * as nothing more is ready; with it, it waits for the end-of-stream buffer.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream)
                    return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A muxer track can only be added before start, and the format arrives once,
                // before any data buffer.
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // The codec config data already went to the muxer with the output format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    bufferInfo.size = 0;
                if (bufferInfo.size != 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    // Position and limit mark just this sample in the codec's buffer.
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return;
            }
        }
    }

    /**
     * Converts the bitmap to YUV 4:2:0 (BT.601) in the input buffer's layout: one luma byte per
     * pixel and one U and one V byte per 2x2 block.
     */
    private void writeFrame(Bitmap bitmap, int index) {
        ByteBuffer[] planes = new ByteBuffer[3];
        int[] rowStrides = new int[3];
        int[] pixelStrides = new int[3];
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
            Image.Plane[] imagePlanes = codec.getInputImage(index).getPlanes();
            for (int i = 0; i < 3; i++) {
                planes[i] = imagePlanes[i].getBuffer();
                rowStrides[i] = imagePlanes[i].getRowStride();
                pixelStrides[i] = imagePlanes[i].getPixelStride();
            }
        } else {
            // Planar: Y plane, U plane, V plane. Semi-planar: Y plane, then U and V interleaved.
            ByteBuffer buffer = codec.getInputBuffer(index);
            boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            int lumaSize = width * height;
            planes[0] = buffer;
            planes[1] = slice(buffer, lumaSize);
            // Semi-planar V starts one byte after U and shares its stride of 2; e.g. 4x2: U at 8
            // and 10, V at 9 and 11; planar: U at 8-9, V at 10-11.
            planes[2] = slice(buffer, planar ? lumaSize + lumaSize / 4 : lumaSize + 1);
            rowStrides[0] = width;
            // A planar chroma row holds width/2 bytes; an interleaved row holds width.
            rowStrides[1] = rowStrides[2] = planar ? width / 2 : width;
            pixelStrides[0] = 1;
            pixelStrides[1] = pixelStrides[2] = planar ? 1 : 2;
        }

        int[] argb = new int[width * height];
        // The bitmap must be at least width x height, or getPixels throws.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = argb[y * width + x];
                // Alpha is dropped.
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                // Limited range: white gives 235 and black gives 16.
                int luma = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                planes[0].put(y * rowStrides[0] + x * pixelStrides[0], (byte) luma);
                // Each 2x2 block takes the chroma of its top-left pixel instead of averaging.
                if (y % 2 == 0 && x % 2 == 0) {
                    // Any grey (r = g = b) gives u = v = 128.
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    planes[1].put(y / 2 * rowStrides[1] + x / 2 * pixelStrides[1], (byte) u);
                    planes[2].put(y / 2 * rowStrides[2] + x / 2 * pixelStrides[2], (byte) v);
                }
            }
        }
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset) {
        // The duplicate leaves the codec buffer's position untouched, and the slice's index 0
        // falls at offset.
        ByteBuffer copy = buffer.duplicate();
        copy.position(offset);
        return copy.slice();
    }
}
