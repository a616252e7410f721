package com.jalrivio.firmware;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.data.DataBlockParser;
import com.jalrivio.firmware.description.LegacyFirmwareDescription;
import com.jalrivio.firmware.legacy.LegacyFirmwareImage;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * A firmware image read from a file, with the description of what it is and what it is for.
 */
public abstract class FirmwareImage {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Returns the image's description, whose type depends on the format of the image.
     */
    public abstract Object getDescription();

    /**
     * Reads an .rbrfw file: one JSON document with a "description", a "firmware" section and an
     * optional "bootloader" section, each section in TI-TXT.
     *
     * @throws FirmwareException When the file is not such a document.
     * @throws IOException       When the file cannot be read.
     */
    public static FirmwareImage fromFile(File file) throws FirmwareException, IOException {
        final JsonNode document;
        try {
            document = MAPPER.readTree(file);
        } catch (JsonProcessingException e) {
            throw new FirmwareException("not a JSON document (" + e.getOriginalMessage() + ")");
        }
        if (document == null || !document.hasNonNull("description") || !document.hasNonNull("firmware")) {
            throw new FirmwareException("not an .rbrfw document: it needs a description and a firmware section");
        }

        final LegacyFirmwareDescription description;
        try {
            description = MAPPER.treeToValue(document.get("description"), LegacyFirmwareDescription.class);
        } catch (JsonProcessingException e) {
            throw new FirmwareException("bad description (" + e.getOriginalMessage() + ")");
        }

        final List<DataBlock> firmware = readSection(document, "firmware");
        if (firmware.isEmpty()) {
            throw new FirmwareException("the firmware section holds no data");
        }
        return new LegacyFirmwareImage(description, firmware, readSection(document, "bootloader"));
    }

    private static List<DataBlock> readSection(JsonNode document, String name) throws FirmwareException {
        final String text = document.path(name).asText("");
        try {
            return DataBlockParser.parse(new StringReader(text));
        } catch (IOException e) {
            throw new FirmwareException(String.format("the %s section is not TI-TXT (%s)", name, e.getMessage()));
        }
    }
}
