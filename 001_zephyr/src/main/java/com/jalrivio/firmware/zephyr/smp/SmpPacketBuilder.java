package com.jalrivio.firmware.zephyr.smp;

/**
 * Builder for SMP packets.
 */
class SmpPacketBuilder {

    /**
     * Defaults are the READ opcode, zero flags, sequence number 0 and empty data. Command id stays
     * 0 and group stays null unless set, so toBytes needs withGroup to have been called.
     */
    private Opcode opcode = Opcode.READ;
    private byte flags = 0x00;
    private Group group;
    private byte sequenceNumber = 0x00;
    private byte commandId;
    private byte[] data = new byte[0];

    /**
     * Returns a new packet builder.
     */
    static SmpPacketBuilder get() {
        return new SmpPacketBuilder();
    }

    /**
     * Returns a SMP packet built from the information provided to this builder.
     */
    SmpPacket build() {
        // SmpPacket copies the data, so later changes to the array given to withData do not reach
        // a built packet.
        return new SmpPacket(this.opcode, this.flags, this.group, this.sequenceNumber, this.commandId, this.data);
    }

    /**
     * Adds a command identifier to the packet.
     *
     * @param commandId Command identifier for this packet.
     *
     * @return The current instance of the SMP packet builder.
     */
    public SmpPacketBuilder withCommandId(int commandId) {
        // Only the low 8 bits are kept, so 256 becomes 0.
        this.commandId = (byte) commandId;
        return this;
    }

    /**
     * Adds data to the packet.
     *
     * @param data SMP packet payload.
     *
     * @return The current instance of the SMP packet builder.
     */
    public SmpPacketBuilder withData(final byte[] data) {
        // Stores the reference until build. A null here makes build throw when SmpPacket clones
        // it.
        this.data = data;
        return this;
    }

    /**
     * Adds a flag to the packet.
     *
     * @param flags SMP packet flags.
     *
     * @return The current instance of the SMP packet builder.
     */
    public SmpPacketBuilder withFlags(final byte flags) {
        this.flags = flags;
        return this;
    }

    /**
     * Adds a group identifier to the packet.
     *
     * @param group Group identifier for this packet.
     *
     * @return The current instance of the SMP packet builder.
     */
    public SmpPacketBuilder withGroup(final Group group) {
        this.group = group;
        return this;
    }

    /**
     * Adds an opcode to the packet.
     *
     * @param opcode Opcode identifier for this packet.
     *
     * @return The current instance of the SMP packet builder.
     */
    public SmpPacketBuilder withOpcode(final Opcode opcode) {
        this.opcode = opcode;
        return this;
    }

    /**
     * Adds a sequence number to the packet.
     *
     * @param sequenceNumber Sequence number for this packet.
     *
     * @return The current instance of the SMP packet builder.
     */
    public SmpPacketBuilder withSequenceNumber(final byte sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        return this;
    }

    /**
     * Builders should not be publicly instantiated, use the static getter.
     */
    private SmpPacketBuilder() { }
}
