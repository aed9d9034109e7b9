// Sprite: a palette-indexed picture sheet (modules, frames, animations) that can also be a bitmap font.
//
// Entry format (load), little-endian, shorts signed:
//   u16 M; M x { u16 w; u16 h; w*h x u8 pixel }                       modules, pixel = colour index
//   u16 F; F x u8 n; (sum n) x { u8 id; s16 dx; s16 dy; u8 flags }    frames; flags 1 flipX, 2 flipY, 16 id is a frame
//   u16 A; A x u8 n; (sum n) x { u8 frame; u8 time; s16 dx; s16 dy; u8 flags }   animations
//   palette block: u8 P; u16 C; P x C x u32 0xAARRGGBB (alpha 0 = transparent)   P may be 0 for fonts
//   u8 isFont; if 1: 256 x u8 advances ([0] = line height, [c] = advance of char c)

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    // Target of the draws that take no Graphics.
    private static Graphics graphics;

    // Last font loaded or used by a text method; lineHeight() reads it.
    private static Sprite font;

    // Result of the last measure().
    public static int textWidth;

    // 0 paints; 3 is mark mode: frame and animation draws only set moduleMarks[module] = 1.
    public static int drawMode;

    public byte[][] modulePixels;

    private short[] moduleWidth;

    private short[] moduleHeight;

    public int numModules;

    // Frame f owns frame-modules moduleStart[f] .. moduleStart[f + 1] - 1.
    public short[] moduleStart = new short[1];

    public byte[] moduleIds;

    public byte[] moduleFlags;

    private short[] moduleX;

    private short[] moduleY;

    // Anim a owns aframes animStart[a] .. animStart[a + 1] - 1, five shorts each in animData:
    // frame, time, dx, dy, flags.
    public short[] animStart = new short[1];

    public short[] animData;

    // 32 rows whatever the data says: callers add palettes past the loaded ones.
    public int[][] paletteColors = new int[32][];

    public Image[][] moduleImages = new Image[32][];

    public int paletteCount;

    // Font palette block, assigned by the caller; decoded by reset() or on first use.
    public byte[] palette;

    private byte[] decodedPalette;

    public byte[] advances;

    public int lineSpacing;

    // Palette selected by setPalette; glyph code 1,255 returns to it.
    public int currentPalette;

    public byte[] moduleMarks;

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static int lineHeight() {
        return font == null || font.advances == null ? 0 : font.advances[0] & 255;
    }

    private static int u16(byte[] d, int i) {
        return d[i] & 255 | (d[i + 1] & 255) << 8;
    }

    // Reads a palette block: P rows of C colours.
    private static int[][] readPalettes(byte[] d, int off) {
        int[][] rows = new int[d[off] & 255][u16(d, off + 1)];
        off += 3;
        for (int p = 0; p < rows.length; p++) {
            for (int c = 0; c < rows[p].length; c++, off += 4) {
                rows[p][c] = u16(d, off) | u16(d, off + 2) << 16;
            }
        }
        return rows;
    }

    public void load(byte[] d, int off) {
        // A missing entry leaves an empty sprite.
        if (d == null) {
            return;
        }
        int m = numModules = u16(d, off);
        off += 2;
        modulePixels = new byte[m][];
        moduleWidth = new short[m];
        moduleHeight = new short[m];
        for (int i = 0; i < m; i++) {
            moduleWidth[i] = (short) u16(d, off);
            moduleHeight[i] = (short) u16(d, off + 2);
            modulePixels[i] = new byte[moduleWidth[i] * moduleHeight[i]];
            System.arraycopy(d, off + 4, modulePixels[i], 0, modulePixels[i].length);
            off += 4 + modulePixels[i].length;
        }
        int n = u16(d, off);
        moduleStart = new short[n + 1];
        for (int i = 0; i < n; i++) {
            moduleStart[i + 1] = (short) (moduleStart[i] + (d[off + 2 + i] & 255));
        }
        off += 2 + n;
        n = moduleStart[n];
        moduleIds = new byte[n];
        moduleFlags = new byte[n];
        moduleX = new short[n];
        moduleY = new short[n];
        for (int i = 0; i < n; i++, off += 6) {
            moduleIds[i] = d[off];
            moduleX[i] = (short) u16(d, off + 1);
            moduleY[i] = (short) u16(d, off + 3);
            moduleFlags[i] = d[off + 5];
        }
        n = u16(d, off);
        animStart = new short[n + 1];
        for (int i = 0; i < n; i++) {
            animStart[i + 1] = (short) (animStart[i] + (d[off + 2 + i] & 255));
        }
        off += 2 + n;
        n = animStart[n];
        animData = new short[n * 5];
        for (int i = 0; i < n * 5; i += 5, off += 7) {
            animData[i] = (short) (d[off] & 255);
            animData[i + 1] = (short) (d[off + 1] & 255);
            animData[i + 2] = (short) u16(d, off + 2);
            animData[i + 3] = (short) u16(d, off + 4);
            animData[i + 4] = (short) (d[off + 6] & 255);
        }
        int[][] rows = readPalettes(d, off);
        install(rows);
        off += 3 + 4 * rows.length * u16(d, off + 1);
        if (off < d.length && d[off] == 1) {
            advances = new byte[256];
            System.arraycopy(d, off + 1, advances, 0, 256);
            font = this;
        }
    }

    // Puts palette rows 0..P-1 in place and drops every cached image.
    private void install(int[][] rows) {
        if (rows.length > paletteColors.length) {
            paletteColors = new int[rows.length][];
        }
        moduleImages = new Image[paletteColors.length][];
        System.arraycopy(rows, 0, paletteColors, 0, rows.length);
        paletteCount = rows.length;
    }

    public void reset() {
        decodedPalette = palette;
        if (palette != null) {
            install(readPalettes(palette, 0));
        }
    }

    // Sets palette p to the first palette of block; null only frees the colours, so images
    // already built from them stay usable after release().
    public void loadPalette(int p, byte[] block) {
        if (p < 0 || p >= paletteColors.length) {
            return;
        }
        int[][] rows = block == null ? null : readPalettes(block, 0);
        paletteColors[p] = rows == null || rows.length == 0 ? null : rows[0];
        if (block != null) {
            moduleImages[p] = null;
        }
        if (p >= paletteCount) {
            paletteCount = p + 1;
        }
    }

    public void setPalette(int p) {
        currentPalette = p;
        // Pictures also pick palettes; only a font becomes the current font.
        if (advances != null) {
            font = this;
        }
    }

    // Image of module m in palette p, built from the pixels on first use and cached. Without
    // pixels or colours, palette 0's image stands in.
    private Image image(int p, int m) {
        if (palette != decodedPalette) {
            reset();
        }
        if (p < 0 || p >= paletteColors.length) {
            p = 0;
        }
        if (moduleImages[p] != null && moduleImages[p][m] != null) {
            return moduleImages[p][m];
        }
        int w = moduleWidth[m];
        int h = moduleHeight[m];
        int[] c = paletteColors[p];
        if (modulePixels == null || c == null || w <= 0 || h <= 0) {
            return moduleImages[0] == null ? null : moduleImages[0][m];
        }
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int v = modulePixels[m][i] & 255;
            argb[i] = v < c.length ? c[v] : 0;
        }
        if (moduleImages[p] == null) {
            moduleImages[p] = new Image[numModules];
        }
        return moduleImages[p][m] = Image.createRGBImage(argb, w, h, true);
    }

    // Builds the images of modules a..b (b -1 = last) in palette p; in a marked build only
    // the modules with moduleMarks[m] != 0.
    public void buildCache(int p, int a, int b, int unused) {
        if (palette != decodedPalette) {
            reset();
        }
        if (modulePixels == null || p < 0 || p >= paletteColors.length || paletteColors[p] == null) {
            return;
        }
        if (b < 0 || b >= numModules) {
            b = numModules - 1;
        }
        for (int m = a; m <= b; m++) {
            if (moduleMarks == null || moduleMarks[m] != 0) {
                image(p, m);
            }
        }
    }

    // Frees the pixels; the built images stay.
    public void release() {
        modulePixels = null;
    }

    // Moves each colour toward red by amount/8, alpha kept.
    public static int[] tintRed(int amount, int[] c) {
        if (c == null) {
            return null;
        }
        int[] out = new int[c.length];
        for (int i = 0; i < c.length; i++) {
            int r = c[i] >> 16 & 255;
            int g = c[i] >> 8 & 255;
            int b = c[i] & 255;
            r += (255 - r) * amount / 8;
            g -= g * amount / 8;
            b -= b * amount / 8;
            out[i] = c[i] & 0xff000000 | r << 16 | g << 8 | b;
        }
        return out;
    }

    public static Image[] tintRed(int amount, Image[] images) {
        if (images == null) {
            return null;
        }
        Image[] out = new Image[images.length];
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                int w = images[i].getWidth();
                int h = images[i].getHeight();
                int[] argb = new int[w * h];
                images[i].getRGB(argb, 0, w, 0, 0, w, h);
                out[i] = Image.createRGBImage(tintRed(amount, argb), w, h, true);
            }
        }
        return out;
    }

    public int moduleCount(int f) {
        return f < 0 || f >= moduleStart.length - 1 ? 0 : moduleStart[f + 1] - moduleStart[f];
    }

    public int getFrameCount(int a) {
        return a < 0 || a >= animStart.length - 1 ? 0 : animStart[a + 1] - animStart[a];
    }

    public void drawFrame(Graphics g, int f, int x, int y, int flags) {
        walk(g, null, f, x, y, flags);
    }

    public void drawFrame(int f, int x, int y, int flags) {
        walk(graphics, null, f, x, y, flags);
    }

    // b = {left, top, right, bottom}, absolute and inclusive; an empty frame gives right < left.
    public void getFrameBounds(int[] b, int f, int x, int y, int flags) {
        b[0] = x;
        b[1] = y;
        b[2] = x - 1;
        b[3] = y - 1;
        walk(null, b, f, x, y, flags);
    }

    // Visits every module of frame f with flips applied: grows b when given, marks moduleMarks in
    // mark mode, otherwise draws.
    private void walk(Graphics g, int[] b, int f, int x, int y, int flags) {
        boolean mark = b == null && drawMode == 3;
        if (f < 0 || f >= moduleStart.length - 1 || b == null && !mark && g == null) {
            return;
        }
        for (int i = moduleStart[f]; i < moduleStart[f + 1]; i++) {
            int id = moduleIds[i] & 255;
            int mf = moduleFlags[i] & 255;
            int w = 0;
            int h = 0;
            if ((mf & 16) == 0) {
                if (id >= numModules) {
                    continue;
                }
                w = moduleWidth[id];
                h = moduleHeight[id];
            }
            // A flip mirrors the offset around the origin; a module also moves by its size.
            int mx = x + ((flags & 1) != 0 ? -moduleX[i] - w : moduleX[i]);
            int my = y + ((flags & 2) != 0 ? -moduleY[i] - h : moduleY[i]);
            int t = (flags ^ mf) & 3;
            if ((mf & 16) != 0) {
                walk(g, b, id, mx, my, t);
            } else if (b != null) {
                if (w > 0 && h > 0) {
                    boolean first = b[2] < b[0];
                    b[0] = first || mx < b[0] ? mx : b[0];
                    b[1] = first || my < b[1] ? my : b[1];
                    b[2] = first || mx + w - 1 > b[2] ? mx + w - 1 : b[2];
                    b[3] = first || my + h - 1 > b[3] ? my + h - 1 : b[3];
                }
            } else if (mark) {
                if (moduleMarks != null && id < moduleMarks.length) {
                    moduleMarks[id] = 1;
                }
            } else {
                // Flags 1 (flipX) and 2 (flipY) are MIDP's TRANS_MIRROR 2 and TRANS_MIRROR_ROT180 1:
                // swap the two bits. 3 stays TRANS_ROT180.
                drawModule(g, id, currentPalette, mx, my, (t & 1) << 1 | t >> 1);
            }
        }
    }

    private void drawModule(Graphics g, int m, int p, int x, int y, int transform) {
        if (m >= numModules) {
            return;
        }
        Image img = image(p, m);
        if (img != null) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws aframe k of anim a: its frame at its offset (mirrored by flags) with flags ^ aflags.
    public void drawAnimation(Graphics g, int a, int k, int x, int y, int flags) {
        if (k < 0 || k >= getFrameCount(a)) {
            return;
        }
        int i = (animStart[a] + k) * 5;
        int dx = (flags & 1) != 0 ? -animData[i + 2] : animData[i + 2];
        int dy = (flags & 2) != 0 ? -animData[i + 3] : animData[i + 3];
        walk(g, null, animData[i], x + dx, y + dy, flags ^ animData[i + 4]);
    }

    public void drawAnimation(int a, int k, int x, int y, int flags) {
        drawAnimation(graphics, a, k, x, y, flags);
    }

    // Decodes the text unit at t[i]. Returns its byte count << 12 | value: a glyph 0..255,
    // 256 + X for the palette switch 1,X, or 512 for a line break. 2,X is glyph X.
    private static int next(byte[] t, int i) {
        int b = t[i] & 255;
        if (b == 1 || b == 2) {
            // The argument is a raw byte, never UTF-8.
            int x = i + 1 < t.length ? t[i + 1] & 255 : 0;
            return 2 << 12 | (b == 1 ? 256 : 0) + x;
        }
        if (b == 10) {
            return 1 << 12 | 512;
        }
        if (b < 0x80) {
            return 1 << 12 | b;
        }
        int n = b >= 0xf0 ? 4 : b >= 0xe0 ? 3 : b >= 0xc0 ? 2 : 1;
        if (i + n > t.length) {
            n = t.length - i;
            b = 0;
        }
        // Only 2-byte sequences can stay within 255; longer or cut ones become '?'.
        int c = n == 2 && b != 0 ? (b & 31) << 6 | t[i + 1] & 63 : 256;
        return n << 12 | (c > 255 ? '?' : c);
    }

    private int advance(int v) {
        return v > 255 || advances == null ? 0 : advances[v] & 255;
    }

    // Greedy wrap. Returns {n, end0, width0, end1, width1, ...}: end k is where line k + 1
    // starts (after the breaking space or '\n'), width k excludes trailing spaces.
    public short[] wrapText(byte[] t, int maxWidth) {
        font = this;
        int len = t == null ? 0 : t.length;
        short[] out = new short[len * 2 + 1];
        int n = 0;
        int start = 0;
        int w = 0;
        int inked = 0;
        int space = -1;
        int spaceWidth = 0;
        for (int i = 0; i < len;) {
            int s = next(t, i);
            int v = s & 4095;
            int a = advance(v);
            int end = -1;
            if (v == 512) {
                end = i + 1;
            } else if (v != 32 && w > 0 && w + a > maxWidth) {
                // Break after the last space, or before this glyph when the line has none.
                end = space > 0 ? space : i;
                if (space > 0) {
                    inked = spaceWidth;
                }
            }
            if (end >= 0) {
                out[++n * 2 - 1] = (short) end;
                out[n * 2] = (short) inked;
                i = start = end;
                w = inked = 0;
                space = -1;
                continue;
            }
            if (v == 32) {
                space = i + 1;
                spaceWidth = inked;
            }
            w += a;
            if (v != 32 && a > 0) {
                inked = w;
            }
            i += s >> 12;
        }
        if (start < len) {
            out[++n * 2 - 1] = (short) len;
            out[n * 2] = (short) inked;
        }
        out[0] = (short) n;
        short[] lines = new short[n * 2 + 1];
        System.arraycopy(out, 0, lines, 0, lines.length);
        return lines;
    }

    // Widest '\n'-separated line, also left in textWidth.
    public int measure(byte[] t) {
        short[] lines = wrapText(t, Integer.MAX_VALUE);
        textWidth = 0;
        for (int k = 0; k < lines[0]; k++) {
            textWidth = Math.max(textWidth, lines[2 + 2 * k]);
        }
        return textWidth;
    }

    // Stores start, each sep position, then end in out (escape pairs skipped) and returns the
    // piece count. Splitting stops when out is full.
    public static int splitOffsets(byte[] t, int start, int end, int sep, int[] out) {
        out[0] = start;
        int n = 1;
        for (int i = start; i < end; i++) {
            if (t[i] == 1 || t[i] == 2) {
                i++;
            } else if (t[i] == sep && n < out.length - 1) {
                out[n++] = i;
            }
        }
        out[n] = end;
        return n;
    }

    public void drawText(Graphics g, byte[] t, int x, int y, int anchor) {
        drawTextBlock(g, t, wrapText(t, Integer.MAX_VALUE), x, y, 0, -1, anchor);
    }

    public void drawText(byte[] t, int x, int y, int anchor) {
        drawText(graphics, t, x, y, anchor);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        try {
            drawText(g, s == null ? null : s.getBytes("UTF-8"), x, y, anchor);
        } catch (java.io.UnsupportedEncodingException e) {
        }
    }

    public void drawTextBlock(byte[] t, short[] lines, int x, int y, int first, int count, int anchor) {
        drawTextBlock(graphics, t, lines, x, y, first, count, anchor);
    }

    // Draws lines first..first+count-1 (count -1 = the rest) of a wrapText table. Anchors are
    // MIDP's: HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32; LEFT/TOP or none put x, y at the top-left.
    public void drawTextBlock(Graphics g, byte[] t, short[] lines, int x, int y, int first, int count, int anchor) {
        font = this;
        int n = lines[0] - first;
        if (count >= 0 && count < n) {
            n = count;
        }
        if (g == null || t == null || n <= 0) {
            return;
        }
        int pitch = lineHeight() + lineSpacing;
        int height = n * pitch - lineSpacing;
        int top = y - ((anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & Graphics.BOTTOM) != 0 ? height : 0);
        // A palette switch carries over to the following lines of this call.
        int p = currentPalette;
        for (int k = first; k < first + n; k++, top += pitch) {
            int w = lines[2 + 2 * k];
            int pen = x - ((anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
            for (int i = k == 0 ? 0 : lines[2 * k - 1]; i < lines[2 * k + 1];) {
                int s = next(t, i);
                int v = s & 4095;
                i += s >> 12;
                if (v >= 256) {
                    if (v < 512) {
                        p = v == 511 ? currentPalette : v - 256;
                    }
                    continue;
                }
                drawModule(g, v, p, pen, top, 0);
                pen += advance(v);
            }
        }
    }
}
