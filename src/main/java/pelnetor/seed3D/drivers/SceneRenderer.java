/*
 * Draws a road scene on a 128×160 screen using 16.16 fixed point, where 65536 is 1.0. setupScene
 * must run once after LandscapeLoader.objects is filled. It turns landscape objects into
 * road-distance records, split into standalone props and marker pairs that bound where repeating
 * props may appear, and then clears that array. Each render call moves a ring of 15 road
 * cross-sections, spaced 100 units apart, along the track and transforms their edges through
 * viewMatrix. It then spawns and culls ModelInstance objects and paints road slices far to near,
 * followed by the objects and the car.
 */
package pelnetor.seed3D.drivers;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.obj.CarPhysics;
import game.road.Road;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pelnetor.math.FixedMath;
import pelnetor.seed3D.math.Matrix4;
import pelnetor.seed3D.math.Vector3;
import pelnetor.seed3D.model.ModelInstance;
import pelnetor.seed3D.world.tiledLandscape.LandscapeLoader;
import pelnetor.tools.BinaryPropertyTable;

public final class SceneRenderer {
    
    public static boolean skyBlend = false;
    public Road road;
    /**
     * Circular buffer index (0..14) for tracking loaded road chunks.
     */
    private int segmentIndex = -1;
    /**
     * Road position at which the next segment is streamed in.
     */
    private long nextSegmentDistance;
    /**
     * Original world-space points on road.
     */
    private Vector3[] centerPoints = new Vector3[15];
    /**
     * Road edge points at a lateral offset from the center points.
     */
    private Vector3[] edgePoints = new Vector3[15];
    /**
     * Opposite road edge points, mirrored through the center points.
     */
    private Vector3[] otherEdgePoints = new Vector3[15];
    /**
     * Camera-space edge points.
     */
    private Vector3[] viewEdgePoints = new Vector3[15];
    /**
     * Camera-space opposite edge points.
     */
    private Vector3[] viewOtherEdgePoints = new Vector3[15];
    public static Vector pendingObjects = new Vector();
    int backColor;
    int roadColor1;
    int roadColor2;
    int floorColor;
    /**
     * Shared by all instances and indexed by objectDefs[i][0] and by standalone prop type, so
     * those ids must be below the 128 slots the constructor allocates.
     */
    public static MeshData[] models;
    public static int modelLimit = 100;
    /**
     * One entry per repeating definition: the 16.16 road distance where that definition last
     * placed, or tried to place, an object.
     */
    long objectDistances[] = {1500 << 16};
    /**
     * For each definition, sorted marker distances read in pairs as the start and end of windows
     * within a lap where repeats may spawn. setupScene replaces these literal values.
     */
    long gapRanges[][] = {{1700 << 16, 4000 << 16, 5000 << 16, 6000 << 16}, {2000 << 16, 3000 << 16, 4000 << 16, 7000 << 16, 10000 << 16, 15000 << 16}};
    /**
     * Each row holds a model index into models, the spacing between repeats, a lateral offset, and
     * a side mode: 1 or 11 for one side, -1 or -11 for the other, 2 or 12 for both. A mode above
     * 10 sets the grass flag.
     */
    int objectDefs[][] = {{46, 400, 150, 2}, {48, 200, 0, 1}};
    public CarPhysics car;
    /**
     * Screen columns of both edges and the row of the last near edge projected. The value -999
     * means none yet, so the next slice projects its own far edge.
     */
    int lastNearX = -999;
    int lastNearCapX = -999;
    int lastNearY = -999;
    int skyOffset = 60;
    Image skyImage;
    /**
     * Camera world position for projecting corner points.
     */
    private Vector3 cameraTarget = new Vector3();
    /**
     * Track distance 400 units behind the car, where the nearest cross-section is placed.
     */
    private long roadPosition;
    /**
     * 1200 units past roadPosition. It is the point where the camera-side road point is taken and
     * the horizon up to which objects spawn.
     */
    private long cameraRoadPosition;
    /**
     * View matrix for world-to-camera transformation.
     */
    public Matrix4 viewMatrix = new Matrix4();
    /**
     * Reciprocal tangent times 64 and 80, which are half the screen width and half the screen
     * height.
     */
    private long focalX;
    private long focalY;
    private long lastFrameTime;
    int frameParity;
    boolean needsRedraw;
    private static Vector3 scratchPoint;
    public Vector3 viewPosition;
    /**
     * Next entry of singleObjects to spawn. It wraps to the start so the props come round again on
     * later laps.
     */
    private int nextObjectIndex;
    private Vector sceneObjects;
    /**
     * Standalone props as {road distance, lateral distance, model type} in whole units, sorted by
     * road distance.
     */
    private int[][] singleObjects;

