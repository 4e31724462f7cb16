package com.telvirix.thermalcameramanager;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * The colour range of the thermal image: {low, centre, high} in hundredths of a degree. Normal
 * colours the whole range from blue to red; Adapt leaves what is below the centre grey and colours
 * only what is warmer, from yellow to red.
 */
public class ThermalRange {
	private final boolean adapt;
	private int low = 3150;
	private int centre = 3600;
	private int high = 3950;

	public ThermalRange(String colorMode) {
		adapt = "Adapt".equals(colorMode);
	}

	public void setRange(Integer[] range) {
		low = range[0];
		centre = range[1];
		high = range[2];
	}

	public Integer[] getRange() {
		return new Integer[]{low, centre, high};
	}

	/** Moves all three values; the widths stay. */
	public void shift(int delta) {
		low += delta;
		centre += delta;
		high += delta;
	}

	/** Centres the range on a raw value, in hundredths of a kelvin. */
	public void calibrate(int raw) {
		shift(raw - 27315 - centre);
	}

	/** Centres the range on a threshold plus a correction. */
	public void setReference(int threshold, int delta) {
		shift(threshold + delta - centre);
	}

	/** Wraps raw values, in hundredths of a kelvin, as a CV_16UC1 Mat of the given size. */
	public Mat createRawMat(short[] buf, Size size) {
		Mat raw = new Mat(size, CvType.CV_16UC1);
		raw.put(0, 0, buf);
		return raw;
	}

	/** The RGBA picture of a CV_16UC1 raw Mat over the range. */
	public Mat colorize(Mat raw) {
		short[] values = new short[raw.rows() * raw.cols()];
		raw.get(0, 0, values);
		byte[] rgba = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			int rgb = color((values[i] & 0xffff) - 27315);
			rgba[4 * i] = (byte) (rgb >> 16);
			rgba[4 * i + 1] = (byte) (rgb >> 8);
			rgba[4 * i + 2] = (byte) rgb;
			rgba[4 * i + 3] = (byte) 255;
		}
		Mat colored = new Mat(raw.rows(), raw.cols(), CvType.CV_8UC4);
		colored.put(0, 0, rgba);
		return colored;
	}

	private int color(int temp) {
		if (adapt) {
			if (temp < centre) {
				int grey = scale(temp, low, centre, 40, 200);
				return grey << 16 | grey << 8 | grey;
			}
			return 0xff0000 | scale(temp, centre, high, 255, 0) << 8;
		}
		int step = scale(temp, low, high, 0, 1020);
		if (step < 255) {
			return step << 8 | 0xff;
		} else if (step < 510) {
			return 0xff00 | (510 - step);
		} else if (step < 765) {
			return (step - 510) << 16 | 0xff00;
		}
		return 0xff0000 | (1020 - step) << 8;
	}

	/** Maps temp from [from, to] onto [a, b], clamped to the ends. */
	private static int scale(int temp, int from, int to, int a, int b) {
		int clamped = Math.max(from, Math.min(to, temp));
		return a + (b - a) * (clamped - from) / Math.max(1, to - from);
	}
}
