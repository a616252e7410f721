package com.jalrivio.firmware.data;

/**
 * Bytes to be placed at an address of a device's memory.
 */
public class DataBlock {
    private final int address;
    private final byte[] data;

    public DataBlock(int address, byte[] data) {
        this.address = address;
        this.data = data;
    }

    public int getAddress() {
        return address;
    }

    /**
     * Returns the block's own array, not a copy.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * CRC-16-CCITT of the data (polynomial 0x1021, seed 0xFFFF), as the BSL's CRC check computes
     * it.
     */
    public short getCrc() {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
            crc &= 0xFFFF;
        }
        return (short) crc;
    }
}
