package pelnetor.seed3D.model;

import javax.microedition.lcdui.Graphics;

import pelnetor.seed3D.drivers.MeshData;
import pelnetor.seed3D.drivers.SceneRenderer;
import pelnetor.seed3D.math.Matrix4;
import pelnetor.seed3D.math.Vector3;

/**
 * A positioned/oriented copy of a MeshData, managing per-frame
 * projection into screen space.
 *
 * All coordinates are 16.16 fixed-point longs. Screen
 * coordinates are still int because Canvas operates in integer pixels.
 */
public final class ModelInstance {

    // World points of this instance's precomputed vertex set
    private Vector3[] localVerts;
    /**
     * Sized 64, so precomputed meshes must have at most 64 vertices; this scratch buffer is shared
     * by every instance.
     */
    private static Vector3[] transformedVerts = new Vector3[64];

    private short[] screenX;
    private short[] screenY;

    /** Road point the model is anchored to. */
    Vector3 origin = new Vector3();

    /** Reference point used for culling and movement detection. */
    Vector3 center = new Vector3();

    Vector3 tmp    = new Vector3();
    /**
     * -999 is a starting value off the screen, so the first render redraws.
     */
    int     anchorX = -999, anchorY = -999;
    public long roadDistance;
    public MeshData mesh;

    private Matrix4  viewMatrix;
    private Matrix4  transform = new Matrix4();
    private short[][] vertices;
    private short[][] polygons;
    private short[][] lines;
    private int[]    colors;
    private SceneRenderer camera;
    boolean precomputed = false;
    long direction;

    public static int fogColor = 0x525253;

    private Matrix4 mvpHelper = new Matrix4();
    private Vector3 tempVector3Helper = new Vector3();

    /**
     * @param mesh model mesh data
     * @param viewMatrix the renderer's view matrix
     * @param trackPosition position along the track in fixed-point
     * @param lateralOffset lateral offset; its sign selects the mirrored side
     * @param renderer the scene renderer that projects the points
     * @param precomputed preload model directly as world coordinates
     */
    public ModelInstance(MeshData mesh, Matrix4 viewMatrix, long trackPosition, long lateralOffset,
                         SceneRenderer renderer, boolean precomputed) {
        // -lateralOffset * 3276 >> 16 takes about 0.05 of the offset, e.g. an offset of 20.0 gives
        // -1.0.
        origin.set(renderer.road.pointWithLateralOffset(trackPosition, -lateralOffset * 3276L >> 16, renderer.car.roadSegment));
        center.set(renderer.buildPoint(trackPosition, lateralOffset, 0L, mesh.height * 65536L));

        if (!precomputed) {
            Vector3 roadDirection = renderer.road.directionAtDistance(trackPosition, renderer.car.roadSegment);
            // 102943 is pi/2 in 16.16, turning the road heading to face sideways.
            long sideAngle = pelnetor.math.FixedMath.atan2(roadDirection.z, roadDirection.x) - 102943L;
            transform.setIdentity();
            transform.rotateY(sideAngle);
            transform.translate(origin.x, origin.y, origin.z);
            // A positive offset mirrors the model by negating row 0 before applying the transform.
            if (lateralOffset > 0L) {
                Matrix4 m = new Matrix4();
                m.setIdentity();
                m.m00 = -m.m00;
                m.m01 = -m.m01;
                m.m02 = -m.m02;
                m.multiply(transform);
                transform.set(m);
            }
        } else {
            // The shared buffer is filled once, when the first precomputed instance is made.
            if (transformedVerts[0] == null) {
                for (int i = 0; i < transformedVerts.length; i++) {
                    transformedVerts[i] = new Vector3();
                }
            }
            localVerts = new Vector3[mesh.vertices.length];
            for (int i = 0; i < mesh.vertices.length; i++) {
                localVerts[i] = new Vector3();
                // The precomputed path mirrors by negating x when lateralOffset is not positive, so
                // sides match the matrix path.
                if (lateralOffset > 0L) {
                    localVerts[i].set(renderer.buildPoint(trackPosition, mesh.vertices[i][0] * 65536L + lateralOffset,
                            mesh.vertices[i][1] * 65536L, mesh.vertices[i][2] * 65536L));
                } else {
                    localVerts[i].set(renderer.buildPoint(trackPosition, -mesh.vertices[i][0] * 65536L + lateralOffset,
                            mesh.vertices[i][1] * 65536L, mesh.vertices[i][2] * 65536L));
                }
            }
        }

        // The screen coordinate arrays never get reallocated again.
        screenX = new short[mesh.vertices.length];
        screenY = new short[mesh.vertices.length];

        this.direction = lateralOffset;
        this.viewMatrix = viewMatrix;
        camera     = renderer;
        vertices   = mesh.vertices;
        polygons   = mesh.faces;
        lines      = mesh.lines;
        colors     = mesh.palette;
        this.mesh  = mesh;
        roadDistance = trackPosition;
        this.precomputed = precomputed;
    }

    /** Returns fog-blended RGB. {@code strength}: 0 = unchanged, 8 = fully fogged. */
    public static final int blendFog(int rgb, int strength) {
        return blendColor(rgb, fogColor, strength);
    }

