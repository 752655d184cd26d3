/*
 * Drives a USB image sensor through vendor control transfers, bulk reads and native helpers from
 * the jnisgfdu07 library. open accepts only product ID 8707, then initSensor runs register setup,
 * configuration, calibration loading, native device init, window placement, table building and
 * default exposure and gain, each step only when the previous one returned 0. A frame is read by
 * choosing a capture mode, bulk-reading raw bytes into the shared FrameConfig buffers, converting
 * them natively and mirroring each row, then copying or natively processing the result. Brightness
 * levels 0..100 index a 101-entry exposure table, and exposures above entry 60 are capped and
 * offset by a gain from a 60-entry table. terminate closes the USB connection, drops buffers and
 * helpers, and ends the native object.
 */
package ValdaTor.Driver;

public class Fdu07ISensor extends SensorBase
{

    /**
     * Capped at 9 by setSensitivity, and passed to the fake-detection setup and to every
     * ImageCapture call.
     */
    private int sensitivity;
    /**
     * Created once by setupDevice after every earlier setup step succeeds; getImageSmart
     * dereferences it, so capture needs a successful open first.
     */
    private ImageCapture imageCapture;
    /**
     * Set by setParameter 6 and reported by getFlag.
     */
    private boolean autoOn;
    /**
     * Set by setParameter 5 and passed by capture as the smart flag of getImageSmart.
     */
    private boolean smartCapture;
    /**
     * Created by loadCalibration; its parameters supply the starting gain, the exposure limit and
     * the raw window.
     */
    SensorCalibration calibration;
    /**
     * Lower end of gainTable; setupDevice replaces it with the calibrated gain before the table is
     * built.
     */
    private byte gainMin;
    private byte gainMax;
    /**
     * Filled by buildGainTable and read by setExposure(long, long) when a request exceeds the
     * exposure cap.
     */
    byte gainTable[];
    /**
     * When false, setExposure(long, long) writes the requested exposure unchanged and leaves the
     * gain alone.
     */
    private boolean useGainTable;
    /**
     * Built by initializeCapture before setupDevice constructs imageCapture, which receives it.
     */
    ImageCapture.CaptureParams captureParams;
    private boolean spareFlag;
    /**
     * Holds the identifiers read in open; deviceVersion picks how loadBrightnessTable gets the
     * frame time and which path setExposure(long, boolean) takes.
     */
    private FrameInfo frameInfo;
    private boolean captureFlag;
    private boolean enabled;
    /**
     * Current frame settings and buffers, shared by the capture, read and processing paths;
     * setConfig copies new values into it rather than replacing it.
     */
    private FrameConfig config;
    private boolean started;
    /**
     * Filled by loadConfig; its configData goes to SensorCalibration and to the fake-detection
     * setup.
     */
    DeviceParams deviceInfo;
    byte statusBytes[];
    /**
     * Indexed by brightness level, so entries 0..100; all zero until loadBrightnessTable copies
     * the native range in.
     */
    private int exposureTable[];
    /**
     * Milliseconds per frame, either measured or the fixed 60, stored into captureParams.
     */
    private long frameTime;
    private FakeDetectFdu07 fakeDetect;
    /**
     * createNative calls a native method, so the static block must already have loaded the
     * library; field initializers run before the constructor body, so this handle exists before
     * initFields.
     */
    public long nativeHandle = createNative();
    /**
     * brightnessType and brightnessIndex are the first two arguments of both native brightness
     * utilities and of the fake-detection setup.
     */
    private int brightnessType;
    private int brightnessIndex;
    /**
     * Its value is passed as the third controlTransfer argument of every register write.
     */
    TimingConfig timing;
    /**
     * chunkSize is the piece size for bulk reads; 614400 raw bytes come in 8 reads of 76800.
     */
    BufferConfig bufferConfig;

    static 
    {
        // Runs before any instance exists, so every native method and the nativeHandle initializer
        // can resolve.
        System.loadLibrary("jnisgfdu07");
    }

    /**
     * Raw fields describe the full sensor frame, image fields the processed output; each size is
     * width times height.
     */
    private class FrameConfig
    {
        int mode;
        long resolution;
        int contrast;
        int brightness;
        long exposure;
        int gain;
        long windowX;
        long windowY;
        int rawSize;
        int rawWidth;
        int rawHeight;
        byte rawBuffer[];
        int imageSize;
        int imageWidth;
        int imageHeight;
        byte imageBuffer[];
        byte workBuffer[];
        int initOptionA;
        int initOptionB;

        private FrameConfig()
        {
        }
    }

    private class FrameInfo
    {

        long vendorId;
        long productId;
        long deviceVersion;
        int index;
        byte data[];

        private FrameInfo()
        {
            data = new byte[16];
        }

    }

    private class TimingConfig
    {

        int value;

        private TimingConfig()
        {
        }
    }

    private class BufferConfig
    {

        int chunkSize;

        private BufferConfig()
        {
        }
    }

