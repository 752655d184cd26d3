/*
 * Loads its own native detection library and wraps a native detector object that lives from the
 * constructor's create call until terminate. initialize records the sensor, allocates a
 * width-by-height buffer on first use and forwards the geometry to the native side. The remaining
 * public native methods query the device id, brightness, gray quality and lined-image state
 * directly, and the class has no capture or scoring logic of its own.
 */
package ValdaTor.Driver;

public class FakeDetectFdu07
{
	private byte[] buffer;
	private SensorBase sensor = null;

	// class initialization
	static {
		System.loadLibrary("jnisgfdetectfdu07");
	}

	public FakeDetectFdu07()
	{
		// initialize
		create();
	}

	private native long Initialize(int x, int y, int width_, int height_, int device_id, byte[] buffer, boolean invertedImg);

	private native void jniFakeDetect_Create();

	private native void jniFakeDetect_Terminate();

	public native int GetDeviceId();

	public native int GetFakeBrightness();

	public native int GetGrayQuality(int width_, int height_, byte[] buffer, boolean invertedImg);

	public native int GetSmartBrightness(int numb_block_in_row, int numb_block_in_col, int bright_high, boolean manual_feature);

	public native boolean IsLinedImage(int width_, int height_, byte[] buffer);

	public long initialize(SensorBase sensor, int x, int y, int width_, int height_, int device_id, byte[] buffer, boolean invert)
	{
		this.sensor = sensor;
		
		// The buffer is sized only on the first call and then kept until terminate clears it.
		if (this.buffer == null)
			this.buffer = new byte[width_ * height_];

		Initialize(x, y, width_, height_, device_id, buffer, invert);
		return 0;
	}

	public SensorBase getSensor()
	{
		return sensor;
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
