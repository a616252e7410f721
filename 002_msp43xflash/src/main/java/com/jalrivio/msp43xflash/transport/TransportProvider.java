package com.jalrivio.msp43xflash.transport;

import java.io.IOException;

/**
 * Finds the device to talk to and opens transports to it.
 */
public interface TransportProvider extends AutoCloseable {
	/**
	 * Opens a transport to the device.
	 *
	 * @throws IOException When no device is attached or it cannot be opened.
	 */
	Transport getInstance() throws IOException;

	boolean available();

	/**
	 * Returns once a device is attached.
	 */
	void awaitTransportAvailability() throws InterruptedException;

	@Override
	void close() throws IOException;
}
