/*
 * Drives a USB fingerprint sensor as a SensorBase, using vendor control transfers and bulk reads.
 * open checks the product id, then startSequence writes the register table, loads the
 * configuration through DeviceLink and the native init, calibrates exposure into a 101-entry
 * brightness table, initializes the Fdu06 fake detector and builds the FrameInfo used by the
 * ImageProcessor. A gain indexes that table to pick an exposure, which is written as two bytes to
 * registers 0x30 and 0x31. Images land in settings.imageBuffer and are either copied raw or
 * converted natively to frame size, and several USB calls leave their result in the inherited
 * status.
 */
package ValdaTor.Driver;

public class Fdu06ISensor extends SensorBase 
{
	/**
	 * Passed as the flag to the processor on every capture; parameter 5 of setParameter switches
	 * it.
	 */
	private boolean ready;
	DeviceLink deviceLink;
	byte[] scratch;
	ImageProcessor.FrameInfo frameInfo;
	private DeviceInfo deviceInfo;
	private boolean cacheEnabled;
	private ImageSettings settings;
	private boolean isBusy;
	DeviceParams deviceParams;
	/**
	 * Indexed directly by gain, so valid gains are 0 to 100. All entries are zero until
	 * findExposure succeeds.
	 */
	private int[] brightnessTable;
	/**
	 * Milliseconds measured for the calibration read; buildFrameInfo copies it into
	 * frameInfo.exposure.
	 */
	private long lastExposure;
	private FakeDetectFdu06 fakeDetector;
	/**
	 * setSensorIndex caps this at 9. The same value goes to the processor and, as the device id,
	 * to the fake detector.
	 */
	private int sensorIndex;
	private ImageProcessor processor;
	/**
	 * Runs as a field initializer, so the native object exists before the constructor body calls
	 * initFields.
	 */
	public long nativeHandle = createNative();
	private int sensorMode;
	private int sensorSubMode;
	CommandParam commandParam;
	ReadChunk readChunk;

	static {
		System.loadLibrary("jnisgfdu06");
	}

	public Fdu06ISensor()
	{
		initFields();
		// initFields sets sensorSubMode to 0, and this line replaces it with 6 before any
		// calibration uses it.
		sensorMode = 7;
		sensorSubMode = 6;
		commandParam = new CommandParam();
		commandParam.value = 0x33;
		readChunk = new ReadChunk();
		readChunk.size = 76800;
		
		// This local shadows the field. applyConfig copies its scalars into the field and
		// allocates fresh buffers there: 640×480 gives a 307200-byte imageBuffer, and 260×300
		// gives a 78000-byte tempBuffer.
		ImageSettings settings = new ImageSettings();
		settings.gain = 50;
		settings.flags = 0;
		settings.timeout = 500;
		settings.imageBuffer = null;
		settings.tempBuffer = null;
		settings.width = 640;
		settings.height = 480;
		settings.frameWidth = 260;
		settings.frameHeight = 300;
		applyConfig(settings);

		captureEnabled = true;
	}

	private class DeviceInfo
	{
		long vendorId;
		long productId;
		long version;
		int id;
		byte serial[] = new byte[16];
	}

	/**
	 * Holds the current capture geometry and buffers. applyConfig derives imageSize and frameSize
	 * from the dimensions, and loadGeometry later replaces the width, height and offsets with
	 * values from the device config.
	 */
	private class ImageSettings
	{
		int sensorType;
		long timeout;
		int flags;
		int gain;
		long exposure;
		int options;
		long xOffset;
		long yOffset;
		int imageSize;
		int width;
		int height;
		byte[] imageBuffer;
		int frameSize;
		int frameWidth;
		int frameHeight;
		byte[] tempBuffer;
		byte[] rawBuffer;
		int marginX;
		int marginY;
	}
	
	private class CommandParam
	{
		int value;
	}
	
	private class ReadChunk
	{
		int size;
	}

	private native boolean jniBrightnessUtilGetBrightnessRange(int mode, int subMode, int exposure, int delta, int[] brightnessTable);
	private native long jniBrightnessUtilGetDefaultExposure(int mode, int subMode);
	private native long jniDoModify(byte[] rawData, byte[] resultData);
	private native long jniInitDevice(byte[] fd_config, int image_width, long timeout, int moduleNoID, int gain, long exposure, int flags, long lineGain, 
											   long slopeGain, int rawIRsize, int image_width1, int width_byte_align, int rawRGsize, int rgbPixelSize, 
											   int framePixelSize, int frameWidth, int frameHeight);
	private native long jniIsensor_Create();
	private native long jniIsensor_Terminate();

	/**
	 * Sends vendor host-to-device request 0x14 with no data stage; any nonzero transfer result
	 * becomes 2.
	 */
	private long setConfigMode() 
	{
		if (getUsb().controlTransfer(0x40, 0x14, 0, 0, null, 0) != 0L) 
		{
			return 2L;
		}
		
		return 0L;
	}

