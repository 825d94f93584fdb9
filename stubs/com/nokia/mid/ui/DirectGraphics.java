package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone maker's DirectGraphics, which no registry serves: draws an image, mirrored
 * when FLIP_HORIZONTAL is asked for, through MIDP 2's Graphics.drawRegion.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
