package ValdaTor.FDxSDKPro;

/**
 * Stand-in for the ValdaTor SDK's device information (not to be had here), under the names its
 * callers use: d is the image width, e the height, i the resolution in dpi, a() the serial.
 */
public class a_2 {
    public int d;
    public int e;
    public int i;
    byte[] serial = new byte[0];

    public byte[] a() {
        return serial;
    }
}
