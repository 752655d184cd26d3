package standin.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in for the system's USB permission dialog: a permission request is answered as the
 * reader was attached (granted or denied), with the broadcast the app's PendingIntent names. Each
 * answer comes later on the main thread, one request at a time as the dialog gives them, and only
 * receivers still registered then get it.
 */
@Implements(UsbManager.class)
public class HostUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            return;
        }
        Readers.Reader reader = Readers.get(device.getDeviceName());
        Intent answer = new Intent(shadowOf(pendingIntent).getSavedIntent());
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, reader != null && reader.granted);
        // The answer follows only how the reader was attached, with no dialog, and reaches only
        // receivers registered in code whose filter matches its action; Android sends the
        // PendingIntent itself to whatever it targets.
        new Handler(Looper.getMainLooper()).post(() -> {
            ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
            for (ShadowApplication.Wrapper wrapper : new ArrayList<>(application.getRegisteredReceivers())) {
                if (wrapper.getIntentFilter().matchAction(answer.getAction())
                        && application.getRegisteredReceivers().contains(wrapper)) {
                    wrapper.getBroadcastReceiver().onReceive(wrapper.getContext(), answer);
                }
            }
        });
    }
}
