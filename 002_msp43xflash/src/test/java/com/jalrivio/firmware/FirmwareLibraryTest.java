/*
 * Unit tests for the firmware library: parsing TI-TXT text into address blocks, the CRC of a
 * block, and loading an rbrfw JSON file into a legacy image with its description and targets. Each
 * test feeds literal text, either through a StringReader or through a file that write puts in the
 * JUnit temporary folder. It then checks the parsed values, or that bad input raises the expected
 * exception type and, for rbrfw files, a message holding the expected words.
 */
package com.jalrivio.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalrivio.firmware.data.DataBlock;
import com.jalrivio.firmware.data.DataBlockParser;
import com.jalrivio.firmware.description.LegacyFirmwareDescription;
import com.jalrivio.firmware.legacy.LegacyFirmwareImage;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareLibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tiTxtGivesOneBlockPerAddress() throws Exception {
        // The "@0000" section comes after "q", so it must be ignored and exactly two blocks are
        // expected. Lines of one section join into one block: "31 40" and "00 44" give four bytes
        // at 0x4400.
        List<DataBlock> blocks = DataBlockParser.parse(new StringReader("@4400\n31 40\n00 44\n@ffe0\nAB\nq\n@0000\n01\n"));

        assertEquals(2, blocks.size());
        assertEquals(0x4400, blocks.get(0).getAddress());
        assertArrayEquals(new byte[] { 0x31, 0x40, 0x00, 0x44 }, blocks.get(0).getData());
        assertEquals(0xFFE0, blocks.get(1).getAddress());
        // "AB" is one two-digit token, so it is one byte; "3140" in the malformed cases is a
        // four-digit token and must be rejected.
        assertArrayEquals(new byte[] { (byte) 0xAB }, blocks.get(1).getData());
    }

    @Test
    public void malformedTiTxtAndMissingResourcesAreIOExceptions() {
        // The cases are data before any address, a four-digit token, a negative token, and a
        // non-hex digit in an address; each text doubles as the assertion's failure label.
        for (String text : new String[] { "31 40\nq\n", "@4400\n3140\nq\n", "@4400\n-1 40\n", "@44G0\n00\n" }) {
            assertThrows(text, IOException.class, () -> DataBlockParser.parse(new StringReader(text)));
        }
        // A resource that cannot be found is expected as an IOException too, not a null list or an
        // unchecked error.
        assertThrows(IOException.class, () -> DataBlockParser.fromResource("NO_SUCH_RESOURCE.txt"));
    }

    @Test
    public void crcIsCcittFromFfff() {
        // "123456789" is the usual CRC check input; CRC-16/CCITT started from 0xFFFF gives 0x29B1,
        // and getCrc returns a short, hence the cast.
        assertEquals((short) 0x29B1, new DataBlock(0, "123456789".getBytes(StandardCharsets.US_ASCII)).getCrc());
    }

    @Test
    public void rbrfwFileGivesItsBlocksTargetsAndVersion() throws Exception {
        // The JSON carries a description and TI-TXT text for firmware and bootloader, with
        // newlines escaped; the cast below fails with ClassCastException unless this layout loads
        // as a LegacyFirmwareImage.
        FirmwareImage image = FirmwareImage.fromFile(write("{ \"description\": { \"firmwareDescription\": { \"fwType\": 104, \"version\": \"1.470\" },"
                + " \"targets\": [ { \"fwTypes\": [103, 104], \"serialNumbers\": [65001] } ] },"
                + " \"firmware\": \"@4400\\n31 40 00 44\\n@FFFE\\n00 44\\nq\\n\", \"bootloader\": \"@1000\\n01 02\\nq\\n\" }"));

        LegacyFirmwareImage legacy = (LegacyFirmwareImage) image;
        assertEquals(2, legacy.getFirmware().size());
        assertEquals(0xFFFE, legacy.getFirmware().get(1).getAddress());
        assertEquals(0x1000, legacy.getBootloader().get(0).getAddress());

        LegacyFirmwareDescription description = (LegacyFirmwareDescription) image.getDescription();
        assertEquals(104, description.getFirmwareDescription().getFwType());
        // The version is compared as text, so "1.470" must survive with its trailing zero.
        assertEquals("1.470", description.getFirmwareDescription().getVersion().toString());
        assertEquals(List.of(103, 104), description.getTargets().get(0).getFwTypes());
        assertEquals(List.of(65001), description.getTargets().get(0).getSerialNumbers());
    }

    @Test
    public void filesThatAreNotRbrfwAreFirmwareExceptions() throws Exception {
        // Only the version is a placeholder, so the last case can vary it alone.
        String description = "\"description\": { \"firmwareDescription\": { \"fwType\": 104, \"version\": \"%s\" }, \"targets\": [] }";
        // Each row is the file's text, then a fragment its FirmwareException message must contain.
        String[][] cases = {
            { "plain text", "not a JSON document" },
            { "{ \"firmware\": \"@4400\\n00\\nq\\n\" }", "needs a description and a firmware section" },
            { "{ " + String.format(description, "1.470") + ", \"firmware\": \"hello\" }", "the firmware section is not TI-TXT" },
            { "{ " + String.format(description, "1.470") + ", \"firmware\": \"@4400\\n00\\n\", \"bootloader\": \"00\" }", "the bootloader section is not TI-TXT" },
            { "{ " + String.format(description, "1.470") + ", \"firmware\": \"q\\n\" }", "the firmware section holds no data" },
            { "{ " + String.format(description, "one") + ", \"firmware\": \"@4400\\n00\\n\" }", "bad description" },
        };
        for (String[] c : cases) {
            File file = write(c[0]);
            FirmwareException e = assertThrows(c[0], FirmwareException.class, () -> FirmwareImage.fromFile(file));
            assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
        }
    }

    /**
     * Each call gets a new file with a unique name, which the rule deletes after the test.
     */
    private File write(String text) throws IOException {
        File file = folder.newFile();
        Files.writeString(file.toPath(), text);
        return file;
    }
}
