/*
 * Tests UsbLauncher against a simulated printer-class device. It covers the three bytes sent on
 * connect and disconnect, chunked bulk writes, where status answers go, the reaction to detach and
 * attach broadcasts, and refusal of a device of another class. Each test starts with the printer
 * attached and permission granted. The connect helper consumes the connect bytes, so later reads
 * start at the data under test.
 */
package com.bixolon.android.library;

import static com.bixolon.android.library.PrinterExample.answer;
import static com.bixolon.android.library.PrinterExample.await;
import static com.bixolon.android.library.PrinterExample.device;
import static com.bixolon.android.library.PrinterExample.printerSide;
import static com.bixolon.android.library.PrinterExample.read;
import static com.bixolon.android.library.PrinterExample.sendAndReceive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
public class UsbLauncherTest {

    /**
     * Sent on every connect; disconnect sends the same first two bytes followed by 0x00.
     */
    private static final byte[] ENABLE_LSB = {0x1d, 0x61, 0x0f};

    private Activity activity;
    private UsbManager usb;
    private UsbDevice printer;

    @Before
    public void attachPrinter() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        usb = activity.getSystemService(UsbManager.class);
        printer = device("/dev/bus/usb/001/002", 7);
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        // recievedState is static, so a value left by an earlier test is cleared.
        BxlService.recievedState = false;
    }

    private UsbLauncher connect(Handler handler) throws Exception {
        UsbLauncher launcher = new UsbLauncher(usb, activity, handler, new byte[4]);
        assertTrue(launcher.connect());
        assertArrayEquals(ENABLE_LSB, read(printerSide(launcher), 3));
        return launcher;
    }

    /** Keeps what the printer received readable after the interface is released. */
    @Implements(UsbDeviceConnection.class)
    public static class KeptConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface intf) {
            // Returning true without the default release leaves the printer's received bytes
            // readable after disconnect, so the disconnect bytes can be checked.
            return true;
        }
    }

    @Test
    @Config(shadows = KeptConnection.class)
    public void connectSwitchesStatusBackOnAndDisconnectOff() throws Exception {
        UsbLauncher launcher = connect(null);
        ShadowUsbDeviceConnection printer = printerSide(launcher);
        launcher.disconnect();
        assertArrayEquals(new byte[] {0x1d, 0x61, 0x00}, read(printer, 3));
    }

    @Test
    public void commandsGoOutInChunksOfAtMost16384Bytes() throws Exception {
        UsbLauncher launcher = connect(null);
        byte[] command = new byte[40000];
        new Random(3).nextBytes(command);
        // Clearing the log first leaves only this send's transfer lines.
        ShadowLog.clear();
        assertArrayEquals(command, sendAndReceive(launcher, command));
        List<String> written = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BXLSERVICE")) {
            if (item.msg.startsWith("bulkTransfer")) {
                written.add(item.msg);
            }
        }
        // The logged numbers are running totals: 40000 bytes go out as 16384, 16384 and a last
        // 7232.
        assertEquals(List.of("bulkTransfer(mEndpointOut): 16384", "bulkTransfer(mEndpointOut): 32768",
                "bulkTransfer(mEndpointOut): 40000"), written);
    }

    @Test
    public void statusReachesTheHandlerOrSetsRecievedState() throws Exception {
        List<byte[]> statuses = new ArrayList<>();
        UsbLauncher launcher = connect(new Handler(Looper.getMainLooper(), m -> statuses.add((byte[]) m.obj)));
        answer(printerSide(launcher), new byte[] {0x14, 0, 0, 0x0f});
        assertTrue(await(() -> !statuses.isEmpty()));
        assertArrayEquals(new byte[] {0x14, 0, 0, 0x0f}, statuses.get(0));
        // With a Handler present the status goes to it, and recievedState stays false.
        assertFalse(BxlService.recievedState);
        launcher.disconnect();

        // A second connection with no Handler makes the launcher set recievedState instead.
        launcher = connect(null);
        answer(printerSide(launcher), new byte[] {0x14, 0, 0, 0x0f});
        assertTrue(await(() -> BxlService.recievedState));
    }

    private void broadcast(String action, UsbDevice device) {
        activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper runs the registered receiver before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detachingTheConnectedPrinterDropsItAndAttachingTakesItBack() throws Exception {
        UsbLauncher launcher = connect(null);
        // Only the connected device's detach matters. A printer on another path leaves the
        // connection in place, so all three bytes are still sent.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device("/dev/bus/usb/001/009", 7));
        assertEquals(3, launcher.sendCommand(new byte[] {1, 2, 3}));

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, printer);
        // After its own device detaches, sendCommand sends nothing and returns 0.
        assertEquals(0, launcher.sendCommand(new byte[] {1, 2, 3}));

        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, printer);
        // Attaching reconnects. The enable bytes were sent before these three, so reading three
        // bytes yields them, and the reading thread answers status again.
        assertEquals(3, launcher.sendCommand(new byte[] {1, 2, 3}));
        assertArrayEquals(ENABLE_LSB, read(printerSide(launcher), 3));
        answer(printerSide(launcher), new byte[] {0x14, 0, 0, 0x0f});
        assertTrue(await(() -> BxlService.recievedState));
    }

    @Test
    public void deviceWithoutThePrinterInterfaceIsNotConnected() throws Exception {
        shadowOf(usb).removeUsbDevice(printer);
        // Interface class 3 is not the printer class, so connect fails and sendCommand returns 0.
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 3), true);
        UsbLauncher launcher = new UsbLauncher(usb, activity, null, new byte[4]);
        assertFalse(launcher.connect());
        assertEquals(0, launcher.sendCommand(new byte[] {1, 2, 3}));
    }
}