	/**
	 * Writes the native default exposure for this mode pair, times one capture with calibrate, and
	 * asks the native library for a brightness table for that time and the config delta.
	 * brightnessTable changes only when the native call succeeds; a false result gives 3.
	 */
	private long findExposure(int mode, int subMode) 
	{
		long exposureTime[] = { 0 };
		int tempBrightNess[] = new int[101];
		long ret = applyExposure(jniBrightnessUtilGetDefaultExposure(mode, subMode));

		if (ret == 0L)
		{
			ret = calibrate(exposureTime);
		}
		
		if (ret == 0L)
		{
			boolean retval = jniBrightnessUtilGetBrightnessRange(mode, subMode, (int)exposureTime[0], deviceLink.getConfig().delta, tempBrightNess);
			
			if (retval)
			{
				for (int k = 0; k <= 100; k++)
				{
					brightnessTable[k] = tempBrightNess[k];
				}
			}
			else
			{
				ret = 3L;
			}
		}
		
		// lastExposure is set even on failure. It stays 0 if the default-exposure write failed and
		// calibrate never ran.
		lastExposure = exposureTime[0];
		return ret;
	}

	/**
	 * With force, or with a device version below 8707, the two bytes are written here high byte
	 * first, and a failure on register 0x30 skips 0x31. Otherwise writeExposureRegisters does the
	 * same pair of writes.
	 */
	private long writeExposure(long exposure, boolean force) 
	{
		if ((force) || deviceInfo.version < 8707L) 	// 0x2203L
		{
			byte lowByte;
			
			long highResult = writeRegister(0x30, (byte)((int)(0xffffL & exposure) >> 8));
			
			if (highResult != 0L)
				return highResult;

			lowByte = (byte)(0xffL & exposure);
			
			long lowResult = writeRegister(0x31, lowByte);
			
			return lowResult;
		}

		return writeExposureRegisters(exposure);
	}

	/**
	 * A null argument returns 3 and changes nothing. None of the passed buffers are kept.
	 */
	private long applyConfig(ImageSettings imageSettings) 
	{
		if (imageSettings == null)
		{
			return 3L;
		}
		else 
		{
			settings.sensorType = imageSettings.sensorType;
			settings.timeout = imageSettings.timeout;
			settings.flags = imageSettings.flags;
			settings.gain = imageSettings.gain;
			settings.exposure = imageSettings.exposure;
			settings.options = imageSettings.options;
			settings.xOffset = imageSettings.xOffset;
			settings.yOffset = imageSettings.yOffset;
			settings.imageSize = imageSettings.imageSize;
			settings.width = imageSettings.width;
			settings.height = imageSettings.height;
			settings.frameSize = imageSettings.frameSize;
			settings.frameWidth = imageSettings.frameWidth;
			settings.frameHeight = imageSettings.frameHeight;
			settings.marginX = imageSettings.marginX;
			settings.marginY = imageSettings.marginY;
			// The sizes are recomputed from the dimensions, so imageSize and frameSize in the
			// argument have no effect. For example, 640×480 gives 307200.
			settings.frameSize = settings.frameWidth * settings.frameHeight;
			settings.tempBuffer = new byte[settings.frameSize];
			settings.imageSize = settings.width * settings.height;
			settings.imageBuffer = new byte[settings.imageSize];
			return 0;
		}
	}

	/**
	 * Reads exactly length bytes in pieces of at most chunkSize, shrinking the last piece; for
	 * example length 307200 with 76800 takes four reads. buffer must hold them all, and a negative
	 * read count aborts with 0x35.
	 */
	private long readBytes(byte[] buffer, int length, int chunkSize)
	{
		int offset = 0;
		int count = 0;
		int loopSize = length;
		int chunk = chunkSize;
		byte[] chunkBuffer = new byte[chunk];

		while (loopSize > 0) 
		{
			if (loopSize < chunk)
				chunk = loopSize;
			
			count = (int) getUsb().bulkRead(chunk, chunkBuffer);
			
			if (count < 0)
			{
				return 0x35;
			}

			for (int i = 0; i < count; i++)
			{
				buffer[offset + i] = chunkBuffer[i];
			}

			offset += count;
			loopSize -= count;
		}
		
		return 0L;
	}

	private long readImage(byte image[], long size, boolean mode) 
	{
		return readImageData(image, size, mode);
	}

	/**
	 * Line capture is chosen when exposure is at most 500 or invert is set. On success buffer gets
	 * either a byte-for-byte copy of imageSize bytes or the native conversion from modifyImage.
	 */
	private long fetchImage(byte[] buffer, boolean invert, boolean modify) 
	{
		int i = 0;
		boolean lineCapture = (settings.exposure <= 500) || invert;
		long retval = readImage(settings.imageBuffer, settings.imageSize, lineCapture);
		
		if (retval == 0L) 
		{
			if (!modify)
			{
				while (i < settings.imageSize) 
				{
					buffer[i] = settings.imageBuffer[i];
					i++;
				}
			} 
			else 
			{
				modifyImage(settings.imageBuffer, buffer);
			}
		}
		return retval;
	}

