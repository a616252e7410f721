package com.jalrivio.firmware.zephyr.smp;

import com.jalrivio.firmware.progress.ProgressListener;
import com.jalrivio.firmware.progress.ProgressTracker;
import com.jalrivio.firmware.zephyr.cbor.CBOR;
import com.jalrivio.firmware.zephyr.transport.Transport;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Sends and receives SMP packets to and from the instrument.
 */
public class CommandHandler {

    /**
     * Every transport frame is the start marker, then the Base64 text of the SMP packet with its
     * length prefix and CRC suffix, then a single 0x0A byte.
     */
    private static final Logger LOG = Logger.getLogger(CommandHandler.class);

    // Frame markers and encoding
    private static final byte[] FRAME_START_MARKER = { (byte) 0x06, (byte) 0x09 };
    private static final byte FRAME_TERMINATION = (byte) 0x0A;
    private static final byte LINE_FEED = (byte) 0x0A;

    /**
     * This limit applies only to the CBOR upload map, not to the whole frame. buildUploadPayload
     * sizes each data chunk so that the map fits within it.
     */
    private static final int MAXIMUM_TRANSMISSION_UNIT = 80;
    private static final int MAX_COMMAND_ATTEMPTS = 3;
    /**
     * This is the length of the buffer handed to the transport for each upload response, used with
     * the 10 second timeout below.
     */
    private static final int IMAGE_UPLOAD_RESPONSE_SIZE = 35;
    private static final int IMAGE_UPLOAD_TIMEOUT_MILLIS = 10000;

    private final Transport transport;
    private final ProgressTracker progressTracker = new ProgressTracker();

    public CommandHandler(final Transport transport) {
        // Keeps a new Transport built from the given one, not the given reference itself.
        this.transport = new Transport(transport);
    }

    /**
     * Adds a progress listener to the progress tracker.
     * 
     * @param listener Progress listener to be called.
     *
     * @see ProgressTracker
     */
    public void addProgressListener(final ProgressListener listener) {
        progressTracker.addProgressListener(listener);
    }

    /**
     * Writes a [LF] character to the USB port to clear the input buffer.
     *
     * @throws IOException
     */
    public void clearUsbInputBuffer() throws IOException {
        // Sends a lone 0x0A, the same byte that ends every frame, with an empty response buffer.
        this.transport.writeAndReadResponse(new byte[] { LINE_FEED }, new byte[] {});
    }

    /**
     * Queries the instrument for installed firmware images.
     *
     * @return List of firmware images present on the instrument.
     *
     * @throws IOException When an I/O error occurs while manipulating the USB
     *                     transport.
     */
    public List<Image> getImages() throws IOException {
        byte[] packet = createTransportPacket(SmpPacketFactory.getImageListPacket());

        // Allows up to MAX_COMMAND_ATTEMPTS tries in total. Transport, Base64 and short-packet
        // failures are retried, and the third failure throws. The log numbers the attempts 0, 1
        // and 2.
        int attempt = 0;
        while (true) {
            try {
                byte[] response = this.transport.writeAndReadResponse(packet, packet);

                byte[] decodedResponse = SmpPacketEncoder.decode(response);
                byte[] payload = getPacketPayload(decodedResponse);

                return CBOR.toObject(payload, ImageData.class).getImages();

            } catch (IOException | MalformedPacketException e) {
                LOG.error(String.format("[%d] Failed to retrieve images: %s", attempt++, e.getMessage()));
                if (attempt >= MAX_COMMAND_ATTEMPTS) {
                    throw new IOException("Failed to retrieve images.");
                }
            }
        }
    }

    /**
     * Returns the serial port baud rate.
     */
    public int getPortBaudRate() {
        return this.transport.getBaud();
    }

    /**
     * Returns the serial port name.
     */
    public String getPortName() {
        return this.transport.getName();
    }

