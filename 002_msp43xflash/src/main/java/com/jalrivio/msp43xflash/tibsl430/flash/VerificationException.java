/*
 * Checked exception that reports a verification mismatch over a memory range, holding the address,
 * length, and expected and actual 16-bit values.
 */
package com.jalrivio.msp43xflash.tibsl430.flash;

public class VerificationException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private final int address;
	private final int length;
	private final short expected;
	private final short actual;
	
	public VerificationException(int address, int length, short expected, short actual) {
		this.address = address;
		this.length = length;
		this.expected = expected;
		this.actual = actual;
	}
	
	@Override
	public String getMessage() {
		return String.format("address = 0x%02X, length = %d, expected = 0x%02X, actual = 0x%02X", address, length, expected, actual);
	}
}
