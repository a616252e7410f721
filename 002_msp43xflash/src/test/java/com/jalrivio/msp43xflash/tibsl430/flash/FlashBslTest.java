/*
 * Tests FlashBsl through DefaultBslProvider against the simulated USB BSL, whose memory is a fresh
 * temporary file of 0x24400 zero bytes named by msp430.device. Before each test a Bsl is opened;
 * after it, the Bsl and then the provider are closed. Tests after the first two unlock with
 * writePassword at 0xFFE0 before issuing commands.
 */
package com.jalrivio.msp43xflash.tibsl430.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.progress.ProgressTracker;
import com.jalrivio.msp43xflash.tibsl430.Bsl;
import com.jalrivio.msp43xflash.tibsl430.BslCommandException;
import com.jalrivio.msp43xflash.tibsl430.BslProvider;
import com.jalrivio.msp43xflash.tibsl430.DefaultBslProvider;
import com.jalrivio.msp43xflash.tibsl430.IncorrectPasswordException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FlashBsl against the simulated device, whose memory starts as all zeros, so its password is 32
 * zero bytes.
 */
public class FlashBslTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BslProvider provider;
    private Bsl bsl;

    @Before
    public void attachDevice() throws Exception {
        Path device = folder.newFile("device.bin").toPath();
        Files.write(device, new byte[0x24400]);
        System.setProperty("msp430.device", device.toString());
        provider = new DefaultBslProvider();
        bsl = provider.getInstance();
    }

    @After
    public void detachDevice() throws Exception {
        bsl.close();
        provider.close();
    }

    @Test
    public void lockedDeviceRefusesCommands() {
        // With no password sent, a read is refused with the device's "BSL locked" message.
        BslCommandException e = assertThrows(BslCommandException.class, () -> bsl.read(0x4400, 4));
        assertEquals("BSL locked", e.getMessage());
    }

    @Test
    public void wrongPasswordIsAnIncorrectPasswordException() {
        // The default password does not match this memory, so the answer must map to
        // IncorrectPasswordException.
        IncorrectPasswordException e = assertThrows(IncorrectPasswordException.class, () -> bsl.writePassword(bsl.getDefaultPassword()));
        assertEquals("BSL password error", e.getMessage());
    }

    @Test
    public void eraseCoversEverySegmentOfAnUnalignedBlock() throws Exception {
        bsl.writePassword(new DataBlock(0xFFE0, new byte[32]));

        // The block spans 0x45F0 to 0x480F; with 0x200-byte segments it touches 0x4400, 0x4600 and
        // 0x4800, so 0x4400 to 0x49FF (0x600 bytes) must read as 0xFF.
        bsl.erase(new DataBlock(0x45F0, new byte[0x220]));

        byte[] erased = new byte[0x600];
        Arrays.fill(erased, (byte) 0xFF);
        assertArrayEquals(erased, bsl.read(0x4400, 0x600).getData());
        // 0x4A00 starts the next segment, which the block does not reach, so it keeps its zero.
        assertArrayEquals(new byte[1], bsl.read(0x4A00, 1).getData());
    }

    @Test
    public void writeWithoutEraseFailsTheCrcCheck() throws Exception {
        bsl.writePassword(new DataBlock(0xFFE0, new byte[32]));
        DataBlock block = new DataBlock(0x5000, new byte[] { (byte) 0xF0, 0x0F });

        // The bytes go onto unerased memory, so the CRC of what is stored is expected not to match
        // the block's.
        bsl.write(block);

        assertThrows(VerificationException.class, () -> ((FlashBsl) bsl).crcCheck(block));
    }

    @Test
    public void crcCheckOfAWholeChunkFillsItsStage() throws Exception {
        bsl.writePassword(new DataBlock(0xFFE0, new byte[32]));
        ProgressTracker tracker = new ProgressTracker();
        bsl.setProgressTracker(tracker);

        ((FlashBsl) bsl).crcCheck(new DataBlock(0x4400, new byte[FlashBsl.MAX_CRC_CHECK_LENGTH]));

        assertEquals(1.0, tracker.getProgress(), 1e-9);
    }

    @Test
    public void readSpansSeveralPackets() throws Exception {
        bsl.writePassword(new DataBlock(0xFFE0, new byte[32]));
        // 150 bytes exceed HidTransport's 62-byte payload, so neither the write nor the read fits
        // in one packet.
        byte[] data = new byte[150];
        for (int i = 0; i < data.length; i++) {
            // ~i gives each position a different byte, so a lost or misordered packet shows in the
            // comparison.
            data[i] = (byte) ~i;
        }
        bsl.write(new DataBlock(0x2400, data));

        assertArrayEquals(data, bsl.read(0x2400, data.length).getData());
    }
}
