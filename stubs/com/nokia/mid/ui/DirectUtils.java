// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: only the member
// the game calls, wrapping the MIDP Graphics that MicroEmulator draws with.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