    /**
     * Resets the instrument causing it to reboot.
     *
     * @return true if the connection was succesfully reset.
     *
     * @throws IOException When an I/O error occurs while manipulating the USB
     *                     transport.
     */
    public boolean resetConnection() throws IOException {
        byte[] packet = createTransportPacket(SmpPacketFactory.getResetSystemPacket());

        int attempt = 0;
        while (true) {
            // Only decode and payload failures are retried here. An IOException from this write
            // propagates at once.
            byte[] response = this.transport.writeAndReadResponse(packet, packet);

            if (response.length == 0) {
                // Instrument will reset without responding.
                return true;
            }

            try {
                byte[] decodedResponse = SmpPacketEncoder.decode(response);
                byte[] payload = getPacketPayload(decodedResponse);

                // A reply counts as success only when its CBOR map is empty.
                return CBOR.toObjectMap(payload).isEmpty();
            } catch (IOException | MalformedPacketException e) {
                LOG.error(String.format("[%d] Failed to reset connection: %s", ++attempt, e.getMessage()));
                if (attempt >= MAX_COMMAND_ATTEMPTS) {
                    throw new IOException("Failed to upload image.");
                }
            }
        }
    }

    /**
     * Uploads firmware data to the instrument.
     * 
     * @param data Data consisting of the uploaded firmware image.
     *
     * @throws IOException When an I/O error occurs while manipulating transport.
     */
    public void uploadImage(final byte[] data) throws IOException {
        int offset = 0;
        int sequence = 0;

        progressTracker.addStage(data.length, Optional.empty());

        // Loops until the offset reported by the instrument equals the image length. Empty data
        // sends no packet and adds a zero-sized stage.
        while (offset != data.length) {
            // Sequence ids count up once per chunk and are cut to a byte when the packet is built,
            // so they wrap after 255.
            int newOffset = uploadImagePacket(data, offset, sequence++);
            // Progress advances by the bytes the instrument acknowledged, which is the difference
            // between the old and new offsets.
            progressTracker.complete(newOffset - offset);
            offset = newOffset;
        }
    }

    /**
     * Builds a key-value payload for an upload packet command based on the provided
     * data.
     *
     * @param data   Data consisting of the uploaded firmware image.
     * @param offset Number of bytes to offset from the start of the data to begin
     *               uploading.
     *
     * @return A map of the key-values to send in the upload packet.
     */
    private HashMap<String, Object> buildUploadPayload(final byte[] data, final int offset) {
        // The overhead must count exactly the keys put into the map below, or the encoded map can
        // exceed the MTU.
        int overhead = calculatePacketOverhead(data, offset);
        // Example: an overhead of 20 allows chunks of up to 60 bytes. The last chunk takes only
        // what remains, e.g. 7 bytes when offset is data.length - 7.
        int dataLength = Math.min(MAXIMUM_TRANSMISSION_UNIT - overhead, data.length - offset);

        // This is negative only when the overhead alone exceeds the MTU.
        if (dataLength < 0) {
            throw new NegativeArraySizeException("Data length is negative (" + dataLength
                    + " bytes) (MTU = 80, CBOR overhead = " + overhead + ", data length = "
                    + data.length + ", offset = " + offset + ")");
        }

        byte[] sendBuffer = new byte[dataLength];
        System.arraycopy(data, offset, sendBuffer, 0, dataLength);

        HashMap<String, Object> payloadMap = new HashMap<String, Object>();

        // Only the first chunk carries the image number and the total length.
        if (offset == 0) {
            payloadMap.put(PayloadKey.IMAGE.getKey(), 1);
            payloadMap.put(PayloadKey.LENGTH.getKey(), data.length);
        }

        payloadMap.put(PayloadKey.DATA.getKey(), sendBuffer);
        payloadMap.put(PayloadKey.OFFSET.getKey(), offset);

        return payloadMap;
    }

