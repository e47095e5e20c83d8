package pelnetor.seed3D.drivers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A static 3D mesh: vertex array, palette colors, triangulated faces,
 * line segments, poly-side counts, plus authored width/height.
 *
 * Loads a binary .MSH resource of the form:
 *   byte vertexCount
 *   vertexCount * (short x, short y, short z)
 *   byte paletteCount
 *   paletteCount * int color
 *   byte faceCount
 *   faceCount * (byte i0, i1, i2, paletteIdx)
 *   byte lineCount
 *   lineCount * (byte i0, i1, paletteIdx)
 *   byte polyCount
 *   polyCount * byte sides
 *   short width, short height
 *   byte fillCount
 *   fillCount * (byte faceIdx, byte value)
 */
public final class MeshData {

    public int width  = 0;
    public int height = 0;

    public short[][] vertices;
    public short[][] faces;
    public short[][] lines;
    public short[]   polySides;
    public int[]     palette;
    public int[][]   fillFaces;
    public String    name;

    public MeshData(String meshName) {
        load(meshName, this);
    }

    private void load(String meshName, MeshData mesh) {
        mesh.name = meshName;
        try {
            byte[] data = pelnetor.io.ResourceCache.readResource("/" + meshName + ".MSH");
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            // Each count byte is masked with 0xFF, so every section holds 0 to 255 entries rather
            // than going negative above 127.
            mesh.vertices = new short[dis.readByte() & 0xFF][3];
            for (int i = 0; i < mesh.vertices.length; i++)
                for (int j = 0; j < mesh.vertices[i].length; j++)
                    mesh.vertices[i][j] = dis.readShort();

            mesh.palette = new int[dis.readByte() & 0xFF];
            for (int i = 0; i < mesh.palette.length; i++)
                mesh.palette[i] = dis.readInt();

            // Face entries are four unsigned bytes: three vertex indices and a palette index, each
            // 0 to 255.
            mesh.faces = new short[dis.readByte() & 0xFF][4];
            for (int i = 0; i < mesh.faces.length; i++)
                for (int j = 0; j < mesh.faces[i].length; j++)
                    mesh.faces[i][j] = (short)(dis.readByte() & 0xFF);

            mesh.lines = new short[dis.readByte() & 0xFF][3];
            for (int i = 0; i < mesh.lines.length; i++)
                for (int j = 0; j < mesh.lines[i].length; j++)
                    mesh.lines[i][j] = (short)(dis.readByte() & 0xFF);

            mesh.polySides = new short[dis.readByte() & 0xFF];
            for (int i = 0; i < mesh.polySides.length; i++)
                mesh.polySides[i] = (short)(dis.readByte() & 0xFF);

            // Width and height are signed shorts, so a stored value above 32767 reads back
            // negative.
            mesh.width  = dis.readShort();
            mesh.height = dis.readShort();

            // Center the mesh horizontally around 0
            for (int i = 0; i < mesh.vertices.length; i++)
                mesh.vertices[i][0] -= mesh.width / 2;

            // fillFaces is expected in ascending face order; the renderer walks it from the end
            // while walking faces downward.
            short fillCount = (short)(dis.readByte() & 0xFF);
            mesh.fillFaces = new int[fillCount][2];
            for (int i = 0; i < fillCount; i++) {
                mesh.fillFaces[i][0] = dis.readByte() & 0xFF;
                mesh.fillFaces[i][1] = dis.readByte() & 0xFF;
            }
            dis.close();
        } catch (Exception ignored) {
        }
    }
}
