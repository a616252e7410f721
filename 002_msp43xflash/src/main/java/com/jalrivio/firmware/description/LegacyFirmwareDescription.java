package com.jalrivio.firmware.description;

import com.jalrivio.firmware.content.LegacyFirmwareContentDescription;

import java.util.List;

/**
 * The "description" of an .rbrfw file: what the firmware is and which instruments it is for.
 */
public class LegacyFirmwareDescription {
    private LegacyFirmwareContentDescription firmwareDescription;
    private List<LegacyFirmwareTargetDescription> targets;

    public LegacyFirmwareContentDescription getFirmwareDescription() {
        return firmwareDescription;
    }

    public List<LegacyFirmwareTargetDescription> getTargets() {
        return targets;
    }
}
