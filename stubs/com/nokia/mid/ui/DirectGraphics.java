// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the drawImage
// that the game calls, drawn through the MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    /** Clockwise quarter turns 0..3 to the Sprite transform, plain and mirrored. */
    private static final int[] PLAIN = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
    private static final int[] MIRRORED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    private final Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * manipulation is the flip flags plus a counter-clockwise rotation of 0, 90, 180 or 270
     * degrees; the flips come first, then the rotation.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int counterClockwise = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        // A vertical flip is a mirror followed by a half turn, so it adds two clockwise quarters.
        int quarters = ((360 - counterClockwise) / 90 + (flipV ? 2 : 0)) % 4;
        int transform = (flipH != flipV) ? MIRRORED[quarters] : PLAIN[quarters];
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
