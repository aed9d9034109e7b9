// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
// members the game calls, each working on the MIDP Graphics it wraps. MicroEmulator draws MIDP
// Graphics through AWT, so an ARGB colour is set on that AWT Graphics for the fills that follow.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        g.setColor(argb);
        if (g instanceof J2SEDisplayGraphics)
            ((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
    }

    // The format argument is always 8888 (ARGB ints) in the game.
    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        ((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }
}