    static {
        scratchPoint = new Vector3();
    }

    public SceneRenderer() {
        viewPosition = new Vector3();
        singleObjects = null;
        // Replaces the static table, so every new renderer starts with an empty table that all
        // instances share.
        models = new MeshData[128];
    }

    public final void resetScene(Road p) {
        sceneObjects = new Vector();
        pendingObjects = new Vector();
        System.gc();
    }

    public final void loadColors(BinaryPropertyTable o) {
        ModelInstance.fogColor = o.getInt("Fog");

        backColor = o.getInt("BColor");
        roadColor1 = o.getInt("RColor1");
        roadColor2 = o.getInt("RColor2");

        floorColor = o.getInt("FColor1");
        skyOffset = o.getInt("SH");
        System.gc();


    }

    public final void setupScene(Road m, BinaryPropertyTable o, CarPhysics playerCar) {
        lastNearX = -999;
        lastNearCapX = -999;
        lastNearY = -999;
        car = playerCar;
        resetScene(m);
        int amount = o.getInt("amont");
        objectDefs = new int[amount][];
        for (int i = 0; i < amount; i++) {
            objectDefs[i] = o.getIntArray("obj" + i);
        }
        objectDistances = new long[amount];

        for (int i = 0; i < objectDistances.length; i++) {
            // Every repeating definition starts counting its spacing from the start line.
            objectDistances[i] = car.startLineDistance;
        }

        Vector markers[] = new Vector[amount];

        for (int i = 0; i < amount; i++) {
            markers[i] = new Vector();
        }

        road = m;
        nextObjectIndex = 0;
        // Initialize actual Vector3 objects for each segment
        for (int i = 0; i < 15; i++) {
            centerPoints[i] = new Vector3();
            edgePoints[i] = new Vector3();
            otherEdgePoints[i] = new Vector3();
            viewEdgePoints[i] = new Vector3();
            viewOtherEdgePoints[i] = new Vector3();
        }
        // 1L<<32 is 1.0 times 1.0 in 16.16, so dividing it by a 16.16 tangent gives the reciprocal
        // at the same scale.
        long w = (1L << 32) / FixedMath.tan(25735L);
        focalY = w * 80L;
        focalX = w * 64L;
        sceneObjects = new Vector();
        singleObjects = new int[LandscapeLoader.objects.length][3];
        int lastSegment = 0;
        for (int i = 0; i < LandscapeLoader.objects.length; i++) {
            try {
                // Landscape coordinates are whole units and are lifted to 16.16 here. The previous
                // object's segment is passed into each lookup, and a failed lookup skips only that
                // object.
                long rDistance = m.projectedDistance(LandscapeLoader.objects[i][0] * 65536L, LandscapeLoader.objects[i][2] * 65536L, lastSegment);
                int nSegment = m.segmentIndex(rDistance, lastSegment);
                lastSegment = nSegment;
                int[] data = new int[3];
                // Stored in whole units: road distance, distance from the road, and model type.
                data[0] = (int) (rDistance >> 16);
                data[1] = (int) (m.segmentDistance(LandscapeLoader.objects[i][0] * 65536L, LandscapeLoader.objects[i][2] * 65536L, nSegment) >> 16);
                data[2] = LandscapeLoader.objects[i][3];
                // Objects with a type above 300 are dropped entirely.
                if (data[2] <= 300) {
                    try {
                        byte definition = 99;

                        for (byte b = 0; b < amount; b++) {
                            if (objectDefs[b][0] == data[2]) {
                                definition = b;
                                break;
                            }
                        }

                        // A type matching no definition is a standalone prop, kept unless its
                        // distance from the road exceeds 550. A matching type is a marker that
                        // bounds where that definition repeats.
                        if (definition == 99) {
                            if (data[1] > 550) {
                                continue;
                            }
                            pendingObjects.addElement(data);
                        } else {
                            markers[definition].addElement(data);
                        }
                    } catch (Exception e) {
                    }

                }
            } catch (Exception e) {
            }
        }

        singleObjects = new int[pendingObjects.size()][];

        for (int i = 0; i < pendingObjects.size(); i++) {
            singleObjects[i] = (int[]) pendingObjects.elementAt(i);
        }
        // Selection sort by road distance, so updateObjects can walk singleObjects in track order.
        int slot = 0;
        for (int i = 0; i < singleObjects.length - 1; i++) {
            for (int j = slot; j < singleObjects.length - 1; j++) {
                if (singleObjects[slot][0] > singleObjects[j + 1][0]) {
                    int tmp[] = singleObjects[slot];
                    singleObjects[slot] = singleObjects[j + 1];
                    singleObjects[j + 1] = tmp;
                }
            }
            slot++;
        }
        // pendingObjects serves only as scratch space during setup and is left null afterwards.
        pendingObjects = null;

        gapRanges = new long[amount][];

        for (int i = 0; i < amount; i++) {
            gapRanges[i] = new long[markers[i].size()];

            for (int b = 0; b < gapRanges[i].length; b++) {
                // Marker road distances are lifted to 16.16 and sorted below, then used as
                // alternating start and end points of the spawn windows.
                gapRanges[i][b] = ((int[]) markers[i].elementAt(b))[0] * 65536L;
            }
        }

        // Same in-place swap sort as for singleObjects. Markers at 100, 900, 400 and 1200 sort
        // into the windows 100–400 and 900–1200.
        for (int i = 0; i < gapRanges.length; i++) {
            slot = 0;
            for (int b = 0; b < gapRanges[i].length - 1; b++) {
                for (int j = slot; j < gapRanges[i].length - 1; j++) {
                    if (gapRanges[i][slot] > gapRanges[i][j + 1]) {
                        long l = gapRanges[i][slot];
                        gapRanges[i][slot] = gapRanges[i][j + 1];
                        gapRanges[i][j + 1] = l;
                    }
                }
                slot++;
            }
        }

        // The landscape list is consumed here, so it must be refilled before setupScene is called
        // again.
        LandscapeLoader.objects = null;
        System.gc();
    }
    
