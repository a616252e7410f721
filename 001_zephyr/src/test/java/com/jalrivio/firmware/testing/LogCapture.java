package com.jalrivio.firmware.testing;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/**
 * Collects what the program logs while open; closing it puts the root logger back to INFO.
 */
public class LogCapture implements AutoCloseable {
    private final StringWriter log = new StringWriter();
    private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);

    public LogCapture() {
        Logger.getRootLogger().addAppender(appender);
    }

    @Override
    public String toString() {
        return log.toString();
    }

    @Override
    public void close() {
        Logger.getRootLogger().removeAppender(appender);
        Logger.getRootLogger().setLevel(Level.INFO);
    }
}