    /** Linear RGB blend. {@code blend}: 0 = c1, 8 = c2. */
    public static final int blendColor(int c1, int c2, int blend) {
        // Out-of-range blend values are clamped, so negative fog strengths leave the color
        // unchanged.
        if (blend >= 8) return c2;
        if (blend <= 0) return c1;
        int relative = 8 - blend;
        int blue  = ((c1      ) & 0xFF) * relative / 8 + ((c2      ) & 0xFF) * (8 - relative) / 8;
        int green = ((c1 >> 8 ) & 0xFF) * relative / 8 + ((c2 >> 8 ) & 0xFF) * (8 - relative) / 8;
        int red   = ((c1 >> 16) & 0xFF) * relative / 8 + ((c2 >> 16) & 0xFF) * (8 - relative) / 8;
        // Alpha bits are dropped; the result is 0xRRGGBB.
        return blue | (green << 8) | (red << 16);
    }

    public final void render(Graphics gfx, long trackPosition, SceneRenderer renderer) {
        tmp.set(center);
        viewMatrix.transform(tmp);

        // 5242880 is 80.0 in 16.16; anything nearer is skipped.
        if (tmp.z < 5242880L) return; // behind camera
        int projX = camera.projectX(tmp);
        int projY = camera.projectY(tmp);

        if (direction < 0L && projX + mesh.width / 2 < 0) return;
        // 128 and 160 are the screen extents the cull checks against.
        if (direction > 0L && projX - mesh.width / 2 > 128) return;
        if (projY > 160) return;

        boolean redraw = false;
        // Screen coordinates are reprojected only when the center moves more than 4 pixels, so
        // small motion reuses the last frame's points. The anchor moves once all points are
        // projected.
        if (Math.abs(anchorX - projX) > 4 || Math.abs(anchorY - projY) > 4) {
            redraw = true;
        }

        if (redraw) {
            if (!precomputed) {
                mvpHelper.set(transform);
                mvpHelper.multiply(viewMatrix);
                for (int i = 0; i < vertices.length; i++) {
                    tempVector3Helper.set(vertices[i][0] * 65536L, vertices[i][1] * 65536L, vertices[i][2] * 65536L);
                    mvpHelper.transform(tempVector3Helper);
                    // Any vertex nearer than 80.0 aborts the whole frame and leaves screen points
                    // half updated, to be projected again next frame.
                    if (tempVector3Helper.z < 5242880L) return;
                    screenX[i] = (short) camera.projectX(tempVector3Helper);
                    screenY[i] = (short) camera.projectY(tempVector3Helper);
                }
            } else {
                viewMatrix.transformAll(localVerts, transformedVerts);
                for (int i = 0; i < screenX.length; i++) {
                    screenX[i] = (short) camera.projectX(transformedVerts[i]);
                    screenY[i] = (short) camera.projectY(transformedVerts[i]);
                }
            }
            anchorX = projX;
            anchorY = projY;
        }

        // Distance ahead along the looped track, in fog steps
        long distanceAhead = (roadDistance - trackPosition + camera.road.totalLength) % camera.road.totalLength;
        // 14745600 is 225.0 in 16.16; the level minus 8 feeds blendFog, so it has no effect until
        // the level passes 8.
        int lightLevel = (int)(distanceAhead / 14745600L);
        int fillIndex = mesh.fillFaces.length - 1;

        for (int i = polygons.length - 1; i >= 0; i--) {
            gfx.setColor(blendFog(colors[polygons[i][3]], lightLevel - 8));
            // fillFaces is matched from its last entry down while faces go downward, so entries
            // must be sorted by face index.
            if (fillIndex != -1 && mesh.fillFaces[fillIndex][0] == i) {
                // The rectangle is anchored at the leftmost vertex for each side, since mirroring
                // swaps vertex 0 and 1.
                if (direction > 0L)
                    gfx.fillRect(
                            screenX[polygons[i][0]], screenY[polygons[i][0]],
                            screenX[polygons[i][1]] - screenX[polygons[i][0]],
                            screenY[polygons[i][2]] - screenY[polygons[i][0]]);
                else
                    gfx.fillRect(
                            screenX[polygons[i][1]], screenY[polygons[i][1]],
                            screenX[polygons[i][0]] - screenX[polygons[i][1]],
                            screenY[polygons[i][2]] - screenY[polygons[i][0]]);
                fillIndex--;
            } else {
                gfx.drawLine(screenX[polygons[i][0]], screenY[polygons[i][0]],
                        screenX[polygons[i][1]], screenY[polygons[i][1]]);
                gfx.drawLine(screenX[polygons[i][0]], screenY[polygons[i][0]],
                        screenX[polygons[i][2]], screenY[polygons[i][2]]);
                gfx.drawLine(screenX[polygons[i][2]], screenY[polygons[i][2]],
                        screenX[polygons[i][1]], screenY[polygons[i][1]]);
            }
        }
        for (int i = 0; i < lines.length; i++) {
            // Lines take the palette color directly, with no fog.
            gfx.setColor(colors[lines[i][2]]);
            gfx.drawLine(screenX[lines[i][0]], screenY[lines[i][0]], screenX[lines[i][1]], screenY[lines[i][1]]);
        }
    }
}
