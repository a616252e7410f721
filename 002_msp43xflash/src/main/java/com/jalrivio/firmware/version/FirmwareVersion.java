package com.jalrivio.firmware.version;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.regex.Pattern;

/**
 * A firmware version such as "1.470": numbers separated by dots, kept as written.
 */
public class FirmwareVersion {
    private static final Pattern FORMAT = Pattern.compile("\\d+(\\.\\d+)*");

    private final String version;

    private FirmwareVersion(String version) {
        this.version = version;
    }

    /**
     * @throws IllegalArgumentException When the text is not numbers separated by dots.
     */
    @JsonCreator
    public static FirmwareVersion of(String version) {
        if (version == null || !FORMAT.matcher(version).matches()) {
            throw new IllegalArgumentException("Not a firmware version: " + version);
        }
        return new FirmwareVersion(version);
    }

    @Override
    public String toString() {
        return version;
    }
}
