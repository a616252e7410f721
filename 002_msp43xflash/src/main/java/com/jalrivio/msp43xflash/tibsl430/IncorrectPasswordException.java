package com.jalrivio.msp43xflash.tibsl430;

/**
 * The bootloader rejected the password, and so mass-erased the device.
 */
public class IncorrectPasswordException extends BslCommandException {
    private static final long serialVersionUID = 1L;

    public IncorrectPasswordException(BslError error) {
        super(error);
    }
}
