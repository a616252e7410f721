/*
 * Tests --reboot, where the program talks to an instrument over a serial pty, checks its lock,
 * fwType and serial against the image, asks it into its BSL with #bsl, then flashes the simulated
 * USB BSL. startInstrument runs an Instrument on the device end of a PtyPair on its own thread, as
 * an L3-CTD with serial 65001, fwType 104 and version 1.470. An accepted #bsl creates the file
 * msp430.bin, which the property msp430.device names, so the BSL only attaches after that.
 * pty.program is the end given to Msp43xFlash.
 */
package com.jalrivio.msp43xflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrivio.firmware.testing.ChildJvm;
import com.jalrivio.firmware.testing.LogCapture;
import com.jalrivio.firmware.testing.PtyPair;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Instrument;

/**
 * Msp43xFlash --reboot against the instrument stand-in on a socat pty; its #bsl attaches the
 * simulated USB BSL.
 */
public class RebootTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PtyPair pty;
    private Path bslDevice;
    private File firmware;

    private void startInstrument(boolean fwLock) throws Exception {
        pty = new PtyPair(folder.getRoot().toPath());
        bslDevice = folder.getRoot().toPath().resolve("msp430.bin");
        System.setProperty("msp430.device", bslDevice.toString());
        // serve returns after an accepted #bsl, or when the pty is closed in stopInstrument.
        new Thread(new Instrument(pty.device, "L3-CTD", 65001, 104, "1.470", fwLock, bslDevice)::serve).start();
        firmware = Msp43xFlashTest.firmware(folder, Msp43xFlashTest.EXAMPLE);
    }

    @After
    public void stopInstrument() throws Exception {
        if (pty != null) {
            pty.close();
        }
    }

    @Test
    public void rebootsAnUnlockedInstrumentIntoItsBslAndFlashes() throws Exception {
        startInstrument(false);

        LogCapture log = new LogCapture();
        try (log) {
            Msp43xFlash.main(new String[] { "--reboot", pty.program, firmware.toString() });
        }

        // The model and serial in this message come from the instrument's id reply.
        assertTrue(log.toString().contains("Connected to L3-CTD 65001."));
        assertFlashed();
    }

    @Test
    public void flashesALockedInstrumentWhenToldToIgnoreTheLock() throws Exception {
        startInstrument(true);

        // A locked Instrument only accepts a #bsl containing "fwlock = ignore", so this run
        // flashing shows -i sends that.
        Msp43xFlash.main(new String[] { "--reboot", pty.program, "-i", firmware.toString() });

        assertFlashed();
    }

    @Test
    public void lockedIncompatibleAndMissingInstrumentsAreRefused() throws Exception {
        startInstrument(true);

        // A refused #bsl leaves the Instrument serving, so the later child runs below can still
        // connect.
        ChildJvm locked = ChildJvm.run(Msp43xFlash.class, "--reboot", pty.program, firmware.toString());
        assertEquals(1, locked.exitCode);
        assertTrue(locked.output.contains("Instrument firmware is locked."));

        // The image now targets fwType 103 only, which the fwType 104 instrument does not match.
        File otherType = Msp43xFlashTest.firmware(folder, Msp43xFlashTest.EXAMPLE.replace("\"fwTypes\": [104]", "\"fwTypes\": [103]"));
        ChildJvm incompatible = ChildJvm.run(Msp43xFlash.class, "--reboot", pty.program, "-i", otherType.toString());
        assertEquals(1, incompatible.exitCode);
        assertTrue(incompatible.output.contains("Firmware image is incompatible with fwtype 104 instruments."));

        // The serial list 1, 2 excludes 65001; EXAMPLE's empty list passed in the earlier tests.
        File otherSerials = Msp43xFlashTest.firmware(folder, Msp43xFlashTest.EXAMPLE.replace("\"serialNumbers\": []", "\"serialNumbers\": [1, 2]"));
        ChildJvm notListed = ChildJvm.run(Msp43xFlash.class, "--reboot", pty.program, "-i", otherSerials.toString());
        assertEquals(1, notListed.exitCode);
        assertTrue(notListed.output.contains("Firmware image is incompatible with serial type 65001."));

        // A port path that does not exist is expected to exit with 2, as for a missing device.
        ChildJvm missing = ChildJvm.run(Msp43xFlash.class, "--reboot", folder.getRoot() + "/nowhere", firmware.toString());
        assertEquals(2, missing.exitCode);
        assertTrue(missing.output.contains("Failure connecting to instrument"));
    }

    private void assertFlashed() throws Exception {
        Msp43xFlashTest.assertFlashed(Files.readAllBytes(bslDevice));
    }
}
