/*
 * Drives UsbLauncher end to end on Robolectric's USB shadows. A picture is converted to a 576-dot
 * raster, framed with a width and height header, and sent to a simulated printer-class device, and
 * one status answer is collected through a Handler on the main looper. The static helpers build
 * the device, reach the printer's end of the launcher's connection, read what it received, answer
 * status and pump the looper; UsbLauncherTest reuses them. Sending must run on its own thread
 * while the printer end reads, because the pipe between them blocks once it is full.
 */
package com.bixolon.android.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Prints a picture on a stand-in USB printer (Robolectric's USB shadows):
 * mvn -q test -Dtest=PrinterExample -Dimage=picture.png [-Dout=received.bin]
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

    /** A USB device with one interface of the given class, subclass 1, protocol 2, with bulk IN and OUT. */
    public static UsbDevice device(String name, int interfaceClass) throws Exception {
        // The interface class comes from the caller. 7 is the USB printer class, and the tests
        // pass 3 to get a device the launcher must refuse.
        UsbInterface intf = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        // Address 0x81 has the direction bit set, so it is the bulk IN endpoint; 0x02 is bulk OUT,
        // and both use 64-byte packets.
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "printer", 0, 50);
        config.setInterfaces(new Parcelable[] {intf});
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        };
        // The UsbDevice constructor is not public, so it is found by reflection through its 16
        // parameters. If the platform level gives it a different shape, NoSuchMethodException is
        // thrown.
        for (Constructor<?> constructor : UsbDevice.class.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == 16) {
                constructor.setAccessible(true);
                return (UsbDevice) constructor.newInstance(name, 0x1504, 0x0006, 0, 0, 0, "Maker", "Receipt printer",
                        "1.0", new UsbConfiguration[] {config}, serial, false, false, false, false, false);
            }
        }
        throw new NoSuchMethodException("UsbDevice constructor");
    }

    /** The printer's side of the connection that the launcher opened. */
    public static ShadowUsbDeviceConnection printerSide(UsbLauncher launcher) {
        // mConnection is read by reflection. Its shadow exposes the bytes the launcher wrote and
        // lets the test feed bytes back.
        return shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(launcher, "mConnection"));
    }

    /** Reads count bytes that the printer has received. */
    public static byte[] read(ShadowUsbDeviceConnection printer, int count) throws IOException {
        byte[] bytes = new byte[count];
        // readFully blocks until all count bytes have arrived, and throws if the stream ends
        // first.
        new DataInputStream(printer.getOutgoingDataStream()).readFully(bytes);
        return bytes;
    }

    /** Sends command on a thread of its own while the printer reads it (the pipe between them is small). */
    public static byte[] sendAndReceive(UsbLauncher launcher, byte[] command) throws Exception {
        Thread sending = new Thread(() -> launcher.sendCommand(command));
        sending.start();
        byte[] bytes = read(printerSide(launcher), command.length);
        // Joining after the read ensures sendCommand has returned before the caller goes on.
        sending.join();
        return bytes;
    }

    /** The printer answers status bytes, once the launcher's reading thread has queued its request. */
    public static void answer(ShadowUsbDeviceConnection printer, byte[] status) throws InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                // writeIncomingData throws IllegalStateException until the launcher's reader has
                // queued a request. Retrying every 10 ms for 500 tries gives it about five
                // seconds.
                printer.writeIncomingData(status);
                return;
            } catch (IllegalStateException notYetQueued) {
                if (tries == 500) {
                    throw notYetQueued;
                }
                Thread.sleep(10);
            }
        }
    }

    /** Runs the main looper until done holds, for at most five seconds. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 500 && !done.getAsBoolean(); tries++) {
            // Idling the main looper delivers messages posted to the Handler, such as status
            // arrays.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    @Test
    public void run() throws Exception {
        String image = System.getProperty("image");
        if (image == null) {
            System.out.println("Usage: mvn -q test -Dtest=PrinterExample -Dimage=<png or jpg> [-Dout=<file>]");
            return;
        }
        byte[] raster = BxlBitmap.bitmap2printerData(BitmapFactory.decodeFile(image), 576, 50);
        // Each 576-dot row takes 72 bytes, so a 43200-byte raster is 600 rows.
        int height = raster.length / 72;
        byte[] command = new byte[8 + raster.length];
        // The header is four fixed bytes, then width 72 as low and high byte, then the height the
        // same way: 600 rows give 88 and 2.
        System.arraycopy(new byte[] {0x1d, 0x76, 0x30, 0, 72, 0, (byte) (height % 256), (byte) (height / 256)},
                0, command, 0, 8);
        System.arraycopy(raster, 0, command, 8, raster.length);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbManager usb = activity.getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 7), true);
        List<byte[]> statuses = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), message -> statuses.add((byte[]) message.obj));
        UsbLauncher launcher = new UsbLauncher(usb, activity, handler, new byte[4]);
        if (!launcher.connect()) {
            System.out.println("No printer found");
            return;
        }
        ShadowUsbDeviceConnection printer = printerSide(launcher);
        // On connect the launcher first sends three bytes; reading them here lets the next read
        // start at the command.
        byte[] enable = read(printer, 3);
        byte[] bytes = sendAndReceive(launcher, command);
        answer(printer, new byte[] {0x14, 0x00, 0x00, 0x0f});
        await(() -> !statuses.isEmpty());
        launcher.disconnect();

        System.out.println("raster: " + raster.length + " bytes, 576 x " + height + " dots");
        System.out.println("printer received: " + (enable.length + bytes.length) + " bytes");
        String status = "";
        for (byte[] answer : statuses) {
            for (byte b : answer) {
                // A negative byte prints as its unsigned value, so -1 shows as ff.
                status += String.format(" %02x", b);
            }
        }
        System.out.println("status:" + status);
        if (System.getProperty("out") != null) {
            try (FileOutputStream out = new FileOutputStream(System.getProperty("out"))) {
                // The file holds exactly what the printer received: the three connect bytes, then
                // the command.
                out.write(enable);
                out.write(bytes);
            }
        }
    }
}
