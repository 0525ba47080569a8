/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members the
 * game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_180 = 180;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
