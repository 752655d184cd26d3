package ValdaTor.Driver;

import java.lang.reflect.Array;

public class Fdu07ISensor extends SensorBase
{

    private int sensitivity;
    private ImageCapture imageCapture;
    private boolean autoOn;
    private boolean smartCapture;
    SensorCalibration calibration;
    private byte gainMin;
    private byte gainMax;
    byte gainTable[];
    private boolean useGainTable;
    ImageCapture.CaptureParams captureParams;
    private boolean spareFlag;
    private FrameInfo frameInfo;
    private boolean captureFlag;
    private boolean enabled;
    private FrameConfig config;
    private boolean started;
    DeviceParams deviceInfo;
    byte statusBytes[];
    private int exposureTable[];
    private long frameTime;
    private FakeDetectFdu07 fakeDetect;
    /**
     * This runs before the constructor body, after the static block has loaded the native library
     * that the call needs.
     */
    public long nativeHandle = createNative();
    private int brightnessType;
    private int brightnessIndex;
    TimingConfig timing;
    BufferConfig bufferConfig;

    static 
    {
        System.loadLibrary("jnisgfdu07");
    }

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

    public Fdu07ISensor()
    {
        // initFields must run first because setConfig writes into the config object it creates. It
        // also sets brightnessIndex to 0, which is overridden just below.
        initFields();
        brightnessType = 8;
        brightnessIndex = 6;
        timing = new TimingConfig();
        timing.value = 55;
        bufferConfig = new BufferConfig();
        bufferConfig.chunkSize = 76800;
        FrameConfig framec = new FrameConfig();
        framec.brightness = 50;
        framec.contrast = 0;
        framec.gain = 72;
        framec.resolution = 500L;
        framec.rawBuffer = null;
        framec.imageBuffer = null;
        framec.rawWidth = 1280;
        framec.rawHeight = 480;
        framec.imageWidth = 252;
        framec.imageHeight = 330;
        setConfig(framec);
        captureEnabled = true;
    }

