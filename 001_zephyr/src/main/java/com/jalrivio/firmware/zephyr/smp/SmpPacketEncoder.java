package com.jalrivio.firmware.zephyr.smp;

import com.jalrivio.firmware.zephyr.crc.Crc16;

import java.util.Arrays;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * Transforms SMP packets into base64.
 */
public class SmpPacketEncoder {

    private static final Logger LOG = Logger.getLogger(SmpPacketEncoder.class);

    protected static final int CRC_FIELD_SIZE = 2;
    protected static final int PACKET_LENGTH_FIELD_SIZE = 2;
    protected static final int SMP_HEADER_SIZE = 8;
    /**
     * The length field plus the SMP header plus the CRC: 2 + 8 + 2.
     */
    protected static final int MIN_PACKET_SIZE = 12;

    private SmpPacketEncoder() {
    }

    /**
     * Wraps SMP packets into base64 packets.
     *
     * The packet will consist of:<br>
     * - 2 bytes - packet length<br>
     * - the SMP packet<br>
     * - 2 bytes - CRC16 of the SMP packet
     *
     * @param packet SMP frame packet.
     *
     * @return A base64 encoded packet.
     */
    public static byte[] encode(final byte[] packet) {
        // Example: an 8-byte packet gives a 12-byte buffer with length field 0x00 0x0A. The field
        // counts the packet and the CRC but not itself.
        byte[] output = new byte[PACKET_LENGTH_FIELD_SIZE + packet.length + CRC_FIELD_SIZE];

        {
            int packetSize = packet.length + CRC_FIELD_SIZE;
            output[0] = (byte)((packetSize >> 8) & 0xFF);
            output[1] = (byte)(packetSize & 0xFF);
        }

        System.arraycopy(packet, 0, output, PACKET_LENGTH_FIELD_SIZE, packet.length);

        // Add the CRC as the final two bytes of the packet
        {
            // The CRC covers the SMP packet only, not the length field.
            int crc = Crc16.compute(packet);
            output[PACKET_LENGTH_FIELD_SIZE + packet.length] = (byte)((crc >> 8) & 0xFF);
            output[PACKET_LENGTH_FIELD_SIZE + packet.length + 1] = (byte)(crc & 0xFF);

            // Only packets longer than 12 bytes are logged.
            if (LOG.isDebugEnabled() && (packet.length > MIN_PACKET_SIZE)) {
                LOG.debug("Request SMP header: " + new SmpPacket(packet));
                LOG.debug("Request CRC16: " + String.format("0x%04X", crc));
                LOG.debug("Request payload length: " + packet.length);
            }
        }

        // Uses the basic Base64 encoder, so the output holds no line breaks.
        return Base64.getEncoder().encode(output);
    }

    /**
     * Decodes a base64 response into its raw frame bytes.
     *
     * @param dataToDecode Base64 encoded input data.
     *
     * @return The decoded frame.
     *
     * @throws MalformedPacketException If the packet is malformed and unable to be
     *                                  parsed.
     */
    public static byte[] decode(final byte[] dataToDecode) throws MalformedPacketException {
        byte[] decoded = null;

        try {
            // The MIME decoder skips line separators and other bytes outside the Base64 alphabet,
            // so the trailing frame byte does not make decoding fail.
            decoded = Base64.getMimeDecoder().decode(dataToDecode);
        } catch (IllegalArgumentException e) {
            throw new MalformedPacketException(e);
        }

        // Everything in this block only logs. The returned bytes are the same with debug on or
        // off, and no length or CRC check is made.
        if (LOG.isDebugEnabled()) {
            if (decoded.length < MIN_PACKET_SIZE) {
                LOG.warn("Unexpected frame length: " + decoded.length);
                return decoded;
            }

            // Header bytes are after the 2 byte payload size
            byte[] smpHeaderBytes = Arrays.copyOfRange(decoded, PACKET_LENGTH_FIELD_SIZE,
                    PACKET_LENGTH_FIELD_SIZE + SMP_HEADER_SIZE);
            LOG.debug("Reponse SMP header: " + new SmpPacket(smpHeaderBytes));

            // The CRC is the last 2 bytes of the frame, as encode writes it
            byte[] crcBytes = Arrays.copyOfRange(decoded, decoded.length - CRC_FIELD_SIZE, decoded.length);
            int crc = (((crcBytes[0] & 0xFF) << 8) | (crcBytes[1] & 0xFF));
            LOG.debug("Reponse CRC16: " + String.format("0x%04X", crc));

            // Everything between the SMP header and the CRC is the payload body
            byte[] payload = Arrays.copyOfRange(decoded, PACKET_LENGTH_FIELD_SIZE + SMP_HEADER_SIZE,
                    decoded.length - CRC_FIELD_SIZE);
            LOG.debug("Reponse payload length: " + payload.length);
        }

        return decoded;
    }

    /**
     * Checks whether the decoded data holds at least as many bytes as its 2 byte
     * length field declares.
     *
     * @param dataToDecode Base64 encoded input data.
     *
     * @return true if the packet is complete.
     */
    public static boolean isResponseComplete(final byte[] dataToDecode) {
        byte[] decodedData;

        try {
            decodedData = Base64.getMimeDecoder().decode(dataToDecode);
        } catch (IllegalArgumentException e) {
            // Input that cannot be decoded is reported as incomplete rather than thrown.
            return false;
        }

        if (decodedData.length < PACKET_LENGTH_FIELD_SIZE) {
            return false;
        }

        // A big-endian 16-bit length. Example: a field of 0x00 0x0A needs 12 or more decoded
        // bytes, and extra bytes still pass.
        int length = ((decodedData[0] & 0xFF) << 8) + (decodedData[1] & 0xFF);
        return decodedData.length >= (PACKET_LENGTH_FIELD_SIZE + length);
    }
}