	private long modifyImage(byte[] rawData, byte[] resultData) 
	{	
		return jniDoModify(rawData, resultData);
	}

	/**
	 * Starts streaming and reads a frame while timing it with the wall clock. If the fake detector
	 * reports the frame as lined, the loop reads again. After the second read count is already 2,
	 * so there are at most two reads even if that frame is lined too. Both the time and the status
	 * returned come from the last read.
	 */
	private long calibrate(long exposureTime[]) 
	{
		long ellapsetime;
		long retv;
		int count = 0;

		if (exposureTime == null)
		{
			return 3L;
		}

		startCapture();
		// a frame with line artifacts is read once more
		do
		{
			++count;
			long currtime = System.currentTimeMillis();
			retv = readImageData(settings.imageBuffer, settings.imageSize, false);
			ellapsetime = System.currentTimeMillis() - currtime;
			
			if (fakeDetector != null && fakeDetector.IsLinedImage(settings.width, settings.height, settings.imageBuffer))
			{
				continue;
			}
			count = 2;
		} while (count < 2);

		exposureTime[0] = ellapsetime;
		return retv;
	}

	private void handleConfig(DeviceLink.Config config) 
	{
	}
	
	/**
	 * Sends the low byte of value in a one-byte data stage with vendor request 34. wValue comes
	 * from commandParam (0x33) and the register number goes in wIndex. The 2 written first is
	 * always replaced by the transfer result.
	 */
	private long writeRegister(int offset, int value) 
	{
		status = 2L;
		byte[] buffer = new byte[4];
		buffer[0] = (byte)value;
		
		status = getUsb().controlTransfer(0x40, 34, commandParam.value, offset, buffer, 1);
		return status;
	}

	private long readImageData(byte[] image, long size, boolean lineCapture)
	{
		long retcode;
		// Rounds the read length up to a multiple of 512. Size 307200 stays 307200, while 1000
		// would become 1024, so image must hold the rounded length.
		long totalSize = size + 511L;
		int chunkSize = readChunk.size;
		 
		if (image == null)
		{
			return 3L;
		}

		retcode = setCaptureMode(lineCapture);
		if (retcode != 0L)
		{
			return retcode;
		}

		retcode = readBytes(image, (int)(totalSize - totalSize % 512L), chunkSize);
		
		// finishRead runs even after a failed bulk read, and its nonzero result takes precedence
		// over readBytes' code.
		long finish = finishRead();
		if (finish != 0L) 
		{
			return finish;
		}
		return retcode;
	}

	/**
	 * Only imageSize is recomputed here; the buffers keep the lengths applyConfig gave them.
	 */
	private void loadGeometry(DeviceLink.Config config) 
	{
		settings.xOffset = config.geometry.x;
		settings.yOffset = config.geometry.y;
		settings.width = config.geometry.width;
		settings.height = config.geometry.height;
		
		settings.imageSize = settings.width * settings.height;
	}

	/**
	 * There is no range check, so offset must be between 0 and 100.
	 */
	private long brightnessAt(int offset)
	{
		return brightnessTable[offset];
	}

	/**
	 * Reads 4 bytes with vendor device-to-host request 22. A first byte of 0 sets flag to true and
	 * 1 sets it to false; any other value leaves flag unchanged. The transfer result is returned
	 * and also kept in status.
	 */
	private long readStatus(boolean[] flag) 
	{
		byte[] buffer = new byte[4];

		status = getUsb().controlTransfer(0xc0, 22, 0, 0, buffer, 4);
		
		if (buffer[0] == 0)
		{
			flag[0] = true;
		}
		else if (buffer[0] == 1)
		{
			flag[0] = false;
		}
		
		return status;
	}

	private long prepareExposure(long exposure) 
	{
		return applyExposure(exposure);
	}
	
	private long applyExposure(long exposure)
	{
		return writeExposureRegisters(exposure);
	}

	/**
	 * findExposure must run first because it fills brightnessTable and lastExposure, which
	 * buildFrameInfo copies. The fake detector receives sensorMode and sensorSubMode as its x and
	 * y, the frame dimensions and sensorIndex as its device id.
	 */
	private long setupSensor() 
	{
		long retv = findExposure(sensorMode, sensorSubMode);
		
		if (retv == 0L)
		{
			retv = fakeDetector.initialize(this, sensorMode, sensorSubMode, settings.frameWidth, settings.frameHeight, sensorIndex, deviceParams.configData, false);
		}
		
		if (retv == 0L)
		{
			retv = buildFrameInfo();
		}
		
		if (retv == 0L && processor == null) 
		{
			// The processor is created on the first successful setup and then kept, together with
			// the frameInfo it was given.
			processor = new ImageProcessor(fakeDetector, frameInfo);
		}
		return retv;
	}

