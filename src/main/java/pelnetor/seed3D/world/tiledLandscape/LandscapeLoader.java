/*
 * Builds a level layout from a property table. The "start" triple goes into startPos, and each
 * "objpos" triple is paired through "objid" with a name from "objcet". parseObjectIndex turns that
 * name into a model index, and each kept entry lands in the static objects array as {x, y, z,
 * index}.
 */
package pelnetor.seed3D.world.tiledLandscape;

import java.util.Vector;

import pelnetor.seed3D.drivers.MeshData;
import pelnetor.seed3D.drivers.SceneRenderer;
import pelnetor.seed3D.math.Vector3;
import pelnetor.tools.BinaryPropertyTable;

public class LandscapeLoader {
    public final void loadLayout(BinaryPropertyTable table) {
        short[] start = table.getShortArray("start");
        // The multiply by 65536L happens in long, so a start value of 5 becomes 327680.
        startPos.set(start[0] * 65536L, start[1] * 65536L, start[2] * 65536L);
        Vector vector = new Vector();
        short[] positions = table.getShortArray("objpos");
        short[] objectIds = table.getShortArray("objid");
        String[] objectNames = table.getStringArray("objcet");
        // positions are stored as x, y, z triples, one per object id
        for (int i = 0; i < positions.length; i += 3) {
            int objectIndex;
            // objectIds[i / 3] picks the id for triple i, so i = 6 reads id 2. An index of 999
            // drops the object.
            if ((objectIndex = parseObjectIndex(objectNames[objectIds[i / 3]])) != 999) {
                int[] entry = new int[4];
                entry[0] = positions[i];
                entry[1] = positions[i + 1];
                entry[2] = positions[i + 2];
                entry[3] = objectIndex;
                vector.addElement(entry);
                // Names without a d2 prefix come back as 300 or more, so only d2 and /d names
                // register a mesh here.
                if (objectIndex < 300) {
                    registerObject(objectNames[objectIds[i / 3]]);
                }
            }
        }
        objects = new int[vector.size()][];
        for (int i = 0; i < vector.size(); i++) {
            objects[i] = (int[]) vector.elementAt(i);
        }
    }

    public static final int registerObject(String name) {
        int index;
        if ((index = parseObjectIndex(name)) != -1) {
            // A slot is filled only while empty, so repeated names share the first MeshData made
            // for that index.
            if (SceneRenderer.models[index] == null) {
                SceneRenderer.models[index] = new MeshData(name);
            }
            return index;
        }
        SceneRenderer.models[SceneRenderer.modelLimit] = new MeshData(name);
        return SceneRenderer.modelLimit++;
    }

    public static final int parseObjectIndex(String name) {
        StringBuffer digits = new StringBuffer();
        String prefix = "g";
        boolean isD2Object = false;

        // Only the first two characters choose the prefix, and names shorter than two characters
        // throw from substring.
        if (name.substring(0, 2).equals("d2")) {
            isD2Object = true;
            prefix = "d2obj";
        } else if (name.substring(0, 2).equals("/d")) {
            isD2Object = true;
            prefix = "/d2obj";
        }

        // collect the digits that follow the prefix
        char ch;
        for (int i = prefix.length(); i < name.length() && (ch = name.charAt(i)) >= '0' && ch <= '9'; i++) {
            digits.append(ch);
        }

        // "d2obj12" skips five characters and yields 12, while "g7" yields 300 + 7 = 307. No
        // digits after the prefix makes parseInt throw.
        int index = Integer.parseInt(digits.toString());
        if (isD2Object) {
            return index;
        }
        return 300 + index;
    }

    public static int[][] objects;
    public Vector3 startPos = new Vector3();
}
