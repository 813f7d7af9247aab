/*
 * Stand-in for the handset maker's full-screen canvas, which no package registry serves.
 * It is a plain MIDP Canvas switched to full-screen mode, so the emulator's 240x320
 * device gives the game the whole screen. Only what GameCanvas uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
