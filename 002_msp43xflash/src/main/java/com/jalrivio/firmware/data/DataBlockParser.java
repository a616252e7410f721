package com.jalrivio.firmware.data;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads TI-TXT: "@ADDR" (hex) starts a block, lines of hex bytes follow, "q" ends the file.
 */
public class DataBlockParser {
    private static final Pattern ADDRESS = Pattern.compile("@[0-9A-Fa-f]{1,8}");
    private static final Pattern BYTES = Pattern.compile("[0-9A-Fa-f]{2}(\\s+[0-9A-Fa-f]{2})*");

    private DataBlockParser() {
    }

    /**
     * Reads a TI-TXT resource from the root of the classpath.
     *
     * @throws IOException When the resource is missing or is not TI-TXT.
     */
    public static List<DataBlock> fromResource(String name) throws IOException {
        final InputStream stream = DataBlockParser.class.getClassLoader().getResourceAsStream(name);
        if (stream == null) {
            throw new IOException("Resource not found: " + name);
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.US_ASCII)) {
            return parse(reader);
        }
    }

    /**
     * Returns one block per "@" address, in file order. Text with no blocks gives an empty list.
     *
     * @throws IOException When a line is not TI-TXT.
     */
    public static List<DataBlock> parse(Reader text) throws IOException {
        final List<DataBlock> blocks = new ArrayList<>();
        final BufferedReader reader = new BufferedReader(text);
        Integer address = null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int lineNumber = 0;
        String line;

        while ((line = reader.readLine()) != null) {
            line = line.trim();
            lineNumber++;
            if (line.isEmpty()) {
                continue;
            } else if (line.equalsIgnoreCase("q")) {
                break;
            } else if (ADDRESS.matcher(line).matches()) {
                if (address != null) {
                    blocks.add(new DataBlock(address, data.toByteArray()));
                }
                address = Integer.parseUnsignedInt(line.substring(1), 16);
                data = new ByteArrayOutputStream();
            } else if (address != null && BYTES.matcher(line).matches()) {
                for (String value : line.split("\\s+")) {
                    data.write(Integer.parseInt(value, 16));
                }
            } else {
                throw new IOException(String.format("line %d is not TI-TXT: %s", lineNumber, line));
            }
        }

        if (address != null) {
            blocks.add(new DataBlock(address, data.toByteArray()));
        }
        return blocks;
    }
}
