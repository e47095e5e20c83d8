/*
 * Holds a 3x4 affine transform in 16.16 fixed point, starting as the identity, with the fourth row
 * taken as [0 0 0 1]. Callers build it with setIdentity, rotateY and translate, combine matrices
 * with multiply, then apply the result with transform or transformAll. Those two apply only the
 * terms of a rotation about Y: y just gains m13, while x and z use m00, m02, m20, m22 plus the
 * translation column.
 */
package pelnetor.seed3D.math;

/**
 * Transformation matrix using 16.16 fixed-point longs.
 * The screen-space rendering pipeline pre-multiplies model
 * orientation × translation into one matrix, then transforms vertices
 * in bulk.
 *
 * Only the top three rows are stored; the bottom row is implicitly
 * [0 0 0 1].
 */
public final class Matrix4 {

    /**
     * 1L << 16 is 1.0 in 16.16, so a new matrix is the identity.
     */
    public long m00 = 1L << 16, m01 = 0, m02 = 0, m03 = 0;
    public long m10 = 0, m11 = 1L << 16, m12 = 0, m13 = 0;
    public long m20 = 0, m21 = 0, m22 = 1L << 16, m23 = 0;

    public final void set(Matrix4 m) {
        m00 = m.m00; m01 = m.m01; m02 = m.m02; m03 = m.m03;
        m10 = m.m10; m11 = m.m11; m12 = m.m12; m13 = m.m13;
        m20 = m.m20; m21 = m.m21; m22 = m.m22; m23 = m.m23;
    }

    public final void translate(long x, long y, long z) {
        m03 += x;
        m13 += y;
        m23 += z;
    }

    /** Rotates this matrix about the Y axis by {@code angle} in place. */
    public final void rotateY(long angle) {
        long c = pelnetor.math.FixedMath.cos(-angle);
        long s = pelnetor.math.FixedMath.sin(-angle);
        // Each new entry reads old values from both rows 0 and 2, so all eight results are held in
        // locals before any field is written; row 1 stays unchanged. Starting from identity this
        // gives m00 = c, m02 = s, m20 = -s, m22 = c, and the translation column is rotated as
        // well.
        long m00p = (m00 * c + m20 * s) >> 16;
        long m01p = (m01 * c + m21 * s) >> 16;
        long m02p = (m02 * c + m22 * s) >> 16;
        long m03p = (m03 * c + m23 * s) >> 16;
        long m20p = (m20 * c - m00 * s) >> 16;
        long m21p = (m21 * c - m01 * s) >> 16;
        long m22p = (m22 * c - m02 * s) >> 16;
        long m23p = (m23 * c - m03 * s) >> 16;
        m00 = m00p; m01 = m01p; m02 = m02p; m03 = m03p;
        m20 = m20p; m21 = m21p; m22 = m22p; m23 = m23p;
    }

    public final void setIdentity() {
        m00 = 1L << 16; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 1L << 16; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 1L << 16; m23 = 0;
    }

    /** Pre-multiplies {@code rhs} into this matrix (this = rhs * this). */
    public final void multiply(Matrix4 rhs) {
        long n00 = (rhs.m00 * m00 + rhs.m01 * m10 + rhs.m02 * m20) >> 16;
        long n01 = (rhs.m00 * m01 + rhs.m01 * m11 + rhs.m02 * m21) >> 16;
        long n02 = (rhs.m00 * m02 + rhs.m01 * m12 + rhs.m02 * m22) >> 16;
        // The translation column takes the old translation rotated by rhs and then adds rhs's own
        // translation, which follows from the implicit bottom row [0 0 0 1].
        long n03 = (((rhs.m00 * m03 + rhs.m01 * m13 + rhs.m02 * m23) >> 16) + rhs.m03);

        long n10 = (rhs.m10 * m00 + rhs.m11 * m10 + rhs.m12 * m20) >> 16;
        long n11 = (rhs.m10 * m01 + rhs.m11 * m11 + rhs.m12 * m21) >> 16;
        long n12 = (rhs.m10 * m02 + rhs.m11 * m12 + rhs.m12 * m22) >> 16;
        long n13 = (((rhs.m10 * m03 + rhs.m11 * m13 + rhs.m12 * m23) >> 16) + rhs.m13);

        long n20 = (rhs.m20 * m00 + rhs.m21 * m10 + rhs.m22 * m20) >> 16;
        long n21 = (rhs.m20 * m01 + rhs.m21 * m11 + rhs.m22 * m21) >> 16;
        long n22 = (rhs.m20 * m02 + rhs.m21 * m12 + rhs.m22 * m22) >> 16;
        long n23 = (((rhs.m20 * m03 + rhs.m21 * m13 + rhs.m22 * m23) >> 16) + rhs.m23);

        m00 = n00; m01 = n01; m02 = n02; m03 = n03;
        m10 = n10; m11 = n11; m12 = n12; m13 = n13;
        m20 = n20; m21 = n21; m22 = n22; m23 = n23;
    }

    /**
     * out must hold a non-null Vector3 at each index of in; entries are written from last to
     * first.
     */
    public final void transformAll(Vector3[] in, Vector3[] out) {
        for (int i = in.length - 1; i >= 0; i--) {
            long xx = in[i].x;
            long yy = in[i].y;
            long zz = in[i].z;
            // Addition binds tighter than >>, so the sum of both products is shifted once; with
            // identity, x = 2.0 (131072) gives 131072 * 65536 >> 16 = 131072.
            out[i].x = (xx * m00 + zz * m02 >> 16) + m03;
            out[i].y = yy + m13;
            out[i].z = (xx * m20 + zz * m22 >> 16) + m23;
        }
    }

    /**
     * Same arithmetic as transformAll, done in place on a single vector.
     */
    public final void transform(Vector3 out) {
        long xx = out.x;
        long yy = out.y;
        long zz = out.z;
        out.x = (xx * m00 + zz * m02 >> 16) + m03;
        out.y = yy + m13;
        out.z = (xx * m20 + zz * m22 >> 16) + m23;
    }

    public final String toString() {
        return "[" + m00 + "," + m01 + "," + m02 + "," + m03 + ";"
                + m10 + "," + m11 + "," + m12 + "," + m13 + ";"
                + m20 + "," + m21 + "," + m22 + "," + m23 + "]";
    }
}