     public final void loadSky(BinaryPropertyTable o){
          int sky = o.getInt("sky");
         // The sky image is chosen by the numeric "sky" property.
         skyImage = ImageLoader.loadImage("sky"+sky, ImageLoader.noTableFlag);
         int width = skyImage.getWidth();
         int height = skyImage.getHeight();
     }

    /**
     * Fills one trapezoid of road between a far and a near cross-section, each given by its two
     * edge points in camera space. The slice whose i equals checkI is stretched to the bottom of
     * the screen.
     */
    public final void drawRoadSlice(Graphics g, Vector3 near, Vector3 nCap, Vector3 far, Vector3 fCap, int i, int checkI) {

        // Parity flips before any early return, so skipped slices still keep the stripe
        // alternation aligned with the road.
        frameParity++;
        if (frameParity == 2) {
            frameParity = 0;
        }
        // Skip slices whose near edge is not in front of the camera
        if (near.z <= 65536L || nCap.z <= 65536L) {
            // Requiring a depth above 1.0 also keeps projectX and projectY from dividing by zero
            // or by a negative depth.
            return;
        }

        int fx1 = 0, fy1 = 0;
        int fw = 0;
        int fx2 = 0;
        int nearPoX = 0;
        int nearPointY = 0;

        // render draws slices far to near, so this slice's far edge is the previous slice's near
        // edge. That projection is reused unless render has just reset the cache.
        if (lastNearX == -999) {
            fx1 = projectX(far);
            fw = projectX(fCap);
            fy1 = projectY(far);
        } else {
            fx1 = lastNearX;
            fw = lastNearCapX;
            fy1 = lastNearY;
        }

        // Project the near edge points as screen coordinates
        fx2 = projectX(near);
        nearPoX = projectX(nCap);
        nearPointY = projectY(near);
        // These values are saved for the next, nearer slice.
        lastNearX = fx2;
        lastNearCapX = nearPoX;
        lastNearY = nearPointY;
        // Slice starts below the screen
        if (fy1 > 160) {
            return;
        }
        // Number of rows between the far and near edges. Columns below are shifted left 12 bits,
        // so dR and d2 are the per-row slopes of the two edges.
        int screenY = (nearPointY - fy1);
        int farX12 = fx1 << 12;
        int rwp2 = fw << 12;
        int xSpan = ((fx1 - fx2)) << 12;
        int r2 = ((fw - nearPoX)) << 12;
        // A slice with zero height uses the whole span as its step instead of dividing by zero.
        int dR = screenY != 0 ? xSpan / (screenY) : xSpan;
        int d2 = screenY != 0 ? r2 / (screenY) : r2;

        int ppfx1 = 0;
        int ppfx2 = 0;
        // The nearest slice always runs down to row 160. Other slices are only cut off at that
        // row.
        if (i == checkI) {
            screenY = 160 - fy1;
        } else {
            if (fy1 + screenY > 160) {
                screenY = 160 - fy1;
            }

        }

        // Draw sky and ground once per frame
        if (needsRedraw) {
            // The first slice drawn each frame paints the background colour above its far row, the
            // sky image at skyOffset, and the floor colour below. That row therefore acts as the
            // horizon, and nearer slices draw over it.
            needsRedraw = false;
            g.setClip(0, 0, 128, 160);
            g.setColor(backColor);
            g.fillRect(0, 0, 128, fy1);
             g.drawImage(skyImage, 0, skyOffset, 0);
            g.setColor(floorColor);
            g.fillRect(0, fy1, 128, 160 - fy1);
            g.setClip(0, 0, 128, 160);

        }

        // Fill each scanline of the road slice
        if ((frameParity == 0)) {
            g.setColor(roadColor2);
        } else {
            g.setColor(roadColor1);
        }
        // ppfx1 is the first edge's column on row sy and ppfx2 the span to the second edge. With
        // far edges at 60 and 68, near edges at 40 and 88 and 10 rows, row 5 runs from 50 to
        // 50+28=78.
        for (int sy = 0; sy <= screenY; sy++) {
            ppfx1 = (farX12 - (dR * sy)) >> 12;
            ppfx2 = (rwp2 - farX12 - ((d2 - dR) * sy)) >> 12;

            int destX = ppfx1 + ppfx2;
            // Only the end column is clamped, to the 128-pixel width.
            if (destX > 128) {
                destX = 128;
            }

            g.drawLine(ppfx1, (fy1 + sy), destX, fy1 + sy);
        }

    }