	/**
	 * Writes the region from settings and restarts streaming. Both results are ignored, so this
	 * always returns 0.
	 */
	private long setGeometry() 
	{
		setRegion((int) settings.xOffset, (int) settings.yOffset, settings.width, settings.height);
		return 0L;
	}

	/**
	 * A failed DeviceLink load maps to 2, and the default-table flag it sets is discarded.
	 */
	private long openSensor() 
	{
		deviceLink = new DeviceLink(this, deviceParams.configData, 4096);	
		boolean isLoadedDefTable[] = { false };
		return deviceLink.load(isLoadedDefTable, false) ? 0L : 2L;
	}

	private long buildFrameInfo() 
	{
		// data holds three bytes per frame pixel, so the default 260×300 frame gives 234000 bytes.
		int length = ImageProcessor.FrameInfo.headerSize() + (settings.frameSize * 3) - 1;
			
		frameInfo = new ImageProcessor.FrameInfo();
		frameInfo.data = new byte[settings.frameSize * 3];
		frameInfo.length = length;
		frameInfo.format = 2;
		frameInfo.exposure = lastExposure;
		frameInfo.levelCount = 0xb;
		
		// Samples every tenth table entry, from 0 to 100, for the eleven levels; levels must hold
		// at least eleven entries.
		for (int i = 0; i < frameInfo.levelCount; i++) 
		{
			frameInfo.levels[i] = brightnessTable[i * 10];
		}
		
		frameInfo.height = settings.frameHeight;
		frameInfo.width = settings.frameWidth;
		frameInfo.size = settings.frameSize;
		frameInfo.channels = 3;
		return 0L;
	}

	private void releaseBuffers()
	{
		if (settings != null)
		{
			settings.rawBuffer = null;
			settings.tempBuffer = null;		
			settings.imageBuffer = null;
		}
		System.gc();
	}

	/**
	 * Gains below 50 use brightnessTable[50], and other gains use their own entry. setBrightness
	 * first writes the gain's own entry, records it in settings.exposure and leaves settings.gain
	 * unchanged. writeExposure then force-writes the chosen value. So with gain 30 the registers
	 * end on entry 50 while settings.exposure holds entry 30.
	 */
	private long applyBrightness()
	{
		long val = 0L;
		int gain = settings.gain;
		if (gain < 50)
		{
			val = brightnessTable[50];
		}
		else
		{
			val = brightnessAt(gain);
		}
		setBrightness(gain, false);
		writeExposure(val, true);
		return 0L;
	}

	/**
	 * Each step runs only if every earlier one returned 0, and writeRegisterTable always returns
	 * 0. The result of applyBrightness is ignored.
	 */
	private long startSequence()
	{
		long retval = writeRegisterTable();
		
		if (retval == 0L)
		{
			retval = loadConfig(deviceParams);
		}
		
		if (retval == 0L)
		{	
			retval = openSensor();
			if (retval == 0L)
				retval = jniInitDevice(deviceLink.getConfigData(), settings.sensorType, settings.timeout, settings.flags, settings.gain, settings.exposure, settings.options,
					settings.xOffset, settings.yOffset, settings.imageSize, settings.width, settings.height,
					settings.frameSize, settings.frameWidth, settings.frameHeight, settings.marginX, settings.marginY);	
			if (retval == 0L)
			{
				// loadGeometry overwrites the width, height and offsets from the device config,
				// and setupSensor and setGeometry then use those values. setGeometry must come
				// after writeRegisterTable because the table also writes registers 0xf0 to 0xf4.
				loadGeometry(deviceLink.getConfig());
				handleConfig(deviceLink.getConfig());
			}
		}
		
		if (retval == 0L)
		{
			retval = setupSensor();
		}
		
		if (retval == 0L)
		{
			retval = setGeometry();
		}
		
		if (retval == 0L)
			onPostInit();
		
		if (retval == 0L)
			applyBrightness();
			
		return retval;
	}

	/**
	 * Builds the default state. Creating the fake detector creates its native object at once, and
	 * status starts at 0.
	 */
	private void initFields() 
	{
		deviceInfo = new DeviceInfo();
		deviceInfo.id = -1;
		
		settings = new ImageSettings();
		
		deviceParams = new DeviceParams();
		brightnessTable = new int[101];
		for (int i = 0; i < 101; i++)
		{
			brightnessTable[i] = 0;
		}
		
		cacheEnabled = true;
		isBusy = false;
		sensorMode = 7;
		sensorSubMode = 0;
		lastExposure = 0;
		
		fakeDetector = new FakeDetectFdu06();
		processor = null;
		sensorIndex = 1;
		
		ready = true;
		status = 0L;
		
		deviceLink = null;
		frameInfo = null;
	}

	/**
	 * The processor and the fake detector are released before their references are dropped, so
	 * their native side is freed. After this call the sensor cannot capture.
	 */
	private void releaseResources()
	{
		deviceInfo = null;	
		settings = null;
		deviceParams = null;
		brightnessTable = null;
		scratch = null;
		if (processor != null)
		{
			processor.release();
		}
		processor = null;
		
		if (fakeDetector != null)
			fakeDetector.terminate();
		
		fakeDetector = null;
		readChunk = null;
		System.gc();
	}

