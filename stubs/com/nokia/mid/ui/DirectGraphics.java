package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API DirectGraphics, which no registry serves: only the members the
 * game calls. DirectUtils hands out an implementation that draws through MIDP 2.0's Graphics.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;

    /** Draws img at (x, y) with a Graphics anchor; manipulation 0 or FLIP_HORIZONTAL. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills a triangle in the colour argbColor (0xAARRGGBB). */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