    /**
     * Recomputes slot pos at roadDistance: the center point, one edge halfWidth to the side, and
     * the opposite edge mirrored through the center.
     */
    private final void updateSlot(long roadDistance, int pos, long halfWidth) {

        centerPoints[pos].set(road.pointOnRoad(roadDistance, car.roadSegment));
        edgePoints[pos].set(road.pointWithLateralOffset(roadDistance, halfWidth, car.roadSegment));
        // otherEdgePoints = 2*center - edge, the opposite edge mirrored through the center point.
        otherEdgePoints[pos].set(centerPoints[pos]);
        otherEdgePoints[pos].add(centerPoints[pos]);
        otherEdgePoints[pos].subtract(edgePoints[pos]);


    }

    public final void render(Graphics g) {
        long now = System.currentTimeMillis();
        if (lastFrameTime == 0L) {
            lastFrameTime = now;
        }

        lastFrameTime = now;

        // Both distances are wrapped once past the end of the loop.
        roadPosition = wrapLoop(car.trackPosition - 26214400L);
        cameraRoadPosition = wrapLoop(roadPosition + 78643200L);
        viewPosition.set(road.pointOnRoad(cameraRoadPosition, car.roadSegment));
        // The eye is CarPhysics.cameraPos minus the smoothed direction scaled by 300<<16, and the
        // view matrix below is centred on it.
        scratchPoint.set(CarPhysics.smoothedDirection);
        scratchPoint.scale(19660800L);
        cameraTarget.set(CarPhysics.cameraPos);
        cameraTarget.subtract(scratchPoint);
        long halfWidth = road.roadWidth / 2L;
        // On the first frame all 15 slots are filled 100 units apart starting at roadPosition,
        // with slot 0 nearest.
        if (segmentIndex < 0) {
            for (int i = 0; i < 15; i++) {
                updateSlot(wrapLoop(roadPosition + (i * 6553600L)), i, halfWidth);
            }

            segmentIndex = 0;
            nextSegmentDistance = wrapLoop(roadPosition + 6553600L);
        } else {
            // Once roadPosition reaches the next boundary, the nearest slot is recycled 1400 units
            // past that boundary, 1500 past its old place, so the ring stays 15 consecutive
            // sections. Only one slot moves per frame.
            if (isNear(roadPosition, nextSegmentDistance)) {
                updateSlot(wrapLoop(nextSegmentDistance + 91750400L), segmentIndex, halfWidth);
                segmentIndex = (segmentIndex + 1) % 15;
                nextSegmentDistance = wrapLoop(nextSegmentDistance + 6553600L);
            }
            // The nearest slot is then set to the exact roadPosition, so the closest edge slides
            // with the car instead of jumping in 100-unit steps.
            updateSlot(roadPosition, segmentIndex, halfWidth);
        }
        // The Y rotation uses the smoothed heading angle less a fixed angular offset, applied
        // after translating by the negated eye position.
        long yAngle = FixedMath.atan2(CarPhysics.smoothedDirection.z, CarPhysics.smoothedDirection.x);
        viewMatrix.setIdentity();
        viewMatrix.translate(-cameraTarget.x, -cameraTarget.y, -cameraTarget.z);
        viewMatrix.rotateY(-(yAngle - 102943L));
        // Update camera-space points
        viewMatrix.transform(viewPosition);
        for (int i = 0; i < 15; i++) {

            viewEdgePoints[i].set(edgePoints[i]);
            viewMatrix.transform(viewEdgePoints[i]);
            viewOtherEdgePoints[i].set(otherEdgePoints[i]);
            viewMatrix.transform(viewOtherEdgePoints[i]);
        }

        // Spawn and cull roadside objects
        updateObjects(roadPosition + 13107200L, cameraRoadPosition);

        g.setClip(0, 0, 128, 160);
        // Stripe parity comes from which 100-unit section the camera distance falls in, so stripes
        // stay fixed to the road as it scrolls. Each slice then toggles the parity.
        frameParity = (int) (cameraRoadPosition / 6553600L) % 2;
        needsRedraw = true;
        // Clearing the edge cache makes the farthest slice project its own far edge.
        lastNearX = -999;
        lastNearCapX = -999;
        lastNearY = -999;
        // Draw from far to near (painter's algorithm)
        for (int d = 12; d >= 0; --d) {

            // Slice d spans slot segmentIndex+d to the next slot. Drawing d from 12 down to 0
            // paints far to near, and the slot at offset 14 is transformed but never drawn.
            int index = (segmentIndex + d) % 15;
            int nextIndex = (index + 1) % 15;

            drawRoadSlice(g, viewEdgePoints[index], viewOtherEdgePoints[index],
                    viewEdgePoints[nextIndex], viewOtherEdgePoints[nextIndex], d, 0);

        }

        if (sceneObjects.size() > 0) {

            // Walking from the end draws the most recently spawned objects first, which for spawns
            // in road order are the farther ones.
            for (int i = sceneObjects.size() - 1; i >= 0; --i) {
                ModelInstance instance = (ModelInstance) sceneObjects.elementAt(i);
                instance.render(g, roadPosition, this);
            }
        }

        car.render(g, this);
        g.setColor(0x000000);
        g.setClip(0, 0, 128, 160);
        g.drawLine(127, 0, 127, 160);
    }

