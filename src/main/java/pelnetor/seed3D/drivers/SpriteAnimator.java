/*
 * Plays frame animations from a sprite sheet. load reads image parts, frames built from placed
 * parts, and actions listing frames with tick durations. drawFrame blits each part through
 * SceneRenderer.drawRotatedImage with optional mirroring. Each draw call advances one tick before
 * drawing, so the call rate sets the animation speed.
 */
package pelnetor.seed3D.drivers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pelnetor.io.ResourceCache;

/**
 * A class designed for Sprite Rendering operations optimized to use bin packed sprites.
 *
 * @see SceneRenderer
 */
public final class SpriteAnimator {

    /**
     * Four entries per part: x, y, width and height of its rectangle in image.
     */
    short[] spriteParts;
    /**
     * Each frame has four bytes per placement: part id, flags (bit 0 mirrors x, bit 1 mirrors y),
     * then signed x and y offsets.
     */
    byte[][] frameSprites;
    /**
     * Entry count for each action. frameData holds (frame index, ticks to show) pairs.
     */
    byte[] frameCounts;
    byte[][] frameData;
    byte frameTicks = 0, frameIndex = 0;
    public byte currentFrame = 0, animationId;
    public Image image;
    public boolean animationDone;
    byte currentAnimation = -1;

    public final void setAnimation(int n) {
        // Setting the current action again does nothing, so this can be called every frame without
        // restarting. An invalid action leaves currentFrame at -1, and drawFrame then draws
        // nothing.
        if (currentAnimation != n) {
            animationId = (byte) n;
            frameTicks = 0;
            frameIndex = 0;
            currentFrame = (byte) frameAt(n, 0);
            currentAnimation = (byte) n;
            animationDone = false;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        updateAnimation();
        drawFrame(g, x, y, currentFrame);
    }

    public final boolean updateAnimation() {
        tick(animationId);
        return animationDone;
    }

    final void tick(byte id) {
        // animationDone is true only on the tick where the action wraps to its first entry. With
        // entries lasting 3 and 2 ticks, calls 3 and 5 advance the frame, and call 5 also reports
        // done.
        animationDone = false;
        frameTicks++;

        if (frameTicks < frameData[id][(frameIndex << 1) + 1]) {
            return;
        }

        frameIndex++;

        if (frameIndex > frameCounts[id] - 1) {
            frameIndex = 0;
            animationDone = true;
        }
        currentFrame = (byte) frameAt(id, frameIndex);
        frameTicks = 0;
    }

    public SpriteAnimator(String name, byte paletteIndex) {
        image = ImageLoader.loadImage(name, paletteIndex);
        load(name);
    }

    public final void load(String name) {
        try {
            // Layout: u16 part count with four bytes per part, u16 frame count with a u8 placement
            // count and four bytes each, then u16 action count with a u8 entry count and two bytes
            // each. A read error is swallowed, leaving the later tables unset.
            ByteArrayInputStream is = new ByteArrayInputStream(ResourceCache.readResource("/" + name + ".bin"));
            DataInputStream ir = new DataInputStream(is);
            int partCount = ir.readUnsignedShort();
            spriteParts = new short[partCount << 2];
            for (int p = 0; p < partCount; p++) {
                spriteParts[p << 2] = (short) (ir.readByte() & 0xff);
                spriteParts[(p << 2) + 1] = (short) (ir.readByte() & 0xff);
                spriteParts[(p << 2) + 2] = (short) (ir.readByte() & 0xff);
                spriteParts[(p << 2) + 3] = (short) (ir.readByte() & 0xff);
            }

            int frameCount = ir.readUnsignedShort();
            frameSprites = new byte[frameCount][];
            for (int f = 0; f < frameCount; f++) {
                int len = ir.readUnsignedByte();
                frameSprites[f] = new byte[len << 2];
                ir.read(frameSprites[f], 0, len << 2);
            }

            int actionCount = ir.readUnsignedShort();
            frameCounts = new byte[actionCount];
            frameData = new byte[actionCount][];
            for (int a = 0; a < actionCount; a++) {
                int len = ir.readUnsignedByte();
                frameCounts[a] = (byte) len;
                frameData[a] = new byte[len << 1];
                ir.read(frameData[a], 0, len << 1);
            }

        } catch (Exception e) {
        }
    }

    public final int frameAt(int action, int index) {
        if ((action < 0) || (action >= frameCounts.length)) {
            return -1;
        }
        if ((index < 0) || (index >= frameCounts[action])) {
            return -1;
        }
        // Masking keeps frame indexes above 127 from turning negative.
        return (frameData[action][(index << 1)]) & 0xff;
    }

    public final void drawFrame(Graphics g, int baseX, int baseY, int frame) {

        try {
            byte[] fd = frameSprites[frame];

            int clipX = 0;
            int clipY = 0;
            int clipW = 0;
            int clipH = 0;

            short xt = 0;
            short yt = 0;
            short wt = 0;
            short ht = 0;

            for (int p = 0; p < fd.length; p += 4) {
                int partId = fd[p] & 0xff;
                partId = partId << 2;
                int flags = fd[p + 1] & 0xff;
                xt = spriteParts[partId];
                yt = spriteParts[partId + 1];

                wt = spriteParts[partId + 2];
                ht = spriteParts[partId + 3];

                boolean doMirrorX = (flags & 1) != 0;
                boolean doMirrorY = (flags & 2) != 0;

                {
                    int cX = baseX;
                    int cY = baseY;
                    cX += fd[p + 2];
                    cY += fd[p + 3];

                    // A mirrored part is shifted left or up by its own width or height, so it
                    // mirrors around its anchor.
                    clipX = cX - (doMirrorX ? wt : 0);
                    clipY = cY - (doMirrorY ? ht : 0);
                    clipW = wt;
                    clipH = ht;
                }

                // Flags map to drawRotatedImage orientations: 6 for a plain draw, 4 and 5 for
                // single flips, and 2 for both axes, since a half turn equals flipping both.
                int trans = 6;
                if (!doMirrorX && !doMirrorY) {
                    trans = 6;
                } else if (doMirrorX && !doMirrorY) {
                    trans = 4;
                } else if (!doMirrorX && doMirrorY) {
                    trans = 5;
                } else {
                    trans = 2;
                }

                SceneRenderer.drawRotatedImage(clipX, clipY, clipW, clipH, xt, yt, trans, image, g, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }
}