	/**
	 * Writes a fixed register sequence in order, ignores each result and always returns 0.
	 * Exposure writes later replace registers 0x30 and 0x31, and writeGeometry later replaces 0xf0
	 * to 0xf4.
	 */
	private long writeRegisterTable()
	{
		writeRegister( 0x04, 2 );
		writeRegister( 0x05, 7 );
		writeRegister( 0x11, 4 );
		writeRegister( 0x12, 10 );
		writeRegister( 0x13, 31 );
		writeRegister( 0x16, 137 );
		writeRegister( 0x1B, 144 );
		writeRegister( 0x1F, 82 );
		writeRegister( 0x22, 0 );
		writeRegister( 0x25, 0 );
		writeRegister( 0x30, 5 );
		writeRegister( 0x31, 20 );
		writeRegister( 0x32, 0 );
		writeRegister( 0x40, 0 );
		writeRegister( 0x43, 192 );
		writeRegister( 0x44, 72 );
		writeRegister( 0x45, 40 );
		writeRegister( 0x46, 8 );
		writeRegister( 0x47, 21 );
		writeRegister( 0x48, 30 );
		writeRegister( 0x49, 19 );
		writeRegister( 0x4a, 99 );
		writeRegister( 0x4b, 196 );
		writeRegister( 0x4c, 60 );
		writeRegister( 0x4e, 23 );
		writeRegister( 0x4f, 138 );
		writeRegister( 0x50, 148 );
		writeRegister( 0x5a, 0 );
		writeRegister( 0x60, 0 );
		writeRegister( 0x61, 8 );
		writeRegister( 0x62, 1 );
		writeRegister( 0x63, 127 );
		writeRegister( 0x64, 128 );
		writeRegister( 0x65, 208 );
		writeRegister( 0x66, 140 );
		writeRegister( 0x67, 200 );
		writeRegister( 0x68, 139 );
		writeRegister( 0x69, 138 );
		writeRegister( 0x6a, 115 );
		writeRegister( 0x6b, 144 );
		writeRegister( 0x6c, 112 );
		writeRegister( 0x6d, 136 );
		writeRegister( 0x6e, 119 );
		writeRegister( 0x6f, 70 );
		writeRegister( 0x70, 234 );
		writeRegister( 0x71, 96 );
		writeRegister( 0x72, 5 );
		writeRegister( 0x73, 2 );
		writeRegister( 0x74, 12 );
		writeRegister( 0x75, 15 );
		writeRegister( 0x76, 32 );
		writeRegister( 0x77, 183 );
		writeRegister( 0x78, 151 );
		writeRegister( 0x80, 143 );
		writeRegister( 0x81, 12 );
		writeRegister( 0x82, 58 );
		writeRegister( 0x83, 0 );
		writeRegister( 0x84, 80 );
		writeRegister( 0x86, 161 );
		writeRegister( 0x87, 4 );
		writeRegister( 0x88, 40 );
		writeRegister( 0x89, 15 );
		writeRegister( 0x92, 0 );
		writeRegister( 0x93, 16 );
		writeRegister( 0x94, 29 );
		writeRegister( 0x95, 64 );
		writeRegister( 0x96, 16 );
		writeRegister( 0x97, 29 );
		writeRegister( 0x98, 64 );
		writeRegister( 0x99, 36 );
		writeRegister( 0x9a, 80 );
		writeRegister( 0xa4, 221 );
		writeRegister( 0xa5, 221 );
		writeRegister( 0xa6, 221 );
		writeRegister( 0xa7, 220 );
		writeRegister( 0xa8, 186 );
		writeRegister( 0xa9, 0 );
		writeRegister( 0xaa, 0 );
		writeRegister( 0xab, 0 );
		writeRegister( 0xac, 0 );
		writeRegister( 0xad, 0 );
		writeRegister( 0xae, 0 );
		writeRegister( 0xaf, 152 );
		writeRegister( 0xb0, 144 );
		writeRegister( 0xb1, 0 );
		writeRegister( 0xb2, 4 );
		writeRegister( 0xb3, 12 );
		writeRegister( 0xb4, 34 );
		writeRegister( 0xb5, 66 );
		writeRegister( 0xb6, 93 );
		writeRegister( 0xb7, 114 );
		writeRegister( 0xb8, 134 );
		writeRegister( 0xb9, 151 );
		writeRegister( 0xba, 165 );
		writeRegister( 0xbb, 178 );
		writeRegister( 0xbc, 201 );
		writeRegister( 0xbd, 221 );
		writeRegister( 0xbe, 240 );
		writeRegister( 0xbf, 248 );
		writeRegister( 0xc0, 255 );
		writeRegister( 0xc1, 32 );
		writeRegister( 0xc2, 229 );
		writeRegister( 0xc3, 251 );
		writeRegister( 0xc4, 19 );
		writeRegister( 0xc5, 37 );
		writeRegister( 0xc6, 7 );
		writeRegister( 0xc7, 245 );
		writeRegister( 0xc8, 235 );
		writeRegister( 0xc9, 32 );
		writeRegister( 0xca, 192 );
		writeRegister( 0xcb, 8 );
		writeRegister( 0xcc, 8 );
		writeRegister( 0xcd, 5 );
		writeRegister( 0xce, 5 );
		writeRegister( 0xcf, 24 );
		writeRegister( 0xd0, 32 );
		writeRegister( 0xd1, 36 );
		writeRegister( 0xd2, 102 );
		writeRegister( 0xd3, 0 );
		writeRegister( 0xd4, 16 );
		writeRegister( 0xd5, 16 );
		writeRegister( 0xd6, 16 );
		writeRegister( 0xd7, 0 );
		writeRegister( 0xd8, 0 );
		writeRegister( 0xd9, 0 );
		writeRegister( 0xda, 0 );
		writeRegister( 0xdb, 255 );
		writeRegister( 0xdc, 10 );
		writeRegister( 0xdd, 255 );
		writeRegister( 0xde, 0 );
		writeRegister( 0xdf, 255 );
		writeRegister( 0xe0, 0 );
		writeRegister( 0xe1, 40 );
		writeRegister( 0xe2, 70 );
		writeRegister( 0xf0, 36 );
		writeRegister( 0xf1, 0 );
		writeRegister( 0xf2, 128 );
		writeRegister( 0xf3, 0 );
		writeRegister( 0xf4, 224 );
		writeRegister( 0x03, 5 );
		writeRegister( 0x7a, 144 );
		writeRegister( 0x7b, 176 );
		writeRegister( 0x7c, 128 );

		return 0L;
	}

