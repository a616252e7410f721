/*
 * End-to-end tests of the Msp43xFlash command line against the simulated USB BSL, whose memory is
 * the file named by the system property msp430.device. A test sets that property to a temporary
 * file, writes an rbrfw file from EXAMPLE with firmware, runs main in process, then reads the
 * device file back to see what was written, erased or kept. The simulated HID device saves its
 * memory to the file when it is closed. Exit codes are checked in a child JVM through ChildJvm,
 * since they come from the process ending.
 */
package com.jalrivio.msp43xflash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrivio.firmware.testing.ChildJvm;
import com.jalrivio.firmware.testing.LogCapture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Msp43xFlashTest {

    /**
     * The firmware writes 31 40 00 44 at 0x4400 and 00 44 at 0xFFFE, the bootloader is empty, and
     * the single target takes fwType 104 with no serial list; other tests here and in RebootTest
     * derive cases by string replacement.
     */
    static final String EXAMPLE = "{ \"description\": { \"firmwareDescription\": { \"fwType\": 104, \"version\": \"1.470\" },"
            + " \"targets\": [ { \"fwTypes\": [104], \"serialNumbers\": [] } ] },"
            + " \"firmware\": \"@4400\\n31 40 00 44\\n@FFFE\\n00 44\\nq\\n\", \"bootloader\": \"\" }";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void flashesABlankDevice() throws Exception {
        Path device = blankDevice();

        Msp43xFlash.main(new String[] { firmware(folder, EXAMPLE).getPath() });

        byte[] memory = Files.readAllBytes(device);
        assertFlashed(memory);
        // The end index 0x10000 is exclusive, so this covers the two bytes 0xFFFE and 0xFFFF, the
        // top of the 64 KiB space.
        assertArrayEquals(new byte[] { 0x00, 0x44 }, Arrays.copyOfRange(memory, 0xFFFE, 0x10000));
        // 0x4404 is just past the four firmware bytes; 0xFF there is the erased value, so the
        // erase reached it but the write did not.
        assertEquals((byte) 0xFF, memory[0x4404]);
    }

    @Test
    public void flashesADeviceWithAnotherPasswordAfterItsMassErase() throws Exception {
        // Every byte is 0x11, so the password area differs from the firmware's and the first
        // password attempt is expected to fail.
        Path device = deviceWithAnotherPassword();

        LogCapture log = new LogCapture();
        // try-with-resources on an existing variable closes the capture yet leaves it readable
        // below.
        try (log) {
            Msp43xFlash.main(new String[] { firmware(folder, EXAMPLE).getPath() });
        }

        assertTrue(log.toString().contains("Mass erase occurred. Resending password."));
        byte[] memory = Files.readAllBytes(device);
        // 0x8000 lies in no firmware block; 0xFF there shows memory outside the blocks was erased
        // too, by the mass erase.
        assertEquals((byte) 0xFF, memory[0x8000]);
        assertFlashed(memory);
    }

    @Test
    public void flashesTheBootloaderSectionToo() throws Exception {
        Path device = blankDevice();

        // Replaces the empty bootloader with a section of B0 07 at 0x1000.
        Msp43xFlash.main(new String[] { firmware(folder, EXAMPLE.replace("\"bootloader\": \"\"", "\"bootloader\": \"@1000\\nB0 07\\nq\\n\"")).getPath() });

        byte[] memory = Files.readAllBytes(device);
        assertArrayEquals(new byte[] { (byte) 0xB0, 0x07 }, Arrays.copyOfRange(memory, 0x1000, 0x1002));
        assertFlashed(memory);
    }

    @Test
    public void waitsForTheDeviceToAttach() throws Exception {
        // The file is not created yet, so no device is attached although the property names it.
        Path device = folder.getRoot().toPath().resolve("late.bin");
        System.setProperty("msp430.device", device.toString());
        String path = firmware(folder, EXAMPLE).getPath();
        // With --wait, main blocks polling for the device, so it runs on its own thread.
        Thread flash = new Thread(() -> Msp43xFlash.main(new String[] { "--wait", path }));
        flash.start();

        // 800 ms is several 250 ms polls; the thread still being alive shows it waits rather than
        // exiting on no device.
        Thread.sleep(800);
        assertTrue(flash.isAlive());
        Files.createFile(device);
        // Creating the file attaches the device; the join is bounded, and on timeout the assertion
        // below fails on the unflashed file.
        flash.join(20000);

        assertFlashed(Files.readAllBytes(device));
    }

    @Test
    public void verifiesTheFrontEndInfoKeepingTheRestOfInfoA() throws Exception {
        Path device = blankDevice();
        // The image is 0x1A00 bytes of 0xFF, with the 128 bytes 0x1980 to 0x19FF set to 0 through
        // 0x7F so any change in them shows.
        byte[] memory = new byte[0x1A00];
        Arrays.fill(memory, (byte) 0xFF);
        for (int i = 0; i < 0x80; i++) {
            memory[0x1980 + i] = (byte) i;
        }
        Files.write(device, memory);

        Msp43xFlash.main(new String[] { "--vfe", firmware(folder, EXAMPLE).getPath() });

        byte[] infoA = Arrays.copyOfRange(Files.readAllBytes(device), 0x1980, 0x1A00);
        // With --vfe, the first byte of the range is expected to become 0x55 while its other 127
        // bytes keep their values.
        assertEquals(0x55, infoA[0]);
        assertArrayEquals(Arrays.copyOfRange(memory, 0x1981, 0x1A00), Arrays.copyOfRange(infoA, 1, 0x80));
    }

    @Test
    public void breakingTheInstrumentWipesItBeforeFlashing() throws Exception {
        Path device = deviceWithAnotherPassword();

        LogCapture log = new LogCapture();
        try (log) {
            Msp43xFlash.main(new String[] { "--please-break-my-instrument", firmware(folder, EXAMPLE).getPath() });
        }

        assertTrue(log.toString().contains("Wiped the instrument."));
        // The wipe runs before the password, so no password failure and no mass erase message are
        // expected.
        assertFalse(log.toString().contains("Mass erase occurred."));
        byte[] memory = Files.readAllBytes(device);
        assertEquals((byte) 0xFF, memory[0x8000]);
        assertFlashed(memory);
    }

    private Path blankDevice() throws Exception {
        Path device = folder.newFile("device.bin").toPath();
        System.setProperty("msp430.device", device.toString());
        return device;
    }

    /**
     * A device holding other firmware everywhere, its password among it.
     */
    private Path deviceWithAnotherPassword() throws Exception {
        Path device = blankDevice();
        // 0x10000 bytes fill the whole 64 KiB address space.
        byte[] memory = new byte[0x10000];
        Arrays.fill(memory, (byte) 0x11);
        Files.write(device, memory);
        return device;
    }

    /**
     * Only the four bytes at 0x4400 are checked; RebootTest calls this too.
     */
    static void assertFlashed(byte[] memory) {
        assertArrayEquals(new byte[] { 0x31, 0x40, 0x00, 0x44 }, Arrays.copyOfRange(memory, 0x4400, 0x4404));
    }

    /**
     * Writes the text to a new file in the folder, for the program to read as its firmware file.
     */
    static File firmware(TemporaryFolder folder, String text) throws Exception {
        File firmware = folder.newFile();
        Files.writeString(firmware.toPath(), text);
        return firmware;
    }

    @Test
    public void helpUsageErrorsAndNoDeviceExitWithTheirCodes() throws Exception {
        File firmware = firmware(folder, EXAMPLE);

        // ChildJvm observes System.exit: 0 for help, 1 for usage and firmware errors, 2 when no
        // device can be opened. The help must also list the options in a set order.
        ChildJvm help = ChildJvm.run(Msp43xFlash.class, "-h", firmware.getPath());
        assertEquals(0, help.exitCode);
        assertTrue(help.output.contains("Firmware Flash v6.0.0. Copyright (c) 2021"));
        assertTrue(help.output.indexOf("--wait") < help.output.indexOf("--reboot"));
        assertTrue(help.output.indexOf("--please-break-my-instrument") < help.output.indexOf("--help"));

        ChildJvm noFile = ChildJvm.run(Msp43xFlash.class, "-w");
        assertEquals(1, noFile.exitCode);
        assertTrue(noFile.output.contains("No firmware filename provided."));

        ChildJvm unreadable = ChildJvm.run(Msp43xFlash.class, "missing.rbrfw");
        assertEquals(1, unreadable.exitCode);
        assertTrue(unreadable.output.contains("Firmware file missing.rbrfw does not exist or is unreadable"));

        ChildJvm notRbrfw = ChildJvm.run(Msp43xFlash.class, firmware(folder, "not firmware").getPath());
        assertEquals(1, notRbrfw.exitCode);
        assertTrue(notRbrfw.output.contains("Failure loading firmware image: not a JSON document"));

        ChildJvm noDevice = ChildJvm.run(Msp43xFlash.class, firmware.getPath());
        assertEquals(2, noDevice.exitCode);
        assertTrue(noDevice.output.contains("No BSL device detected, or failed to open it!"));
    }
}