    /**
     * Calculates the number of bytes required to send the provided data and offset
     * in a packet.
     *
     * @param data   Data consisting of the uploaded firmware image.
     * @param offset Number of bytes to offset from the start of the data to begin
     *               uploading.
     *
     * @return The number of bytes of "overhead" within the packet.
     */
    private int calculatePacketOverhead(final byte[] data, final int offset) {
        // All payloads have a map identifier that uses 1 byte.
        int overhead = 1;

        // Mirrors buildUploadPayload: the image and len keys are counted only at offset 0.
        if (offset == 0) {
            overhead += PayloadKey.IMAGE.getOverhead(1);
            overhead += PayloadKey.LENGTH.getOverhead(data.length);
        }

        // Sized from the whole image length, not from the chunk length.
        overhead += PayloadKey.DATA.getOverhead(data.length);
        overhead += PayloadKey.OFFSET.getOverhead(offset);

        return overhead;
    }

    /**
     * Wraps a packet inside of the transport bytes.
     */
    private byte[] createTransportPacket(final byte[] smpPacket) {
        byte[] encodedSmpPacket = SmpPacketEncoder.encode(smpPacket);

        // Example: an 8-byte SMP packet becomes 12 bytes with length and CRC, then 16 Base64
        // bytes, then a 19-byte frame.
        byte[] transportPacket = new byte[FRAME_START_MARKER.length + encodedSmpPacket.length + 1];

        System.arraycopy(FRAME_START_MARKER, 0, transportPacket, 0, FRAME_START_MARKER.length);
        System.arraycopy(encodedSmpPacket, 0, transportPacket, FRAME_START_MARKER.length,
                encodedSmpPacket.length);
        transportPacket[transportPacket.length - 1] = FRAME_TERMINATION;

        return transportPacket;
    }

    /**
     * Parses the payload from the response packet bytes. This minimal parsing does
     * not verify any of the contents of the SMP header.
     */
    private byte[] getPacketPayload(final byte[] packet) throws MalformedPacketException {
        // Minimum of 10 bytes for an empty body response.
        if (packet.length < 10) {
            throw new MalformedPacketException("Unexpected packet size: " + packet.length);
        }

        // Skips the 2-byte length field and the 8-byte SMP header. A packet of exactly 10 bytes
        // gives an empty payload.
        return Arrays.copyOfRange(packet, 10, packet.length);
    }

    /**
     * Uploads a portion of image data starting from the offet based on the maximum
     * transmission unit.
     *
     * @param data              Data consisting of the uploaded firmware image.
     * @param offset            Number of bytes to offset from the start of the data
     *                          to begin uploading.
     * @param packetSequenceid  Identifier for the packet.
     *
     * @return The next offset for the sequence of uploaded data.
     */
    private int uploadImagePacket(final byte[] data, final int offset, final int packetSequenceid) throws IOException {
        int attempt = 0;
        while (true) {
            try {
                // Rebuilt on every attempt from the same offset and sequence id, so a retry
                // resends the same chunk.
                byte[] uploadPayload = CBOR.toBytes(buildUploadPayload(data, offset));

                byte[] packet = createTransportPacket(
                        SmpPacketFactory.getImageUploadPacket(packetSequenceid, uploadPayload));
                byte[] response = this.transport.writeAndReadResponse(packet, new byte[IMAGE_UPLOAD_RESPONSE_SIZE],
                        IMAGE_UPLOAD_TIMEOUT_MILLIS);

                byte[] decodedResponse = SmpPacketEncoder.decode(response);
                byte[] responsePayload = getPacketPayload(decodedResponse);

                // The next offset comes from the instrument's off value, not from the size of the
                // chunk sent.
                return CBOR.getObject(responsePayload, PayloadKey.OFFSET.getKey(), Integer.class);

            } catch (IOException | MalformedPacketException e) {
                LOG.error(String.format("[%d] Failed to upload image packet: %s", attempt++, e.getMessage()));
                if (attempt >= MAX_COMMAND_ATTEMPTS) {
                    throw new IOException("Failed to upload image.");
                }
            }
        }
    }
}