	/**
	 * Looks up the exposure for gain in brightnessTable and applies it. With adjust set, a
	 * successful write also stores gain in settings.gain. setExposure ignores the -1 cache
	 * argument.
	 */
	@Override
	public long setBrightness(int gain, boolean adjust)
	{
		long value = brightnessAt(gain);
		long retval = setExposure(value, -1L);
		if (retval == 0L && adjust)
			settings.gain = gain;
		
		return retval;
	}

	@Override
	public long transfer(int offset, byte[] buffer, int length, boolean write) 
	{
		return transferMemory(offset, buffer, length, write);
	}

	/**
	 * If no USB handle exists, this returns 2. A failed USB open closes the device and returns the
	 * open code.
	 */
	@Override
	public long open(long handle)
	{	
		if (getUsb() != null)
		{	
			status = getUsb().open();
			if (status == 0L)
			{
				// Any other product is rejected with 0x3d and the handle is closed.
				if (getUsb().getDevice().getProductId() != 0x2201)
				{
					closeDevice();
					status = 0x3d;
					return status;
				}

				// Version and ids are read only after the product check has passed.
				deviceInfo.version = getVersion();
				deviceInfo.vendorId = getUsb().getDevice().getVendorId();
				deviceInfo.productId = getUsb().getDevice().getProductId();
				
				status = startSequence();
								
				try 
				{ 
					// Waits one second after setup before streaming. An interruption is printed
					// and startup continues.
					Thread.sleep(1000L); 
				} 
				catch (InterruptedException ex1) 
				{ 
					ex1.printStackTrace();
				}
				startCapture();
				
				if (status != 0L)
				{
					// The failure code is kept, since closeDevice sets status to its own result.
					long failure = status;
					closeDevice();
					status = failure;
					return status;
				}
			}
			else
			{
				long failure = status;
				closeDevice();
				status = failure;
				return status;
			}
			
			// A failed stream start on the open device triggers the register reload in reinitialize.
			if (startCapture() != 0L)
				reinitialize();

			// If reinitialize ran, its register writes have updated status, so the value returned
			// reflects the last of those writes.
			return status;
		}

		status = 2L;
		return status;
	}

	/**
	 * The cache argument is ignored. settings.exposure changes only when both register writes
	 * succeeded.
	 */
	@Override
	public long setExposure(long exposure, long cache) 
	{		
		long exp = prepareExposure(exposure);
		if (exp == 0L)
			settings.exposure = exposure;
		return exp;
	}

	/**
	 * Fills deviceParams from the current settings and a freshly filled descriptor.
	 * deviceParams.status is reset to 0 whatever applyDeviceConfig returns, and that result is
	 * what the method returns.
	 */
	@Override
	public long loadConfig(DeviceParams deviceParams) 
	{
		deviceParams.model = 957;
		deviceParams.channel = 0;
		deviceParams.imageWidth = settings.frameWidth;
		deviceParams.imageHeight = settings.frameHeight;
		deviceParams.flags = settings.flags;
		deviceParams.gain = settings.gain;
		deviceParams.options = settings.options;
		deviceParams.timeout = (int) settings.timeout;
		
		DeviceDescriptor descriptor = new DeviceDescriptor();
		fillDescriptor(descriptor);
		deviceParams.info = descriptor.info;
		
		long retv = applyDeviceConfig(deviceParams.configData);
		deviceParams.status = 0;
		return retv;
	}

