/*
 * Stand-in for an instrument in MCUboot serial recovery, for trying ZephyrFlash where there is no
 * instrument. It is not part of the program. It opens the device end of a socat pty pair and
 * answers SMP frames as the bootloader would: image upload, image list and reset. On reset it
 * writes the image it received to the output file.
 *
 *   java -cp target/test-classes:target/zephyr-6.0.0-jar-with-dependencies.jar \
 *       standin.McubootDevice DEVICE-PTY OUTPUT-FILE
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.jalrivio.firmware.zephyr.crc.Crc16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads bytes from the given port path, gathers the text between a 06 09 start and the next line
 * end, Base64-decodes it, checks its length prefix and CRC16, and answers SMP image upload, image
 * list and reset packets with CBOR replies framed the same way. Frames whose CRC fails get no
 * reply. An upload chunk is kept only when its offset equals the byte count already held, and
 * offset zero restarts the image and sets its expected length. Any other group and command pair
 * gets rc 8.
 */
public class McubootDevice {

    private static final ObjectMapper CBOR = new CBORMapper();

    private final String port;
    private final Path output;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int imageLength;

    public McubootDevice(String port, Path output) {
        this.port = port;
        this.output = output;
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: McubootDevice DEVICE-PTY OUTPUT-FILE");
            System.exit(1);
        }
        new McubootDevice(args[0], Path.of(args[1])).serve();
    }

    /**
     * Serves until the pty goes away. Bytes outside a 06 09 ... 0A frame are collected as text
     * lines and otherwise ignored.
     */
    public void serve() {
        try (RandomAccessFile pty = new RandomAccessFile(port, "rw")) {
            System.out.println("MCUboot stand-in on " + port);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            boolean inFrame = false;
            int previous = -1;
            int b;
            while ((b = pty.read()) >= 0) {
                if (!inFrame && previous == 0x06 && b == 0x09) {
                    inFrame = true;
                    line.reset();
                } else if (b == '\n' || b == '\r') {
                    String text = line.toString(StandardCharsets.US_ASCII);
                    if (inFrame) {
                        byte[] reply = handleFrame(text);
                        if (reply != null) {
                            pty.write(reply);
                        }
                    } else if (text.trim().equals("instrument flash")) {
                        System.out.println("instrument flash: entering bootloader");
                    }
                    inFrame = false;
                    line.reset();
                } else {
                    line.write(b);
                }
                previous = b;
            }
        } catch (IOException e) {
            // The pty closes when socat ends.
            System.out.println("MCUboot stand-in stopped: " + e.getMessage());
        }
    }

    /**
     * Returns the framed reply to one Base64 frame, or null when its CRC is wrong.
     */
    private byte[] handleFrame(String base64) throws IOException {
        byte[] decoded = Base64.getDecoder().decode(base64);
        int length = u16(decoded, 0);
        byte[] packet = Arrays.copyOfRange(decoded, 2, length);
        int crc = u16(decoded, length);
        if (Crc16.compute(packet) != crc) {
            System.out.printf("dropped a frame: CRC 0x%04X, computed 0x%04X%n", crc, Crc16.compute(packet));
            return null;
        }

        int group = u16(packet, 4);
        int command = packet[7];
        byte[] payload = Arrays.copyOfRange(packet, 8, 8 + u16(packet, 2));

        Map<String, Object> answer = new LinkedHashMap<>();
        if (group == 1 && command == 1) {
            upload(CBOR.readValue(payload, Map.class), answer);
        } else if (group == 1 && command == 0) {
            answer.put("images", imageComplete() ? List.of(imageEntry()) : List.of());
        } else if (group == 0 && command == 5) {
            // Unlike MCUboot, which reboots on this command, the stub only saves the received
            // bytes to the output file and keeps serving.
            Files.write(output, image.toByteArray());
            System.out.printf("reset: wrote %d bytes to %s%n", image.size(), output);
        } else {
            answer.put("rc", 8);
        }
        return frame(packet, CBOR.writeValueAsBytes(answer));
    }

    private void upload(Map<?, ?> request, Map<String, Object> answer) {
        int offset = ((Number) request.get("off")).intValue();
        if (offset == 0) {
            image.reset();
            imageLength = ((Number) request.get("len")).intValue();
        }
        if (offset == image.size()) {
            image.writeBytes((byte[]) request.get("data"));
        }
        answer.put("rc", 0);
        answer.put("off", image.size());
        if (imageComplete()) {
            System.out.printf("upload: received %d bytes%n", image.size());
        }
    }

    private boolean imageComplete() {
        return imageLength > 0 && image.size() == imageLength;
    }

    private Map<String, Object> imageEntry() {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("slot", 0);
        try {
            entry.put("hash", MessageDigest.getInstance("SHA-256").digest(image.toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        entry.put("bootable", true);
        entry.put("confirmed", true);
        entry.put("active", true);
        return entry;
    }

    /**
     * The reply echoes the request's header with the response opcode and the new payload length.
     */
    private static byte[] frame(byte[] request, byte[] payload) {
        byte[] packet = new byte[8 + payload.length];
        System.arraycopy(request, 0, packet, 0, 8);
        packet[0] = (byte) (request[0] + 1);
        packet[2] = (byte) (payload.length >> 8);
        packet[3] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 8, payload.length);

        int crc = Crc16.compute(packet);
        byte[] body = new byte[packet.length + 4];
        body[0] = (byte) ((packet.length + 2) >> 8);
        body[1] = (byte) (packet.length + 2);
        System.arraycopy(packet, 0, body, 2, packet.length);
        body[body.length - 2] = (byte) (crc >> 8);
        body[body.length - 1] = (byte) crc;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x06);
        out.write(0x09);
        out.writeBytes(Base64.getEncoder().encode(body));
        out.write(0x0A);
        return out.toByteArray();
    }

    private static int u16(byte[] bytes, int index) {
        return ((bytes[index] & 0xFF) << 8) | (bytes[index + 1] & 0xFF);
    }
}
