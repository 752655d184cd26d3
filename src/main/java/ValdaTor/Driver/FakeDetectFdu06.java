/*
 * Wraps a native fake-finger detector, whose library is loaded once per class, and runs a sensor
 * capture for its check. The constructor creates the native detector. initialize stores the
 * sensor, allocates a width-by-height working buffer on first use and passes the geometry to the
 * native side. isFake then takes a brightness from the native algorithm, captures a frame at that
 * brightness through runFakeCheck and hands the frame back to the native side for scoring. After
 * terminate the buffer is null, so isFake returns true until initialize runs again.
 */
package ValdaTor.Driver;

public class FakeDetectFdu06
{
	private byte[] buffer;
	private SensorBase sensor = null;

	// class initialization
	static {
		System.loadLibrary("jnisgfdetectfdu06");
	}

	public FakeDetectFdu06()
	{
		// initialize
		create();
	}

	private native int FakeAlgoGetFakeBrightness();

	private native boolean FakeAlgoIsFakeDetected(byte[] buffer, int[] live, int[] not_live, int[] score);

	private native long Initialize(int x, int y, int width_, int height_, int device_id, byte[] buffer, boolean invertedImg);

	private native void jniFakeDetect_Create();

	private native void jniFakeDetect_Terminate();

	public native int GetDeviceId();

	public native int GetFakeBrightness();

	public native int GetSmartBrightness(int numb_block_in_row, int numb_block_in_col, int bright_high, boolean manual_feature);

	public native boolean IsLinedImage(int width_, int height_, byte[] buffer);

	public long initialize(SensorBase sensor, int x, int y, int width_, int height_, int device_id, byte[] buffer, boolean invert)
	{
		this.sensor = sensor;
		
		// The buffer is allocated only once, so a later initialize with larger dimensions keeps
		// the size of the first call.
		if (this.buffer == null)
			this.buffer = new byte[width_ * height_];

		Initialize(x, y, width_, height_, device_id, buffer, invert);
		return 0;
	}

	/**
	 * Sets the sensor brightness with false as the second argument, turns on fake capture mode and
	 * reads one image between startCapture and endCapture. The value returned is getImage's
	 * status. getImage fills the width, height and focus-flag arrays, but they are discarded.
	 */
	public long runFakeCheck(byte[] fakeBuffer, int fakeDetectBrightness)
	{
		long retv;
		int[] width = new int[1];
		int[] height = new int[1];
		boolean[] igniseFocusFlag = new boolean[1];
		
		sensor.setBrightness(fakeDetectBrightness, false);
		sensor.setFakeCaptureMode(true);
		sensor.startCapture();
		retv = sensor.getImage(fakeBuffer, true, width, height, igniseFocusFlag);
		sensor.endCapture();
		return retv;
	}

	public SensorBase getSensor()
	{
		return sensor;
	}

	/**
	 * Returns true before any capture when there is no buffer, when exposure_for_active is below 2
	 * (for example 1), or when the native brightness equals 31. Otherwise bStatus becomes false
	 * only if the capture returns 0 and the native check reports false. The three border-score
	 * arrays go straight to the native check. Every true result after a capture also resets the
	 * sensor brightness to guide_brightness.
	 */
	public boolean isFake(int exposure_for_active, int guide_brightness, int[] border_score1, int[] border_score2, int[] border_score3)
	{
		// a failed check is treated as a fake finger
		boolean bStatus = true;
		long retv;

		if (buffer == null)
		{
			return true;
		}

		if (exposure_for_active < 2)
		{
			return true;
		}

		int fakeBrt = FakeAlgoGetFakeBrightness();

		if (fakeBrt == 31)
		{
			return true;
		}

		retv = runFakeCheck(buffer, fakeBrt);
		if (retv == 0L)
		{
			bStatus = FakeAlgoIsFakeDetected(buffer, border_score1, border_score2, border_score3);
		}

		if (bStatus)
		{
			sensor.setBrightness(guide_brightness, false);
		}
		return bStatus;
	}

	public void create()
	{
		jniFakeDetect_Create();
	}

	public void terminate()
	{
		buffer = null;
		jniFakeDetect_Terminate();
	}
}
