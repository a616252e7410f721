/*
 * Checks the SMP wire format without a device: the CRC, framing and the frame-completeness test,
 * header parsing, group ids, Image equality, and the encoded size of each upload request map.
 */
package com.jalrivio.firmware.zephyr.smp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalrivio.firmware.zephyr.cbor.CBOR;
import com.jalrivio.firmware.zephyr.crc.Crc16;
import com.jalrivio.firmware.zephyr.transport.Transport;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SmpFramingTest {

    @Test
    public void crcIsXmodem() {
        // 0x31C3 is the standard check value of CRC-16/XMODEM for "123456789".
        assertEquals(0x31C3, Crc16.compute("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void framesRoundTripAndPartialFramesAreIncomplete() throws Exception {
        byte[] packet = SmpPacketFactory.getImageUploadPacket(300, new byte[] { 1, 2, 3 });
        byte[] encoded = SmpPacketEncoder.encode(packet);
        byte[] decoded = SmpPacketEncoder.decode(encoded);

        // A decoded frame is a two-byte big-endian length, then the packet, then its CRC
        // big-endian. The length counts the packet plus the two CRC bytes.
        assertEquals(packet.length + 2, ((decoded[0] & 0xFF) << 8) | (decoded[1] & 0xFF));
        assertArrayEquals(packet, Arrays.copyOfRange(decoded, 2, 2 + packet.length));
        int crc = Crc16.compute(packet);
        assertEquals(crc, ((decoded[decoded.length - 2] & 0xFF) << 8) | (decoded[decoded.length - 1] & 0xFF));

        SmpPacket parsed = new SmpPacket(packet);
        assertEquals(Opcode.WRITE, parsed.getOpcode());
        assertEquals(Group.IMAGE_MANAGEMENT, parsed.getGroup());
        assertEquals(44, Byte.toUnsignedInt(parsed.getSequenceNumber()));

        assertTrue(SmpPacketEncoder.isResponseComplete(encoded));
        // A frame cut short by four bytes, or cut down to just two bytes, must both count as
        // incomplete.
        assertFalse(SmpPacketEncoder.isResponseComplete(Arrays.copyOf(encoded, encoded.length - 4)));
        assertFalse(SmpPacketEncoder.isResponseComplete(Arrays.copyOf(encoded, 2)));
    }

    @Test
    public void zephyrAndUserGroupsHaveTheirOwnIds() {
        assertEquals(Group.ZEPHYR, Group.ofCode(63));
        assertEquals(Group.USER, Group.ofCode(64));
    }

    @Test
    public void imagesWithCollidingHashCodesDiffer() {
        // "Aa" and "BB" have the same String hash code.
        Image aa = new Image(0, "Aa", "", true, false, true, true);
        Image bb = new Image(0, "BB", "", true, false, true, true);
        assertEquals(aa.hashCode(), bb.hashCode());

        assertNotEquals(aa, bb);
        assertNotEquals(new ImageData(List.of(aa), 0), new ImageData(List.of(bb), 0));
        // Images with equal fields must give equal ImageData, so equality compares content, not
        // identity.
        assertEquals(new ImageData(List.of(aa), 0), new ImageData(List.of(new Image(0, "Aa", "", true, false, true, true)), 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyUploadMapFitsTheMtu() throws Exception {
        // buildUploadPayload is private, so it is reached by reflection. Renaming it or changing
        // its parameters breaks this test at run time rather than at compile time.
        Method buildUploadPayload = CommandHandler.class.getDeclaredMethod("buildUploadPayload", byte[].class, int.class);
        buildUploadPayload.setAccessible(true);
        // The transport is never connected, because only the payload builder is used.
        CommandHandler handler = new CommandHandler(new Transport("unused"));

        // These lengths sit on each side of 23/24, 255/256 and 65535/65536, where an unsigned
        // integer's CBOR encoding grows from 1 to 2, 3 and 5 bytes.
        for (int length : new int[] { 1, 23, 24, 255, 256, 65535, 65536, 70000 }) {
            byte[] image = new byte[length];
            int offset = 0;
            while (offset < length) {
                Map<String, Object> map = (Map<String, Object>) buildUploadPayload.invoke(handler, image, offset);
                assertTrue(length + "@" + offset, CBOR.toBytes(map).length <= 80);
                // Advances by the chunk that the map carries, so a chunk of zero length would
                // never reach the end.
                offset += ((byte[]) map.get(PayloadKey.DATA.getKey())).length;
            }
        }
    }
}
