package com.telvirix.thermalcameramanager;

/**
 * Status the camera sends with each thermal frame (see CameraControlThread). Temperatures are in
 * hundredths of a kelvin, except atomTemp, in hundredths of a degree.
 */
public class FrameData {
	public int frameNumber;
	public int fpaTemp;
	public int housingTemp;
	public int atomTemp;
	/** Frames since the last FFC while it settles; 0 otherwise. */
	public int ffcCount;
	public int uLepton;
	public int wLepton;
	public int caseLepton;
	/** Trims in view pixels. */
	public int trimTop, trimBottom, trimLeft, trimRight;
	public boolean warmingUp;
	/** Alignment of the natural-light image to the thermal one. */
	public double roll, scale, offsetX, offsetY;
	public byte[] moduleSerial = new byte[16];
	public int[] threLepton = new int[4];
	public float[][] kLepton = new float[5][3];
	/** Firmware version, major and minor. */
	public int[] version = new int[2];
}
