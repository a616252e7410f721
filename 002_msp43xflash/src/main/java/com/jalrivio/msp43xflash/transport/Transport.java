package com.jalrivio.msp43xflash.transport;

import java.io.IOException;

/**
 * A packet link to a bootloader.
 */
public interface Transport {
	void close() throws IOException;

	/**
	 * Returns the most bytes one packet may carry.
	 */
	int getMaximumPacketSize();

	void writePacket(byte[] data) throws IOException;

	/**
	 * Returns the next packet's bytes.
	 *
	 * @throws IOException When none arrives in time.
	 */
	byte[] readPacket() throws IOException;
}