	/**
	 * The processor's result is kept in status as well as returned.
	 */
	@Override
	public long capture(byte[] buf)
	{
		status = captureProcessed(buf, ready);
		return status;
	}

	@Override
	public long transferBuffer(byte[] buffer, int length, boolean write)
	{
		return transferMemory(0, buffer, length, write);
	}

	/**
	 * processor exists only after setupSensor has succeeded. begin and end bracket every process
	 * call.
	 */
	public long captureProcessed(byte[] buffer, boolean flag) 
	{
		processor.begin(sensorIndex, false);
		long retv = processor.process(buffer, sensorIndex, settings.gain, settings.exposure, true, cacheEnabled, flag);
		processor.end();
		return retv;
	}

	/**
	 * mode requests line capture in fetchImage, and a read failure becomes 52. Without flag, at
	 * most the smaller of imageSize and imageData.length raw bytes are copied and the full image
	 * size is reported. With flag, the image is converted natively and the frame size is reported
	 * (260×300 by default). width, height and modified are each optional.
	 */
	@Override
	public long getImageWithMode(byte[] imageData, boolean flag, boolean mode, int[] width, int[] height, boolean[] modified) 
	{
		int imageWidth;
		int imageHeight;
		
		if (imageData == null)
			return 3L;

		if (fetchImage(settings.imageBuffer, mode, false) != 0L)
		{
			return 52L;
		}

		if (!flag)
		{
			imageWidth = settings.width;
			imageHeight = settings.height;
			
			int dataSize = settings.imageSize;
			if (imageData.length < dataSize)
				dataSize = imageData.length;

			for (int i = 0; i < dataSize; i++)
				imageData[i] = settings.imageBuffer[i];
		} 
		else 
		{
			imageWidth = settings.frameWidth;
			imageHeight = settings.frameHeight;
			modifyImage(settings.imageBuffer, imageData);
		}

		if (width != null)
			width[0] = imageWidth;
		if (height != null)
			height[0] = imageHeight;
		if (modified != null)
			modified[0] = flag;
		return 0L;
	}

	@Override
	public long getImage(byte[] imageData, boolean flag, int[] width, int[] height, boolean[] modified) 
	{
		return getImageWithMode(imageData, flag, false, width, height, modified);
	}

	/**
	 * Code 0 sets the sensor index. Codes 1, 7, 8 and 20 are accepted and do nothing, and 5 sets
	 * ready. Code 119 reloads the registers but still reports 3. Codes 2 to 4 leave 4, and every
	 * other code gives 3. The result goes only to status.
	 */
	@Override
	public void setParameter(byte name, byte value) 
	{
		long rv = 4L;
		
		switch (name) 
		{
		case 0:
			rv = setSensorIndex(value);
			break;
		case 1:
			rv = 0L;
			break;
		case 2:
		case 3:
		case 4:
			break;
		case 5:
			ready = (value != 0);
			rv = 0L;
			break;
		case 7:
		case 8:
		case 20:
			rv = 0L;
			break;
		case 119:
			reinitialize();
			rv = 3L;
			break;
		default:
			rv = 3L;
		}
		
		status = rv;
	}

	/**
	 * Writes the region registers and then restarts streaming, ignoring the result.
	 */
	public void setRegion(int offsetX, int offsetY, int width, int height)
	{
		writeGeometry(offsetX, offsetY, width, height);
		startCapture();
	}

	@Override
	public long terminate() 
	{
		closeDevice();
		// release the image buffers, then the remaining members and the fake detector
		releaseBuffers();
		releaseResources();
		// commandParam and readChunk are null after this, so no register write or image read may
		// follow terminate.
		commandParam = null;
		readChunk = null;
		return jniIsensor_Terminate();
	}

	/**
	 * Values above 9 become 9, so 12 gives 9; smaller values, including negatives, pass through
	 * unchanged.
	 */
	public long setSensorIndex(int index)
	{		
		sensorIndex = index > 9 ? 9 : index;
		return 0L;
	}

	/**
	 * Moves length bytes in control transfers of at most 4096 bytes, addressed from addr + 8192;
	 * for example length 10000 gives 4096, 4096 and 1808 at offsets 0, 4096 and 8192. 0xc0 is a vendor
	 * device-to-host request, and any failed transfer returns 51.
	 */
	public long transferMemory(int addr, byte[] buffer, int length, boolean write) 
	{
		int currloc = 0;
		int offset = 0;
		int loopSize = length;
		boolean done = false;
		
		while (!done) 
		{
			int requestType = write ? 0x40 : 0xc0;
			int index = offset + addr + 8192;
			int value;
			
			if (loopSize > 4096) 
			{
				value = 4096;
				offset += 4096;
				loopSize -= 4096;
			} 
			else
			{
				value = loopSize;
				offset += value;
				done = true;
			}
			
			byte[] chunk = new byte[value];
			// A write sends the caller's bytes.
			if (write)
				System.arraycopy(buffer, currloc, chunk, 0, value);

			status = getUsb().controlTransfer(requestType, 8, 0, index, chunk, value);
			
			if (status != 0L) 
				return 51L;
			
			// The chunk is copied back into buffer at currloc after every successful transfer; for
			// a read, this is where the device data lands. status keeps the raw transfer result
			// even when 51 is returned.
			for (int i = 0; i < value; i++)
				buffer[currloc + i] = chunk[i];
			
			currloc += value;
		}
		
		return 0L;
	}

