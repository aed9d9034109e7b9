import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Consumer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Sprite drawn for real into mutable MIDP images (MicroEmulator's device) and read back pixel by pixel.
// Test data: 1-pixel glyphs and modules in distinct colours, so every drawn pixel names its glyph/module and palette.
public class SpriteTest {
    private static final int[] RGB = {0xFF0000, 0x00FF00, 0x0000FF, 0x000000, 0xFFFF00, 0x00FFFF, 0xFF00FF};
    private static final String NAMES = "RGBKYCM";
    private static final int A = 0xFF000000, R = A | RGB[0], G = A | RGB[1], B = A | RGB[2], K = A, Y = A | RGB[4], C = A | RGB[5], M = A | RGB[6];
    private static final int[][] NONE = {};
    private static final int[][][] EMPTY = {};

    @BeforeClass
    public static void device() {
        Emulator.start();
        // The game in the emulator must not share Sprite's statics with this test.
        assertNotSame(Sprite.class, Emulator.cls("Sprite"));
    }

    @After
    public void resetStatics() {
        Sprite.drawMode = 0;
        Sprite.setGraphics(null);
    }

    /** Little-endian writer for sprite entries and palette blocks. */
    private static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bytes u8(int... v) { for (int x : v) out.write(x); return this; }
        Bytes u16(int... v) { for (int x : v) u8(x, x >> 8); return this; }
        Bytes u32(int... v) { for (int x : v) u16(x, x >>> 16); return this; }
        Bytes raw(byte[] b) { out.write(b, 0, b.length); return this; }
    }

    /** modules {w, h, pixel...}; frames of {id, dx, dy, flags}; anims of {frame, time, dx, dy, flags}; advances null = picture. */
    private static byte[] entry(int[][] modules, int[][][] frames, int[][][] anims, int[][] palettes, byte[] advances) {
        Bytes b = new Bytes().u16(modules.length);
        for (int[] m : modules) b.u16(m[0], m[1]).u8(Arrays.copyOfRange(m, 2, m.length));
        b.u16(frames.length);
        for (int[][] f : frames) b.u8(f.length);
        for (int[][] f : frames) for (int[] fm : f) b.u8(fm[0]).u16(fm[1], fm[2]).u8(fm[3]);
        b.u16(anims.length);
        for (int[][] a : anims) b.u8(a.length);
        for (int[][] a : anims) for (int[] af : a) b.u8(af[0], af[1]).u16(af[2], af[3]).u8(af[4]);
        b.raw(palette(palettes));
        return (advances == null ? b.u8(0) : b.u8(1).raw(advances)).out.toByteArray();
    }

    private static byte[] palette(int[]... rows) {
        Bytes b = new Bytes().u8(rows.length).u16(rows.length == 0 ? 0 : rows[0].length);
        for (int[] row : rows) b.u32(row);
        return b.out.toByteArray();
    }

    private static Sprite load(byte[] entry) {
        Sprite s = new Sprite();
        s.load(entry, 0);
        return s;
    }

    /** Font like /d1 #0: no palettes of its own (P=0), palette block assigned afterwards as GameCanvas does. Line height 10;
     *  'a' (advance 3) = colour 1, 'b' (5) = colour 2, icon glyph 5 (4) = colour 3, ' ' advances 2 and has no pixels. */
    private static Sprite font() {
        int[][] glyphs = new int[128][];
        Arrays.fill(glyphs, new int[] {0, 0});
        glyphs['a'] = new int[] {1, 1, 1};
        glyphs['b'] = new int[] {1, 1, 2};
        glyphs[5] = new int[] {1, 1, 3};
        byte[] adv = new byte[256];
        adv[0] = 10; adv['a'] = 3; adv['b'] = 5; adv[' '] = 2; adv[5] = 4;
        Sprite f = load(entry(glyphs, EMPTY, EMPTY, NONE, adv));
        f.palette = palette(new int[] {0, R, G, B}, new int[] {0, Y, C, M});
        return f;
    }

    /** Picture: module 0 is 2x2 {R G / B K}; frame 0 = module 0 at (1,2); frame 1 = the same with module flag flipX;
     *  frame 2 = frame 0 as a sub-frame at (3,0) with flipY; anim 0 = {frame 0 at (5,0)}, {frame 0 at (-4,1) flipX}. */
    private static Sprite picture() {
        return load(entry(new int[][] {{2, 2, 1, 2, 3, 4}},
                new int[][][] {{{0, 1, 2, 0}}, {{0, 1, 2, 1}}, {{0, 3, 0, 16 | 2}}},
                new int[][][] {{{0, 9, 5, 0, 0}, {0, 9, -4, 1, 1}}},
                new int[][] {{0, R, G, B, K}}, null));
    }

    private static byte[] t(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
        return b;
    }

    private static short[] table(int... v) {
        short[] s = new short[v.length];
        for (int i = 0; i < v.length; i++) s[i] = (short) v[i];
        return s;
    }

    /** Paints into a fresh white w x h image; returns the non-white pixels row by row as "x,y" + colour letter. */
    private static String ink(int w, int h, Consumer<Graphics> paint) {
        Image img = Image.createImage(w, h);
        paint.accept(img.getGraphics());
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < px.length; i++) {
            int c = px[i] & 0xFFFFFF, k = 0;
            while (k < RGB.length && RGB[k] != c) k++;
            if (c != 0xFFFFFF) sb.append(' ').append(i % w).append(',').append(i / w).append(k < RGB.length ? "" + NAMES.charAt(k) : Integer.toHexString(c));
        }
        return sb.toString().trim();
    }

    @Test
    public void wrapTextBreaksGreedilyAfterTheLastSpaceAndGivesInkedWidths() {
        Sprite f = font();
        assertArrayEquals("two words fit exactly, the third moves down", table(2, 4, 8, 5, 3), f.wrapText(t("a a a"), 8));
        assertArrayEquals("no space: break before the glyph that overflows", table(2, 2, 10, 3, 5), f.wrapText(t("bbb"), 12));
        assertArrayEquals("a trailing space ends the line but has no width", table(1, 3, 6), f.wrapText(t("aa "), 100));
        assertArrayEquals(table(0), f.wrapText(t(""), 100));
        assertArrayEquals(table(0), f.wrapText(null, 100));
    }

    @Test
    public void byte10ForcesABreakAndMeasureTakesTheWidestLine() {
        Sprite f = font();
        assertArrayEquals(table(2, 2, 3, 3, 5), f.wrapText(t("a\nb"), 100));
        assertArrayEquals("a final newline adds no line", table(1, 2, 3), f.wrapText(t("a\n"), 100));
        assertArrayEquals("two newlines leave an empty line", table(3, 2, 3, 3, 0, 4, 5), f.wrapText(t("a\n\nb"), 100));
        assertEquals("spaces never break in measure", 15, f.measure(t("a bb\nb")));
        assertEquals(15, Sprite.textWidth);
    }

    @Test
    public void escapePairsAreNeverSplitAndTheirArgumentIsNeverASeparator() {
        Sprite f = font();
        assertArrayEquals("glyph escape 2,'b' moves down whole", table(2, 2, 6, 4, 5), f.wrapText(t("aa\u0002b"), 8));
        assertArrayEquals("1,32 is no break opportunity", table(2, 4, 8, 5, 5), f.wrapText(t("a\u0001 bb"), 8));
        assertArrayEquals("1,10 is no line break", table(1, 4, 8), f.wrapText(t("a\u0001\nb"), 100));
        int[] out = new int[30];
        assertEquals(2, Sprite.splitOffsets(t("a\u0001 b c"), 0, 6, 32, out));
        assertArrayEquals(new int[] {0, 4, 6}, Arrays.copyOf(out, 3));
    }

    @Test
    public void textLinesArePlacedByAnchor() {
        Sprite f = font();
        f.lineSpacing = 2; // line pitch 12, two lines are 22 high; line widths 3 and 10
        f.setPalette(0);
        byte[] text = t("a\nbb");
        assertEquals("LEFT|TOP", "30,30R 30,42G 35,42G", ink(60, 60, g -> f.drawText(g, text, 30, 30, 20)));
        assertEquals("HCENTER|VCENTER", "29,19R 25,31G 30,31G", ink(60, 60, g -> f.drawText(g, text, 30, 30, 3)));
        assertEquals("RIGHT|BOTTOM", "27,8R 20,20G 25,20G", ink(60, 60, g -> f.drawText(g, text, 30, 30, 40)));
        // GameCanvas's dialog shape: wrap, then draw the table on the setGraphics target, centred by each line's inked width.
        byte[] words = t("aa bb");
        assertEquals("27,19R 30,19R 25,31G 30,31G", ink(60, 60, g -> {
            Sprite.setGraphics(g);
            f.drawTextBlock(words, f.wrapText(words, 12), 30, 30, 0, -1, 3);
        }));
    }

    @Test
    public void byte1SwitchesThePaletteWithinOneDrawCall() {
        Sprite f = font();
        assertEquals("0,0R 3,0Y 6,0M 0,10C 5,10G 0,20R 0,30Y 3,30R 6,30Y", ink(20, 40, g -> {
            f.setPalette(0);
            // 1,1 lasts into the next line; 2,5 is icon glyph 5; 1,255 returns to palette 0; the call ends with 1 open.
            f.drawText(g, t("a\u0001\u0001a\u0002\u0005\nb\u0001\u00ffb\u0001\u0001"), 0, 0, 20);
            f.drawText(g, t("a"), 0, 20, 20); // the next call starts again from setPalette's palette
            f.setPalette(1);
            f.drawText(g, t("a\u0001\u0000a\u0001\u00ffa"), 0, 30, 20); // 1,255 returns to palette 1
        }));
    }

    @Test
    public void framesApplyFlipsToOffsetsModulesAndSubFrames() {
        Sprite s = picture();
        String[] expected = {
            "11,12R 12,12G 11,13B 12,13K", "7,12G 8,12R 7,13K 8,13B", "11,6B 12,6K 11,7R 12,7G", "7,6K 8,6B 7,7G 8,7R"};
        for (int flags = 0; flags < 4; flags++) {
            final int fl = flags;
            assertEquals("frame 0, flags " + flags, expected[flags], ink(20, 20, g -> s.drawFrame(g, 0, 10, 10, fl)));
        }
        assertEquals("module flipX mirrors pixels only", "11,12G 12,12R 11,13K 12,13B", ink(20, 20, g -> s.drawFrame(g, 1, 10, 10, 0)));
        assertEquals("flipX on a flipped module", "7,12R 8,12G 7,13B 8,13K", ink(20, 20, g -> s.drawFrame(g, 1, 10, 10, 1)));
        assertEquals("sub-frame gets its flipY", "14,6B 15,6K 14,7R 15,7G", ink(20, 20, g -> s.drawFrame(g, 2, 10, 10, 0)));
        assertEquals("sub-frame flips combine", "4,6K 5,6B 4,7G 5,7R", ink(20, 20, g -> s.drawFrame(g, 2, 10, 10, 1)));
        assertEquals("out of range", "", ink(20, 20, g -> { s.drawFrame(g, -1, 10, 10, 0); s.drawFrame(g, 3, 10, 10, 0); }));
        assertEquals("setGraphics target", expected[0], ink(20, 20, g -> { Sprite.setGraphics(g); s.drawFrame(0, 10, 10, 0); }));
    }

    @Test
    public void animationFramesAddTheirOffsetAndFlags() {
        Sprite s = picture();
        assertEquals(2, s.getFrameCount(0));
        assertEquals("16,12R 17,12G 16,13B 17,13K", ink(20, 20, g -> s.drawAnimation(g, 0, 0, 10, 10, 0)));
        assertEquals("3,13G 4,13R 3,14K 4,14B", ink(20, 20, g -> s.drawAnimation(g, 0, 1, 10, 10, 0)));
        assertEquals("flipX mirrors the aframe offset and cancels its flag", "15,13R 16,13G 15,14B 16,14K",
                ink(20, 20, g -> s.drawAnimation(g, 0, 1, 10, 10, 1)));
        assertEquals("", ink(20, 20, g -> { s.drawAnimation(g, 0, 2, 10, 10, 0); s.drawAnimation(g, 1, 0, 10, 10, 0); }));
    }

    @Test
    public void markModeMarksReachedModulesSoOnlyTheyAreCached() {
        // Modules 0..4 are 1x1 in colours R G B K Y. Frame 0 = module 1 + sub-frame 1 (= module 3); frame 2 = module 4,
        // reached through anim 0; frame 3 = modules 0 and 2, never marked.
        Sprite s = load(entry(new int[][] {{1, 1, 1}, {1, 1, 2}, {1, 1, 3}, {1, 1, 4}, {1, 1, 5}},
                new int[][][] {{{1, 0, 0, 0}, {1, 0, 0, 16}}, {{3, 1, 0, 0}}, {{4, 2, 0, 0}}, {{0, 3, 0, 0}, {2, 4, 0, 0}}},
                new int[][][] {{{2, 0, 0, 0, 0}}}, new int[][] {{0, R, G, B, K, Y}}, null));
        // GameCanvas loadRoomStep 11: mark, build palette 0 for the marks, drop the buffer, release the pixels.
        assertEquals("mark mode paints nothing", "", ink(10, 10, g -> {
            Sprite.setGraphics(g);
            s.moduleMarks = new byte[s.numModules];
            Sprite.drawMode = 3;
            s.drawFrame(0, 0, 0, 0);
            s.drawAnimation(0, 0, 0, 0, 0);
            Sprite.drawMode = 0;
        }));
        assertArrayEquals(new byte[] {0, 1, 0, 1, 1}, s.moduleMarks);
        s.buildCache(0, 0, -1, -1);
        s.moduleMarks = null;
        s.release();
        assertEquals("0,0G 1,0K 2,0Y", ink(10, 10, g -> {
            for (int f = 0; f < 4; f++) s.drawFrame(g, f, 0, 0, 0);
        }));
    }

    @Test
    public void loadReadsAnEntryWithSignedOffsetsPalettesAndFontAdvances() {
        Sprite font = font();
        assertEquals(10, Sprite.lineHeight());
        assertEquals(5, font.advances['b'] & 0xff);
        // Module 0 = {1, transparent}, module 1 = {2}; frame 0 puts them at (-3,-2) and (258,1); two 2-row palettes.
        Sprite s = load(entry(new int[][] {{2, 1, 1, 0}, {1, 1, 2}},
                new int[][][] {{{0, -3, -2, 0}, {1, 258, 1, 0}}, {}},
                new int[][][] {{{1, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}, {{0, 0, 0, 0, 0}}},
                new int[][] {{0, R, G}, {0, Y, C}}, null));
        assertEquals(2, s.numModules);
        assertEquals(2, s.paletteCount);
        assertEquals(2, s.getFrameCount(0));
        assertEquals(1, s.getFrameCount(1));
        assertEquals(0, s.getFrameCount(2));
        assertEquals("7,8R 268,11G", ink(280, 20, g -> s.drawFrame(g, 0, 10, 10, 0)));
        s.setPalette(1);
        assertEquals("a picture loaded or given a palette is no font", 10, Sprite.lineHeight());
        assertEquals("7,8Y 268,11C", ink(280, 20, g -> s.drawFrame(g, 0, 10, 10, 0)));
        Sprite missing = load(null);
        assertEquals(0, missing.getFrameCount(0));
        assertEquals("", ink(20, 20, g -> missing.drawFrame(g, 0, 10, 10, 0)));
    }
}
