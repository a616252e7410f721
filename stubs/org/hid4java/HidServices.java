/*
 * Stand-in for the hid4java library's HidServices: one simulated MSP430 USB BSL (0x2047:0x0200)
 * is attached while the file named by the system property msp430.device exists. The device reads
 * its memory from that file when it attaches.
 */
package org.hid4java;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.Msp430UsbBsl;

public class HidServices {
    private Msp430UsbBsl device;

    public HidDevice getHidDevice(int vendorId, int productId, String serialNumber) {
        String file = System.getProperty("msp430.device");
        if (vendorId != 0x2047 || productId != 0x0200 || file == null || !Files.exists(Path.of(file))) {
            device = null;
            return null;
        }
        if (device == null) {
            device = new Msp430UsbBsl(Path.of(file));
        }
        return new HidDevice(device);
    }

    public void shutdown() {
    }
}