    /**
     * initFields must come first because setConfig writes into the config object it creates. The
     * defaults give a 1280x480 raw frame (614400 bytes) and a 252x330 image (83160 bytes).
     */
    public Fdu07ISensor()
    {
        initFields();
        brightnessType = 8;
        // Overrides the 0 that initFields sets, so the native brightness utilities receive index
        // 6.
        brightnessIndex = 6;
        timing = new TimingConfig();
        timing.value = 55;
        bufferConfig = new BufferConfig();
        bufferConfig.chunkSize = 76800;
        FrameConfig defaults = new FrameConfig();
        defaults.brightness = 50;
        defaults.contrast = 0;
        defaults.gain = 72;
        defaults.resolution = 500L;
        defaults.rawBuffer = null;
        defaults.imageBuffer = null;
        defaults.rawWidth = 1280;
        defaults.rawHeight = 480;
        defaults.imageWidth = 252;
        defaults.imageHeight = 330;
        setConfig(defaults);
        captureEnabled = true;
    }

    /**
     * Writes a fixed register sequence in the order shown, then sets the full 1280x480 window,
     * which also restarts streaming. Write results are not checked and the method returns 0.
     */
    private long initSensorRegisters()
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "vxdInitSensorReg()");
        writeRegister(242, 0);
        writeRegister(246, 0);
        writeRegister(252, 4);
        writeRegister(247, 1);
        writeRegister(248, 5);
        writeRegister(249, 0);
        writeRegister(250, 128);
        writeRegister(252, 14);
        writeRegister(254, 0);
        writeRegister(3, 5);
        writeRegister(4, 52);
        writeRegister(13, 2);
        writeRegister(14, 212);
        writeRegister(15, 5);
        writeRegister(16, 8);
        writeRegister(24, 2);
        writeRegister(25, 8);
        writeRegister(30, 80);
        writeRegister(31, 128);
        writeRegister(33, 48);
        writeRegister(35, 248);
        writeRegister(37, 16);
        writeRegister(40, 32);
        writeRegister(60, 16);
        writeRegister(61, 14);
        writeRegister(204, 142);
        writeRegister(205, 152);
        writeRegister(207, 112);
        writeRegister(208, 171);
        writeRegister(209, 197);
        writeRegister(216, 60);
        writeRegister(217, 122);
        writeRegister(218, 18);
        writeRegister(219, 80);
        writeRegister(227, 96);
        writeRegister(228, 120);
        writeRegister(254, 1);
        writeRegister(227, 1);
        writeRegister(230, 16);
        writeRegister(128, 80);
        writeRegister(136, 35);
        writeRegister(146, 2);
        writeRegister(148, 3);
        writeRegister(149, 2);
        writeRegister(150, 208);
        writeRegister(151, 5);
        writeRegister(152, 0);
        writeRegister(64, 34);
        writeRegister(67, 3);
        writeRegister(79, 0);
        writeRegister(96, 0);
        writeRegister(97, 128);
        writeRegister(176, 72);
        writeRegister(182, 0);
        writeRegister(254, 2);
        writeRegister(1, 0);
        writeRegister(2, 1);
        writeRegister(3, 2);
        writeRegister(4, 3);
        writeRegister(5, 4);
        writeRegister(6, 5);
        writeRegister(7, 6);
        writeRegister(8, 14);
        writeRegister(9, 22);
        writeRegister(10, 30);
        writeRegister(11, 54);
        writeRegister(12, 62);
        writeRegister(13, 86);
        writeRegister(179, 17);
        writeRegister(180, 34);
        writeRegister(181, 84);
        writeRegister(182, 184);
        writeRegister(183, 96);
        writeRegister(186, 192);
        writeRegister(192, 32);
        writeRegister(193, 45);
        writeRegister(194, 64);
        writeRegister(195, 91);
        writeRegister(196, 128);
        writeRegister(197, 181);
        writeRegister(198, 0);
        writeRegister(199, 106);
        writeRegister(201, 212);
        writeRegister(203, 168);
        writeRegister(205, 80);
        writeRegister(207, 161);
        writeRegister(88, 0);
        writeRegister(90, 4);
        writeRegister(254, 4);
        writeRegister(129, 138);
        writeRegister(254, 3);
        writeRegister(16, 17);
        writeRegister(21, 0);
        writeRegister(64, 1);
        writeRegister(242, 15);
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "vxdInitSensorReg() before SetFrameWindowPos");
        setWindowPos(0, 0, 1280, 480);
        return 0L;
    }

    /**
     * Any nonzero result from the control transfer is reported as 2.
     */
    private long resetDevice()
    {
        if(getUsb().controlTransfer(64, 20, 0, 0, null, 0) != 0L)
            return 2L;
        else
            return 0L;
    }

    /**
     * Works on the array it is given, using the raw width and height.
     */
    private native void Bayer2GrayConvertGreen(int width, int height, byte image[]);

    /**
     * Applies the native default exposure, obtains a frame time, then asks the native code for the
     * 101 exposures of brightness levels 0..100.
     */
    private long loadBrightnessTable(int type, int index)
    {
        long frameTimes[] = {0L};
        int range[] = new int[101];
        long result = applyExposure(jniBrightnessUtilGetDefaultExposure(type, index));
        if(result == 0L)
        {
            // Masks bits 12..15 of the device version; 0x3105 matches and uses the fixed 60 ms,
            // while 8707 (0x2203) does not and measures a frame.
            if((frameInfo.deviceVersion & 0xf000L) == 12288L)
            {
                frameTimes[0] = 60L;
            } else
            {
                result = measureFrameTime(frameTimes);
            }
        }
        if(result == 0L)
        {
            short limit = calibration.getParams().exposureLimit;
            // Limits above 2500 become 500, so 3000 gives 500 while 2000 stays 2000.
            short exposureLimit = limit > 2500 ? (short)500 : limit;
            if(jniBrightnessUtilGetBrightnessRange(type, index, (int)frameTimes[0], exposureLimit, range))
            {
                for(int level = 0; level <= 100; level++)
                {
                    exposureTable[level] = range[level];
                }

            } else
            {
                // A false return from the native range call is reported as 3 and leaves
                // exposureTable unchanged.
                result = 3L;
            }
        }
        // Stored even when a step failed, so frameTime may then hold 0 or a partial measurement.
        frameTime = frameTimes[0];
        return result;
    }

    /**
     * Writes the high then the low byte of the exposure's low 16 bits to registers 48 and 49; 1000
     * (0x03E8) sends 3 and then 232. The low byte is skipped if the high-byte write fails.
     */
    private long setExposure(long exposure, boolean direct)
    {
        if(!direct && frameInfo.deviceVersion >= 8707L)
            return writeExposureRegisters(exposure);
        long result = writeRegister(48, (byte)((0xffffL & exposure) >> 8));
        return result == 0L ? writeRegister(49, (byte)(exposure & 0xffL)) : result;
    }

    /**
     * Copies every scalar field, then recomputes imageSize and rawSize from the dimensions, so the
     * sizes in frameConfig are ignored, and allocates fresh zeroed buffers. A null argument
     * returns 3 and changes nothing.
     */
    private long setConfig(FrameConfig frameConfig)
    {
        long result;
        if(frameConfig == null)
        {
            result = 3L;
        } else
        {
            config.mode = frameConfig.mode;
            config.resolution = frameConfig.resolution;
            config.contrast = frameConfig.contrast;
            config.brightness = frameConfig.brightness;
            config.exposure = frameConfig.exposure;
            config.gain = frameConfig.gain;
            config.windowX = frameConfig.windowX;
            config.windowY = frameConfig.windowY;
            config.rawSize = frameConfig.rawSize;
            config.rawWidth = frameConfig.rawWidth;
            config.rawHeight = frameConfig.rawHeight;
            config.imageSize = frameConfig.imageSize;
            config.imageWidth = frameConfig.imageWidth;
            config.imageHeight = frameConfig.imageHeight;
            config.initOptionA = frameConfig.initOptionA;
            config.initOptionB = frameConfig.initOptionB;
            int size = config.imageWidth * config.imageHeight;
            config.imageSize = size;
            config.imageBuffer = new byte[size];
            config.workBuffer = new byte[size];
            config.rawBuffer = new byte[config.rawSize = config.rawWidth * config.rawHeight];
            result = 0L;
        }
        return result;
    }

    /**
     * Reads length bytes in pieces of chunkSize, shrinking the last piece to what remains. A
     * negative count returns 53; a short read advances by the bytes received, and a zero count
     * retries the same piece. buffer must hold length bytes.
     */
    private long bulkRead(byte buffer[], int length, int chunkSize)
    {
        byte chunk[] = new byte[chunkSize];
        int offset = 0;
        int count;
        for(; length > 0; length -= count)
        {
            if(length < chunkSize)
                chunkSize = length;
            count = (int)getUsb().bulkRead(chunkSize, chunk);
            if(count < 0)
            {
                return 53L;
            }
            for(int i = 0; i < count; i++)
            {
                buffer[offset + i] = chunk[i];
            }

            offset += count;
        }
        return 0L;
    }

    /**
     * Gray conversion runs only when the read returns 0, so a failed read leaves the raw bytes as
     * received.
     */
    private long captureFrame(byte buffer[], long size, boolean smart)
    {
        setCapturing(true);
        long result = readFrameData(buffer, size, smart);
        setCapturing(false);
        if(result == 0L)
        {
            Bayer2GrayConvertGreen(config.rawWidth, config.rawHeight, buffer);
        }
        return result;
    }

    private long readImage(byte buffer[], boolean dump, boolean modify)
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "ReadImage() dump=" + dump);
        int i = 0;
        // The frame is read into the raw buffer, mirrored, and then either processed natively into
        // buffer or copied. A plain copy needs buffer to hold rawSize bytes.
        long result = captureFrame(config.rawBuffer, config.rawSize, dump);
        if(result == 0L)
        {
            flipRows(config.rawWidth, config.rawHeight, config.rawBuffer);
            if(modify)
            {
                jniDoModify(config.rawBuffer, buffer);
            } else
            {
                for(; i < config.rawSize; i++)
                {
                    buffer[i] = config.rawBuffer[i];
                }

            }
        }
        return result;
    }

    /**
     * The native call decides the output size; callers supply an output buffer for the processed
     * image.
     */
    private long modifyImage(byte raw[], byte output[])
    {
        return jniDoModify(raw, output);
    }

    // Reads one frame and reports how long the transfer took in milliseconds
    private long measureFrameTime(long frameTimes[])
    {
        // A null array returns 3 before any transfer.
        if(frameTimes == null)
        {
            return 3L;
        }
        // Streaming is enabled twice before timing starts. The measured time also covers the mode
        // switch and finishRead inside readFrameData.
        startCapture();
        startCapture();
        long start = System.currentTimeMillis();
        long result = readFrameData(config.rawBuffer, config.rawSize, false);
        long elapsed = System.currentTimeMillis() - start;
        if(fakeDetect != null)
        {
            // The line-check result is not used here; the call only passes the freshly read frame
            // to the detector.
            fakeDetect.IsLinedImage(config.rawWidth, config.rawHeight, config.rawBuffer);
        }
        // Written even when the read failed.
        frameTimes[0] = elapsed;
        return result;
    }

    private void applyCalibration(SensorCalibration.CalibrationParams calibrationParams)
    {
    }

    private long writeRegister(int register, int value)
    {
        // status reads 2 until the transfer returns. Only the low 8 bits of the value are
        // sent, as a single byte.
        status = 2L;
        byte data[] = new byte[4];
        data[0] = (byte)value;
        // The result is also left in status, so after a sequence of writes status reflects the
        // last one.
        status = getUsb().controlTransfer(64, 34, timing.value, register, data, 1);
        return status;
    }

    private long setGain(int gain, boolean flag)
    {
        // Forwards to setGainRegisters; flag has no effect on the writes.
        return setGainRegisters(gain);
    }

    /**
     * Rounds the byte count up to a multiple of 512 before the bulk read, so the buffer must hold
     * the rounded length. For example, 83160 becomes 83456, while the 1280x480 raw size of 614400
     * is already a multiple and is read unchanged. finishRead runs even when the read fails, and
     * its error takes precedence over the read's.
     */
    private long readFrameData(byte buffer[], long size, boolean smart)
    {
        long rounded = size + 511L;
        int chunk = bufferConfig.chunkSize;
        // A null buffer returns 3 before the capture mode is changed.
        if(buffer == null)
            return 3L;
        long result = setSmartMode(smart);
        if(result != 0L)
            return result;
        long readResult = bulkRead(buffer, (int)(rounded - rounded % 512L), bufferConfig.chunkSize);
        long finishResult = finishRead();
        if(finishResult != 0L)
            return finishResult;
        else
            return readResult;
    }

    private void applyFrameInfo(SensorCalibration.CalibrationParams calibrationParams)
    {
        // Overwrites the window and raw dimensions with the calibrated ones without reallocating
        // rawBuffer, so rawBuffer must still hold the new rawSize rounded up to 512.
        SensorCalibration.WindowInfo window = calibrationParams.window;
        config.windowX = window.x;
        config.windowY = window.y;
        config.rawWidth = window.width;
        config.rawHeight = window.height;
        config.rawSize = config.rawWidth * config.rawHeight;
    }

    private long queryStatus(boolean ready[])
    {
        byte data[] = new byte[4];
        // Request type 192 is a device-to-host vendor request reading 4 bytes; only the first is
        // examined. ready must be a non-null array.
        status = getUsb().controlTransfer(192, 22, 0, 0, data, 4);
        // ready[0] is changed only for status bytes 0 and 1, and any other value leaves it as it
        // was.
        if(data[0] == 0)
            ready[0] = true;
        else
        if(data[0] == 1)
            ready[0] = false;
        return status;
    }

    private long getExposureFromTable(int brightness)
    {
        // brightness must be 0..100.
        return exposureTable[brightness];
    }

    private long setGainRegisters(int gain)
    {
        // The gain goes to register 50 first, then through the two-row table below.
        byte value = (byte)(gain & 0xff);
        long result = writeRegister(50, value);
        byte registers[][] = new byte[2][2];
        // Stored as signed bytes and masked with 0xff when sent, so -2 addresses register 254 and
        // -80 register 176.
        registers[0][0] = -2;
        registers[0][1] = 1;
        registers[1][0] = -80;
        registers[1][1] = value;
        // The table holds 4 bytes, so rows is 4 / (2 × RegisterTable.entrySize): 2 rows when
        // entrySize is 1, 1 row when it is 2. The register 50 result is replaced by the loop's
        // result whenever a row runs.
        int rows = registers.length * registers[0].length / (RegisterTable.entrySize * 2);
        for(int i = 0; i < rows; i++)
        {
            result = writeRegister(registers[i][0] & 0xff, registers[i][1]);
            if(result != 0L)
                break;
        }

        return result;
    }

    /**
     * setExposureValue and applyExposure both end in writeExposureRegisters.
     */
    private long setExposureValue(long exposure)
    {
        return applyExposure(exposure);
    }

    private long applyExposure(long exposure)
    {
        return writeExposureRegisters(exposure);
    }

    /**
     * Fills range with 101 values, one per brightness level.
     */
    private native boolean jniBrightnessUtilGetBrightnessRange(int type, int index, int frameTime, int exposureLimit, int range[]);

    private native long jniBrightnessUtilGetDefaultExposure(int type, int index);

    private native long jniDoModify(byte raw[], byte output[]);

    /**
     * Receives the calibration bytes and every FrameConfig setting as they stand before
     * applyFrameInfo applies the calibrated window.
     */
    private native long jniInitDevice(byte calibration[], int mode, long resolution, int contrast, int brightness, long exposure, int gain, long windowX, 
            long windowY, int rawSize, int rawWidth, int rawHeight, int imageSize, int imageWidth, int imageHeight, 
            int optionA, int optionB);

    private native long jniIsensor_Create();

    private native long jniIsensor_Terminate();

    /**
     * The order matters: the calibrated gain sets gainMin before buildGainTable, so the table
     * spans it up to gainMax; initializeCapture needs exposureTable and frameTime from
     * loadBrightnessTable; ImageCapture needs captureParams from initializeCapture. An existing
     * imageCapture is kept on a repeated setup.
     */
    private long setupDevice()
    {
        config.gain = calibration.getParams().gain;
        gainMin = (byte)calibration.getParams().gain;
        buildGainTable();
        long result = loadBrightnessTable(brightnessType, brightnessIndex);
        if(result == 0L)
        {
            result = fakeDetect.initialize(this, brightnessType, brightnessIndex, config.imageWidth, config.imageHeight, sensitivity, deviceInfo.configData, false);
        }
        if(result == 0L)
        {
            result = initializeCapture();
        }
        if(result == 0L && imageCapture == null)
        {
            imageCapture = new ImageCapture(fakeDetect, captureParams);
        }
        return result;
    }

    private long applyWindow()
    {
        // setWindowPos mirrors x before writing; this method always returns 0.
        setWindowPos((int)config.windowX, (int)config.windowY, config.rawWidth, config.rawHeight);
        return 0L;
    }

    private long initRegisters()
    {
        return initSensorRegisters();
    }

    /**
     * Returns 0 when calibration.load reports success and 2 otherwise.
     */
    private long loadCalibration()
    {
        calibration = new SensorCalibration(this, deviceInfo.configData);
        boolean loaded[] = {false};
        return calibration.load(loaded) ? 0L : 2L;
    }

    // Fills the gain table from gainMax down to gainMin in 60 steps
    private void buildGainTable()
    {
        // With gainMin 72 and gainMax 96 the step is 0.4: index 59 gets 72.4, cast to 72; index 30
        // gets 84; index 0 gets 96. Entries therefore rise as the index falls, and index 0 holds
        // gainMax.
        float step = ((float)gainMax - gainMin) / 60.0F;
        int index = 59;
        int count = 1;
        while(index >= 0)
        {
            gainTable[index] = (byte)(gainMin + count * step);
            index--;
            count++;
        }
    }

    private long initializeCapture()
    {
        // The buffer holds three images; with the default 83160-byte image it is 249480 bytes.
        int total = ImageCapture.CaptureParams.baseSize() + config.imageSize * 3 - 1;
        captureParams = new ImageCapture.CaptureParams();
        captureParams.buffer = new byte[config.imageSize * 3];
        captureParams.totalSize = total;
        captureParams.type = 2;
        captureParams.frameTime = frameTime;
        captureParams.count = 11;
        // Samples every tenth brightness level, 0, 10, ... 100, giving 11 exposures and staying
        // within the 101-entry table.
        for(int i = 0; i < captureParams.count; i++)
        {
            captureParams.exposures[i] = exposureTable[i * 10];
        }

        captureParams.height = config.imageHeight;
        captureParams.width = config.imageWidth;
        captureParams.size = config.imageSize;
        captureParams.frames = 3;
        return 0L;
    }

    /**
     * Drops the buffer references and requests garbage collection; config itself stays.
     */
    private void releaseBufWaitPoll()
    {
        if(config != null)
        {
            config.workBuffer = null;
            config.imageBuffer = null;
            config.rawBuffer = null;
        }
        System.gc();
    }

    private long applyDefaults()
    {
        int brightness = config.brightness;
        // Brightness below 50 uses the level-50 exposure, so brightness 30 writes
        // exposureTable[50]; 50 and above use their own entry.
        long exposure = brightness < 50 ? exposureTable[50] : exposureTable[brightness];
        int gain = config.gain;
        // setBrightness may change the gain through setExposure. The configured gain and
        // exposure are therefore rewritten directly afterwards, with direct true forcing the
        // register 48/49 path.
        setBrightness(brightness, false);
        setLevel(gain);
        setExposure(exposure, true);
        setGain(gain, true);
        return 0L;
    }

    private long initSensor()
    {
        long result = initRegisters();
        if(result == 0L)
        {
            result = loadConfig(deviceInfo);
        }
        if(result == 0L)
        {
            result = loadCalibration();
            // getData is called whether or not load succeeded; the native init runs only after
            // success.
            byte calibrationData[] = calibration.getData();
            if(result == 0L)
                result = jniInitDevice(calibrationData, config.mode, config.resolution, config.contrast, config.brightness, config.exposure, config.gain, config.windowX, config.windowY, config.rawSize, config.rawWidth, config.rawHeight, config.imageSize, config.imageWidth, config.imageHeight, config.initOptionA, config.initOptionB);
            if(result == 0L)
            {
                applyFrameInfo(calibration.getParams());
                applyCalibration(calibration.getParams());
            }
        }
        if(result == 0L)
        {
            result = applyWindow();
        }
        if(result == 0L)
        {
            result = setupDevice();
        }
        if(result == 0L)
        {
            // Reached only when every earlier step returned 0; applyDefaults runs after it and its
            // result does not change the return.
            resetVars();
        }
        if(result == 0L)
        {
            applyDefaults();
        }
        return result;
    }

    private void initFields()
    {
        // Index -1 marks that no frame has been recorded.
        frameInfo = new FrameInfo();
        frameInfo.index = -1;
        config = new FrameConfig();
        deviceInfo = new DeviceParams();
        statusBytes = new byte[4];
        for(int i = 0; i < 4; i++)
        {
            statusBytes[i] = 0;
        }

        exposureTable = new int[101];
        for(int i = 0; i < 101; i++)
        {
            exposureTable[i] = 0;
        }

        // Sixty gain steps, matching the 60-entry scan in setExposure.
        gainTable = new byte[60];
        // These are the defaults used until open and the setters change them; the constructor then
        // replaces brightnessIndex and the window settings.
        captureFlag = true;
        enabled = true;
        started = false;
        brightnessType = 8;
        brightnessIndex = 0;
        frameTime = 0L;
        fakeDetect = new FakeDetectFdu07();
        imageCapture = null;
        sensitivity = 1;
        autoOn = false;
        smartCapture = true;
        status = 0L;
        calibration = null;
        useGainTable = true;
        gainMin = 72;
        gainMax = 96;
        spareFlag = true;
        captureParams = null;
        bufferConfig = new BufferConfig();
        bufferConfig.chunkSize = 76800;
    }

    /**
     * Releases imageCapture and terminates fakeDetect before dropping them. Afterwards config,
     * frameInfo and the tables are null, so any capture or setter call would fail.
     */
    private void releaseResources()
    {
        frameInfo = null;
        config = null;
        deviceInfo = null;
        statusBytes = null;
        exposureTable = null;
        gainTable = null;
        if(imageCapture != null)
        {
            imageCapture.release();
        }
        imageCapture = null;
        if(fakeDetect != null)
        {
            fakeDetect.terminate();
        }
        fakeDetect = null;
        bufferConfig = null;
        System.gc();
    }

    // Mirrors every row of the image horizontally
    int flipRows(int width, int height, byte image[])
    {
        // A null image returns -1. The copy is needed because reading from image while writing it
        // would overwrite pixels not yet moved. A row [a b c d] becomes [d c b a]; image must hold
        // width × height bytes.
        if(image == null)
        {
            return -1;
        }
        int size = width * height;
        byte copy[] = new byte[size];
        for(int i = 0; i < size; i++)
        {
            copy[i] = image[i];
        }

        for(int row = 0; row < height; row++)
        {
            for(int column = 0; column < width; column++)
            {
                int rowStart = row * width;
                image[rowStart + column] = copy[rowStart + width - column - 1];
            }

        }

        return 0;
    }

    /**
     * The value -1 is passed as the cache argument of setExposure(long, long).
     */
    @Override
    public long setBrightness(int brightness, boolean save)
    {
        // brightness must be 0..100 to index the exposure table. Streaming restarts only on success, and
        // brightness is stored only when save is true.
        long result = setExposure(getExposureFromTable(brightness), -1L);
        if(result == 0L)
            startCapture();
        if(save)
            config.brightness = brightness;
        return result;
    }

    /**
     * address is the device offset that readBlocks adds to 8192.
     */
    @Override
    public long transfer(int address, byte buffer[], int length, boolean write)
    {
        return readBlocks(address, buffer, length, write);
    }

    /**
     * The handle argument is not read. After a successful init the method waits one second before
     * enabling streaming; an interruption is printed and open continues.
     */
    @Override
    public long open(long handle)
    {
        long code;
        if(getUsb() != null)
        {
            status = getUsb().open();
            if(status == 0L)
            {
                // Only product ID 8707 is accepted. Any other device returns 61 with the
                // connection closed.
                if(getUsb().getDevice().getProductId() != 8707)
                {
                    closeDevice();
                    code = 61L;
                    status = code;
                    return code;
                }
                frameInfo.deviceVersion = getVersion();
                frameInfo.vendorId = getUsb().getDevice().getVendorId();
                frameInfo.productId = getUsb().getDevice().getProductId();
                status = initSensor();
                try
                {
                    Thread.sleep(1000L);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                // Streaming is enabled here even when initialisation failed, before the connection
                // is closed below.
                startCapture();
                // A failed initialisation closes the USB connection and returns its code, which
                // closeDevice would otherwise overwrite.
                if(status != 0L)
                {
                    code = status;
                    closeDevice();
                    status = code;
                    return code;
                }
            } else
            {
                code = status;
                closeDevice();
                status = code;
                return code;
            }
            // A failed streaming start triggers reinitialize, which resets the device, rewrites
            // the registers and the window.
            if(startCapture() != 0L)
                reinitialize();
            // status is also overwritten by the register writes in reinitialize, so the code
            // returned is from the last of these.
            return status;
        }
        // Without a USB wrapper the result is 2.
        code = 2L;
        status = code;
        return code;
    }

    // Caps long exposures at the table limit and raises the gain instead
    @Override
    public long setExposure(long requested, long cache)
    {
        long exposure;
        long result;
        if(useGainTable)
        {
            // Gain 72 is written whenever the request is at or below exposureTable[60], so such
            // calls also reset the gain.
            byte gain = 72;
            exposure = exposureTable[60];
            if(requested > exposure)
            {
                int found = 0;
                gain = 72;
                // Takes the gain at the first index 0..59 whose exposure is at most the request.
                // If exposureTable[60] is 400 and the request is 500, 400 is written, and when
                // exposureTable[0] is 300 the gain is gainTable[0]; if no entry qualifies, 72
                // stays.
                for(int i = 0; found == 0 && i < 60; i++)
                {
                    if(requested >= exposureTable[i])
                    {
                        gain = gainTable[i];
                        found = 1;
                    }
                }

            } else
            {
                exposure = requested;
            }
            result = setLevel(gain);
        } else
        {
            exposure = requested;
            result = 0L;
        }
        if(result == 0L)
        {
            result = setExposureValue(exposure);
        }
        if(result == 0L)
        {
            // Records the requested exposure, not the capped one written to the device.
            config.exposure = requested;
        }
        return result;
    }

    @Override
    public long loadConfig(DeviceParams info)
    {
        info.model = 957;
        info.channel = 0;
        info.imageWidth = config.imageWidth;
        info.imageHeight = config.imageHeight;
        info.contrast = config.contrast;
        info.brightness = config.brightness;
        info.gain = config.gain;
        info.resolution = (int)config.resolution;
        DeviceDescriptor descriptor = new DeviceDescriptor();
        fillDescriptor(descriptor);
        info.info = descriptor.info;
        long result = setSensitivity(info.level);
        info.status = 0;
        return result;
    }

    /**
     * The result is also stored in status.
     */
    @Override
    public long capture(byte buffer[])
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "getImage(buffer)");
        return status = getImageSmart(buffer, smartCapture);
    }

    /**
     * Transfers start at device offset 8192, as with address 0 in readBlocks.
     */
    @Override
    public long transferBuffer(byte buffer[], int length, boolean write)
    {
        return readBlocks(0, buffer, length, write);
    }

    public long getImageSmart(byte buffer[], boolean smart)
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Enter getImage(buffer, bSmartCapture)");
        // prepare, capture and finish always run in that order; finish runs whatever capture
        // returns. The configured brightness and exposure go to the capture.
        imageCapture.prepare(sensitivity, false);
        long result = imageCapture.capture(buffer, sensitivity, config.brightness, config.exposure, true, captureFlag, smart);
        imageCapture.finish();
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Exit getImage()");
        return result;
    }

    /**
     * A null buffer returns 3; any read failure is reported as 52. readImage targets rawBuffer, so
     * its copy step writes rawBuffer onto itself.
     */
    @Override
    public long getImageWithMode(byte buffer[], boolean processed, boolean dump, int width[], int height[], boolean modified[])
    {
        if(buffer == null)
        {
            return 3L;
        }
        if(readImage(config.rawBuffer, dump, false) != 0L)
        {
            return 52L;
        }
        int imageWidth;
        int imageHeight;
        if(!processed)
        {
            imageWidth = config.rawWidth;
            imageHeight = config.rawHeight;
            // At most buffer.length bytes are copied, so a shorter buffer receives the first part
            // of the raw frame.
            int size = config.rawSize;
            if(buffer.length < size)
                size = buffer.length;
            for(int i = 0; i < size; i++)
            {
                buffer[i] = config.rawBuffer[i];
            }

        } else
        {
            imageWidth = config.imageWidth;
            imageHeight = config.imageHeight;
            modifyImage(config.rawBuffer, buffer);
        }
        // width, height and modified are optional outputs; each is written only when non-null.
        if(width != null)
        {
            width[0] = imageWidth;
        }
        if(height != null)
        {
            height[0] = imageHeight;
        }
        if(modified != null)
        {
            modified[0] = processed;
        }
        return 0L;
    }

    /**
     * Same as getImageWithMode with dump false.
     */
    @Override
    public long getImage(byte buffer[], boolean processed, int width[], int height[], boolean modified[])
    {
        return getImageWithMode(buffer, processed, false, width, height, modified);
    }

    /**
     * A null array returns 3; otherwise autoOn is copied into element 0 and 0 is returned.
     */
    @Override
    public long getFlag(boolean autoOnFlag[])
    {
        long result;
        if(autoOnFlag == null)
        {
            result = 3L;
        } else
        {
            result = 0L;
        }
        if(result == 0L)
        {
            autoOnFlag[0] = autoOn;
        }
        return result;
    }

    @Override
    public void setParameter(byte parameter, byte value)
    {
        // Parameter 20 is ignored. For the others, any nonzero value means on, and sensitivity is
        // capped at 9.
        if(parameter != 20)
        {
            switch(parameter)
            {
            case 0:
                setSensitivity(value);
                break;
            case 5:
                smartCapture = value != 0;
                break;
            case 6:
                autoOn = value != 0;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Mirrors x across the 1280-pixel frame: x 0 with width 1280 gives 0, x 100 with width 200
     * gives 980. Streaming is restarted after the window is written.
     */
    public void setWindowPos(int x, int y, int width, int height)
    {
        setWindow(1280 - (x + width), y, width, height);
        startCapture();
    }

    /**
     * Closes the connection, drops buffers and helper objects, then ends the native object and
     * returns its result.
     */
    @Override
    public long terminate()
    {
        closeDevice();
        releaseBufWaitPoll();
        releaseResources();
        timing = null;
        bufferConfig = null;
        return jniIsensor_Terminate();
    }

    /**
     * Values above 9 become 9, so 12 gives 9; there is no lower bound.
     */
    public long setSensitivity(int level)
    {
        sensitivity = level > 9 ? 9 : level;
        return 0L;
    }

    // Transfers device memory in chunks of at most 4096 bytes; write selects a write (true) or a read (false)
    public long readBlocks(int start, byte buffer[], int length, boolean write)
    {
        // The device address is start+8192 plus the bytes already sent. For example, 10000 bytes go
        // as 4096 at +0, 4096 at +4096 and 1808 at +8192. Buffer contents are copied back after
        // every transfer, including writes. A failed transfer leaves its code in status and
        // returns 51.
        int done = 0;
        int offset = 0;
        int pos = 0;
        while(done == 0)
        {
            int requestType = write ? 64 : 192;
            int address = offset + start + 8192;
            int remaining;
            if(length > 4096)
            {
                offset += 4096;
                length -= 4096;
                remaining = length;
                length = 4096;
            } else
            {
                offset += length;
                remaining = length;
                done = 1;
            }
            // For reads the chunk starts zeroed and the transfer fills it; for writes it is filled
            // from buffer first.
            byte chunk[] = new byte[length];
            if(write)
            {
                for(int i = 0; i < length; i++)
                {
                    chunk[i] = buffer[pos + i];
                }

            }
            status = getUsb().controlTransfer(requestType, 8, 0, address, chunk, length);
            if(status != 0L)
            {
                return 51L;
            }
            for(int i = 0; i < length; i++)
            {
                buffer[pos + i] = chunk[i];
            }

            pos += length;
            length = remaining;
        }
        return 0L;
    }

    /**
     * Any nonzero query result becomes 2; ready is left as the query set it.
     */
    @Override
    public long getStatus(boolean ready[])
    {
        return queryStatus(ready) != 0L ? 2L : 0L;
    }

    /**
     * Splits each value into high and low bytes: width 1280 sends 5 and 0, the window width 1288
     * sends 5 and 8, the window height 484 sends 1 and 228, and the output height 481 sends 1 and
     * 225. Write results are not checked.
     */
    void setWindow(int x, int y, int width, int height)
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "SetWindowRegister() x=" + x + ",y=" + y + ",width=" + width + ",height=" + height);
        int windowWidth = width + 8;
        int windowHeight = height + 4;
        int outputHeight = height + 1;
        writeRegister(254, 0);
        writeRegister(9, (byte)(y >> 8));
        writeRegister(10, (byte)(y & 0xff));
        writeRegister(11, (byte)(x >> 8));
        writeRegister(12, (byte)(x & 0xff));
        writeRegister(149, (byte)(windowHeight >> 8));
        writeRegister(150, (byte)(windowHeight & 0xff));
        writeRegister(151, (byte)(windowWidth >> 8));
        writeRegister(152, (byte)(windowWidth & 0xff));
        writeRegister(254, 1);
        writeRegister(149, (byte)(outputHeight >> 8));
        writeRegister(150, (byte)(outputHeight & 0xff));
        byte widthHigh = (byte)(width >> 8);
        writeRegister(151, widthHigh);
        byte widthLow = (byte)(width & 0xff);
        writeRegister(152, widthLow);
        writeRegister(254, 3);
        writeRegister(67, widthHigh);
        writeRegister(66, widthLow);
    }

    /**
     * Without a USB wrapper the result is 2; otherwise the sensor is marked inactive before the
     * connection closes. The result is also stored in status.
     */
    @Override
    public long closeDevice()
    {
        long result;
        if(getUsb() == null)
        {
            result = 2L;
        } else
        {
            setActive(false);
            getUsb().close();
            result = 0L;
        }
        status = result;
        return result;
    }

    /**
     * config.gain changes only when the register writes succeed; the method returns 0 in both
     * cases.
     */
    public long setLevel(int gain)
    {
        if(setGainRegisters(gain) == 0L)
        {
            config.gain = gain;
        }
        return 0L;
    }

    @Override
    public long startCapture()
    {
        return enableStreaming();
    }

    /**
     * The low-byte write to 49 is skipped if the high-byte write to 48 fails; 1000 sends 3 and
     * then 232.
     */
    @Override
    protected long writeExposureRegisters(long exposure)
    {
        long result = writeRegister(48, (byte)((0xffffL & exposure) >> 8));
        return result == 0L ? writeRegister(49, (byte)(exposure & 0xffL)) : result;
    }

    /**
     * The smart mode uses vendor request 3, the other mode request 1; any nonzero transfer result
     * becomes 2.
     */
    protected long setSmartMode(boolean smart)
    {
        int request = smart ? 3 : 1;
        if(getUsb().controlTransfer(64, request, 0, 0, null, 0) != 0L)
        {
            return 2L;
        } else
        {
            return 0L;
        }
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        super.finalize();
    }

    /**
     * Reset and register results are not checked; the return is that of applyWindow.
     */
    @Override
    public long reinitialize()
    {
        resetDevice();
        initRegisters();
        return applyWindow();
    }

    public long createNative()
    {
        return jniIsensor_Create();
    }

    void resetVars()
    {
    }

    /**
     * Vendor request 5 with value 1; any nonzero result is reported as 51.
     */
    public long enableStreaming()
    {
        long result = getUsb().controlTransfer(64, 5, 1, 0, null, 0);
        return result != 0L ? 51L : result;
    }
}
