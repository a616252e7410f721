package com.jalrivio.msp43xflash.tibsl430.flash;

import com.jalrivio.msp43xflash.tibsl430.IncorrectPasswordException;

/**
 * The flash BSL answered a password with the BSL password error.
 */
public class FlashIncorrectPasswordException extends IncorrectPasswordException {
    private static final long serialVersionUID = 1L;

    public FlashIncorrectPasswordException() {
        super(FlashError.BSL_PASSWORD_ERROR);
    }
}
