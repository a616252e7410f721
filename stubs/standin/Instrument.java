/*
 * Stand-in for an instrument's serial side, for trying Msp43xFlash --reboot where there is no
 * instrument. It is not part of the program. It opens the device end of a socat pty pair and
 * answers text commands, each reply followed by CR LF and "Ready: ": id, info (fw types 104 and
 * above), permit, and #bsl. An accepted #bsl creates the MSP430 device file, so the simulated USB
 * BSL attaches, and the instrument says nothing more.
 *
 *   java -cp target/test-classes:target/msp43xflash-6.0.0-jar-with-dependencies.jar \
 *       standin.Instrument DEVICE-PTY MODEL SERIAL FWTYPE VERSION on|off MSP430-FILE
 */
package standin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Instrument {
    private final String port;
    private final String model;
    private final int serial;
    private final int fwType;
    private final String version;
    private final boolean fwLock;
    private final Path msp430Device;
    private String permitted;

    public Instrument(String port, String model, int serial, int fwType, String version, boolean fwLock, Path msp430Device) {
        this.port = port;
        this.model = model;
        this.serial = serial;
        this.fwType = fwType;
        this.version = version;
        this.fwLock = fwLock;
        this.msp430Device = msp430Device;
    }

    public static void main(String[] args) {
        if (args.length != 7) {
            System.err.println("usage: Instrument DEVICE-PTY MODEL SERIAL FWTYPE VERSION on|off MSP430-FILE");
            System.exit(1);
        }
        new Instrument(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4],
                args[5].equals("on"), Path.of(args[6])).serve();
    }

    /**
     * Serves until an accepted #bsl, or until the pty goes away.
     */
    public void serve() {
        try (RandomAccessFile pty = new RandomAccessFile(port, "rw")) {
            System.out.printf("instrument %s %d (fwtype %d, fwlock %s) on %s%n", model, serial, fwType, fwLock ? "on" : "off", port);
            StringBuilder line = new StringBuilder();
            int b;
            while ((b = pty.read()) >= 0) {
                if (b != '\n') {
                    line.append((char) b);
                    continue;
                }
                String command = line.toString().trim();
                line.setLength(0);
                System.out.println("> " + command);

                String reply = answer(command);
                if (reply == null) {
                    if (!Files.exists(msp430Device)) {
                        Files.createFile(msp430Device);
                    }
                    System.out.println("rebooted into the USB BSL: " + msp430Device);
                    return;
                }
                pty.write((reply + "\r\nReady: ").getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            System.out.println("instrument stand-in stopped: " + e.getMessage());
        }
    }

    /**
     * Returns the reply to a command, or null for an accepted #bsl.
     */
    private String answer(String command) {
        String permit = fwType >= 104 ? "permit command = " : "permit = ";
        if (command.equals("id")) {
            return String.format("id model = %s, version = %s, serial = %d, fwtype = %d", model, version, serial, fwType);
        } else if (command.equals("info") && fwType >= 104) {
            return "info fwlock = " + (fwLock ? "on" : "off");
        } else if (command.startsWith(permit)) {
            permitted = command.substring(permit.length());
            return command;
        } else if (command.startsWith("#bsl")) {
            if (!"#bsl".equals(permitted)) {
                return "E0107 command needs a permit";
            }
            permitted = null;
            if (fwLock && !command.contains("fwlock = ignore")) {
                return "E0111 firmware is locked";
            }
            return null;
        }
        return "E0102 unknown command: " + command;
    }
}
