/*
 * Implements Transport over a jSerialComm serial port that the caller supplies. It reports a fixed
 * maximum packet size and closes the port it was given. Packet reads and writes throw
 * UnsupportedOperationException.
 */
package com.jalrivio.msp43xflash.transport;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

public class SerialTransport implements Transport {
	private final SerialPort serialPort;
	
	/**
	 * Callers read this value through getMaximumPacketSize to size each packet payload.
	 */
	public static final int MAX_PAYLOAD_SIZE = 240;
	
	public SerialTransport(SerialPort serialPort) {
		this.serialPort = serialPort;
	}
	
	@Override
	public void close() {
		// Closing the transport closes the supplied port, so the caller should not keep using that
		// port afterwards.
		serialPort.closePort();
	}
	
	@Override
	public int getMaximumPacketSize() {
		return MAX_PAYLOAD_SIZE;
	}
	
	@Override
	public void writePacket(byte[] data) throws IOException {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public byte[] readPacket() throws IOException {
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
