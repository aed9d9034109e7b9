// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
// members the game calls, each working on the MIDP Graphics it wraps. MicroEmulator draws MIDP
// Graphics through AWT (getGraphics) onto an Image (getImage); the MIDlet's class loader hides
// the emulator's own classes, so those two are reached by reflection.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    private Object emulator(String method) {
        try {
            return g.getClass().getMethod(method).invoke(g);
        } catch (Exception e) {
            return null;
        }
    }

    // An ARGB colour for the fills that follow; MIDP's setColor alone drops the alpha.
    public void setARGBColor(int argb) {
        g.setColor(argb);
        Object awt = emulator("getGraphics");
        if (awt instanceof java.awt.Graphics)
            ((java.awt.Graphics) awt).setColor(new java.awt.Color(argb, true));
    }

    // The format argument is always 8888 (ARGB ints) in the game.
    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        ((Image) emulator("getImage")).getRGB(pixels, offset, scanlength, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }
}
