/*
 * Holds capture configuration in one lazily created shared instance: getInstance builds it on the
 * first call and runs reset, and later calls return the same object. Setters store the device,
 * name, open flag, coder and template type. The capture code reads the device name and the
 * acquisition mode from it.
 */
package com.lanrifen.bitel.config;

import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.StrategyAcquisitionMode;

public class SensorConfig {
	private boolean opened = false;
	private MorphoDevice device = null;
	private int retryCount = 5;
	private int timeoutSec = 30;
	private Coder coder = Coder.MORPHO_DEFAULT_CODER;
	private boolean enabled = true;
	private int scanCount = 0;
	private boolean latent = false;
	private StrategyAcquisitionMode acquisitionMode = StrategyAcquisitionMode.MORPHO_ACQ_EXPERT_MODE;
	private String pkCompLabel = "SAGEM PkComp";
	private String deviceName = "";
	private int minQuality = -1;
	private int maxQuality = -1;
	private int templateId = -1;
	private String lastMessage = "";
	private volatile boolean cancelled = false;
	private SharedFlags listener = null;
	private int templateType = 0;

	private SensorConfig() {
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setTemplateType(int i) {
		templateType = i;
	}

	public static SensorConfig getInstance() {

		if (instance == null) {
			instance = new SensorConfig();
			// reset runs once, right after construction, and sets timeoutSec to 0, overriding its
			// initializer of 30.
			instance.reset();
		}
		return instance;
	}

	private void reset(){

		device = null;
		deviceName = "";
		retryCount = 5;
		timeoutSec = 0;
		setCoder(Coder.MORPHO_DEFAULT_CODER);

	}
	private static SensorConfig instance;

	public void setCoder(Coder coder) {
			this.coder = coder;
	}

	public void setDevice(MorphoDevice device) {
		this.device = device;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

    public StrategyAcquisitionMode getAcquisitionMode() {
        return acquisitionMode;
    }

}
