package com.jalrivio.firmware.data;

import com.jalrivio.firmware.zephyr.crc.Crc16;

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
        return (short) Crc16.compute(data, 0xFFFF);
    }
}
