/*
 * Talks to an instrument over a serial port using a text protocol: each command is written with a
 * trailing newline, and the reply is read until the instrument's Ready prompt. The constructor
 * queries identity with id, and with info when the firmware type is 104 or higher, and keeps the
 * results in final fields. A reply is parsed as a first word followed by comma-separated key =
 * value pairs, and a reply starting with E or W becomes an InstrumentError. bsl first asks
 * permission and then sends the #bsl command, which carries the tool version and the new
 * firmware's type and version.
 */
package com.jalrivio.msp43xflash;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.content.LegacyFirmwareContentDescription;
import com.jalrivio.firmware.description.LegacyFirmwareDescription;
import com.jalrivio.firmware.version.FirmwareVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SerialInstrument implements AutoCloseable {
    private static final Logger log = Logger.getLogger(SerialInstrument.class);

    private static final int READ_BUFFER_SIZE = 4096;
    private static final int READ_TIMEOUT = 500;

    private static final byte[] NEWLINE = "\r\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PROMPT = "Ready: ".getBytes(StandardCharsets.UTF_8);

    private static final String RUSKIN_VERSION = "2.99.0";
    private static final FirmwareVersion FIRMWARE_VERSION_DEFAULT = FirmwareVersion.of("99.999");

    private final SerialPort port;
    private final OutputStream out;
    private final InputStream in;

    private final int serial;
    private final String version;
    private final String model;
    private final int fwType;
    private final boolean fwLock;

    public SerialInstrument(final SerialPort _port) throws InstrumentError, IOException {
        port = _port;

        out = port.getOutputStream();
        in = port.getInputStream();

        // A failure here is only logged, and construction continues.
        if (!port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIMEOUT, 0)) {
            log.warn("Warning: unable to set serial port timeout. Serial operations may hang infinitely if the instrument disappears unexpectedly.");
        }

        Map<String, String> id = parseCommand("id");

        // Integer.parseInt throws NumberFormatException if the id reply lacks serial or fwtype, or
        // if either value is not numeric.
        serial = Integer.parseInt(id.get("serial"));
        version = id.get("version");
        model = id.get("model");
        fwType = Integer.parseInt(id.get("fwtype"));

        // Firmware types below 104 are not sent the info query and are treated as unlocked.
        if (fwType >= 104) {
            Map<String, String> info = parseCommand("info");
            fwLock = info.containsKey("fwlock") && info.get("fwlock").equals("on");
        } else {
            fwLock = false;
        }
    }

    public int getFwType() {
        return fwType;
    }

    public String getModel() {
        return model;
    }

    public int getSerial() {
        return serial;
    }

    public String getVersion() {
        return version;
    }

    public boolean isFwLock() {
        return fwLock;
    }

    @Override
    public String toString() {
        return String.format("id model = %s, version = %s, serial = %06d, fwtype = %d", model, version, serial, fwType);
    }

    @Override
    public void close() {
        port.closePort();
    }

    public void bsl(final FirmwareImage image, boolean ignoreFirmwareLock) throws InstrumentError, IOException {
        // Without a legacy description that carries firmware content, the current firmware type
        // and the default version are announced.
        int newFwtype = fwType;
        FirmwareVersion newVersion = FIRMWARE_VERSION_DEFAULT;

        if (image.getDescription() instanceof LegacyFirmwareDescription) {
            final LegacyFirmwareDescription imageDescription = (LegacyFirmwareDescription) image.getDescription();
            final LegacyFirmwareContentDescription firmwareDescription = imageDescription.getFirmwareDescription();

            if (firmwareDescription != null) {
                newFwtype = firmwareDescription.getFwType();
                newVersion = firmwareDescription.getVersion();
            }
        }

        // The instrument must grant permission for #bsl before the command itself is sent; an
        // InstrumentError raised by the permit stops the method here.
        permit("#bsl");

        // Keeps the application version up to its first hyphen, so 1.4.2-beta becomes 1.4.2; when
        // no version is known, it sends unknown.
        String l2FlashVersion = ApplicationProperties.getVersion().orElse("unknown").split("-")[0];
        String command = String.format("#bsl L2Flash = v%s, Ruskin = v%s, fwtype = %d, fwversion = %s", l2FlashVersion, RUSKIN_VERSION, newFwtype, newVersion);
        if (ignoreFirmwareLock) {
            command += ", fwlock = ignore";
        }
        try {
            sendCommand(command);
        }  catch (IOException e) {
            // an IOException is expected here and ignored
        }
    }

    private void permit(String command) throws InstrumentError, IOException {
        String permitCommand;
        // Firmware types below 104 take the shorter permit syntax.
        if (fwType < 104) {
            permitCommand = "permit = %s";
        } else {
            permitCommand = "permit command = %s";
        }

        sendCommand(String.format(permitCommand, command));
    }

    private String sendCommand(String command) throws InstrumentError, IOException {
        out.write((command + "\n").getBytes(StandardCharsets.UTF_8));

        byte [] readBuffer = new byte [READ_BUFFER_SIZE];
        int length = 0;

        // Reads one byte at a time until the stream reports its end or the buffer ends with the
        // Ready: prompt. The reply, prompt included, must fit in READ_BUFFER_SIZE bytes.
        for (;;) {
            int r;

            if ((r = in.read()) < 0) {
                break;
            }

            readBuffer[length++] = (byte) r;

            if (bytesEndsWith(readBuffer, length, PROMPT, PROMPT.length)) {
                break;
            }
        }

        // Strips trailing prompts and then trailing CRLF pairs, so a reply made of text, CRLF and
        // the prompt leaves just the text.
        while (bytesEndsWith(readBuffer, length, PROMPT, PROMPT.length)) {
            length -= PROMPT.length;
        }

        while (bytesEndsWith(readBuffer, length, NEWLINE, NEWLINE.length)) {
            length -= NEWLINE.length;
        }

        String response = new String(readBuffer, 0, length, StandardCharsets.UTF_8);

        if (response.length() == 0) {
            return response;
        }

        switch (response.charAt(0)) {
        case 'E':
        case 'W':
            throw new InstrumentError(response);

        default:
            return response;
        }
    }

    private HashMap<String, String> parseCommand(String command) throws InstrumentError, IOException {
        final HashMap<String, String> responseMap = new HashMap<String, String>();
        // Splits at the first space only. The first word is dropped, and a reply with no space
        // yields an empty map.
        final String [] response = sendCommand(command).split(" ", 2);

        if (response.length <= 1) {
            return responseMap;
        }

        final String [] parameters = response[1].split(", ");

        for (int i = 0; i < parameters.length; ++i) {
            // Each parameter must contain ' = ', or parameter[1] throws; a repeated key keeps its
            // last value. For example, id serial = 42, fwtype = 104 maps serial to 42 and fwtype
            // to 104.
            final String [] parameter = parameters[i].split(" = ", 2);
            responseMap.put(parameter[0], parameter[1]);
        }

        return responseMap;
    }

    /**
     * Checks whether the first haystackLength bytes of haystack end with the first needleLength
     * bytes of needle; a haystack shorter than the needle never matches.
     */
    private static boolean bytesEndsWith(byte[] haystack, int haystackLength, byte[] needle, int needleLength) {
        if (haystackLength < needleLength) {
            return false;
        }

        int haystackOffset = haystackLength - needleLength;

        for (int i = 0; i < needleLength; ++i) {
            if (haystack[haystackOffset + i] != needle[i]) {
                return false;
            }
        }

        return true;
    }

    public static class InstrumentError extends Exception {
        private static final long serialVersionUID = 1L;

        private final boolean warning;
        private final int number;

        /**
         * Expects a reply laid out as a type letter, four digits, one separator and the text:
         * E0102 bad command gives warning false, number 102 and message bad command.
         */
        private InstrumentError(final String error) {
            super(error.substring(6));

            warning = error.charAt(0) == 'W';
            number = Integer.parseInt(error.substring(1, 5));
        }

        public boolean isWarning() {
            return warning;
        }

        public int getNumber() {
            return number;
        }

        @Override
        public String getMessage() {
            // Puts the letter and the zero-padded number back in front, so the example above
            // prints as E0102 bad command.
            return String.format("%c%04d %s", (warning ? 'W' : 'E'), number, super.getMessage());
        }
    }
}
