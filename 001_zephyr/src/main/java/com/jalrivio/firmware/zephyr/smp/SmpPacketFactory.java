package com.jalrivio.firmware.zephyr.smp;

/**
 * Builds and returns SMP packets to be used in the instrument communication.
 */
public class SmpPacketFactory {

    private SmpPacketFactory() {
    }

    /**
     * Provides a packet for resetting the instrument.
     *
     * @return A SMP reset system packet.
     */
    public static byte[] getResetSystemPacket(){
        // A WRITE in the OS group with no data, so its SMP packet is the 8-byte header alone.
        return SmpPacketBuilder.get()
            .withGroup(Group.OS)
            .withCommandId(CommandId.OS_SYSTEM_RESET)
            .withOpcode(Opcode.WRITE)
            .build()
            .toBytes();
    }

    /**
     * Provides a packet for querying installed firmware images.
     *
     * @return A SMP image list packet.
     */
    public static byte[] getImageListPacket() {
        // Uses the builder's default READ opcode and sequence number 0, with no data.
        return SmpPacketBuilder.get()
            .withGroup(Group.IMAGE_MANAGEMENT)
            .withCommandId(CommandId.IMG_MGMT_LIST)
            .build()
            .toBytes();
    }

    /**
     * Returns a packet for uploading a firmware image to the instrument.
     *
     * @param sequenceNumber Identifier for the packet in the sequence.
     * @param data SMP frame packet to be uploaded.
     *
     * @return A SMP image upload packet.
     */
    public static byte[] getImageUploadPacket(int sequenceNumber, byte[] data) {
        return SmpPacketBuilder.get()
            .withCommandId(CommandId.IMG_MGMT_UPLOAD)
            .withData(data)
            .withGroup(Group.IMAGE_MANAGEMENT)
            .withOpcode(Opcode.WRITE)
            .withSequenceNumber((byte)sequenceNumber)
            .build()
            .toBytes();
    }
}
