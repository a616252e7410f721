/*
 * Stand-in for an MSP430's USB bootloader (BSL), for trying Msp43xFlash where there is no
 * instrument. It is not part of the program: the hid4java stand-in in stubs/org/hid4java serves it
 * as HID device 0x2047:0x0200. Its memory is the raw file named by the system property
 * msp430.device (from address 0; bytes past the file's end read as 0xFF), read when the device
 * attaches and saved when it is closed or reset.
 *
 * It takes HID reports (id 0x3F, then the length, then the packet) and answers them as the BSL
 * would: locked until the password at 0xFFE0 is sent, flash writes that only clear bits, segment
 * and mass erase, CRC check, data read, load PC and the forced brown-out reset.
 */
package standin;

import com.jalrivio.firmware.data.DataBlock;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Set;

public class Msp430UsbBsl {
    public static final int MEMORY_SIZE = 0x24400;

    private static final byte REPORT_ID = 0x3F;
    private static final int REPORT_SIZE = 64;
    private static final byte DATA = 0x3A;
    private static final byte MESSAGE = 0x3B;
    private static final int MAX_DATA_PER_PACKET = 61;

    private static final byte SUCCESS = 0x00;
    private static final byte LOCKED = 0x04;
    private static final byte PASSWORD_ERROR = 0x05;
    private static final byte UNKNOWN_COMMAND = 0x07;

    private static final int PMMCTL0 = 0x0120;
    private static final int PASSWORD = 0xFFE0;
    private static final int INFO = 0x1800;
    private static final int INFO_A = 0x1980;
    private static final int INFO_END = 0x1A00;
    private static final int BSL = 0x1000;
    private static final int MAIN = 0x4400;

    /** Commands answered while locked: RX password, mass erase, TX BSL version, TX buffer size. */
    private static final Set<Integer> UNPROTECTED = Set.of(0x11, 0x15, 0x19, 0x1A);
    private static final byte[] VERSION = { 0x00, 0x04, 0x38, 0x04 };
    private static final int BUFFER_SIZE = REPORT_SIZE - 2;

    private final Path file;
    private final byte[] memory = new byte[MEMORY_SIZE];
    private final Deque<byte[]> reports = new ArrayDeque<>();
    private boolean locked = true;
    private boolean infoALocked = true;

    public Msp430UsbBsl(Path file) {
        this.file = file;
        Arrays.fill(memory, (byte) 0xFF);
        try {
            byte[] saved = Files.readAllBytes(file);
            System.arraycopy(saved, 0, memory, 0, Math.min(saved.length, MEMORY_SIZE));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Takes one report from the host and queues the reports that answer it, if any.
     */
    public synchronized void receive(byte[] report) {
        if (report[0] != REPORT_ID) {
            return;
        }
        byte[] packet = Arrays.copyOfRange(report, 2, 2 + (report[1] & 0xFF));
        int command = packet[0] & 0xFF;
        int address = packet.length >= 4 ? (packet[1] & 0xFF) | (packet[2] & 0xFF) << 8 | (packet[3] & 0xFF) << 16 : 0;
        int length = packet.length >= 6 ? (packet[4] & 0xFF) | (packet[5] & 0xFF) << 8 : 0;

        if (locked && !UNPROTECTED.contains(command)) {
            answer(MESSAGE, LOCKED);
            return;
        }
        switch (command) {
        case 0x10:
            write(address, Arrays.copyOfRange(packet, 4, packet.length));
            answer(MESSAGE, SUCCESS);
            break;
        case 0x1B:
            write(address, Arrays.copyOfRange(packet, 4, packet.length));
            break;
        case 0x11:
            if (Arrays.equals(Arrays.copyOfRange(packet, 1, packet.length), Arrays.copyOfRange(memory, PASSWORD, PASSWORD + 32))) {
                locked = false;
                answer(MESSAGE, SUCCESS);
            } else {
                massErase();
                answer(MESSAGE, PASSWORD_ERROR);
            }
            break;
        case 0x12:
            eraseSegment(address);
            answer(MESSAGE, SUCCESS);
            break;
        case 0x13:
            infoALocked = !infoALocked;
            answer(MESSAGE, SUCCESS);
            break;
        case 0x15:
            massErase();
            answer(MESSAGE, SUCCESS);
            break;
        case 0x16:
            short crc = new DataBlock(address, Arrays.copyOfRange(memory, address, address + length)).getCrc();
            answer(DATA, (byte) crc, (byte) (crc >> 8));
            break;
        case 0x17:
            // The code at the new PC (the RAM BSL) attaches again, locked.
            locked = true;
            infoALocked = true;
            break;
        case 0x18:
            for (int sent = 0; sent < length; sent += MAX_DATA_PER_PACKET) {
                int chunk = Math.min(MAX_DATA_PER_PACKET, length - sent);
                answer(DATA, Arrays.copyOfRange(memory, address + sent, address + sent + chunk));
            }
            break;
        case 0x19:
            answer(DATA, VERSION);
            break;
        case 0x1A:
            answer(DATA, (byte) BUFFER_SIZE, (byte) (BUFFER_SIZE >> 8));
            break;
        default:
            answer(MESSAGE, UNKNOWN_COMMAND);
        }
    }

    /**
     * Returns the next answer report, or null when there is none.
     */
    public synchronized byte[] nextReport() {
        return reports.poll();
    }

    public synchronized void save() {
        try {
            Files.write(file, memory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void answer(byte kind, byte... data) {
        byte[] report = new byte[REPORT_SIZE];
        report[0] = REPORT_ID;
        report[1] = (byte) (data.length + 1);
        report[2] = kind;
        System.arraycopy(data, 0, report, 3, data.length);
        reports.add(report);
    }

    /**
     * Flash only clears bits, and locked info A is not written; other memory takes the bytes.
     * Writing 04 A5 to PMMCTL0 forces a brown-out reset.
     */
    private void write(int address, byte[] data) {
        for (int i = 0; i < data.length; i++) {
            int at = address + i;
            if (!isFlash(at)) {
                memory[at] = data[i];
            } else if (!(infoALocked && at >= INFO_A && at < INFO_END)) {
                memory[at] &= data[i];
            }
        }
        if (memory[PMMCTL0] == 0x04 && memory[PMMCTL0 + 1] == (byte) 0xA5) {
            memory[PMMCTL0] = 0x00;
            memory[PMMCTL0 + 1] = (byte) 0x96;
            locked = true;
            infoALocked = true;
            save();
        }
    }

    /**
     * Erases the 512-byte main or BSL segment, or the 128-byte info segment, holding the address.
     * Info A stays as it is while locked.
     */
    private void eraseSegment(int address) {
        if (!isFlash(address)) {
            return;
        }
        int size = (address >= INFO && address < INFO_END) ? 128 : 512;
        int start = address - (address % size);
        if (!(infoALocked && start == INFO_A)) {
            Arrays.fill(memory, start, start + size, (byte) 0xFF);
        }
    }

    private void massErase() {
        Arrays.fill(memory, MAIN, MEMORY_SIZE, (byte) 0xFF);
    }

    private static boolean isFlash(int address) {
        return (address >= BSL && address < INFO_END) || address >= MAIN;
    }
}
