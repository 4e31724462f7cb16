/*
 * Four JUnit cases, run under Robolectric, each build a fresh ThermalRange, BaseMonitorInfo or
 * VideoEncoder and compare its output with fixed numbers. Temperatures are hundredths of a degree,
 * Celsius in the inputs, with 27315 added where a raw Kelvin reading is needed. Two helpers turn a
 * list of readings into what the code under test yields: packed 0xRRGGBB colours, or the caution
 * status after the last sample.
 */
package com.telvirix.thermalcameramanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.camera.VideoEncoder;

/** The rules the live view rests on: the colour range, the monitor's caution status and correction, and the movie's frames. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void theRangeMovesKeepItsWidths() {
        ThermalRange range = new ThermalRange("Normal");
        range.setRange(new Integer[]{3150, 3600, 3950});
        // Shifting by -50 moves all three bounds alike, from 3150/3600/3950 to 3100/3550/3900, so
        // the widths of 450 and 350 stay.
        range.shift(-50);
        assertArrayEquals(new Integer[]{3100, 3550, 3900}, range.getRange());
        // calibrate takes a raw Kelvin reading, and the expectation puts the centre on it: 3400, a
        // move of -150 from 3550, with both widths kept.
        range.calibrate(27315 + 3400);
        assertArrayEquals(new Integer[]{2950, 3400, 3750}, range.getRange());
        // The expected centre is 3500 + 120 = 3620, again with widths of 450 and 350.
        range.setReference(3500, 120);
        assertArrayEquals(new Integer[]{3170, 3620, 3970}, range.getRange());
    }

    private static int[] colours(String mode, int... celsius) {
        assertTrue(OpenCVLoader.initDebug());
        ThermalRange range = new ThermalRange(mode);
        short[] raw = new short[celsius.length];
        for (int i = 0; i < raw.length; i++) {
            // Raw readings are Kelvin hundredths held in a short, so an input above 5452 (32767 -
            // 27315) would wrap to a negative value.
            raw[i] = (short) (celsius[i] + 27315);
        }
        Mat rgba = range.colorize(range.createRawMat(raw, new Size(raw.length, 1)));
        int[] colours = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            double[] pixel = rgba.get(0, i);
            colours[i] = (int) pixel[0] << 16 | (int) pixel[1] << 8 | (int) pixel[2];
        }
        return colours;
    }

    @Test
    public void normalColoursTheWholeRangeAndAdaptOnlyWhatIsAboveTheCentre() {
        int[] normal = colours("Normal", 3000, 3150, 3600, 3950, 4200);
        // The readings at or below 3150 give pure blue and those at or above 3950 give pure red,
        // so the colours clamp at both ends; 3600 gives 0x3fff00.
        assertArrayEquals(new int[]{0x0000ff, 0x0000ff, 0x3fff00, 0xff0000, 0xff0000}, normal);
        int[] adapt = colours("Adapt", 3150, 3400, 3600, 3950);
        assertEquals(0x282828, adapt[0]);
        // In Adapt, 3150 is a dark grey rather than Normal's blue, and 3400 must be grey too, with
        // all three channels equal to its blue byte.
        int grey = adapt[1] & 0xff;
        assertEquals(adapt[1], grey << 16 | grey << 8 | grey);
        assertEquals(0xffff00, adapt[2]);
        assertEquals(0xff0000, adapt[3]);
        assertNotEquals(normal[1], adapt[0]);
    }

    private static BaseMonitorInfo.CautionTempStatus statusAfter(int base, int... samples) {
        BaseMonitorInfo info = new BaseMonitorInfo();
        info.setBaseTemp(base);
        for (int sample : samples) {
            info.updateCautionStatus(sample);
        }
        return info.cautionStatus;
    }

    @Test
    public void theCautionStatusNeedsFiveSamplesOnOneSide() {
        // With a base of 3000, 4100 lies 1100 above and 1900 lies 1100 below; five such samples in
        // a row set High2 or Low2.
        assertEquals(BaseMonitorInfo.CautionTempStatus.High2, statusAfter(3000, 4100, 4100, 4100, 4100, 4100));
        assertEquals(BaseMonitorInfo.CautionTempStatus.Low2, statusAfter(3000, 1900, 1900, 1900, 1900, 1900));
        // Four samples are too few, and a reading at the base in the middle breaks the run even
        // though four high ones surround it.
        assertEquals(BaseMonitorInfo.CautionTempStatus.None, statusAfter(3000, 4100, 4100, 4100, 4100));
        assertEquals(BaseMonitorInfo.CautionTempStatus.None, statusAfter(3000, 4100, 4100, 3000, 4100, 4100));
        // Once High2 is set, it stays after a later reading at the base.
        assertEquals(BaseMonitorInfo.CautionTempStatus.High2, statusAfter(3000, 4100, 4100, 4100, 4100, 4100, 3000));
        assertEquals(BaseMonitorInfo.CautionTempStatus.None, statusAfter(-27315, 4100, 4100, 4100, 4100, 4100));
    }

    @Test
    public void theMonitorCorrectsAndReferencesItsReadings() {
        BaseMonitorInfo info = new BaseMonitorInfo();
        assertTrue(info.isValid());
        assertEquals(6, (int) info.getMonitorPoint().x);
        info.setTempOffset(25);
        // The expectations fit a·t² + b·t + c on degrees, plus the offset: {0, 1, 0} gives 3050 +
        // 25 = 3075, and {0.25, 0, 0} gives 0.25 × 30.00² = 225.00, that is 22500, + 25 = 22525.
        assertEquals(3075, info.correctTemp(3050, new float[]{0, 1, 0}));
        assertEquals(22525, info.correctTemp(3000, new float[]{0.25f, 0, 0}));

        for (int sample : new int[]{3000, 3000, 3000}) {
            info.addTempSample(sample);
        }
        info.updateStableTemp();
        for (int sample : new int[]{3250, 3250, 3250, 3250, 3250}) {
            info.addTempSample(sample);
        }
        // The average is exactly 3250, so after five newer samples the three 3000s no longer
        // count.
        assertEquals(3250.0, info.getAvgTemp(), 0);
        assertEquals(200, info.getDeltaTemp());
    }

    @Test
    public void aMovieHoldsEachFrameOnceInItsOwnColours() throws Exception {
        Host.setUp();
        File movie = File.createTempFile("movie", ".mp4");
        movie.deleteOnExit();
        VideoEncoder encoder = new VideoEncoder(16, 16, 30, movie.getPath());
        // Green and magenta read the same whichever of red and blue comes first in memory (on this
        // host's bitmaps blue does, on a phone's red does).
        for (int colour : new int[]{Color.GREEN, Color.MAGENTA}) {
            Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colour);
            encoder.encodeFrame(frame);
        }
        encoder.release();
        // Robolectric's encoder passes the YUV 4:2:0 frames through: 256 Y, 64 U and 64 V bytes each.
        byte[] bytes = Files.readAllBytes(movie.toPath());
        assertEquals(2 * 384, bytes.length);
        // Offsets 0, 256 and 320 take the first Y, U and V bytes of the green frame; offsets 384,
        // 640 and 704 take the same bytes of the magenta frame.
        int[] greenThenMagenta = {bytes[0] & 0xff, bytes[256] & 0xff, bytes[320] & 0xff, bytes[384] & 0xff, bytes[640] & 0xff, bytes[704] & 0xff};
        assertArrayEquals(new int[]{144, 54, 35, 106, 202, 221}, greenThenMagenta);
    }
}
