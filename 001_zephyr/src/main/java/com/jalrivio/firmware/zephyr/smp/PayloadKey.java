package com.jalrivio.firmware.zephyr.smp;

import com.jalrivio.firmware.zephyr.cbor.CBOR;

/**
 * Key-value identifiers used for SMP image upload payload.
 */
public enum PayloadKey {

    DATA("data"),
    IMAGE("image"),
    LENGTH("len"),
    OFFSET("off");

    private final String key;

    private PayloadKey(final String key) {
        this.key = key;
    }

    /**
     * Returns the key for this payload entry.
     */
    public String getKey() {
        return this.key;
    }

    /**
     * Returns the overhead added per key/value entry for a given value.
     *
     * @param value The value being used..
     *
     * @return The overhead in bytes required to send this key in a packet.
     */
    public int getOverhead(final int value) {
        // Adds the key's character count, plus one, plus CBOR.uintLength(value). For OFFSET
        // ("off") that is 3 + 1 + uintLength(offset).
        return this.key.length() + 1 + CBOR.uintLength(value);
    }
}
