package com.jalrivio.msp43xflash.tibsl430.flash;

/**
 * Kinds of answer of the flash (USB) BSL: data, or a one-byte message. NONE is a command that is
 * not answered, so no packet is read; its id is never sent or seen.
 */
enum FlashResponse {
	DATA((byte) 0x3A),
	MESSAGE((byte) 0x3B),
	NONE((byte) 0x00);

	private final byte id;
	private FlashResponse(byte id) { this.id = id; }

	public byte getId() {
		return id;
	}
}
