package com.jalrivio.msp43xflash.transport;

import org.hid4java.HidDevice;

import java.io.IOException;
import java.util.Arrays;

/**
 * Packets to and from an MSP430 USB BSL: each is one 64-byte HID report, the report id 0x3F, then
 * the packet's length, then up to 62 bytes.
 */
public class HidTransport implements Transport {
	public static final int MAX_PAYLOAD_SIZE = 62;

	private static final byte REPORT_ID = 0x3F;
	private static final int REPORT_SIZE = 64;
	private static final int READ_TIMEOUT_MILLIS = 2000;

	private final HidDevice device;

	public HidTransport(HidDevice device) {
		this.device = device;
	}

	@Override
	public void close() {
		device.close();
	}

	@Override
	public int getMaximumPacketSize() {
		return MAX_PAYLOAD_SIZE;
	}

	@Override
	public void writePacket(byte[] data) throws IOException {
		if (data.length > MAX_PAYLOAD_SIZE) {
			throw new IOException(String.format("Packet of %d bytes is longer than %d", data.length, MAX_PAYLOAD_SIZE));
		}
		final byte[] message = new byte[REPORT_SIZE - 1];
		message[0] = (byte) data.length;
		System.arraycopy(data, 0, message, 1, data.length);

		if (device.write(message, message.length, REPORT_ID) < 0) {
			throw new IOException("Failed to write to the BSL device");
		}
	}

	/**
	 * The report read starts with its id, then the length.
	 */
	@Override
	public byte[] readPacket() throws IOException {
		final byte[] report = new byte[REPORT_SIZE];
		final int read = device.read(report, READ_TIMEOUT_MILLIS);
		if (read < 0) {
			throw new IOException("Failed to read from the BSL device");
		}
		if (read == 0) {
			throw new IOException("Timed out waiting for the BSL device");
		}
		return Arrays.copyOfRange(report, 2, 2 + (report[1] & 0xFF));
	}
}
