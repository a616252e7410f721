package com.jalrivio.firmware.zephyr.smp;

/**
 * Exception thrown when a data packet is malformed. This may be caused by
 * exceptions thrown internally in a parser, or any buffers being of incorrect
 * size.
 */
public class MalformedPacketException extends Exception {

    private static final long serialVersionUID = -11531258457520679L;

    public MalformedPacketException(final Exception exception) {
        // Takes the message of the given exception and keeps the exception itself as the cause.
        super(exception.getMessage(), exception);
    }

    public MalformedPacketException(final String message) {
        super(message);
    }
}