    /**
     * Start of the current lap as a distance. Repeat positions keep growing across laps while
     * spawn windows are per lap, so the windows are shifted by this amount.
     */
    private long getLoopLength() {
        return (car.lap - 1) * road.totalLength;
    }

    /**
     * Scales lateral by 3276/65536, about one twentieth, takes the road point at segD+offset with
     * that offset to the side, and raises it by height.
     */
    public final Vector3 buildPoint(long segD, long lateral, long height, long offset) {
        Vector3 point = road.pointWithLateralOffset(segD + offset, (lateral * 3276) >> 16, car.roadSegment);
        point.y += height;
        return point;


    }

    /**
     * Called once per frame with cdist as the cull line, 200 units past roadPosition, and ndist as
     * the spawn horizon. It places at most one repeat per definition per call, then any standalone
     * props ndist has reached, then removes objects behind cdist.
     */
    public final void updateObjects(long cdist, long ndist) {

        MeshData node = null;
        ModelInstance model = null;

        for (int i = 0; i < objectDefs.length; i++) {

            // objectDistances advances by the definition's spacing; it is rolled back below if the
            // new position is not yet behind ndist.
            objectDistances[i] = objectDistances[i] + (objectDefs[i][1] * 65536L);
            // Spawn repeating objects only inside their allowed ranges of the lap
            if (objectDistances[i] < ndist) {
                boolean allow = false;
                for (int o = 0; o + 1 < gapRanges[i].length; o += 2) {

                    // Windows are pairs of sorted markers, tested with strict bounds, and an odd
                    // trailing marker is never used. With a window of 100–400 on lap 1, a repeat
                    // at 250 spawns, while one at 450 is skipped but its position still advances.
                    if ((objectDistances[i] > gapRanges[i][o] + getLoopLength()) && (objectDistances[i] < (gapRanges[i][o + 1] + getLoopLength()))) {
                        allow = true;
                        break;
                    }



                }
                if (allow) {
                    node = models[objectDefs[i][0]];
                    // A missing model ends the whole call, so standalone props and culling wait
                    // for a later frame.
                    if (node == null) {
                        return;
                    }
                    boolean grass = false;
                    // The sign of the mode and whether it is 1 or 2 choose the side and whether a
                    // copy is also placed at the negated offset. Any other mode places nothing.
                    if (objectDefs[i][3] > 10) {
                        grass = true;
                    }
                    switch (objectDefs[i][3]) {
                        case 1:
                        case 11:
                            model = new ModelInstance(models[objectDefs[i][0]], viewMatrix, objectDistances[i], objectDefs[i][2] * 65536L, this, grass);
                            sceneObjects.addElement(model);
                            break;

                        case -11:
                        case -1:
                            model = new ModelInstance(models[objectDefs[i][0]], viewMatrix, objectDistances[i], -objectDefs[i][2] * 65536L, this, grass);
                            sceneObjects.addElement(model);
                            break;
                        case 2:
                        case 12:
                            model = new ModelInstance(models[objectDefs[i][0]], viewMatrix, objectDistances[i], objectDefs[i][2] * 65536L, this, grass);
                            sceneObjects.addElement(model);
                            model = new ModelInstance(models[objectDefs[i][0]], viewMatrix, objectDistances[i], -objectDefs[i][2] * 65536L, this, grass);
                            sceneObjects.addElement(model);
                            break;
                    }

                }
            } else {
                // The position is not yet behind the horizon, so the step is undone and the same
                // position is tried next call.
                objectDistances[i] = objectDistances[i] - (objectDefs[i][1] * 65536L);
            }
        }


        model = null;

        int counter = 0;
        // Spawns props while the horizon is at or less than half a track past the next one.
        // counter stops the loop after one full pass, so it cannot spin when every prop qualifies.
        while (isNear(ndist, singleObjects[nextObjectIndex][0] * 65536L)) {
            int modelId = singleObjects[nextObjectIndex][2];
            node = SceneRenderer.models[modelId];
            // Whole units are lifted to 16.16, the lateral distance is used as the offset, and the
            // grass flag is never set.
            model = new ModelInstance(node, viewMatrix, singleObjects[nextObjectIndex][0] * 65536L, singleObjects[nextObjectIndex][1] * 65536L, this, false);
            sceneObjects.addElement(model);
            nextObjectIndex = (nextObjectIndex + 1) % singleObjects.length;
            counter++;
            if (counter == singleObjects.length) {
                break;
            }
        }


        for (int i = 0; i < sceneObjects.size(); i++) {
            model = (ModelInstance) sceneObjects.elementAt(i);
            // An object is removed once cdist is up to half a track past its road distance. i--
            // revisits the index that the next element slid into.
            if (isNear(cdist, model.roadDistance)) {
                sceneObjects.removeElement(model);
                i--;
            }
        }
    }

