/*
 * Encodes a sequence of Bitmaps into an H.264 track inside an MP4 file, one frame per encodeFrame
 * call. Either constructor configures and starts an AVC encoder at 10 Mbit/s with YUV 4:2:0 input
 * and a key frame every 5 seconds, then opens a MediaMuxer on a path or a file descriptor.
 * encodeFrame converts the bitmap's pixels to planar YUV, queues them stamped with the current
 * monotonic time, and blocks until one encoded sample reaches the muxer; the muxer gets its track
 * and starts when the encoder reports its output format. release comes last: it signals end of
 * stream, drains the encoder, stops it and finalizes the file.
 */
package app.camera;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoEncoder {
    private MediaCodec encoder;
    private MediaFormat format;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaMuxer muxer;
    private final String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Seconds between key frames, passed as KEY_I_FRAME_INTERVAL.
     */
    private final int iFrameInterval = 5;
    private int width;
    private int height;
    private boolean firstFrame = true;

    /**
     * Any IOException during setup becomes a RuntimeException, so a caller gets either a started
     * encoder with an open muxer or an exception.
     */
    public VideoEncoder(int width, int height, int frameRate, String filename) {
        try {
            this.width = width;
            this.height = height;

            bufferInfo = new MediaCodec.BufferInfo();
            encoder = MediaCodec.createEncoderByType(mimeType);
            format = MediaFormat.createVideoFormat(mimeType, this.width, this.height);
            // 10,000,000 bits per second, about 1.25 MB per second of video whatever the frame
            // size.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 10000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            // No surface and no crypto are passed, so frames arrive through input ByteBuffers
            // filled in encodeFrame.
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            try {
                // The muxer is created after the encoder has started; if creation fails, the
                // encoder is released before rethrowing so the codec is not left held.
                muxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                encoder.release();
                throw new RuntimeException("MediaMuxer creation failed", ioe);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("MediaCodec start failed", e);
        }
    }
    /**
     * Same setup as the path constructor, except that the muxer writes to the given open
     * descriptor.
     */
    public VideoEncoder(int width, int height, int frameRate, FileDescriptor fd) {
        try {
            this.width = width;
            this.height = height;

            bufferInfo = new MediaCodec.BufferInfo();
            encoder = MediaCodec.createEncoderByType(mimeType);
            format = MediaFormat.createVideoFormat(mimeType, this.width, this.height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 10000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            try {
                muxer = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                encoder.release();
                throw new RuntimeException("MediaMuxer creation failed", ioe);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("MediaCodec start failed", e);
        }
    }
    /**
     * Reads 4 bytes per pixel as ARGB_8888 lies in memory (byte 0 red, 1 green, 2 blue, byte 3
     * ignored) and writes planar YUV 4:2:0: a full Y plane, then a quarter-size U plane, then a
     * quarter-size V plane. Input needs at least width*height*4 bytes.
     */
    private static byte[] convertToYuv420(byte[] rgba, int width, int height) {
        int colorCount = width * height;
        // A Y plane plus two quarter-size planes: 640 by 480 gives 307,200 Y, 76,800 U and 76,800
        // V values, 460,800 in all.
        int[] yuv420 = new int[colorCount * 3 / 2];

        int yIndex = 0;
        int uIndex = colorCount;
        // V starts one quarter plane after U; with width 4 and height 2, Y fills 0 to 7, U 8 to 9
        // and V 10 to 11.
        int vIndex = colorCount + colorCount / 4;
        int pixelCount = 0;

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int r = rgba[4 * pixelCount] & 0xff;
                int g = rgba[4 * pixelCount + 1] & 0xff;
                int b = rgba[4 * pixelCount + 2] & 0xff;
                // White (255, 255, 255) gives Y = (int)(0.859 * 255) + 16 = 235 with U and V at
                // 128, while black gives Y 16 with U and V at 128.
                int Y = (int) (0.257 * r + 0.504 * g + 0.098 * b) + 16;
                int U = (int) (-0.148 * r - 0.291 * g + 0.439 * b) + 128;
                int V = (int) (0.439 * r - 0.368 * g - 0.071 * b) + 128;
                yuv420[yIndex++] = Y < 0 ? 0 : (Y > 255 ? 255 : Y);
                // One chroma sample per 2x2 block, taken from its top-left pixel. With even width
                // and height, uIndex and vIndex stay inside their planes.
                if (row % 2 == 0 && col % 2 == 0) {
                    yuv420[uIndex++] = U < 0 ? 0 : (U > 255 ? 255 : U);
                    yuv420[vIndex++] = V < 0 ? 0 : (V > 255 ? 255 : V);
                }
                pixelCount++;
            }
        }
        // Narrowing keeps the low 8 bits, so 235 is stored as the signed byte -21 and still reads
        // back as 235 when the bytes are taken as unsigned.
        byte[] yuv420Bytes = new byte[yuv420.length];
        for (int i = 0; i < yuv420.length; i++) {
            yuv420Bytes[i] = (byte) yuv420[i];
        }

        return yuv420Bytes;
    }

    private long getPresentationTimeUs() {
        // Microseconds from System.nanoTime, a monotonic clock with an arbitrary origin;
        // 2,500,000,000 ns becomes 2,500,000 us.
        long pts = System.nanoTime() / 1000L;
        if (pts < 0) {
            // Adding the negation turns a negative value into exactly 0, so returned timestamps
            // are never negative.
            pts += (0 - pts);
        }
        return pts;
    }

    /**
     * Queues the bitmap once, then blocks until one non-empty encoded sample has been written to the
     * muxer. Any failure is rethrown as a RuntimeException.
     */
    public void encodeFrame(Bitmap bitmap) {
        try {
            int outputBufIndex;
            // index starts at 0 on every call and is only set by addTrack, so frames written on
            // later calls go to track 0, the first and only track the muxer is given.
            int index = 0;
            long pts = 0;
            boolean queued = false;
            do {
                // A timeout of -1 waits indefinitely for a free input buffer; once the bitmap is
                // queued, later passes only take output.
                int inputBufferId = queued ? -1 : encoder.dequeueInputBuffer(-1);
                // The timestamp is taken on every pass but used only when the bitmap is queued.
                pts = getPresentationTimeUs();

                if (inputBufferId >= 0) {
                    ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferId);
                    ((Buffer) inputBuffer).clear();

                    // The pixels are copied in memory order into a heap buffer so that its backing
                    // array can be handed to the converter.
                    ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                    bitmap.copyPixelsToBuffer(buffer);
                    byte[] bitmapBytes = buffer.array();

                    byte[] yuv420 = convertToYuv420(bitmapBytes, bitmap.getWidth(), bitmap.getHeight());
                    inputBuffer.put(yuv420);
                    // The queued length is the YUV size, width * height * 3 / 2, not the bitmap's
                    // byte count.
                    encoder.queueInputBuffer(inputBufferId, 0, yuv420.length, pts, 0);
                    queued = true;
                }

                // Waits with no timeout for output; one queued frame can first yield the format
                // change or empty buffers, so the loop continues until a sample is written.
                outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, -1);
                if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.d("CODEC", "no output from encoder available");
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Samples can be written only after the track is added from the encoder's
                    // actual output format and the muxer is started, so this branch must run
                    // before the write branch.
                    MediaFormat newFormat = encoder.getOutputFormat();
                    index = muxer.addTrack(newFormat);
                    muxer.start();
                } else if (outputBufIndex < 0) {
                    // let's ignore it
                    Log.i("CODEC", "unexpected result from encoder.dequeueOutputBuffer: " +
                            outputBufIndex);
                } else {
                    if (bufferInfo.size == 0) {
                        // empty buffer, nothing to write; try again
                        encoder.releaseOutputBuffer(outputBufIndex, false);
                    } else {
                        ByteBuffer encodedData = encoder.getOutputBuffer(outputBufIndex);
                        if (encodedData != null) {
                            ((Buffer) encodedData).position(bufferInfo.offset);
                            ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                            muxer.writeSampleData(index, encodedData, bufferInfo);
                            encoder.releaseOutputBuffer(outputBufIndex, false);
                            // Breaking after one written sample ends the call; samples still
                            // inside the encoder come out on later calls or in release.
                            break;
                        } else {
                            Log.i("CODEC", "encoderOutputBuffer " + outputBufIndex +
                                    " was null");
                        }
                    }
                }
            } while (true);
        } catch (Exception e) {
            // The caller receives a RuntimeException wrapping the original failure.
            Log.e("Encode Error",e.getMessage());
            throw new RuntimeException("Encode Error", e);
        }
    }
    /**
     * The end of the stream is signalled and the samples still inside the encoder are written,
     * then the encoder is stopped before the muxer finalizes the file. A second call does nothing,
     * since both fields are set to null.
     */
    public void release() {
        if (encoder != null) {
            try {
                // dequeueInputBuffer(-1) blocks until a buffer is free; queuing it empty with the
                // end-of-stream flag tells the encoder that no frames follow.
                encoder.queueInputBuffer(encoder.dequeueInputBuffer(-1), 0, 0, getPresentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                // The loop ends once an output buffer sets the end-of-stream flag in the shared
                // bufferInfo.
                while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    int outputBufIndex = encoder.dequeueOutputBuffer(bufferInfo, -1);
                    if (outputBufIndex >= 0) {
                        if (bufferInfo.size != 0) {
                            // Track 0 is the single track added in encodeFrame; if no frame was
                            // ever encoded the muxer never started, so this write throws and the
                            // catch lets teardown continue.
                            muxer.writeSampleData(0, encoder.getOutputBuffer(outputBufIndex), bufferInfo);
                        }
                        encoder.releaseOutputBuffer(outputBufIndex, false);
                    }
                }
            } catch (Exception ex) {
                Log.e("EncodeReleas", "drain: " + ex.getMessage());
            }
            // The encoder is stopped and released even when draining failed, and before the muxer
            // is stopped.
            encoder.stop();
            encoder.release();
            encoder = null;
            Log.i("CODEC", "RELEASE CODEC");
        }
        if (muxer != null) {
            // stop() throws if no data has been written
            try {
                muxer.stop();
            }catch(Exception ex){
                Log.e("EncodeReleas",ex.getMessage());
            }
            // The muxer is released even when stop threw.
            muxer.release();
            muxer = null;
            Log.i("CODEC", "RELEASE MUXER");
        }
    }
}
