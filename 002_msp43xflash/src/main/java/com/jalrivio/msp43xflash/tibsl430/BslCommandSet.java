package com.jalrivio.msp43xflash.tibsl430;

/**
 * The BSL430 command sets: the ROM BSL's, and the flash (USB) BSL's.
 */
public enum BslCommandSet {
    ROM,
    FLASH
}
