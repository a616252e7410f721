/*
 * Maps each flash BSL command to the one-byte id sent for it. The ids run from 0x11 to 0x1B,
 * skipping 0x14.
 */
package com.jalrivio.msp43xflash.tibsl430.flash;

/**
 * Command ids of the flash (USB) BSL.
 */
enum FlashCommand {
	WRITE_PASSWORD((byte) 0x11),
	ERASE_SEGMENT((byte) 0x12),
	TOGGLE_INFO((byte) 0x13),
	MASS_ERASE((byte) 0x15),
	CRC_CHECK((byte) 0x16),
	LOAD_PC((byte) 0x17),
	READ_DATA_BLOCK((byte) 0x18),
	READ_BSL_VERSION((byte) 0x19),
	READ_BUFFER_SIZE((byte) 0x1A),
	WRITE_DATA_BLOCK_FAST((byte) 0x1B);

	private final byte id;
	private FlashCommand(byte id) { this.id = id; }

	public byte getId() {
		return id;
	}
}
