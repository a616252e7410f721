/*
 * Runs ZephyrFlash's main end to end against a McubootDevice thread on the far end of a socat pty
 * pair, and checks that the random image in a temporary file arrives byte for byte in the device's
 * received file. A new pair and device thread are built before each test and torn down after it.
 * Usage paths end in System.exit, so they run in a child JVM and the test JVM survives.
 */
package com.jalrivio.firmware.zephyr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrivio.firmware.testing.ChildJvm;
import com.jalrivio.firmware.testing.LogCapture;
import com.jalrivio.firmware.testing.PtyPair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.McubootDevice;

public class ZephyrFlashTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PtyPair pty;
    private Thread device;
    private Path firmware;
    private Path received;
    private byte[] image;

    @Before
    public void startDevice() throws Exception {
        pty = new PtyPair(folder.getRoot().toPath());
        received = folder.getRoot().toPath().resolve("received.bin");
        // The device serves the pty's device end and writes what it receives to received, while
        // the program is pointed at the other end.
        device = new Thread(new McubootDevice(pty.device, received)::serve);
        device.start();

        image = new byte[5000];
        // Seed 7 gives the same 5000 bytes on every run.
        new Random(7).nextBytes(image);
        firmware = folder.getRoot().toPath().resolve("zephyr.signed.bin");
        Files.write(firmware, image);
    }

    @After
    public void stopDevice() throws Exception {
        // Closing the pty first ends socat, and join then waits at most five seconds for the
        // device thread instead of blocking forever.
        pty.close();
        device.join(5000);
    }

    @Test
    public void flashesAnInstrumentInBootloaderMode() throws Exception {
        // -br is the baud rate option that the help text lists.
        ZephyrFlash.main(new String[] { firmware.toString(), "-c", pty.program, "-b", "-br", "115200" });

        assertArrayEquals(image, Files.readAllBytes(received));
    }

    @Test
    public void flashesAnInstrumentInApplicationModeOnTheSamePort() throws Exception {
        ZephyrFlash.main(new String[] { firmware.toString(), "-c", pty.program });

        assertArrayEquals(image, Files.readAllBytes(received));
    }

    @Test
    public void verboseLogsSmpHeadersAndCrcs() throws Exception {
        LogCapture log = new LogCapture();
        // try (log) closes the capture, and so puts the root logger back to INFO, even when main
        // throws and before the log is read.
        try (log) {
            ZephyrFlash.main(new String[] { firmware.toString(), "-c", pty.program, "-b", "-v" });
        }

        assertTrue(log.toString().contains("DEBUG - Request SMP header: SmpPacket [reserved=0, version=8, opcode=WRITE"));
        assertTrue(log.toString().contains("DEBUG - Reponse SMP header: SmpPacket [reserved=0, version=8, opcode=WRITE_RSP"));
        assertFalse(log.toString().contains("opcode=null"));
        assertTrue(log.toString().contains("DEBUG - Reponse CRC16: 0x"));
        assertArrayEquals(image, Files.readAllBytes(received));
    }

    @Test
    public void helpAndUsageErrorsExitWithTheirCodes() throws Exception {
        ChildJvm help = ChildJvm.run(ZephyrFlash.class, "-h");
        assertEquals(0, help.exitCode);
        assertTrue(help.output.contains("-br,--baudrate <baud>"));

        // Each bad use must exit with 1 and print its reason: no file, a file that cannot be read,
        // or an unknown option.
        ChildJvm noFile = ChildJvm.run(ZephyrFlash.class, "-c", pty.program);
        assertEquals(1, noFile.exitCode);
        assertTrue(noFile.output.contains("No firmware filename provided."));

        ChildJvm unreadable = ChildJvm.run(ZephyrFlash.class, "missing.bin", "-c", pty.program);
        assertEquals(1, unreadable.exitCode);
        assertTrue(unreadable.output.contains("Firmware file missing.bin does not exist or is unreadable"));

        ChildJvm badOption = ChildJvm.run(ZephyrFlash.class, firmware.toString(), "--colour");
        assertEquals(1, badOption.exitCode);
        assertTrue(badOption.output.contains("Unrecognized option: --colour"));
    }
}
