/*
 * Stand-in for the Nokia UI API's DirectGraphics: drawing an image flipped or rotated
 * (rotations counter-clockwise). DirectUtils supplies the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Unlike Nokia's interface, this has only drawImage.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws the whole image after the manipulation, placed by the anchor like Graphics.drawImage. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
