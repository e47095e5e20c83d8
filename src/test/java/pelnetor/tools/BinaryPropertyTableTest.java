/*
 * Reads config files from the resources folder and checks how the property table scales numbers by
 * stored type and getter. It also checks how string lists are split and what absent keys return.
 * The StringUtil helpers are tested directly.
 */
package pelnetor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class BinaryPropertyTableTest {

    /**
     * The path is relative to the working directory, so the tests expect to run from the project
     * root.
     */
    static BinaryPropertyTable table(String name) throws Exception {
        return new BinaryPropertyTable(Files.readAllBytes(Paths.get("src/main/resources", name)));
    }

    @Test
    public void numbersComeInTheScaleOfTheirTypeAndGetter() throws Exception {
        BinaryPropertyTable car = table("car1.cfg");
        // Shorts are whole units, scaled to 16.16; type-12 longs are stored 16 times larger.
        assertEquals(200L << 16, car.getLong("mv"));
        assertEquals(3277L, car.getLong("deltAngle"));
        assertEquals(32768L, car.getLongArray("td")[0]);
        assertArrayEquals(new long[] {1L << 16, 2L << 16, 3L << 16, 4L << 16, 5L << 16}, car.getLongArray("action"));
        assertEquals(0, car.getInt("CarName"));
        // An absent key gives defaultInt, the caller's default for getLong, or null for arrays.
        assertEquals(BinaryPropertyTable.defaultInt, car.getInt("missing"));
        assertEquals(7L, car.getLong("missing", 7L));
        assertNull(car.getLongArray("missing"));
        // The same key read as shorts comes back unscaled, while getLongArray shifts each value to
        // 16.16.
        assertArrayEquals(new short[] {1, 2, 3, 4, 5}, car.getShortArray("action"));
    }

    @Test
    public void stringListsSplitAtQuotesOrElseAtCommas() throws Exception {
        BinaryPropertyTable lang = table("lang_fr.cfg");
        assertArrayEquals(new String[] {"track1", "track2"}, lang.getStringArray("TR"));
        String[] labels = lang.getStringArray("OT");
        assertEquals(18, labels.length);
        // An empty label keeps its slot as an empty string, so the labels after it keep their
        // positions.
        assertEquals("", labels[12]);
        assertEquals("CONFIRMER ?", labels[13]);
        assertEquals("VERSION DÉMO", lang.getString("DTITLE"));
        assertArrayEquals(new int[] {80, 60, 70}, lang.getIntArray("C0"));
        assertNull(lang.getStringArray("missing"));
    }

    @Test(timeout = 5000)
    public void splitDropsEmptyPiecesAndQuotedSplitKeepsEscapedQuotes() {
        // Blank pieces are dropped: "3, ,15," splits into "3", " ", "15" and "", and only "3" and
        // "15" remain.
        assertArrayEquals(new String[] {"3", "15"}, StringUtil.split("3, ,15,", ','));
        // Pieces that are not blank keep their spaces.
        assertArrayEquals(new String[] {" whole "}, StringUtil.split(" whole ", ','));
        // When no piece survives, the result is null rather than an empty array.
        assertNull(StringUtil.split(",,", ','));
        // Only quoted text is kept, commas inside quotes do not split, and backslash-escaped
        // quotes become literal quotes.
        assertArrayEquals(new String[] {"a,b", "say \"hi\""}, StringUtil.splitQuoted("\"a,b\" x \"say \\\"hi\\\"\""));
        // A 0x prefix parses as hex.
        assertEquals(31, StringUtil.parseIntOrDefault("0x1F", -1));
        assertEquals(-1, StringUtil.parseIntOrDefault("ten", -1));
        // Inserted text is not rescanned, so "ab" becomes "aab" once.
        assertEquals("aab", StringUtil.replace("ab", "a", "aa"));
        assertEquals("ab", StringUtil.replace("ab", "", "x"));
    }
}
