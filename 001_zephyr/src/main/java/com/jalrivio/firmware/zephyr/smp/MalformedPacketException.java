package com.jalrivio.firmware.zephyr.smp;

/**
 * Exception thrown when a data packet is malformed. This may be caused by
 * exceptions thrown internally in a parser, or any buffers being of incorrect
 * size.
 */
public class MalformedPacketException extends Exception {

    private static final long serialVersionUID = -11531258457520679L;

    public MalformedPacketException(final Exception exception) {
        // Takes the message and the cause of the given exception. The given exception itself is
        // not set as the cause.
        super(exception.getMessage(), exception.getCause());
    }

    public MalformedPacketException(final String message) {
        super(message);
    }
}
