/*
 * Maps the one-byte status codes of the flash bootloader to named errors that implement BslError.
 * Each constant stores its code, valueOf(byte) turns a received code back into a constant, and
 * getDescription builds readable text from the constant's name.
 */
package com.jalrivio.msp43xflash.tibsl430.flash;

import com.jalrivio.msp43xflash.tibsl430.BslError;

enum FlashError implements BslError {
	SUCCESS((byte) 0x00),
	FLASH_WRITE_CHECK_FAILED((byte) 0x01),
	FLASH_FAIL_BIT_SET((byte) 0x02),
	VOLTAGE_CHANGE_DURING_PROGRAM((byte) 0x03),
	BSL_LOCKED((byte) 0x04),
	BSL_PASSWORD_ERROR((byte) 0x05),
	BYTE_WRITE_FORBIDDEN((byte) 0x06),
	UNKNOWN_COMMAND((byte) 0x07),
	TOO_BIG_FOR_BUFFER((byte) 0x08),
	HEADER_INCORRECT((byte) 0x51),
	CHECKSUM_MISMATCH((byte) 0x52),
	PACKET_SIZE_ZERO((byte) 0x53),
	PACKET_TOO_BIG((byte) 0x54),
	UNKNOWN_ERROR((byte) 0x55),
	UNKNOWN_BAUD_RATE((byte) 0x56);
	
	private final byte id;
	private FlashError(byte id) { this.id = id; }
	
	public byte getId() {
		return id;
	}
	
	/**
	 * The text is built from the constant name by lowercasing it, turning underscores into spaces
	 * and restoring the acronym. For example, BSL_PASSWORD_ERROR becomes "bsl password error" and
	 * then "BSL password error".
	 */
	public String getDescription() {
		return toString()
				.toLowerCase()
				.replaceAll("_", " ")
				.replaceAll("bsl", "BSL");
	}
	
	/**
	 * This overloads the enum's built-in valueOf(String) and does a linear scan of all constants.
	 * For example, 0x52 returns CHECKSUM_MISMATCH.
	 */
	public static FlashError valueOf(byte value) {
		for (FlashError error : values()) {
			if (error.getId() == value) {
				return error;
			}
		}
		// A code with no constant, such as 0x09, is rejected with the message "Unrecognized error
		// 09" instead of returning null.
		throw new IllegalArgumentException(String.format("Unrecognized error %02X", value));
	}
}
