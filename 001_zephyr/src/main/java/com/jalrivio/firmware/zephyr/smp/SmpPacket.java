/*
 * Models one SMP message as its eight header fields plus a payload. SmpPacketBuilder fills the
 * fields and toBytes lays them out as bytes. The byte-array constructor reads them back, and
 * SmpPacketEncoder uses it to log request and response headers.
 */
package com.jalrivio.firmware.zephyr.smp;

import java.util.Arrays;

/**
 * Data structure for a SMP packet information.
 */
public class SmpPacket {

    private static final byte RESERVED = 0x00;
    private static final byte VERSION = 0x08;

    private final Opcode opcode;
    private final byte flags;
    private final Group group;
    private final byte sequenceNumber;
    private final byte commandId;
    private final byte[] data;

    /**
     * Expects at least eight bytes. Bytes 2 and 3, the payload length, are not read, and anything
     * after byte 7 becomes the data, so the eight-byte slice passed by decode yields empty data.
     */
    public SmpPacket(final byte[] header) {
        this.opcode = Opcode.of(header[0] - VERSION);
        this.flags = header[1];
        // Rebuilds the big-endian group id. For example, bytes 0x00 0x01 give 1, which is
        // IMAGE_MANAGEMENT. ofCode returns null for an id not in Group.
        this.group = Group.ofCode((header[4] << 8) + (header[5] & 0xFF));
        this.sequenceNumber = header[6];
        this.commandId = header[7];
        this.data = Arrays.copyOfRange(header, 8, header.length);
    }

    public SmpPacket(
        final Opcode opcode,
        final byte flags,
        final Group group,
        final byte sequenceNumber,
        final byte commandId,
        final byte[] data
    ) {
      this.opcode = opcode;
      this.flags = flags;
      this.group = group;
      this.sequenceNumber = sequenceNumber;
      this.commandId = commandId;
      // Copies the array so later changes to the caller's array do not alter this packet. getData
      // copies again on the way out.
      this.data = data.clone();
    }

    public byte getCommandId() {
        return this.commandId;
    }

    public byte[] getData() {
        return this.data.clone();
    }

    public byte getFlags() {
        return this.flags;
    }

    public Group getGroup() {
        return this.group;
    }

    public Opcode getOpcode() {
        return this.opcode;
    }

    public byte getReserved() {
        return RESERVED;
    }

    public byte getSequenceNumber() {
        return this.sequenceNumber;
    }

    public byte getVersion() {
        return VERSION;
    }

    /**
     * Returns the bytes for this SMP packet.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[8 + this.data.length];

        bytes[0] = (byte)(VERSION + this.opcode.getCode());
        bytes[1] = this.flags;

        // Writes the payload size big-endian in 16 bits. For example, a 300-byte payload becomes
        // 0x01 0x2C.
        short length = (short) (this.data.length & 0x0000FFFF);
        bytes[2] = (byte)(length >> 8);
        bytes[3] = (byte)(length);

        short groupId = this.group.getId();
        bytes[4] = (byte)(groupId >> 8);
        bytes[5] = (byte)(groupId);

        bytes[6] = this.sequenceNumber;
        bytes[7] = this.commandId;

        System.arraycopy(data, 0, bytes, 8, data.length);

        return bytes;
    }

    @Override
    public String toString() {
        final String pattern = "SmpPacket [reserved=%s, version=%s, opcode=%s, flags=%s, group=%s, sequenceNumber=%s, commandId=%s, data=%s]";
        return String.format(pattern, RESERVED, VERSION, opcode, flags, group,
                Byte.toUnsignedInt(sequenceNumber), commandId, Arrays.toString(data));
    }
}
