package com.jalrivio.firmware.content;

import com.jalrivio.firmware.version.FirmwareVersion;

/**
 * The fw type and version of the firmware an .rbrfw file holds.
 */
public class LegacyFirmwareContentDescription {
    private int fwType;
    private FirmwareVersion version;

    public int getFwType() {
        return fwType;
    }

    public FirmwareVersion getVersion() {
        return version;
    }
}
