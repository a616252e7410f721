package com.jalrivio.firmware.zephyr.smp;

/**
 * Simple Management Protocol group identifiers.
 */
enum Group {

    // Official management groups defined in the SMP specification
    OS(0),
    IMAGE_MANAGEMENT(1),
    STATISTICS(2),
    SETTINGS(3),
    LOG(4),
    CRASH(5),
    SPLIT_IMAGE(6),
    RUN(7),
    FILE_MANAGEMENT(8),
    SHELL(9),

    // Vendor defined management groups
    ZEPHYR(63),
    USER(64);

    private final short id;

    /**
     * @param id Group identifier.
     */
    Group(final int id) {
        // Stored as a short. SmpPacket.toBytes writes it big-endian into header bytes 4 and 5.
        this.id = (short) id;
    }

    /**
     * Returns the SMP group that matches provided group identifier.
     * 
     * @param id Group identifier.
     *
     * @return The corresponding group enum instance or null if there is no match.
     */
    public static Group ofCode(final int id) {
        // Scans in declaration order and returns null for an unknown id, which leaves SmpPacket's
        // group null.
        for (Group group : Group.values()) {
            if (id == group.id) {
                return group;
            }
        }
        return null;
    }

    /**
     * Returns the identifier for this group instance.
     */
    public short getId() {
        return this.id;
    }
}
