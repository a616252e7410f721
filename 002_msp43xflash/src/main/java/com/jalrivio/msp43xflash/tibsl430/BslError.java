package com.jalrivio.msp43xflash.tibsl430;

/**
 * An error that a bootloader reports.
 */
public interface BslError {
    String getDescription();
}
