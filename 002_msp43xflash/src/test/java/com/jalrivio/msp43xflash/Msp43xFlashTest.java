package com.jalrivio.msp43xflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrivio.firmware.testing.ChildJvm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Msp43xFlashTest {

    static final String EXAMPLE = "{ \"description\": { \"firmwareDescription\": { \"fwType\": 104, \"version\": \"1.470\" },"
            + " \"targets\": [ { \"fwTypes\": [104], \"serialNumbers\": [] } ] },"
            + " \"firmware\": \"@4400\\n31 40 00 44\\n@FFFE\\n00 44\\nq\\n\", \"bootloader\": \"\" }";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void helpUsageErrorsAndNoDeviceExitWithTheirCodes() throws Exception {
        File firmware = folder.newFile("example.rbrfw");
        Files.writeString(firmware.toPath(), EXAMPLE);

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

        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "not firmware");
        ChildJvm notRbrfw = ChildJvm.run(Msp43xFlash.class, text.getPath());
        assertEquals(1, notRbrfw.exitCode);
        assertTrue(notRbrfw.output.contains("Failure loading firmware image: not a JSON document"));

        ChildJvm noDevice = ChildJvm.run(Msp43xFlash.class, firmware.getPath());
        assertEquals(2, noDevice.exitCode);
        assertTrue(noDevice.output.contains("No BSL device detected, or failed to open it!"));
    }
}
