package com.jalrivio.firmware.zephyr.crc;

/**
 * CRC-16 with polynomial 0x1021 and no reflection. With seed 0 it is CRC-16/XMODEM, as the MCUboot
 * serial console computes it over each SMP packet.
 */
public class Crc16 {

    private static final int POLYNOMIAL = 0x1021;

    private Crc16() {
    }

    /**
     * Returns the CRC-16/XMODEM of the whole array, from 0x0000 to 0xFFFF.
     */
    public static int compute(final byte[] data) {
        return compute(data, 0);
    }

    /**
     * Returns the CRC of the whole array from the given seed, from 0x0000 to 0xFFFF.
     */
    public static int compute(final byte[] data, final int seed) {
        int crc = seed;

        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ POLYNOMIAL) : (crc << 1);
            }
            crc &= 0xFFFF;
        }

        return crc;
    }
}
