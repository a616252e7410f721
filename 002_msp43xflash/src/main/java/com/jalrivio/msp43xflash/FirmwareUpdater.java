/*
 * Drives one flashing session against a bootloader obtained from a BslProvider. The session can
 * wipe the device, flash a legacy image, verify the front-end info memory, and reboot the device
 * by writing a forced-BOR block. Every operation adds stages to one shared ProgressTracker, which
 * is handed to each Bsl instance so that listeners see a single progress figure. Flashing first
 * loads a RAM bootloader, jumps to it and reconnects, so the bsl field is replaced partway
 * through. The wiped flag, shared by wipe and unlockBsl, decides whether the default password or
 * the stored one is sent.
 */
package com.jalrivio.msp43xflash;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.data.DataBlockParser;
import com.jalrivio.firmware.legacy.LegacyFirmwareImage;
import com.jalrivio.firmware.progress.ProgressListener;
import com.jalrivio.firmware.progress.ProgressTracker;
import com.jalrivio.msp43xflash.tibsl430.Bsl;
import com.jalrivio.msp43xflash.tibsl430.BslCommandException;
import com.jalrivio.msp43xflash.tibsl430.BslProvider;
import com.jalrivio.msp43xflash.tibsl430.IncorrectPasswordException;
import com.jalrivio.msp43xflash.tibsl430.flash.FlashBsl;
import com.jalrivio.msp43xflash.tibsl430.flash.VerificationException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

public class FirmwareUpdater implements AutoCloseable {
    private static final Logger log = Logger.getLogger(FirmwareUpdater.class);

    private static final String FLASH_PASS_FILENAME = "FLASH_PASS.txt";
    private static final String FORCED_BOR_FILENAME = "FORCED_BOR.txt";
    private static final String RAM_BSL_FILENAME = "RAM_BSL.txt";

    private static final int RAM_BSL_ENTRY_POINT = 0x2504;

    private static final int VFE_ADDRESS = 0x1980;
    private static final int VFE_LENGTH = 0x80;
    private static final byte VFE_VALUE = 0x55;
    private static final int VFE_RETRIES = 2;

    private final BslProvider bslProvider;
    private Bsl bsl;
    /**
     * True once the device is known to hold the default password. While it is set, unlockBsl sends
     * bsl.getDefaultPassword() instead of the FLASH_PASS resource.
     */
    private boolean wiped = false;
    private ProgressTracker progressTracker = new ProgressTracker();

    /**
     * Opens a Bsl immediately, so a constructed updater already holds a connection that close()
     * must release.
     */
    public FirmwareUpdater(BslProvider bslProvider) throws IOException {
        this.bslProvider = bslProvider;
        bsl = this.bslProvider.getInstance();
        bsl.setProgressTracker(progressTracker);
    }

    @Override
    public void close() throws IOException {
        // bsl is null only when writeRamBsl closed the old instance and the reconnect then failed.
        if (bsl != null) {
            bsl.close();
        }
    }

