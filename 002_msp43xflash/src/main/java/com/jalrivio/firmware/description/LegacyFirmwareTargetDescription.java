package com.jalrivio.firmware.description;

import java.util.List;

/**
 * Instruments a firmware is for: their fw types and, when not empty, their serial numbers.
 */
public class LegacyFirmwareTargetDescription {
    private List<Integer> fwTypes;
    private List<Integer> serialNumbers;

    public List<Integer> getFwTypes() {
        return fwTypes;
    }

    public List<Integer> getSerialNumbers() {
        return serialNumbers;
    }
}
