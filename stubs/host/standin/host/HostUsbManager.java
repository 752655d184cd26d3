package standin.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Host stand-in for the system's USB permission dialog: a permission request is answered at once
 * as the reader was attached (granted or denied), with the broadcast the app's PendingIntent names.
 */
@Implements(UsbManager.class)
public class HostUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            return;
        }
        Readers.Reader reader = Readers.get(device.getDeviceName());
        Intent answer = new Intent();
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, reader != null && reader.granted);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent has nobody left to answer.
        }
    }
}
