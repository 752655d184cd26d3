/*
 * Runs the FDU06 and FDU07 drivers against simulated readers under Robolectric and records every
 * control transfer through a UsbLink subclass. The tests cover each driver's check of the product
 * ID at open, the error code for image reads after close, the chunking and addressing of memory
 * transfers, how the window's high bits are packed into register 0xF0, the page select before the
 * gain register, and the cleanup after a failed read of the stored settings. Each driver reaches
 * the simulated device only through the link given to setUsb.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.host.Readers;

@RunWith(RobolectricTestRunner.class)
public class DriversTest {

    /** A USB link to the attached reader that also records each control transfer. */
    static class RecordingLink extends UsbLink {
        /**
         * Each entry holds the request type, request, index, length and first buffer byte, or -1
         * when there is no buffer. The value argument is not recorded.
         */
        final List<int[]> transfers = new ArrayList<>();

        RecordingLink(String readers) {
            this(attach(readers));
        }

        /**
         * The manager and device come as one array so that attach can run before the superclass
         * constructor.
         */
        private RecordingLink(Object[] managerAndDevice) {
            super((UsbManager) managerAndDevice[0], (UsbDevice) managerAndDevice[1]);
        }

        private static Object[] attach(String readers) {
            // Attaches the named simulated readers; the first device the manager lists is the one
            // used.
            Readers.attach(readers);
            UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            return new Object[] {manager, manager.getDeviceList().values().iterator().next()};
        }

        @Override
        public long controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
            // The real transfer runs first, so for a read the recorded first byte is what the
            // device returned.
            long result = super.controlTransfer(requestType, request, value, index, buffer, length);
            transfers.add(new int[] {requestType, request, index, length, buffer == null ? -1 : buffer[0] & 0xFF});
            return result;
        }
    }

    @Test
    public void eachDriverRefusesTheOtherReadersProductId() {
        Fdu06ISensor fdu06 = new Fdu06ISensor();
        fdu06.setUsb(new RecordingLink("fdu07"));
        // Opening against the other reader's product gives 0x3d, the same code the FDU07 case
        // checks as decimal 61.
        assertEquals(0x3d, fdu06.open(0));
        Fdu07ISensor fdu07 = new Fdu07ISensor();
        fdu07.setUsb(new RecordingLink("fdu06"));
        assertEquals(61, fdu07.open(0));
    }

    @Test
    public void imageReadFailsWith52OnceTheLinkIsGone() {
        Fdu06ISensor fdu06 = new Fdu06ISensor();
        fdu06.setUsb(new RecordingLink("fdu06"));
        assertEquals(0L, fdu06.open(0));
        byte[] frame = new byte[260 * 300];
        // With the link open, a 260x300 frame is read with code 0.
        assertEquals(0L, fdu06.getImage(frame, true, null, null, null));
        fdu06.closeDevice();
        // After closeDevice the same read fails with 52, and the FDU07 driver gives the same code
        // below.
        assertEquals(52L, fdu06.getImage(frame, true, null, null, null));
        Fdu07ISensor fdu07 = new Fdu07ISensor();
        fdu07.setUsb(new RecordingLink("fdu07"));
        assertEquals(0L, fdu07.open(0));
        fdu07.closeDevice();
        assertEquals(52L, fdu07.getImage(new byte[252 * 330], true, null, null, null));
    }

    @Test
    public void transferMemoryMovesChunksOf4096FromAddress8192() {
        Fdu06ISensor fdu06 = new Fdu06ISensor();
        RecordingLink link = new RecordingLink("fdu06");
        fdu06.setUsb(link);
        link.open();
        byte[] memory = new byte[10000];
        // 10000 bytes from offset 16 take three vendor reads (request 8) of 4096, 4096 and 1808
        // bytes. Each index is 8192 plus the offset plus the bytes already moved.
        assertEquals(0L, fdu06.transferMemory(16, memory, 10000, false));
        assertEquals(3, link.transfers.size());
        assertArrayEquals(new int[] {0xc0, 8, 8192 + 16, 4096, 0xFF}, link.transfers.get(0));
        assertArrayEquals(new int[] {0xc0, 8, 8192 + 16 + 4096, 4096, 0xFF}, link.transfers.get(1));
        // 1808 is 10000 minus 2 times 4096.
        assertArrayEquals(new int[] {0xc0, 8, 8192 + 16 + 8192, 1808, 0xFF}, link.transfers.get(2));
        // The simulated memory reads back as 0xFF, all the way to the last byte.
        assertEquals((byte) 0xFF, memory[9999]);
        // A write sends the caller's bytes and leaves them as they were.
        byte[] data = {7, 8, 9};
        assertEquals(0L, fdu06.transferMemory(0, data, 3, true));
        // A write uses request type 0x40 and also starts at index 8192.
        assertArrayEquals(new int[] {0x40, 8, 8192, 3, 7}, link.transfers.get(3));
        assertArrayEquals(new byte[] {7, 8, 9}, data);
        link.close();
        // Once the link is closed, transferMemory reports 51.
        assertEquals(51L, fdu06.transferMemory(0, memory, 10, true));
    }

    @Test
    public void writeGeometryPacksTheHighBitsIntoRegisterF0() {
        Fdu06ISensor fdu06 = new Fdu06ISensor();
        RecordingLink link = new RecordingLink("fdu06");
        fdu06.setUsb(link);
        link.open();
        // For 640x480 at 0,0, height 480 (0x1E0) sets bit 2 and width 640 (0x280) puts 2 into bits
        // 4-5, so register 0xF0 gets 0x24.
        fdu06.writeGeometry(0, 0, 640, 480);
        assertArrayEquals(new int[] {0x40, 34, 0xf0, 1, 0x24}, link.transfers.get(0));
        // 0x80 equals the low byte of 640.
        assertEquals(0x80, link.transfers.get(2)[4]);
        // The low byte holds the same capped height: 480 is 0x1E0.
        assertEquals(480 & 0xFF, link.transfers.get(4)[4]);
        link.transfers.clear();
        fdu06.writeGeometry(0x300, 0x100, 0x200, 0x1FF);
        // height+2 capped at 480 (bit 8 -> bit 2), y bit 8 -> bit 3, width bits 8-9 -> 4-5, x bits 8-9 -> 6-7
        assertEquals((1 << 2) | (1 << 3) | (2 << 4) | (3 << 6), link.transfers.get(0)[4]);
        // x, y and width all have zero low bytes here, so 0x00 is expected.
        assertEquals(0x00, link.transfers.get(1)[4]);
        assertEquals(480 & 0xFF, link.transfers.get(4)[4]);
    }

    @Test
    public void gainGoesToRegister176AfterThePageSelect() {
        Fdu07ISensor fdu07 = new Fdu07ISensor();
        RecordingLink link = new RecordingLink("fdu07");
        fdu07.setUsb(link);
        link.open();
        // setLevel(40) makes three transfers: the second writes 1 to register 0xFE to select the
        // page, and the third writes 40 to register 176.
        fdu07.setLevel(40);
        assertEquals(3, link.transfers.size());
        assertArrayEquals(new int[] {0x40, 34, 0xfe, 1, 1}, link.transfers.get(1));
        assertArrayEquals(new int[] {0x40, 34, 176, 1, 40}, link.transfers.get(2));
    }

    @Test
    public void openFailsAndClosesWhenTheStoredConfigCannotBeRead() {
        Fdu06ISensor fdu06 = new Fdu06ISensor();
        RecordingLink link = new RecordingLink("fdu06") {
            @Override
            public long controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
                // Request 8 is the memory transfer, so every read of the stored settings fails
                // while other requests go through.
                return request == 8 ? -1 : super.controlTransfer(requestType, request, value, index, buffer, length);
            }
        };
        fdu06.setUsb(link);
        assertEquals(2L, fdu06.open(0));
        // Null descriptors show the link was closed after the failed open.
        assertNull(link.getRawDescriptors());
    }
}
