/*
 * Tests SerialInstrument's command and reply handling over a pty. The test opens the program end
 * with jSerialComm, and reply plays the instrument: on a background thread it reads each command
 * from the device end, records it in commands and writes the scripted answer. The tests check the
 * parsed identity, how E and W replies become InstrumentError, and the exact command sequence sent
 * to older instruments.
 */
package com.jalrivio.msp43xflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.testing.PtyPair;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SerialInstrument against scripted replies on the device end of a socat pty.
 */
public class SerialInstrumentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PtyPair pty;
    private SerialPort port;
    /**
     * Written by the reply thread and read by the test thread, so both sides lock the list.
     */
    private final List<String> commands = new ArrayList<>();

    @Before
    public void openPty() throws Exception {
        pty = new PtyPair(folder.getRoot().toPath());
        port = SerialPort.getCommPort(pty.program);
        port.openPort();
    }

    @After
    public void closePty() throws Exception {
        port.closePort();
        pty.close();
    }

    /**
     * Answers each command with the next reply, then CR LF and the prompt; a null reply is silence.
     */
    private void reply(String... replies) {
        // The thread ends after its last scripted reply, so each reply call must script every
        // command the code under test sends.
        new Thread(() -> {
            try (RandomAccessFile device = new RandomAccessFile(pty.device, "rw")) {
                for (String reply : replies) {
                    StringBuilder command = new StringBuilder();
                    // A command ends at '\n', which is not recorded.
                    for (int b; (b = device.read()) != '\n';) {
                        command.append((char) b);
                    }
                    synchronized (commands) {
                        commands.add(command.toString());
                    }
                    // A null reply records the command but writes nothing, as an instrument does
                    // after an accepted #bsl.
                    if (reply != null) {
                        device.write((reply + "\r\nReady: ").getBytes(StandardCharsets.US_ASCII));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    @Test
    public void repliesAreParsedIntoTheInstrumentsIdentity() throws Exception {
        // Two replies, so construction is expected to send id and then info for fwtype 104;
        // "fwlock = on" reads as true.
        reply("id model = L3-CTD, version = 1.470, serial = 65001, fwtype = 104", "info fwlock = on, battery = ok");

        SerialInstrument instrument = new SerialInstrument(port);

        assertEquals("L3-CTD", instrument.getModel());
        assertEquals("1.470", instrument.getVersion());
        assertEquals(65001, instrument.getSerial());
        assertEquals(104, instrument.getFwType());
        assertTrue(instrument.isFwLock());
    }

    @Test
    public void errorAndWarningRepliesBecomeInstrumentErrors() {
        reply("E0102 unknown command: id");
        // "E0102" gives number 102 with leading zeros dropped and no warning flag, and the message
        // is the whole reply line.
        SerialInstrument.InstrumentError error = assertThrows(SerialInstrument.InstrumentError.class, () -> new SerialInstrument(port));
        assertFalse(error.isWarning());
        assertEquals(102, error.getNumber());
        assertEquals("E0102 unknown command: id", error.getMessage());

        // A new reply thread serves the next construction on the same pty.
        reply("W0012 battery low");
        SerialInstrument.InstrumentError warning = assertThrows(SerialInstrument.InstrumentError.class, () -> new SerialInstrument(port));
        assertTrue(warning.isWarning());
        assertEquals(12, warning.getNumber());
    }

    @Test
    public void olderFwTypesGetTheOlderPermitSyntaxAndNoInfo() throws Exception {
        // For fwtype 103 no info is scripted, the permit uses the older "permit = " form, and #bsl
        // gets no answer.
        reply("id model = L2-T, version = 1.100, serial = 12, fwtype = 103", "permit = #bsl", null);
        File firmware = Msp43xFlashTest.firmware(folder, Msp43xFlashTest.EXAMPLE);

        SerialInstrument instrument = new SerialInstrument(port);
        instrument.bsl(FirmwareImage.fromFile(firmware), false);

        synchronized (commands) {
            assertEquals("id", commands.get(0));
            assertEquals("permit = #bsl", commands.get(1));
            // The #bsl line ends with the image's fwtype 104 and version 1.470 from EXAMPLE, not
            // the instrument's 103.
            assertTrue(commands.get(2), commands.get(2).startsWith("#bsl L2Flash = v6.0.0, "));
            assertTrue(commands.get(2), commands.get(2).endsWith(", fwtype = 104, fwversion = 1.470"));
        }
        // With no info command sent, the lock stays false.
        assertFalse(instrument.isFwLock());
    }
}
