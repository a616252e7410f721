package com.jalrivio.firmware;

/**
 * A firmware file that is not a firmware image this library can read. The message says why.
 */
public class FirmwareException extends Exception {
    private static final long serialVersionUID = 1L;

    public FirmwareException(String message) {
        super(message);
    }
}
