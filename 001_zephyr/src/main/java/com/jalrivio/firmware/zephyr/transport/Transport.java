/*
 * Drives a serial link to a device. connect opens the named port at the given baud with 8 data
 * bits, one stop bit and no parity, then drains stale input. writeAndReadResponse sends a whole
 * packet and, when a reply is wanted, polls the input until SmpPacketEncoder reports a complete
 * response. The port is held in a mutable field that connect must set before any write, and copies
 * made by the copy constructor share that field's object.
 */
package com.jalrivio.firmware.zephyr.transport;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.jalrivio.firmware.zephyr.smp.SmpPacketEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Optional;

import org.apache.log4j.Logger;

public class Transport {
    private static final Logger LOG = Logger.getLogger(Transport.class);
    private static final int RECIEVE_TIMEOUT = 1000;
    private final String portName;
    private SerialPort port;

    public Transport(String name) {
        this.portName = name;
    }

    /**
     * Shares the same SerialPort object rather than opening a new one, so disconnecting either
     * instance closes the port for both.
     */
    public Transport(Transport transport) {
        this.portName = transport.portName;
        this.port = transport.port;
    }

    public void connect(int baud) throws IOException {
        try {
            port = SerialPort.getCommPort(portName);
        } catch (SerialPortInvalidPortException e) {
            throw new IOException("Port not available: " + portName, e);
        }

        if (!port.openPort()) {
            throw new IOException("Failed to open port " + portName + " (port may be in use or not exist)");
        }

        if (!port.setComPortParameters(baud, 8, 1, SerialPort.NO_PARITY)) {
            throw new IOException("Failed to set serial port parameters for " + portName);
        }

        LOG.info(String.format("Successfully connected to port [%s:%d]", portName, port.getBaudRate()));
        // Drops bytes left over from before the open, so the first reply read is not mixed with
        // stale data.
        clearPorts();
    }

    public void disconnect() {
        if (port == null) {
            LOG.debug("Port not connected - will not attempt to disconnect");
            return;
        }

        try {
            port.closePort();
            LOG.info(String.format("Port %s closed successfully.", port));
        } catch (Exception e) {
            LOG.error("Error while closing the serial port", e);
        }
    }

    /**
     * Returns 0 when connect has not yet set the port.
     */
    public int getBaud() {
        return Optional.ofNullable(port).map(SerialPort::getBaudRate).orElse(0);
    }

    /**
     * Reports the port's system name, not the name given to the constructor, and returns null
     * before connect.
     */
    public String getName() {
        return Optional.ofNullable(port).map(SerialPort::getSystemPortName).orElse(null);
    }

    public byte[] writeAndReadResponse(byte[] command, byte[] expectedResponse) throws IOException {
        return writeAndReadResponse(command, expectedResponse, RECIEVE_TIMEOUT);
    }

    public byte[] writeAndReadResponse(byte[] packet, byte[] expectedResponse, int timeout) throws IOException {
        try (OutputStream outputStream = port.getOutputStream()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("[%d] Tx: %s", packet.length, Arrays.toString(packet)));
            }

            outputStream.write(packet);
        }

        // Only the length of expectedResponse is used: an empty array means no reply is read and
        // an empty array is returned, and its contents are never compared.
        if (expectedResponse.length != 0) {
            return receivePacket(timeout);
        }
        return new byte[0];
    }

    private void clearPorts() throws IOException {
        try (InputStream inputStream = port.getInputStream();
             OutputStream outputStream = port.getOutputStream()) {
            while (inputStream.available() > 0) {
                inputStream.read();
            }
            outputStream.flush();
        }
        LOG.info("Input/Output streams cleared!");
    }

    /**
     * Polls the input about once per millisecond. timeout counts consecutive empty polls and
     * resets whenever bytes arrive, so it limits idle gaps, not total time. With timeout 1000, the
     * 1002nd empty check in a row throws.
     */
    private byte[] receivePacket(int timeout) throws IOException {
        int timeoutCounter = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try (InputStream inputStream = port.getInputStream()) {
            while (!SmpPacketEncoder.isResponseComplete(buffer.toByteArray())) {
                int available = inputStream.available();

                if (available == 0) {
                    if (timeoutCounter > timeout) {
                        throw new IOException("No return on expected return");
                    }

                    timeoutCounter++;
                    Thread.sleep(1L);
                    continue;
                }

                // Sizes the chunk to what available reports and writes only the count actually
                // read into the buffer.
                byte[] chunk = new byte[available];
                int read = inputStream.read(chunk);
                buffer.write(chunk, 0, read);

                timeoutCounter = 0;
            }

            byte[] response = buffer.toByteArray();

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("[%d] Rx: %s", response.length, Arrays.toString(response)));
            }

            return response;
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns an empty array rather than a partial reply.
            Thread.currentThread().interrupt();
            return new byte[0];
        }
    }
}
