/*
 * Stand-in for the hid4java library's HidDevice: passes reports to and from the simulated MSP430
 * USB BSL. Closing it saves the device's memory to its file.
 */
package org.hid4java;

import standin.Msp430UsbBsl;

public class HidDevice {
    private final Msp430UsbBsl device;
    private boolean open;

    HidDevice(Msp430UsbBsl device) {
        this.device = device;
    }

    public boolean open() {
        open = true;
        return true;
    }

    public void close() {
        if (open) {
            open = false;
            device.save();
        }
    }

    /**
     * Sends the report id, then packetLength bytes of the message, padded with zeros.
     */
    public int write(byte[] message, int packetLength, byte reportId) {
        if (!open) {
            return -1;
        }
        byte[] report = new byte[packetLength + 1];
        report[0] = reportId;
        System.arraycopy(message, 0, report, 1, Math.min(packetLength, message.length));
        device.receive(report);
        return report.length;
    }

    /**
     * Returns the length of the report read, 0 when the device has nothing to say.
     */
    public int read(byte[] data, int timeoutMillis) {
        if (!open) {
            return -1;
        }
        byte[] report = device.nextReport();
        if (report == null) {
            return 0;
        }
        int length = Math.min(data.length, report.length);
        System.arraycopy(report, 0, data, 0, length);
        return length;
    }
}
