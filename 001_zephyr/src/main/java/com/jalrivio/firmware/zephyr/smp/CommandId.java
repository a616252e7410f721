/*
 * Holds the SMP command identifiers as byte constants, sorted by management group. Numbering
 * restarts at 0x00 in each group, so a command is identified only by pairing one of these values
 * with a Group, as SmpPacketFactory does when it passes both to SmpPacketBuilder.
 */
package com.jalrivio.firmware.zephyr.smp;

/**
 * Simple Management Protocol command identifiers.
 */
class CommandId {

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private CommandId() {
    }

    // =============================================================== //
    // == Group 0 - OS ============================================== //
    // =============================================================== //

    static final byte OS_ECHO = 0x00;
    static final byte OS_ECHO_CONTROL = 0x01;
    static final byte OS_TASK_STATS = 0x02;
    static final byte OS_MEMORY_STATS = 0x03;
    static final byte OS_DATETIME = 0x04;
    /**
     * Sent by getResetSystemPacket with Group.OS and Opcode.WRITE. resetConnection treats an empty
     * reply to it as success because the instrument may reboot without answering.
     */
    static final byte OS_SYSTEM_RESET = 0x05;
    static final byte OS_MCUMGR_PARAMETERS = 0x06;
    static final byte OS_APPLICATION_INFO = 0x07;
    static final byte OS_BOOTLOADER_INFO = 0x08;

    // =============================================================== //
    // == Group 1 - Image Management ================================ //
    // =============================================================== //

    static final byte IMG_MGMT_LIST = 0x00;
    /**
     * Sent once per chunk by getImageUploadPacket, together with Group.IMAGE_MANAGEMENT,
     * Opcode.WRITE, a sequence number and the CBOR map built by buildUploadPayload.
     */
    static final byte IMG_MGMT_UPLOAD = 0x01;
    static final byte IMG_MGMT_FILE = 0x02;
    static final byte IMG_MGMT_CORELIST = 0x03;
    static final byte IMG_MGMT_CORELOAD = 0x04;
    static final byte IMG_MGMT_ERASE = 0x05;
    static final byte IMG_MGMT_SLOT_INFO = 0x06;

    // =============================================================== //
    // == Group 2 - Statistics Management =========================== //
    // =============================================================== //

    static final byte STATS_GROUP_DATA = 0x00;
    /**
     * Shares the value 0x01 with OS_ECHO_CONTROL and IMG_MGMT_UPLOAD. Only the group field of the
     * header tells these commands apart.
     */
    static final byte STATS_LIST_GROUPS = 0x01;

    // =============================================================== //
    // == Group 3 - Settings Management ============================= //
    // =============================================================== //

    static final byte SETTINGS_READ_WRITE = 0x00;
    static final byte SETTINGS_DELETE = 0x01;
    static final byte SETTINGS_COMMIT = 0x02;
    static final byte SETTINGS_LOAD_SAVE = 0x03;

    // =============================================================== //
    // == Group 8 - File Management ================================= //
    // =============================================================== //

    static final byte FILE_MGMT_DOWNLOAD_UPLOAD = 0x00;
    static final byte FILE_MGMT_STATUS = 0x01;
    static final byte FILE_MGMT_HASH_CHECKSUM = 0x02;
    static final byte FILE_MGMT_SUPPORT = 0x03;
    static final byte FILE_MGMT_CLOSE = 0x04;

    // =============================================================== //
    // == Group 9 - Shell Management ================================ //
    // =============================================================== //

    static final byte SHELL_EXECUTE = 0x00;

    // =============================================================== //
    // == Group 63 - Zephyr Management =============================== //
    // =============================================================== //

    static final byte ZEPHYR_ERASE_STORAGE = 0x00;
}