    public void addProgressListener(ProgressListener listener) {
        progressTracker.addProgressListener(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        progressTracker.removeProgressListener(listener);
    }

    public double getProgress() {
        return progressTracker.getProgress();
    }

    /**
     * A rejected default password is logged as having wiped the device. An accepted one is logged
     * as meaning the device was already wiped. Either way, wiped ends up true.
     */
    public void wipe() throws BslCommandException, IOException {
        progressTracker.addStage(1, Optional.of("Wiping instrument"));

        log.info("Wiping the instrument...");
        wiped = false;
        try {
            bsl.writePassword(bsl.getDefaultPassword());
        } catch (IncorrectPasswordException e) {
            wiped = true;
            log.info("Wiped the instrument.");
        }
        if (!wiped) {
            log.info("Instrument was already wiped.");
            wiped = true;
        }
    }

    public void flash(FirmwareImage firmware) throws VerificationException, BslCommandException, IOException {
        if (!(firmware instanceof LegacyFirmwareImage)) {
            throw new IllegalArgumentException("MSP43x only supports .rbrfw files");
        }
        LegacyFirmwareImage legacyFirmware = (LegacyFirmwareImage) firmware;
        // A null or empty bootloader list means only the firmware section is written; the stage
        // count covers the RAM BSL, the firmware and the optional bootloader.
        boolean hasBootloader = legacyFirmware.getBootloader() != null && legacyFirmware.getBootloader().size() > 0;
        progressTracker.addStage(hasBootloader ? 3 : 2, Optional.of("Flashing instrument"));

        // Must run before any section is written, because it unlocks the device, starts the RAM
        // bootloader and erases before returning.
        writeRamBsl();

        flashSection("firmware", legacyFirmware.getFirmware());

        if (hasBootloader) {
            flashSection("replacement bootloader", legacyFirmware.getBootloader());
        }
    }

    public void verifyFrontEnd() throws VerificationException, BslCommandException, IOException {
        // One stage for the initial read, plus four (toggle, erase, write, re-read) per attempt
        int vfeStages = 4;
        progressTracker.addStage(1 + VFE_RETRIES * vfeStages, Optional.of("Verifying FE-card info"));

        log.info("Performing FE-card verification...");

        log.info("Reading original info...");
        DataBlock original = bsl.read(VFE_ADDRESS, VFE_LENGTH);
        log.info("Read original info.");

        // Only the first byte differs from what was read, so the rest of the info block is written
        // back unchanged after the erase.
        byte[] expectedData = original.getData();
        expectedData[0] = VFE_VALUE;

        DataBlock expected = new DataBlock(VFE_ADDRESS, expectedData);

        int attempt = 0;
        // Each pass toggles the lock, erases, writes and reads back only the first byte. With
        // VFE_RETRIES at 2, a first mismatch retries once and a second mismatch throws with the
        // expected and actual bytes.
        while (attempt < VFE_RETRIES) {
            log.info("Toggling info memory lock...");
            ((FlashBsl) bsl).toggleInfo();
            log.info("Toggled info memory lock.");

            log.info("Erasing info...");
            bsl.erase(VFE_ADDRESS);
            log.info("Erased info.");

            log.info("Transferring info...");
            bsl.write(expected);
            log.info("Transferred info.");

            log.info("Re-reading info...");
            DataBlock verify = bsl.read(VFE_ADDRESS, 1);
            log.info("Re-read info.");

            attempt += 1;

            if (verify.getData()[0] == expected.getData()[0]) {
                break;
            } else if (attempt == VFE_RETRIES) {
                throw new VerificationException(VFE_ADDRESS, 1, (short) expected.getData()[0], (short) verify.getData()[0]);
            } else {
                log.warn("Failed verification. Reattempting.");
            }
        }

        // Completes the stages of attempts that never ran. Success on the first attempt closes (2
        // - 1) * 4 = 4 stages, and success on the second closes 0.
        progressTracker.complete((VFE_RETRIES - attempt) * vfeStages);

        log.info("Performed FE-card verification.");
    }

    public void reboot() throws BslCommandException, IOException {
        progressTracker.addStage(1, Optional.of("Rebooting device"));

        log.info("Rebooting device...");
        try {
            // Only the first block of the resource is written; the reboot comes from writing this
            // block rather than from a separate command.
            DataBlock forcedBor = DataBlockParser.fromResource(FORCED_BOR_FILENAME).get(0);
            bsl.write(forcedBor);
        } catch (IOException e) {
            String message = "Failed to load forced BOR resource";
            log.error(String.format("%s!", message));
            throw new IOException(message, e);
        }
        log.info("Rebooted device.");
    }

    /**
     * The steps run in a fixed order: unlock, write the RAM BSL, set the PC to its entry point,
     * then reconnect once the transport reappears. The new instance is unlocked again and erased
     * before any section is flashed.
     */
    private void writeRamBsl() throws BslCommandException, IOException {
        progressTracker.addStage(5, Optional.of("Sending RAM BSL"));

        List<DataBlock> ramBsl;
        try {
            // The resource is loaded before unlocking, so a missing resource fails without
            // touching the device.
            ramBsl = DataBlockParser.fromResource(RAM_BSL_FILENAME);
        } catch (IOException e) {
            String message = "Failed to load RAM BSL";
            log.error(String.format("%s!", message));
            throw new IOException(message, e);
        }

        unlockBsl();

        bsl.write(ramBsl);

        bsl.setPC(RAM_BSL_ENTRY_POINT);

        log.info("Reconnecting to instrument...");
        bsl.close();
        // Cleared so that close() does not act on the closed instance if waiting or reconnecting
        // throws.
        bsl = null;
        try {
            bslProvider.getTransportProvider().awaitTransportAvailability();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while waiting for transport to reappear", e);
        }
        bsl = bslProvider.getInstance();
        // The fresh instance needs the shared tracker again, or later progress would not reach
        // listeners.
        bsl.setProgressTracker(progressTracker);
        log.info("Reconnected to instrument.");

        unlockBsl();

        bsl.erase(0xFFFF);
    }

    /**
     * Recurses at most once. A rejected stored password sets wiped and retries with the default,
     * and a rejection while wiped is rethrown. Each call adds a two-stage entry but completes only
     * one stage on success.
     */
    private void unlockBsl() throws BslCommandException, IOException {
        progressTracker.addStage(2, Optional.of("Unlocking the BSL"));

        DataBlock password;
        if (wiped) {
            password = bsl.getDefaultPassword();
        } else {
            try {
                password = DataBlockParser.fromResource(FLASH_PASS_FILENAME).get(0);
            } catch (IOException e) {
                String message = "Failed to load password";
                log.error(String.format("%s!", message));
                throw new IOException(message, e);
            }
        }

        log.info("Sending password...");
        try {
            bsl.writePassword(password);
            progressTracker.complete(1);
            log.info("Sent password.");
        } catch (IncorrectPasswordException e) {
            if (wiped) {
                throw e;
            } else {
                log.warn("Mass erase occurred. Resending password.");
                wiped = true;
                unlockBsl();
            }
        }
    }

    /**
     * Erases the segments covered by the blocks before writing them. A CRC check runs only on a
     * FlashBsl; otherwise the third stage is completed by hand so the stage total still adds up.
     */
    private void flashSection(String title, List<DataBlock> blocks) throws VerificationException, BslCommandException, IOException {
        progressTracker.addStage(3, Optional.of("Flashing " + title));

        log.info(String.format("Erasing memory segments for %s...", title));
        bsl.erase(blocks);
        log.info(String.format("Erased memory segments for %s.", title));

        log.info(String.format("Flashing %s...", title));
        bsl.write(blocks);
        log.info(String.format("Flashed %s.", title));

        if (bsl instanceof FlashBsl) {
            log.info(String.format("Verifying %s...", title));
            ((FlashBsl) bsl).crcCheck(blocks);
            log.info(String.format("Verified %s.", title));
        } else {
            progressTracker.complete(1);
        }
    }
}
