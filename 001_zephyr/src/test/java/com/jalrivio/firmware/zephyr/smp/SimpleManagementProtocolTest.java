/*
 * Drives SimpleManagementProtocol and CommandHandler over a real serial Transport on a socat pty
 * pair at 230400 baud. One test puts a McubootDevice thread on the far end to check the upload and
 * its progress. The other leaves the far end silent and checks that the retries end in an
 * IOException with a fixed message.
 */
package com.jalrivio.firmware.zephyr.smp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.jalrivio.firmware.testing.PtyPair;
import com.jalrivio.firmware.zephyr.transport.Transport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.McubootDevice;

public class SimpleManagementProtocolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void updateReportsProgressToItsListeners() throws Exception {
        Path received = folder.getRoot().toPath().resolve("received.bin");
        byte[] image = new byte[3000];
        List<Double> progress = new ArrayList<>();

        try (PtyPair pty = new PtyPair(folder.getRoot().toPath())) {
            Thread device = new Thread(new McubootDevice(pty.device, received)::serve);
            device.start();
            Transport transport = new Transport(pty.program);
            transport.connect(230400);
            // The try/finally disconnects the transport even when update throws, and does so
            // before the pty pair closes.
            try {
                SimpleManagementProtocol smp = new SimpleManagementProtocol(transport);
                smp.addProgressListener((value, stage) -> progress.add(value));
                smp.update(image);
            } finally {
                transport.disconnect();
            }
        }

        assertArrayEquals(image, Files.readAllBytes(received));
        // Progress must start at exactly 0.0 and end at 1.0 within rounding.
        assertEquals(0.0, progress.get(0), 0.0);
        assertEquals(1.0, progress.get(progress.size() - 1), 1e-9);
    }

    @Test
    public void silentDeviceEndsTheRetriesInAnIOException() throws Exception {
        // No device thread is started here, so nothing ever answers getImages.
        try (PtyPair pty = new PtyPair(folder.getRoot().toPath())) {
            Transport transport = new Transport(pty.program);
            transport.connect(230400);
            try {
                IOException e = assertThrows(IOException.class, () -> new CommandHandler(transport).getImages());
                assertEquals("Failed to retrieve images.", e.getMessage());
            } finally {
                transport.disconnect();
            }
        }
    }
}
