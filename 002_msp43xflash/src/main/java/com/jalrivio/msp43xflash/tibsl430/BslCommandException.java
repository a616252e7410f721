/*
 * Checked exception that carries the BSL error that made a command fail; its message is that
 * error's description.
 */
package com.jalrivio.msp43xflash.tibsl430;

public class BslCommandException extends Exception {
    private static final long serialVersionUID = 1L;

    private final BslError error;

    public BslCommandException(BslError error) {
        this.error = error;
    }

    public BslError getError() {
        return error;
    }

    @Override
    public String getMessage() {
        return error.getDescription();
    }
}
