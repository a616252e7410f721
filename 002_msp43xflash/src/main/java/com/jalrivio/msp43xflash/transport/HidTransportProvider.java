package com.jalrivio.msp43xflash.transport;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;

import java.io.IOException;

/**
 * Finds an MSP430 USB BSL (HID device 0x2047:0x0200) and opens HID transports to it.
 */
public class HidTransportProvider implements TransportProvider {
	private static final int VENDOR_ID = 0x2047;
	private static final int PRODUCT_ID = 0x0200;

	private static final long POLL_INTERVAL_MILLIS = 250;

	private final HidServices hidServices = HidManager.getHidServices();

	@Override
	public Transport getInstance() throws IOException {
		final HidDevice device = hidServices.getHidDevice(VENDOR_ID, PRODUCT_ID, null);
		if (device == null || !device.open()) {
			throw new IOException("No MSP430 USB BSL device could be opened");
		}
		return new HidTransport(device);
	}

	@Override
	public boolean available() {
		return hidServices.getHidDevice(VENDOR_ID, PRODUCT_ID, null) != null;
	}

	@Override
	public void awaitTransportAvailability() throws InterruptedException {
		while (!available()) {
			Thread.sleep(POLL_INTERVAL_MILLIS);
		}
	}

	/**
	 * Shuts the HID services down, so that their threads do not keep the program running.
	 */
	@Override
	public void close() {
		hidServices.shutdown();
	}
}