	/**
	 * Any nonzero status-read result becomes 2. flag must not be null when the device reports 0 or
	 * 1.
	 */
	@Override
	public long getStatus(boolean[] flag) 
	{
		return readStatus(flag) != 0L ? 2L : 0L;
	}

	/**
	 * The height is padded by 2 and capped at 480: 300 becomes 302, and 480 would be 482 and
	 * becomes 480.
	 */
	void writeGeometry(int xOffset, int yOffset, int width, int height)
	{
		int roiHeight = height + 2;
		if (roiHeight > 480)
			roiHeight = 480;
		
		// register 0xf0 holds the high bits of the region values
		byte x_data = 0;
		// Register 0xf0 gets bit 8 of the height at bit 2, bit 8 of y at bit 3, bits 8 and 9 of
		// the width at bits 4 and 5, and bits 8 and 9 of x at bits 6 and 7. For example, width 640
		// (0x280) gives 0x20 here and 0x80 in 0xf2, and height 480 (0x1E0) gives 0x04 here and
		// 0xE0 in 0xf4.
		byte ROI_height_data = (byte) ((roiHeight & 0x01FF) >> 8 << 2);
		byte ROI_width_data = (byte) ((width & 0x03FF) >> 8 << 4);
		byte ROI_x_data = (byte) ((xOffset & 0x03FF) >> 8 << 6);
		byte ROI_y_data = (byte) ((yOffset & 0x01FF) >> 8 << 3);
		
		x_data = (byte) (ROI_height_data | ROI_width_data | ROI_x_data | ROI_y_data);
		
		writeRegister(0xf0, x_data);
		writeRegister(0xf1, (xOffset & 0x00FF));
		writeRegister(0xf2, (width & 0x00FF));
		writeRegister(0xf3, (yOffset & 0x00FF));
		writeRegister(0xf4, (roiHeight & 0x00FF));
	}

	/**
	 * Deactivates the sensor and closes USB; without a handle the result is 2. Either way status
	 * is overwritten.
	 */
	@Override
	public long closeDevice() 
	{
		long retval;
		
		if (getUsb() == null)
		{
			retval = 2L;
		}
		else
		{		
			setActive(false);
			getUsb().close();
			retval = 0L;
		}
		
		status = retval;
		return retval;
	}

	@Override
	public long startCapture()
	{
		return enableStream();
	}

	/**
	 * Uses only the low 16 bits of exposure: for 0x1234, 0x12 goes to 0x30 and 0x34 to 0x31. The
	 * second write is skipped if the first fails.
	 */
	@Override
	protected long writeExposureRegisters(long exposure)
	{
		byte exposureByte;
		int exposureMode;
		long result;
		exposureMode = (int)(exposure & 0xffffL);
		exposureByte = (byte)(exposureMode >> 8);
		result = writeRegister(0x30, exposureByte);
		
		if (result != 0L)
			return result;
		
		exposureByte = (byte)(exposure & 0xffL);
		result = writeRegister(0x31, exposureByte);
		
		return result;		
	}

	/**
	 * Sends vendor request 3 for line capture or 1 otherwise, with no data stage; any failure
	 * becomes 2.
	 */
	protected long setCaptureMode(boolean lineCapture) 
	{
		int captureMode = lineCapture ? 3 : 1;
		if (getUsb().controlTransfer(0x40, captureMode, 0, 0, null, 0) != 0L) 
		{
			return 2L;
		} 
		return 0L;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * The result of the config-mode request is ignored. The geometry write follows the register
	 * table because the table also writes the region registers, and it restarts streaming.
	 */
	@Override
	public long reinitialize() 
	{	
		setConfigMode();
		writeRegisterTable();
		return setGeometry();
	}

	/**
	 * Runs as a field initializer, before initFields.
	 */
	public long createNative()
	{
		return jniIsensor_Create();
	}

	/**
	 * Runs in startSequence after the geometry has been written and before the brightness is
	 * applied.
	 */
	void onPostInit()
	{
	}

	/**
	 * Sends vendor request 5 with wValue 1. Any failure becomes 51, and success returns 0.
	 */
	public long enableStream() 
	{
		long retv = getUsb().controlTransfer(0x40, 0x05, 1, 0, null, 0);
		
		if (retv != 0L) 
		{
			return 51L;
		}

		return retv;
	}
}
