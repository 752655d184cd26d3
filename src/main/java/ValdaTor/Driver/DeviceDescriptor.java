/*
 * Holds the firmware release number that SensorBase.fillDescriptor copies out of the reader's raw
 * USB descriptors.
 */
package ValdaTor.Driver;

/**
 * What the reader's USB device descriptor tells the driver: info holds its release number
 * (bcdDevice), the firmware version.
 */
public class DeviceDescriptor {
    public long info;
}
