package com.jalrivio.firmware.legacy;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.description.LegacyFirmwareDescription;

import java.util.List;

/**
 * An image from an .rbrfw file: the firmware's blocks and, when the file has one, a replacement
 * bootloader's blocks (empty otherwise).
 */
public class LegacyFirmwareImage extends FirmwareImage {
    private final LegacyFirmwareDescription description;
    private final List<DataBlock> firmware;
    private final List<DataBlock> bootloader;

    public LegacyFirmwareImage(LegacyFirmwareDescription description, List<DataBlock> firmware, List<DataBlock> bootloader) {
        this.description = description;
        this.firmware = firmware;
        this.bootloader = bootloader;
    }

    @Override
    public LegacyFirmwareDescription getDescription() {
        return description;
    }

    public List<DataBlock> getFirmware() {
        return firmware;
    }

    public List<DataBlock> getBootloader() {
        return bootloader;
    }
}