    /**
     * Projects a camera-space point to a screen column.
     */
    public final int projectX(Vector3 point) {
        // Both factors drop 8 bits, so the product keeps 16.16 scale without overflowing, and
        // dividing by depth gives pixels from column 64. With focalX at 64.0, x at -10 and z at
        // 100, the sum is 2560*16384/6553600 = 6, so column 70.
        return (int) (((((-point.x >> 8)) * (focalX >> 8)) / (point.z)) + (64L));
    }

    /**
     * Projects a camera-space point to a screen row.
     */
    public final int projectY(Vector3 point) {
        // Same scaling as projectX but with focalY and centre row 95. A larger y moves the point
        // up the screen.
        return (int) ((((-point.y >> 8)) * (focalY >> 8) / (point.z)) + (95L));
    }

    /**
     * Draws the dstW×dstH region at (srcX, srcY) by clipping to the destination rectangle and
     * drawing the whole image offset so the region lands there. Orientations 1 to 5 go through
     * DirectGraphics with a rotation or flip, values above 5 use a plain draw, and the clip is
     * reset to the full 128×160 screen afterwards.
     */
    public static final void drawRotatedImage(int anchorX, int anchorY, int dstW, int dstH, int srcX, int srcY, int orientation, Image srcImage, Graphics g, int anchor) {
        if (srcImage == null || g == null) {
            return;
        }
        DirectGraphics g2d = DirectUtils.getDirectGraphics(g);
        int transform = 1;

        int nSrcY = srcY;
        int nSrcX = srcX;

        // Source origin is moved to match the rotated or flipped region
        switch (orientation) {
            case 1:

                // After a quarter turn, source rows become columns, so the new x comes from srcY
                // and the new y is measured back from the original width.
                transform = DirectGraphics.ROTATE_90;
                nSrcX = srcY;
                nSrcY = srcImage.getWidth() - srcX - dstW;

                break;
            case 2:

                transform = DirectGraphics.ROTATE_180;
                nSrcX = srcImage.getWidth() - srcX - dstW;
                nSrcY = srcImage.getHeight() - srcY - dstH;
                break;
            case 3:

                transform = DirectGraphics.ROTATE_270;

                nSrcX = srcImage.getHeight() - srcY - dstH;
                nSrcY = srcX;
                break;

            case 4:

                transform = DirectGraphics.FLIP_HORIZONTAL;
                // Flipping a 64-wide image moves a 16-wide region at x 10 to 64-10-16=38, so
                // drawing at anchorX-38 puts the region at anchorX.
                nSrcX = srcImage.getWidth() - srcX - dstW;
                break;
            case 5:

                transform = DirectGraphics.FLIP_VERTICAL;
                nSrcY = srcImage.getHeight() - srcY - dstH;
                break;
            default:
                break;
        }

        if (orientation > 5) {
            // Orientations above 5 are drawn without a transform
            g.setClip(anchorX, anchorY, dstW, dstH);
            g.drawImage(srcImage, anchorX - nSrcX, anchorY - nSrcY, anchor);
        } else {
            g.setClip(anchorX, anchorY, dstW, dstH);
            g2d.drawImage(srcImage, anchorX - nSrcX, anchorY - nSrcY, anchor, transform);

        }

        g.setClip(0, 0, 128, 160);

    }

    /**
     * Checks whether r lies less than road.halfLength ahead of o along the looped track.
     */
    public final boolean isNear(long r, long o) {
        // If totalLength is 10000 and halfLength 5000, r at 100 and o at 9900 give diff 200 after
        // wrapping, so r counts as near. Swapping them gives 9800, which is not near.
        long diff = r - o;
        // Handle wraparound: if diff negative, add track length
        if (diff < 0) {
            diff += road.totalLength;
        } else if (diff >= road.totalLength) {
            diff -= road.totalLength;
        }
        if (diff < road.halfLength) {
            return true;
        }
        return false;
    }

    /**
     * Subtracts one track length when distance is past the end, so 10400 on a 10000 loop becomes
     * 400. A value below zero, or exactly at the end, is returned unchanged.
     */
    public final long wrapLoop(long distance) {
        if (distance > road.totalLength) {
            distance -= road.totalLength;
        }
        return distance;
    }
}
