/*
 * Recolours a bundled PNG with palette 1 from its table file. It then checks that the PLTE chunk
 * holds the table's bytes and carries a matching CRC.
 */
package pelnetor.seed3D.drivers;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import org.junit.Test;

public class ImageLoaderTest {

    @Test
    public void recolouredPaletteKeepsAValidChunkCrc() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/CarAction1.png"));
        byte[] table = Files.readAllBytes(Paths.get("src/main/resources/CarAction1.table"));
        ImageLoader.applyPalette(png, table, 1);
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset of the
        // chunk type.
        int at = new String(png, "ISO-8859-1").indexOf("PLTE");
        int length = ((png[at - 4] & 0xff) << 24) | ((png[at - 3] & 0xff) << 16) | ((png[at - 2] & 0xff) << 8) | (png[at - 1] & 0xff);
        for (int i = 0; i < length; i++) {
            // The test expects palette 1's bytes at table offset 1 + length.
            assertEquals(table[1 + length + i], png[at + 4 + i]);
        }
        CRC32 crc = new CRC32();
        // A PNG chunk CRC covers the type and data but not the length field.
        crc.update(png, at, 4 + length);
        // 0xffL makes the top byte's shift happen in long, so a high bit cannot sign-extend.
        long stored = ((png[at + 4 + length] & 0xffL) << 24) | ((png[at + 5 + length] & 0xff) << 16)
                | ((png[at + 6 + length] & 0xff) << 8) | (png[at + 7 + length] & 0xff);
        assertEquals(crc.getValue(), stored);
    }
}
