/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members the
 * game calls. A full-screen Canvas, so that the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