    private long initSensorRegisters()
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "vxdInitSensorReg()");
        // Register 254 is rewritten between groups, and addresses such as 227 and 149-152 reappear
        // under different 254 values, so these writes must stay in this order.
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
        // Finishes by programming the full 1280x480 raw window.
        setWindowPos(0, 0, 1280, 480);
        return 0L;
    }

    private long resetDevice()
    {
        // Any nonzero transfer result is reported as 2.
        if(getUsb().controlTransfer(64, 20, 0, 0, null, 0) != 0L)
            return 2L;
        else
            return 0L;
    }

    private native void Bayer2GrayConvertGreen(int i1, int j1, byte abyte0[]);

    private long loadBrightnessTable(int i1, int j1)
    {
        long al[] = {0L};
        int ai[] = new int[101];
        // A device whose version has 3 in the top hex digit (0x3000) uses a fixed frame time of 60
        // instead of timing a real read.
        long l1 = applyExposure(jniBrightnessUtilGetDefaultExposure(i1, j1));
        if(l1 == 0L)
        {
            if((frameInfo.deviceVersion & 0xf000L) == 12288L)
            {
                al[0] = 60L;
            } else
            {
                l1 = measureFrameTime(al);
            }
        }
        if(l1 == 0L)
        {
            // An exposure limit above 2500 is replaced by 500.
            short limit = calibration.getParams().exposureLimit;
            short s1 = limit > 2500 ? (short)500 : limit;
            if(jniBrightnessUtilGetBrightnessRange(i1, j1, (int)al[0], s1, ai))
            {
                // The table has 101 entries, one for each brightness from 0 to 100.
                for(int i2 = 0; i2 <= 100; i2++)
                {
                    exposureTable[i2] = ai[i2];
                }

            } else
            {
                l1 = 3L;
            }
        }
        // Stored even on failure. When no frame time was measured it stays 0.
        frameTime = al[0];
        return l1;
    }

    private long setExposure(long l1, boolean flag)
    {
        if(!flag && frameInfo.deviceVersion >= 8707L)
            return writeExposureRegisters(l1);
        // Only the low 16 bits are sent: the high byte goes to register 48 and the low byte to 49,
        // so 1000 is written as 3 and 232. Register 49 is written only if the first write
        // succeeded.
        long l2 = writeRegister(48, (byte)(int)((0xffffL & l1) >> 8));
        return l2 == 0L ? writeRegister(49, (byte)(int)(l1 & 0xffL)) : l2;
    }

    private long setConfig(FrameConfig framec)
    {
        long l1;
        // A null config returns 3 and leaves the current config untouched.
        if(framec == null)
        {
            l1 = 3L;
        } else
        {
            config.mode = framec.mode;
            config.resolution = framec.resolution;
            config.contrast = framec.contrast;
            config.brightness = framec.brightness;
            config.exposure = framec.exposure;
            config.gain = framec.gain;
            config.windowX = framec.windowX;
            config.windowY = framec.windowY;
            config.rawSize = framec.rawSize;
            config.rawWidth = framec.rawWidth;
            config.rawHeight = framec.rawHeight;
            config.imageSize = framec.imageSize;
            config.imageWidth = framec.imageWidth;
            config.imageHeight = framec.imageHeight;
            config.initOptionA = framec.initOptionA;
            config.initOptionB = framec.initOptionB;
            // The sizes passed in are ignored and recomputed from width times height, and fresh
            // buffers are allocated on every call. The defaults give 252*330=83160 image bytes and
            // 1280*480=614400 raw bytes.
            int size = config.imageWidth * config.imageHeight;
            config.imageSize = size;
            config.imageBuffer = new byte[size];
            config.workBuffer = new byte[size];
            config.rawBuffer = new byte[config.rawSize = config.rawWidth * config.rawHeight];
            l1 = 0L;
        }
        return l1;
    }

    private long bulkRead(byte bytebuf[], int i1, int j1)
    {
        byte abyte0[] = new byte[j1];
        int k1 = 0;
        int l1;
        for(; i1 > 0; i1 -= l1)
        {
            if(i1 < j1)
                j1 = i1;
            // A transfer may return fewer bytes than asked, so the remainder is fetched in further
            // chunks. A negative count aborts with 53.
            l1 = (int)getUsb().bulkRead(j1, abyte0);
            if(l1 < 0)
            {
                return 53L;
            }
            for(int i2 = 0; i2 < l1; i2++)
            {
                bytebuf[k1 + i2] = abyte0[i2];
            }

            k1 += l1;
        }
        return 0L;
    }

    private long captureFrame(byte bytebuf[], long l1, boolean flag)
    {
        // The capturing flag is set only for the duration of the transfer. Gray conversion happens
        // in place and only after a successful read.
        setCapturing(true);
        long l2 = readFrameData(bytebuf, l1, flag);
        setCapturing(false);
        if(l2 == 0L)
        {
            Bayer2GrayConvertGreen(config.rawWidth, config.rawHeight, bytebuf);
        }
        return l2;
    }

    private long readImage(byte bytebuf[], boolean dump, boolean modify)
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "ReadImage() dump=" + dump);
        int i1 = 0;
        // The frame is read into the raw buffer, mirrored, and then either processed natively into
        // bytebuf or copied. A plain copy needs bytebuf to hold rawSize bytes.
        long l1 = captureFrame(config.rawBuffer, (long)config.rawSize, dump);
        if(l1 == 0L)
        {
            flipRows(config.rawWidth, config.rawHeight, config.rawBuffer);
            if(modify)
            {
                jniDoModify(config.rawBuffer, bytebuf);
            } else
            {
                for(; i1 < config.rawSize; i1++)
                {
                    bytebuf[i1] = config.rawBuffer[i1];
                }

            }
        }
        return l1;
    }

    private long modifyImage(byte bytebuf[], byte bytebuf2[])
    {
        return jniDoModify(bytebuf, bytebuf2);
    }

    // Reads one frame and reports how long the transfer took in milliseconds
    private long measureFrameTime(long al[])
    {
        if(al == null)
        {
            return 3L;
        }
        startCapture();
        startCapture();
        long start = System.currentTimeMillis();
        // Only the data transfer is timed, not the streaming restarts above it.
        long l1 = readFrameData(config.rawBuffer, config.rawSize, false);
        long elapsed = System.currentTimeMillis() - start;
        FakeDetectFdu07 fakedetectfdu07 = fakeDetect;
        if(fakedetectfdu07 != null)
        {
            fakedetectfdu07.IsLinedImage(config.rawWidth, config.rawHeight, config.rawBuffer);
        }
        al[0] = elapsed;
        return l1;
    }

    private void applyCalibration(SensorCalibration.CalibrationParams calibrationparams)
    {
    }

    private long writeRegister(int i1, int j1)
    {
        // status reads 2 until the transfer returns. Only the low 8 bits of the value are
        // sent, as a single byte.
        status = 2L;
        byte abyte0[] = new byte[4];
        abyte0[0] = (byte)j1;
        status = getUsb().controlTransfer(64, 34, timing.value, i1, abyte0, 1);
        return status;
    }

    private long setGain(int i1, boolean flag)
    {
        return setGainRegisters(i1);
    }

    /**
     * Rounds the byte count up to a multiple of 512 before the bulk read, so the buffer must hold
     * the rounded length. For example, 83160 becomes 83456, while the 1280x480 raw size of 614400
     * is already a multiple and is read unchanged. finishRead runs even when the read fails, and
     * its error takes precedence over the read's.
     */
    private long readFrameData(byte abyte0[], long l1, boolean flag)
    {
        long rounded = l1 + 511L;
        int chunk = bufferConfig.chunkSize;
        if(abyte0 == null)
            return 3L;
        long l3 = setSmartMode(flag);
        if(l3 != 0L)
            return l3;
        long l4 = bulkRead(abyte0, (int)(rounded - rounded % 512L), bufferConfig.chunkSize);
        long l2 = finishRead();
        if(l2 != 0L)
            return l2;
        else
            return l4;
    }

    private void applyFrameInfo(SensorCalibration.CalibrationParams calibrationparams)
    {
        SensorCalibration.WindowInfo window = calibrationparams.window;
        config.windowX = window.x;
        config.windowY = window.y;
        config.rawWidth = window.width;
        config.rawHeight = window.height;
        config.rawSize = config.rawWidth * config.rawHeight;
    }

    private long queryStatus(boolean aflag[])
    {
        byte abyte0[] = new byte[4];
        status = getUsb().controlTransfer(192, 22, 0, 0, abyte0, 4);
        // aflag[0] is changed only for status bytes 0 and 1, and any other value leaves it as it
        // was.
        if(abyte0[0] == 0)
            aflag[0] = true;
        else
        if(abyte0[0] == 1)
            aflag[0] = false;
        return status;
    }

    private long getExposureFromTable(int i1)
    {
        // i1 must be 0..100.
        return exposureTable[i1];
    }

    private long setGainRegisters(int i1)
    {
        byte j1 = (byte)(i1 & 0xff);
        long l2 = writeRegister(50, j1);
        // Each row is a (register, value) pair, and the loop stops at the first failed write. The
        // returned code is from the last write attempted.
        byte abyte0[][] = (byte[][])Array.newInstance(byte.class, new int[] {
            2, 2
        });
        abyte0[0][0] = -2;
        abyte0[0][1] = 1;
        abyte0[1][0] = -80;
        abyte0[1][1] = j1;
        int k2 = abyte0.length * abyte0[0].length / (RegisterTable.entrySize * 2);
        for(int i2 = 0; i2 < k2; i2++)
        {
            l2 = writeRegister(abyte0[i2][0] & 0xff, abyte0[i2][1]);
            if(l2 != 0L)
                break;
        }

        return l2;
    }

    private long setExposureValue(long l1)
    {
        return applyExposure(l1);
    }

    private long applyExposure(long l1)
    {
        return writeExposureRegisters(l1);
    }

    private native boolean jniBrightnessUtilGetBrightnessRange(int i1, int j1, int k1, int l1, int ai[]);

    private native long jniBrightnessUtilGetDefaultExposure(int i1, int j1);

    private native long jniDoModify(byte abyte0[], byte abyte1[]);

    private native long jniInitDevice(byte abyte0[], int i1, long l1, int j1, int k1, long l2, int i2, long l3, 
            long l4, int j2, int k2, int l2_2, int i3, int j3, int k3, 
            int l3_2, int i4);

    private native long jniIsensor_Create();

    private native long jniIsensor_Terminate();

    private long setupDevice()
    {
        // gainMin must be taken from calibration before buildGainTable uses it. The brightness
        // table must be loaded before initializeCapture reads exposureTable and frameTime. The
        // ImageCapture is created only once.
        config.gain = calibration.getParams().gain;
        gainMin = (byte)calibration.getParams().gain;
        buildGainTable();
        long l1 = loadBrightnessTable(brightnessType, brightnessIndex);
        if(l1 == 0L)
        {
            l1 = fakeDetect.initialize(this, brightnessType, brightnessIndex, config.imageWidth, config.imageHeight, sensitivity, deviceInfo.configData, false);
        }
        if(l1 == 0L)
        {
            l1 = initializeCapture();
        }
        if(l1 == 0L && imageCapture == null)
        {
            imageCapture = new ImageCapture(fakeDetect, captureParams);
        }
        return l1;
    }

    private long applyWindow()
    {
        setWindowPos((int)config.windowX, (int)config.windowY, config.rawWidth, config.rawHeight);
        return 0L;
    }

    private long initRegisters()
    {
        return initSensorRegisters();
    }

    private long loadCalibration()
    {
        calibration = new SensorCalibration(this, deviceInfo.configData);
        boolean aflag[] = {false};
        return calibration.load(aflag) ? 0L : 2L;
    }

    // Fills the gain table from gainMax down to gainMin in 60 steps
    private void buildGainTable()
    {
        // With the default gainMin 72 and gainMax 96 the step is 0.4. Index 0 gets 72+60*0.4=96,
        // and index 59 gets 72.4, truncated to 72. Index 0 therefore holds the highest gain.
        float step = ((float)gainMax - gainMin) / 60.0F;
        int i1 = 59;
        int j1 = 1;
        while(i1 >= 0)
        {
            gainTable[i1] = (byte)(int)(gainMin + j1 * step);
            i1--;
            j1++;
        }
    }

    private long initializeCapture()
    {
        // The buffer holds three images, matching frames = 3.
        int total = ImageCapture.CaptureParams.baseSize() + config.imageSize * 3 - 1;
        captureParams = new ImageCapture.CaptureParams();
        ImageCapture.CaptureParams params = captureParams;
        params.buffer = new byte[config.imageSize * 3];
        params.totalSize = total;
        params.type = 2;
        params.frameTime = frameTime;
        params.count = 11;
        // Takes 11 exposures from every tenth entry, indices 0 to 100, which exactly spans the
        // 101-entry table.
        for(int i1 = 0; i1 < captureParams.count; i1++)
        {
            captureParams.exposures[i1] = exposureTable[i1 * 10];
        }

        captureParams.height = config.imageHeight;
        captureParams.width = config.imageWidth;
        captureParams.size = config.imageSize;
        captureParams.frames = 3;
        return 0L;
    }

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
        // Brightness below 50 uses the exposure for 50.
        long l1 = brightness < 50 ? exposureTable[50] : exposureTable[brightness];
        int gain = config.gain;
        // setBrightness may change the gain through setExposure. The configured gain and
        // exposure are therefore rewritten directly afterwards, with flag true forcing the
        // register 48/49 path.
        setBrightness(brightness, false);
        setLevel(gain);
        setExposure(l1, true);
        setGain(gain, true);
        return 0L;
    }

    private long initSensor()
    {
        // Each step runs only if all earlier ones returned 0.
        long l1 = initRegisters();
        if(l1 == 0L)
        {
            l1 = loadConfig(deviceInfo);
        }
        if(l1 == 0L)
        {
            l1 = loadCalibration();
            byte abyte0[] = calibration.getData();
            // On success, the calibration window replaces the configured one, and rawSize changes
            // without reallocating rawBuffer.
            if(l1 == 0L)
                l1 = jniInitDevice(abyte0, config.mode, config.resolution, config.contrast, config.brightness, config.exposure, config.gain, config.windowX, config.windowY, config.rawSize, config.rawWidth, config.rawHeight, config.imageSize, config.imageWidth, config.imageHeight, config.initOptionA, config.initOptionB);
            if(l1 == 0L)
            {
                applyFrameInfo(calibration.getParams());
                applyCalibration(calibration.getParams());
            }
        }
        if(l1 == 0L)
        {
            l1 = applyWindow();
        }
        if(l1 == 0L)
        {
            l1 = setupDevice();
        }
        if(l1 == 0L)
        {
            resetVars();
        }
        if(l1 == 0L)
        {
            applyDefaults();
        }
        return l1;
    }

    private void initFields()
    {
        frameInfo = new FrameInfo();
        frameInfo.index = -1;
        config = new FrameConfig();
        deviceInfo = new DeviceParams();
        statusBytes = new byte[4];
        for(int i1 = 0; i1 < 4; i1++)
        {
            statusBytes[i1] = 0;
        }

        exposureTable = new int[101];
        for(int i1 = 0; i1 < 101; i1++)
        {
            exposureTable[i1] = 0;
        }

        // Sixty gain steps, matching the 60-entry scan in setExposure.
        gainTable = new byte[60];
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

    private void releaseResources()
    {
        // Most methods dereference these fields, so none may be called after this.
        frameInfo = null;
        config = null;
        deviceInfo = null;
        statusBytes = null;
        exposureTable = null;
        gainTable = null;
        ImageCapture imagecapture = imageCapture;
        if(imagecapture != null)
        {
            imagecapture.release();
        }
        imageCapture = null;
        FakeDetectFdu07 fakedetectfdu07 = fakeDetect;
        if(fakedetectfdu07 != null)
        {
            fakedetectfdu07.terminate();
        }
        fakeDetect = null;
        bufferConfig = null;
        System.gc();
    }

    // Mirrors every row of the image horizontally
    int flipRows(int i1, int j1, byte bytebuf[])
    {
        if(bytebuf == null)
        {
            return -1;
        }
        // A copy of the image is taken first because mirroring in place would overwrite pixels not
        // yet moved. A row a b c d becomes d c b a, and the buffer must hold width*height bytes.
        int k1 = i1 * j1;
        byte abyte0[] = new byte[k1];
        for(int l1 = 0; l1 < k1; l1++)
        {
            abyte0[l1] = bytebuf[l1];
        }

        for(int i2 = 0; i2 < j1; i2++)
        {
            for(int j2 = 0; j2 < i1; j2++)
            {
                int rowStart = i2 * i1;
                bytebuf[rowStart + j2] = abyte0[rowStart + i1 - j2 - 1];
            }

        }

        return 0;
    }

    @Override
    public long setBrightness(int i1, boolean flag)
    {
        // i1 must be 0..100 to index the exposure table. Streaming restarts only on success, and
        // brightness is stored only when flag is true.
        long l1 = setExposure(getExposureFromTable(i1), -1L);
        if(l1 == 0L)
            startCapture();
        if(flag)
            config.brightness = i1;
        return l1;
    }

    @Override
    public long transfer(int i1, byte bytebuf[], int j1, boolean flag)
    {
        return readBlocks(i1, bytebuf, j1, flag);
    }

    @Override
    public long open(long l1)
    {
        long l3;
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
                    l3 = 61L;
                    status = l3;
                    return l3;
                }
                frameInfo.deviceVersion = getVersion();
                frameInfo.vendorId = getUsb().getDevice().getVendorId();
                frameInfo.productId = getUsb().getDevice().getProductId();
                status = initSensor();
                try
                {
                    // An interrupt during this wait is printed and not re-raised, and open
                    // continues.
                    Thread.sleep(1000L);
                }
                catch(InterruptedException interruptedexception)
                {
                    interruptedexception.printStackTrace();
                }
                startCapture();
                // A failed initialisation closes the USB connection and returns its code, which
                // closeDevice would otherwise overwrite.
                if(status != 0L)
                {
                    l3 = status;
                    closeDevice();
                    status = l3;
                    return l3;
                }
            } else
            {
                l3 = status;
                closeDevice();
                status = l3;
                return l3;
            }
            if(startCapture() != 0L)
                reinitialize();
            // status is also overwritten by the register writes in reinitialize, so the code
            // returned is from the last of these.
            return status;
        }
        l3 = 2L;
        status = l3;
        return l3;
    }

    // Caps long exposures at the table limit and raises the gain instead
    @Override
    public long setExposure(long l1, long l2)
    {
        long exposure;
        long l4;
        if(useGainTable)
        {
            // The exposure sent to the sensor is capped at entry 60. Above that cap, the gain
            // comes from the first of entries 0..59 that the request reaches, or stays at 72 if
            // none matches.
            byte byte0 = 72;
            exposure = exposureTable[60];
            if(l1 > exposure)
            {
                int found = 0;
                byte0 = 72;
                for(int i1 = 0; found == 0 && i1 < 60; i1++)
                {
                    if(l1 >= exposureTable[i1])
                    {
                        byte0 = gainTable[i1];
                        found = 1;
                    }
                }

            } else
            {
                exposure = l1;
            }
            // setLevel always returns 0, so the exposure write below is never skipped on a gain
            // failure.
            l4 = setLevel(byte0);
        } else
        {
            exposure = l1;
            l4 = 0L;
        }
        if(l4 == 0L)
        {
            l4 = setExposureValue(exposure);
        }
        if(l4 == 0L)
        {
            // The stored exposure is the requested value, not the capped one.
            config.exposure = l1;
        }
        return l4;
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
        // Sensitivity comes from info.level. setSensitivity always returns 0.
        long l1 = setSensitivity(info.level);
        info.status = 0;
        return l1;
    }

    @Override
    public long capture(byte bytebuf[])
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "getImage(buffer)");
        return status = getImageSmart(bytebuf, smartCapture);
    }

    @Override
    public long transferBuffer(byte bytebuf[], int i1, boolean flag)
    {
        return readBlocks(0, bytebuf, i1, flag);
    }

    public long getImageSmart(byte bytebuf[], boolean flag)
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Enter getImage(buffer, bSmartCapture)");
        // imageCapture exists only after setupDevice succeeded during open. prepare and finish
        // bracket every capture.
        imageCapture.prepare(sensitivity, false);
        long l1 = imageCapture.capture(bytebuf, sensitivity, config.brightness, config.exposure, true, captureFlag, flag);
        imageCapture.finish();
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "Exit getImage()");
        return l1;
    }

    @Override
    public long getImageWithMode(byte bytebuf[], boolean processed, boolean dump, int ai[], int ai1[], boolean aflag[])
    {
        if(bytebuf == null)
        {
            return 3L;
        }
        // Any read failure is reported as 52.
        if(readImage(config.rawBuffer, dump, false) != 0L)
        {
            return 52L;
        }
        int i1;
        int j1;
        if(!processed)
        {
            i1 = config.rawWidth;
            j1 = config.rawHeight;
            int k1 = config.rawSize;
            // The raw copy is truncated to the caller's buffer length. The width and height
            // reported back describe whichever image was written.
            if(bytebuf.length < k1)
                k1 = bytebuf.length;
            for(int l1 = 0; l1 < k1; l1++)
            {
                bytebuf[l1] = config.rawBuffer[l1];
            }

        } else
        {
            i1 = config.imageWidth;
            j1 = config.imageHeight;
            modifyImage(config.rawBuffer, bytebuf);
        }
        if(ai != null)
        {
            ai[0] = i1;
        }
        if(ai1 != null)
        {
            ai1[0] = j1;
        }
        if(aflag != null)
        {
            aflag[0] = processed;
        }
        return 0L;
    }

    @Override
    public long getImage(byte bytebuf[], boolean flag, int ai[], int ai1[], boolean aflag[])
    {
        return getImageWithMode(bytebuf, flag, false, ai, ai1, aflag);
    }

    @Override
    public long getFlag(boolean aflag[])
    {
        long l1;
        // A null array returns 3.
        if(aflag == null)
        {
            l1 = 3L;
        } else
        {
            l1 = 0L;
        }
        if(l1 == 0L)
        {
            aflag[0] = autoOn;
        }
        return l1;
    }

    @Override
    public void setParameter(byte byte0, byte byte1)
    {
        // Parameter 20 is ignored. For the others, any nonzero byte1 means on, and sensitivity is
        // capped at 9.
        if(byte0 != 20)
        {
            switch(byte0)
            {
            case 0:
                setSensitivity(byte1);
                break;
            case 5:
                smartCapture = byte1 != 0;
                break;
            case 6:
                autoOn = byte1 != 0;
                break;
            default:
                break;
            }
        }
    }

    public void setWindowPos(int i1, int j1, int k1, int l1)
    {
        // The sensor's X axis runs opposite to the caller's, so the left edge is mirrored within
        // the 1280-pixel row. For example, x=100 with width 252 becomes 1280-352=928, and a
        // full-width window stays at 0.
        setWindow(1280 - (i1 + k1), j1, k1, l1);
        startCapture();
    }

    @Override
    public long terminate()
    {
        // Streaming is stopped and USB closed before buffers are released. The native terminate
        // runs last, and the object cannot be used afterwards.
        closeDevice();
        releaseBufWaitPoll();
        releaseResources();
        timing = null;
        bufferConfig = null;
        return jniIsensor_Terminate();
    }

    public long setSensitivity(int i1)
    {
        // Values above 9 are clamped to 9. Smaller values, including negatives, are kept.
        sensitivity = i1 > 9 ? 9 : i1;
        return 0L;
    }

    // Transfers device memory in chunks of at most 4096 bytes; flag selects write (true) or read (false)
    public long readBlocks(int i1, byte bytebuf[], int j1, boolean flag)
    {
        // The device address is i1+8192 plus the bytes already sent. For example, 10000 bytes go
        // as 4096 at +0, 4096 at +4096 and 1808 at +8192. Buffer contents are copied back after
        // every transfer, including writes. A failed transfer leaves its code in status and
        // returns 51.
        int done = 0;
        int offset = 0;
        int pos = 0;
        while(done == 0)
        {
            int requestType = flag ? 64 : 192;
            int address = offset + i1 + 8192;
            int remaining;
            if(j1 > 4096)
            {
                offset += 4096;
                j1 -= 4096;
                remaining = j1;
                j1 = 4096;
            } else
            {
                offset += j1;
                remaining = j1;
                done = 1;
            }
            byte abyte0[] = new byte[j1];
            if(flag)
            {
                for(int k1 = 0; k1 < j1; k1++)
                {
                    abyte0[k1] = bytebuf[pos + k1];
                }

            }
            status = getUsb().controlTransfer(requestType, 8, 0, address, abyte0, j1);
            if(status != 0L)
            {
                return 51L;
            }
            for(int k1 = 0; k1 < j1; k1++)
            {
                bytebuf[pos + k1] = abyte0[k1];
            }

            pos += j1;
            j1 = remaining;
        }
        return 0L;
    }

    @Override
    public long getStatus(boolean aflag[])
    {
        // Any nonzero status query result is reported as 2.
        return queryStatus(aflag) != 0L ? 2L : 0L;
    }

    void setWindow(int i1, int j1, int k1, int l1)
    {
        Logger.log("ValdaTor.Driver.Fdu07ISensor", "SetWindowRegister() x=" + i1 + ",y=" + j1 + ",width=" + k1 + ",height=" + l1);
        // The first register group gets width+8 and height+4, and the second gets height+1. Each
        // value is split into a high and a low byte, so width 1280 gives 1288 as 5 and 8.
        int j2 = k1 + 8;
        int k2 = l1 + 4;
        int l2 = l1 + 1;
        writeRegister(254, 0);
        writeRegister(9, (byte)(j1 >> 8));
        writeRegister(10, (byte)(j1 & 0xff));
        writeRegister(11, (byte)(i1 >> 8));
        writeRegister(12, (byte)(i1 & 0xff));
        writeRegister(149, (byte)(k2 >> 8));
        writeRegister(150, (byte)(k2 & 0xff));
        writeRegister(151, (byte)(j2 >> 8));
        writeRegister(152, (byte)(j2 & 0xff));
        writeRegister(254, 1);
        writeRegister(149, (byte)(l2 >> 8));
        writeRegister(150, (byte)(l2 & 0xff));
        byte widthHigh = (byte)(k1 >> 8);
        writeRegister(151, widthHigh);
        byte widthLow = (byte)(k1 & 0xff);
        writeRegister(152, widthLow);
        writeRegister(254, 3);
        // In this group the high byte goes to 67 and the low byte to 66, the reverse of the other
        // groups' order.
        writeRegister(67, widthHigh);
        writeRegister(66, widthLow);
    }

    @Override
    public long closeDevice()
    {
        long l1;
        if(getUsb() == null)
        {
            l1 = 2L;
        } else
        {
            // Closes the USB connection. Without a USB handle, the result is 2.
            setActive(false);
            getUsb().close();
            l1 = 0L;
        }
        status = l1;
        return l1;
    }

    public long setLevel(int i1)
    {
        // config.gain is updated only when the writes succeed, but 0 is returned either way.
        if(setGainRegisters(i1) == 0L)
        {
            config.gain = i1;
        }
        return 0L;
    }

    @Override
    public long startCapture()
    {
        return enableStreaming();
    }

    @Override
    protected long writeExposureRegisters(long l1)
    {
        // Only the low 16 bits count, so 70000 is written as 4464.
        long l2 = writeRegister(48, (byte)(int)((0xffffL & l1) >> 8));
        return l2 == 0L ? writeRegister(49, (byte)(int)(l1 & 0xffL)) : l2;
    }

    protected long setSmartMode(boolean flag)
    {
        // Request 3 selects smart mode and request 1 the normal read.
        int request = flag ? 3 : 1;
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

    @Override
    public long reinitialize()
    {
        // Re-applies the register set and then the configured window, not the default full window.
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

    public long enableStreaming()
    {
        // Any nonzero transfer result is reported as 51.
        long l1 = getUsb().controlTransfer(64, 5, 1, 0, null, 0);
        return l1 != 0L ? 51L : l1;
    }
}
