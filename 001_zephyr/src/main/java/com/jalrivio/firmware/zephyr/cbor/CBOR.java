package com.jalrivio.firmware.zephyr.cbor;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Converts SMP payloads to and from CBOR. Maps are written with a definite length, so a map of up
 * to 23 entries has a one-byte header, and integers take their shortest encoding.
 */
public class CBOR {

    private static final ObjectMapper MAPPER = new CBORMapper();

    private CBOR() {
    }

    public static byte[] toBytes(final Map<String, Object> map) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Written entry by entry: the mapper would open an indefinite-length map, a byte longer.
        try (JsonGenerator generator = MAPPER.createGenerator(output)) {
            generator.writeStartObject(map, map.size());
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                generator.writeFieldName(entry.getKey());
                generator.writeObject(entry.getValue());
            }
            generator.writeEndObject();
        }
        return output.toByteArray();
    }

    /**
     * Bytes after the first CBOR item, such as the packet's CRC, are ignored.
     */
    public static <T> T toObject(final byte[] data, final Class<T> type) throws IOException {
        return MAPPER.readValue(data, type);
    }

    public static Map<String, Object> toObjectMap(final byte[] data) throws IOException {
        return MAPPER.readValue(data, new TypeReference<Map<String, Object>>() { });
    }

    /**
     * Returns the value under the key of the CBOR map in data.
     *
     * @throws IOException When data is not a CBOR map or the key is absent.
     */
    public static <T> T getObject(final byte[] data, final String key, final Class<T> type) throws IOException {
        final JsonNode value = MAPPER.readTree(data).get(key);
        if (value == null) {
            throw new IOException("Missing key in response: " + key);
        }
        return MAPPER.treeToValue(value, type);
    }

    /**
     * Returns the size of the encoding of an unsigned integer: 1 byte below 24, 2 up to 0xFF, 3 up
     * to 0xFFFF, else 5.
     */
    public static int uintLength(final int value) {
        if (value < 24) {
            return 1;
        } else if (value <= 0xFF) {
            return 2;
        } else if (value <= 0xFFFF) {
            return 3;
        }
        return 5;
    }
}
