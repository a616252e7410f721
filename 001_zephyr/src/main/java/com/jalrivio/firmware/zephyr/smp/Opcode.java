package com.jalrivio.firmware.zephyr.smp;

/**
 * Simple Management Protocol operation codes.
 */
enum Opcode {

    READ(0),
    READ_RSP(1),
    WRITE(2),
    WRITE_RSP(3);

    private final byte code;

    /**
     * @param code Operation code.
     */
    Opcode(final int code) {
        this.code = (byte) code;
    }

    /**
     * Returns the SMP operation that matches the provided code.
     *
     * @param code Operation code.
     *
     * @return The corresponding opcode enum instance or null if there is no match.
     */
    public static Opcode of(final int code) {
        for (Opcode opcode : Opcode.values()) {
            if (code == opcode.code) {
                return opcode;
            }
        }
        return null;
    }

    /**
     * Returns the code for this operation.
     */
    public byte getCode() {
        return this.code;
    }
}
