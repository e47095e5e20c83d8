package pelnetor.seed3D.drivers;

import javax.microedition.lcdui.Image;

/**
 * Image loader with optional palette recoloring.
 *
 * PNG files are loaded from /name.png. Unless recoloring is skipped,
 * /name.table is loaded as well and treated as a palette-swap table whose
 * first byte is the number of palettes and remaining bytes are the palettes;
 * the bytes after "PLTE" in the PNG are overwritten with the selected
 * palette before decoding.
 */
public final class ImageLoader {

    /** Pass this as paletteIndex to skip recoloring. */
    public static byte noTableFlag = -1;

    /**
     * Returns null on any failure; a paletteIndex equal to noTableFlag loads the PNG without
     * reading the table.
     */
    public static final Image loadImage(String resourceName, byte paletteIndex) {
        try {
            byte[] pngBytes = pelnetor.io.ResourceCache.loadResource("/" + resourceName + ".png", false);
            if (paletteIndex == noTableFlag)
                return Image.createImage(pngBytes, 0, pngBytes.length);

            byte[] tableBytes = pelnetor.io.ResourceCache.loadResource("/" + resourceName + ".table", false);
            return applyPalette(pngBytes, tableBytes, paletteIndex);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static final Image applyPalette(byte[] pngBytes, byte[] paletteTable, int index) {
        // The first table byte is the palette count; each slot is (length - 1) / count bytes, e.g.
        // 97 bytes with a count of 3 gives 32-byte slots.
        int paletteCount = paletteTable[0];
        int slotSize = (paletteTable.length - 1) / paletteCount;

        // Locate "PLTE" chunk start
        int plteOffset = -1;
        // The first "PLTE" match wins; the copy starts right after the four tag bytes, which
        // overwrites the chunk data in place in pngBytes.
        for (int i = 0; i < pngBytes.length; i++) {
            if (pngBytes[i] == 'P' && pngBytes[i + 1] == 'L'
                    && pngBytes[i + 2] == 'T' && pngBytes[i + 3] == 'E') {
                plteOffset = i + 4;
                break;
            }
        }
        // Palette slot index starts at byte 1 + slotSize * index because byte 0 is the count.
        for (int i = 0; i < slotSize; i++)
            pngBytes[plteOffset + i] = paletteTable[i + slotSize * index + 1];

        // The chunk's CRC, over its tag and data, is written anew; decoders refuse a PNG whose
        // CRC does not match.
        int length = ((pngBytes[plteOffset - 8] & 0xff) << 24) | ((pngBytes[plteOffset - 7] & 0xff) << 16)
                | ((pngBytes[plteOffset - 6] & 0xff) << 8) | (pngBytes[plteOffset - 5] & 0xff);
        int crc = 0xffffffff;
        for (int i = plteOffset - 4; i < plteOffset + length; i++) {
            crc ^= pngBytes[i] & 0xff;
            for (int k = 0; k < 8; k++)
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
        }
        crc = ~crc;
        for (int i = 0; i < 4; i++)
            pngBytes[plteOffset + length + i] = (byte) (crc >>> (24 - 8 * i));

        try {
            return Image.createImage(pngBytes, 0, pngBytes.length);
        } catch (Exception ignored) {
        }
        return null;
    }
}
