// MakeResources: writes every placeholder resource the game loads; run `java tools/MakeResources.java src/main/resources`.
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeResources {
    static Path out;

    // Font ink colours by palette: 0 normal (dark bars, dialogs, soft keys, menu items),
    // 1 selected item / unrevealed talk text / blink phase, 2 greyed item / tuning text,
    // 3 help and about pages on the light backdrop, "saved" blink in the top bar.
    static final int[] INK = {0xFFFFFF, 0x000000, 0x808080, 0x3060E0};
    static final int ROOM_W = 20, ROOM_H = 24;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        out = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(out);
        png("mobile.png", 120, 60, 0xB0B0B0);
        png("baibao.png", 120, 60, 0x909090);
        png("g", 120, 80, 0x404080);
        // /l #0 -> sprites[32] (splash, centred); /d12 three variant banks; /d1 fonts, font palettes, sines.
        write("l", archive(pic(96, 48, -48, -24, 1, 1, 0x6080C0)));
        write("d12", archive(bank(), size(1, 15), bank(), size(1, 15), bank(), size(1, 15)));
        write("d1", archive(font(new Font(Font.SANS_SERIF, Font.BOLD, 12)),
                font(new Font(Font.SANS_SERIF, Font.PLAIN, 11)), pal(INK), sines()));
        // /d2 #0, #1 -> sprites[33] (title band, top at origin), sprites[34].
        write("d2", archive(pic(200, 83, -100, 0, 1, 1, 0x804020), pic(120, 40, -60, 0, 1, 1, 0x305080)));
        write("s", texts());
        write("snd", sounds());
        // /d3 #0 -> sprites[0], #1..#21 its palette blocks.
        byte[][] d3 = new byte[22][];
        d3[0] = pic(16, 24, -8, -24, 1, 8, 0x40A040); // anims 0-3 stand, 4-7 walk (up, down, left, right)
        for (int i = 1; i <= 21; i++) {
            d3[i] = pal(Color.HSBtoRGB(i / 21f, 0.6f, 0.9f));
        }
        write("d3", archive(d3));
        // /d4 #0..#6 -> sprites[1..7]: 1 HUD items, 3 portrait, 4 portrait (2 palettes), 6 icons.
        write("d4", archive(hudItems(), other(2), pic(40, 40, 0, -40, 4, 1, 0xA08060),
                pic(40, 40, 0, -40, 1, 1, 0x607090, 0x906070), twoModules(), icons(), other(7)));
        // /d5 #0..#4 -> sprites[8..12], #5..#9 palette blocks of sprites[12].
        byte[][] d5 = new byte[10][];
        d5[0] = pic(16, 16, -8, -8, 1, 15, colour(8), 0xFFD040);
        for (int i = 1; i < 4; i++) {
            d5[i] = other(8 + i);
        }
        d5[4] = pic(16, 24, -8, -24, 1, 1, colour(12));
        for (int i = 5; i < 10; i++) {
            d5[i] = pal(Color.HSBtoRGB(i / 5f, 0.5f, 0.9f));
        }
        write("d5", archive(d5));
        // /d6 -> sprites[13..17], /d7 -> [18..22], /d9 -> [23..29] (26: radio dial), /d8 unread.
        write("d6", archive(pic(16, 16, -8, -8, 16, 1, colour(13)), other(14), other(15), other(16), other(17)));
        write("d7", archive(other(18), other(19), other(20), other(21), other(22)));
        write("d8", archive());
        write("d9", archive(other(23), other(24), other(25), pic(40, 40, -20, -20, 1, 1, colour(26)),
                other(27), other(28), other(29)));
        // /d10 #2r tileset of bank r, #2r+1 its tile types; /d11 talk tables; /d13 18 rooms.
        write("d10", archive(tiles(0x3C5A3C, 0x466E46, 0x8C7850), types(),
                tiles(0x3C465A, 0x465A6E, 0x787896), types()));
        write("d11", talk());
        write("d13", rooms());
    }

    // Little-endian byte writer.
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) {
            write(v);
            return this;
        }

        Buf u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Buf u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Buf add(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    static void write(String name, byte[] data) throws Exception {
        Files.write(out.resolve(name), data);
        System.out.println("/" + name + " " + data.length + " bytes");
    }

    static void png(String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        write(name, b.toByteArray());
    }

    // Container: u16 N, N x u32 offsets from the end of the header (off[0] = 0, last = length).
    static byte[] archive(byte[]... entries) {
        Buf b = new Buf().u16(entries.length + 1).u32(0);
        int off = 0;
        for (byte[] e : entries) {
            b.u32(off += e.length);
        }
        for (byte[] e : entries) {
            b.add(e);
        }
        return b.toByteArray();
    }

    // Palette block: u8 P, u16 C, P x C colours; colour 0 is transparent, the rest opaque.
    static byte[] pal(int... ink) {
        Buf b = new Buf().u8(ink.length).u16(2);
        for (int c : ink) {
            b.u32(0).u32(0xFF000000 | c);
        }
        return b.toByteArray();
    }

    static int colour(int slot) {
        return Color.HSBtoRGB(slot * 0.137f, 0.55f, 0.85f) & 0xFFFFFF;
    }

    // A sprite: modules (w, h, pixels), frames of one module each, anims of one aframe each.
    static class Sheet {
        Buf mods = new Buf();
        int count;
        List<int[]> frames = new ArrayList<>();
        List<Integer> anims = new ArrayList<>();

        int module(int w, int h, byte[] px) {
            mods.u16(w).u16(h).add(px);
            return count++;
        }

        int box(int w, int h, int ci) {
            byte[] px = new byte[w * h];
            Arrays.fill(px, (byte) ci);
            return module(w, h, px);
        }

        void frame(int module, int dx, int dy) {
            frames.add(new int[] {module, dx, dy});
        }

        byte[] bytes(byte[] palette, byte[] advances) {
            Buf b = new Buf().u16(count).add(mods.toByteArray()).u16(frames.size());
            frames.forEach(f -> b.u8(1));
            frames.forEach(f -> b.u8(f[0]).u16(f[1]).u16(f[2]).u8(0));
            b.u16(anims.size());
            anims.forEach(a -> b.u8(1));
            anims.forEach(a -> b.u8(a).u8(1).u16(0).u16(0).u8(0));
            b.add(palette);
            if (advances == null) {
                return b.u8(0).toByteArray();
            }
            return b.u8(1).add(advances).toByteArray();
        }
    }

    // One w x h rectangle, nFrames frames showing it at (dx, dy), nAnims anims of frame 0,
    // one palette per given colour.
    static byte[] pic(int w, int h, int dx, int dy, int nFrames, int nAnims, int... colours) {
        Sheet s = new Sheet();
        s.box(w, h, 1);
        for (int i = 0; i < nFrames; i++) {
            s.frame(0, dx, dy);
        }
        for (int i = 0; i < nAnims; i++) {
            s.anims.add(0);
        }
        return s.bytes(pal(colours), null);
    }

    // Slots drawn only by Actor or level records: a 16x16 block centred on the origin.
    static byte[] other(int slot) {
        return pic(16, 16, -8, -8, 1, 1, colour(slot));
    }

    // sprites[1]: HUD item icons, cells 0..6 (cells 1 and 6 are the small next-item marks).
    static byte[] hudItems() {
        Sheet s = new Sheet();
        s.box(16, 16, 1);
        s.box(10, 10, 1);
        for (int i = 0; i < 7; i++) {
            s.frame(i == 1 || i == 6 ? 1 : 0, i == 1 || i == 6 ? -5 : -8, i == 1 || i == 6 ? -5 : -8);
        }
        s.anims.add(0);
        return s.bytes(pal(colour(1)), null);
    }

    // sprites[5]: modules 0 and 1, three palettes.
    static byte[] twoModules() {
        Sheet s = new Sheet();
        s.box(16, 16, 1);
        s.box(8, 8, 1);
        s.frame(0, -8, -8);
        s.frame(1, -4, -4);
        s.anims.add(0);
        return s.bytes(pal(colour(5), 0xE0E0E0, 0xE04040), null);
    }

    // sprites[6]: 71 icons centred on the origin (60 and 61 are scroll arrows), 30 anims.
    static byte[] icons() {
        Sheet s = new Sheet();
        s.box(14, 14, 1);
        s.box(9, 5, 1);
        for (int i = 0; i < 71; i++) {
            if (i == 60 || i == 61) {
                s.frame(1, -4, -2);
            } else {
                s.frame(0, -7, -7);
            }
        }
        for (int i = 0; i < 30; i++) {
            s.anims.add(0);
        }
        return s.bytes(pal(0xE0C040), null);
    }

    // Tileset: 256 frames (tile ids), 16x16 modules at 0,0: 0 floor, 1 wall, 2 second floor.
    static byte[] tiles(int floor, int floor2, int wall) {
        Sheet s = new Sheet();
        s.box(16, 16, 1);
        s.box(16, 16, 2);
        s.box(16, 16, 3);
        for (int t = 0; t < 256; t++) {
            s.frame(t < 3 ? t : 0, 0, 0);
        }
        s.anims.add(0);
        Buf p = new Buf().u8(1).u16(4).u32(0);
        p.u32(0xFF000000 | floor).u32(0xFF000000 | wall).u32(0xFF000000 | floor2);
        return s.bytes(p.toByteArray(), null);
    }

    // Tile-type table: tile 1 (wall) is type 3, which blocks the line of sight; the rest 0.
    static byte[] types() {
        byte[] t = new byte[256];
        t[1] = 3;
        return t;
    }

    static byte[] size(int w, int h) {
        return new byte[] {(byte) w, (byte) h};
    }

    // /d12 variant bank: 1 x 15 map of tile 0, so every variant is {tile 0}.
    static byte[] bank() {
        return new byte[15];
    }

    // Font: module c = glyph of char c (32..126; 0..31 are 1x1 blanks), pixel 1 = ink.
    // advances[c] = glyph width, advances[0] = line height shared by both fonts.
    static final int BASE = 24;
    static int inkTop = 99, inkBottom = -1;

    static BufferedImage glyph(Font f, char c) {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, 40, 40);
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), 0, BASE);
        g.dispose();
        return img;
    }

    static void measureInk(Font... fonts) {
        for (Font f : fonts) {
            for (char c = 33; c < 127; c++) {
                BufferedImage img = glyph(f, c);
                for (int y = 0; y < 40; y++) {
                    for (int x = 0; x < 40; x++) {
                        if ((img.getRGB(x, y) >>> 24) != 0) {
                            inkTop = Math.min(inkTop, y);
                            inkBottom = Math.max(inkBottom, y);
                        }
                    }
                }
            }
        }
    }

    static byte[] font(Font f) {
        if (inkBottom < 0) {
            measureInk(new Font(Font.SANS_SERIF, Font.BOLD, 12), new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        }
        int h = inkBottom - inkTop + 1;
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(f);
        Sheet s = new Sheet();
        byte[] adv = new byte[256];
        adv[0] = (byte) h;
        for (char c = 0; c < 127; c++) {
            if (c < 32) {
                s.module(1, 1, new byte[1]);
                continue;
            }
            int w = fm.charWidth(c);
            BufferedImage img = glyph(f, c);
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = (byte) ((img.getRGB(x, y + inkTop) >>> 24) != 0 ? 1 : 0);
                }
            }
            s.module(w, h, px);
            adv[c] = (byte) w;
        }
        return s.bytes(new byte[] {0, 0, 0}, adv);
    }

    // 181 x s16: round(256 * sin(i degrees)).
    static byte[] sines() {
        Buf b = new Buf();
        for (int i = 0; i <= 180; i++) {
            b.u16((int) Math.round(256 * Math.sin(Math.toRadians(i))));
        }
        return b.toByteArray();
    }

    // 18 tiny format-0 MIDI files, a few notes each (tracks 6 and 7, the music, get eight).
    static byte[] sounds() {
        byte[][] e = new byte[18][];
        int[] steps = {0, 4, 7, 12, 7, 4, 0, -5};
        for (int i = 0; i < 18; i++) {
            Buf t = new Buf().u8(0).u8(0xC0).u8(i * 7 % 80);
            int n = i == 6 || i == 7 ? 8 : 3;
            for (int k = 0; k < n; k++) {
                int note = 52 + i % 12 + steps[k];
                t.u8(0).u8(0x90).u8(note).u8(0x50).u8(0x30).u8(0x80).u8(note).u8(0);
            }
            t.u8(0).u8(0xFF).u8(0x2F).u8(0);
            Buf f = new Buf().add("MThd".getBytes()).u8(0).u8(0).u8(0).u8(6);
            f.u8(0).u8(0).u8(0).u8(1).u8(0).u8(0x60).add("MTrk".getBytes());
            int len = t.size();
            f.u8(len >>> 24).u8(len >> 16).u8(len >> 8).u8(len).add(t.toByteArray());
            e[i] = f.toByteArray();
        }
        return archive(e);
    }

    // 18 rooms: #d tiles, #18+d size, #36+d object records, #54+d scripts. Rooms 0, 8, 5 and 10 hold
    // the small world (see world()); every other room is an empty floor with the player.
    static byte[] rooms() {
        byte[][] e = new byte[72][];
        for (int d = 0; d < 18; d++) {
            Room r = world(d);
            e[d] = r.map;
            e[18 + d] = size(ROOM_W, ROOM_H);
            e[36 + d] = r.records.toByteArray();
            e[54 + d] = r.scripts();
        }
        return archive(e);
    }

    // Talk slots (person vars[2]) and scene ids used by the world.
    static final int SLOT_GUIDE = 0, SLOT_WALKER = 1, SCENE_DOOR = 1, SCENE_RADIO = 2, SCENE_DONE = 3, SCENE_PIECES = 4;

    // The world. Positions are pixels (foot points); areas are x, y, w, h from their top-left.
    // Room 0 (start): the guide to talk to (north-west) before a wall, an item (west), a
    //   checkpoint and a threat (south), the door to room 8 (east). Along the west wall, north
    //   of the item: item 2, two of item 3 and item 4. A band before the guide
    //   starts scene 1 (the guide walks, the camera looks at the door, the goal message shows)
    //   and sets the goal: reach the door. Talking to the guide plays scene 1 again.
    // Room 8 (chapter 2): past the arrival a band whose scene 3 marks the goal done; a walker to
    //   talk to; the door to room 5 (east); the door to room 10 (north-west).
    // Room 10 (pieces): three pieces north of the arrival, the door back to room 8 (south). The
    //   third piece plays the room's first scene (startScene(0)).
    // Room 5 (radio): a band across the room starts scene 2, whose event 150 opens the radio game;
    //   past it, a band that leads to the ending (room 1000).
    static Room world(int d) {
        Room r = new Room();
        switch (d) {
            case 0:
                r.player(1, 160, 192, 1);
                r.wall(9, 6, 4); // a wall north of the start, behind the guide
                // vars: subtype, layer, talk slot, 3 unused, bubble text, bubble ticks, bubble dx, dy, talk indicator.
                r.record(21, 2, 136, 144, 0, 0, SLOT_GUIDE, 0, 0, 0, 128, 60, 0, -30, 1);
                r.record(50, 3, 104, 192, 1, 6); // item: slot 1, sheet-8 anim 6
                r.record(50, 8, 32, 160, 2, 6);
                r.record(50, 9, 32, 128, 3, 6);
                r.record(50, 10, 32, 96, 3, 6);
                r.record(50, 11, 32, 64, 4, 6);
                r.area(12, 4, 128, 208, 64, 16); // checkpoint, out of the threat's reach
                r.record(23, 5, 160, 316, 0, 100, 0, 20); // threat that follows: variant 0, hp 100, -, 20 damage a hit
                r.exit(6, 256, 160, 48, 64, 8, 48, 192, 3);
                // Scene 1 and objective 100 of kind 3 (reach area 6, the door).
                r.area(10, 7, 112, 168, 64, 8, SCENE_DOOR, 100, 3, 6);
                // Scene 1: the bars pulse red, the camera pans to the door while the guide walks
                // east and back, the goal message shows; at the end the screen shakes and text floats.
                r.scene(SCENE_DOOR, new Script(1, 1, 0)
                        .key(0, op(11, s16(40), s16(60)), op(37, s16(110)))
                        .key(24, op(11, s16(80), s16(60)), op(102, s16(129), u8(0)))
                        .key(40, op(11, s16(80), s16(60)), op(37, s16(112)), op(37, s16(-6)), op(37, s16(-8))),
                        new Script(2, 1, 2)
                        .key(0, op(21, s16(136), s16(144)))
                        .key(16, op(21, s16(184), s16(144)))
                        .key(32, op(21, s16(136), s16(144))));
                break;
            case 8:
                r.player(1, 48, 192, 3);
                // Walker: vars as a person's; path of 2 points (x, y, wait ticks).
                r.record(22, 2, 200, 120, 0, 0, SLOT_WALKER, 0, 0, 0, 0, 0, 0, 0, 0);
                r.path(200, 120, 20, 200, 260, 20);
                // A band across the room past the arrival: scene 3 says the goal is done.
                r.area(10, 4, 64, 16, 16, 352, SCENE_DONE, 0, 0, 0);
                r.scene(SCENE_DONE, new Script(0, 0, 0).key(0, op(102, s16(130), u8(1))));
                r.exit(3, 96, 160, 32, 64, 5, 160, 96, 1);
                r.exit(5, 32, 16, 32, 32, 10, 160, 320, 0);
                break;
            case 10:
                r.player(1, 160, 320, 0);
                for (int i = 0; i < 3; i++) {
                    r.record(50, 2 + i, 160, 288 - 48 * i, 5, 6); // piece: slot 5
                }
                r.exit(5, 144, 336, 32, 16, 8, 48, 80, 1);
                // Scene 0: the camera looks at the room's middle for a moment.
                r.scene(SCENE_PIECES, new Script(1, 0, 0)
                        .key(0, op(12, s16(160), s16(192)))
                        .key(30, op(12, s16(160), s16(192))));
                break;
            case 5:
                r.player(1, 160, 96, 1);
                // Scene trigger: vars w, h, scene, objective id, objective kind (0 none), target.
                r.area(10, 2, 16, 112, 288, 16, SCENE_RADIO, 0, 0, 0);
                r.exit(3, 16, 160, 288, 32, 1000, 0, 0, 1);
                // Scene 2 runs beside play (only passive objects): event 150 starts the radio game.
                r.scene(SCENE_RADIO, new Script(0, 0, 0).key(0, op(37, s16(150))));
                break;
            default:
                r.player(1, ROOM_W * 8 + 8, ROOM_H * 8 + 8, 0);
        }
        return r;
    }

    static class Room {
        byte[] map = new byte[ROOM_W * ROOM_H];
        Buf records = new Buf();
        List<Integer> sceneIds = new ArrayList<>();
        List<Script[]> scenes = new ArrayList<>();
        // Offset of the last record's point count, so path() can replace the 0 written there.
        int pathAt = -1;

        // Floor tile 0 inside a ring of wall tiles (1, type 3); areas get floor tile 2 as a mark.
        Room() {
            for (int y = 0; y < ROOM_H; y++) {
                for (int x = 0; x < ROOM_W; x++) {
                    boolean edge = x == 0 || y == 0 || x == ROOM_W - 1 || y == ROOM_H - 1;
                    map[y * ROOM_W + x] = (byte) (edge ? 1 : 0);
                }
            }
        }

        // u8 n, s16 type, id, x, y, (n - 4) s16 vars, s16 k = 0 path points.
        void record(int type, int id, int x, int y, int... vars) {
            records.u8(4 + vars.length).u16(type).u16(id).u16(x).u16(y);
            for (int v : vars) {
                records.u16(v);
            }
            pathAt = records.size();
            records.u16(0);
        }

        // n wall tiles in a row from tile (tx, ty).
        void wall(int tx, int ty, int n) {
            for (int i = 0; i < n; i++) {
                map[ty * ROOM_W + tx + i] = 1;
            }
        }

        // Points of (x, y, wait) for the last record.
        void path(int... pts) {
            byte[] b = records.toByteArray();
            records.reset();
            records.write(b, 0, pathAt);
            records.u16(pts.length / 3);
            for (int v : pts) {
                records.u16(v);
            }
        }

        void player(int id, int x, int y, int facing) {
            record(20, id, x, y, facing);
        }

        // Areas: record 10 (scene/objective), 11 (exit), 12 (checkpoint); vars w, h, then more.
        void area(int type, int id, int x, int y, int w, int h, int... more) {
            int[] vars = new int[2 + more.length];
            vars[0] = w;
            vars[1] = h;
            System.arraycopy(more, 0, vars, 2, more.length);
            record(type, id, x, y, vars);
            for (int ty = y / 16; ty < (y + h + 15) / 16; ty++) {
                for (int tx = x / 16; tx < (x + w + 15) / 16; tx++) {
                    map[ty * ROOM_W + tx] = 2;
                }
            }
        }

        // Exit to room `to` (1000: the ending), arriving at (ax, ay) facing `facing`.
        void exit(int id, int x, int y, int w, int h, int to, int ax, int ay, int facing) {
            area(11, id, x, y, w, h, to, ax, ay, facing);
        }

        void scene(int id, Script... objects) {
            sceneIds.add(id);
            scenes.add(objects);
        }

        // s8 G, G x (s16 scene id, s8 object count), then the objects in scene order.
        byte[] scripts() {
            Buf b = new Buf().u8(scenes.size());
            for (int i = 0; i < scenes.size(); i++) {
                b.u16(sceneIds.get(i)).u8(scenes.get(i).length);
            }
            for (Script[] objects : scenes) {
                for (Script o : objects) {
                    b.add(o.bytes());
                }
            }
            return b.toByteArray();
        }
    }

    // One script object: u8 kind (0 passive, 1 camera, 2 bound actor, 3 new sprite), u8 flags
    // (bit 0 interpolate), kinds 2 and 3 an s16 id, s16 K, K keyframes of s16 frame, u8 op count,
    // ops. Frames must rise strictly and K must be at least 1.
    static class Script {
        int kind, flags, id;
        List<byte[]> keys = new ArrayList<>();
        int lastFrame = -1;

        Script(int kind, int flags, int id) {
            this.kind = kind;
            this.flags = flags;
            this.id = id;
        }

        Script key(int frame, byte[]... ops) {
            if (frame <= lastFrame) {
                throw new IllegalStateException("script frames must rise");
            }
            lastFrame = frame;
            Buf b = new Buf().u16(frame).u8(ops.length);
            for (byte[] o : ops) {
                b.add(o);
            }
            keys.add(b.toByteArray());
            return this;
        }

        byte[] bytes() {
            if (keys.isEmpty()) {
                throw new IllegalStateException("a script object needs a keyframe");
            }
            Buf b = new Buf().u8(kind).u8(flags);
            if (kind == 2 || kind == 3) {
                b.u16(id);
            }
            b.u16(keys.size());
            keys.forEach(b::add);
            return b.toByteArray();
        }
    }

    static byte[] op(int code, byte[]... args) {
        Buf b = new Buf().u8(code);
        for (byte[] a : args) {
            b.add(a);
        }
        return b.toByteArray();
    }

    static byte[] s16(int v) {
        return new Buf().u16(v).toByteArray();
    }

    static byte[] u8(int v) {
        return new byte[] {(byte) v};
    }

    // /d11 talk tables, one record per story group: u8 0, s16 kind 0, s16 group, then ops
    // (u8 0, s16 op): 1 slot (s16) starts a list, 2 line (s16 flags: bit 0 once, bit 1 the
    // player speaks; s16 text id), 3 scene after the talk (s16 flags, s16 scene id).
    static byte[] talk() {
        Buf g0 = new Buf().u8(0).u16(0).u16(0);
        g0.u8(0).u16(1).u16(SLOT_GUIDE);
        g0.u8(0).u16(2).u16(0).u16(124);
        g0.u8(0).u16(2).u16(2).u16(125);
        g0.u8(0).u16(2).u16(0).u16(126);
        g0.u8(0).u16(3).u16(0).u16(SCENE_DOOR);
        g0.u8(0).u16(1).u16(SLOT_WALKER);
        g0.u8(0).u16(2).u16(0).u16(127);
        return archive(g0.toByteArray());
    }

    // Text ids with a known purpose; every other id up to 461 is "Text <id>".
    static final String TEXTS = """
            0 Main menu
            1 New game
            2 Continue
            3 Options
            4 About
            5 Exit
            6 Sound: on
            7 Sound: off
            8 Reset progress
            9 Help
            10 Reset all progress?
            13 Progress has been reset.
            14 Start a new game? The saved game will be lost.
            17 Start this chapter? The saved game will be lost.
            20 Resume
            21 Exit the game?
            24 Quit to the main menu?
            27 Turn sound on?
            30 Restart
            31 Restart from the last checkpoint?
            34 Back
            35 Select
            36 Main menu
            37 Next
            38 Item 4
            41 Press a key
            42 Loading...
            43 The end. Thank you for playing.
            44 Game saved
            45 Test build with placeholder pictures and sounds.
            46 Test build
            47 New goal:
            48 Item 1
            49 Item 2
            50 Item 3
            51 Too far apart. Try again.
            52 You were hurt too badly.
            53 0: skip
            57 Pieces found
            58 Item 5
            59 You found item 4.
            60 You got item 1.
            62 You got item 2.
            67 Hidden
            68 Pieces
            69 Chapters
            77 Unlocked:\s
            78 Goal done:
            90 Progress
            91 (noise)
            92 First message received.
            93 Second message received clearly.
            94 Third message received.
            95 Signal found
            96 Use 2, 4, 6 and 8 to move.
            98 Press 5 to act or talk.
            100 Press * to switch items.
            102 The left soft key pauses the game.
            104 Progress is saved when you enter a room.
            106 The pause menu can restart from the checkpoint.
            108 Chapters you reach can be played again.
            110 Sound can be switched in Options.
            112 Help explains the icons.
            114 Press 0 to skip a scene you have seen.
            116 The bar at the bottom left shows health.
            118 The top bar shows the current goal.
            120 Text pages go on with 5.
            122 The story begins.
            123 The last message is complete.
            124 Hello. The door out of this room is to the east.
            125 What is to the south?
            126 Something that bites. Take the item on the left before you go near it.
            127 The door to the east leads to the radio room.
            128 Over here!
            129 Go through the door to the east.
            130 You came through the door.
            357 Keys
            358 2, 4, 6, 8 or the arrow keys move.
            359 5 or FIRE acts, talks or confirms.
            360 * picks the next item.
            361 The left soft key opens the pause menu.
            362 Menus
            363 2 and 8 choose an entry.
            364 5 or the left soft key selects it.
            365 The right soft key goes back.
            366 Icons
            367 These icons appear during play.
            368 These icons appear during play too.
            369 Watch for this icon.
            370 And for this one.
            371 Look out for this icon as well.
            372 Some things can be used with 5.
            373 Try things out when you are stuck.
            374 Messages
            375 This box tells you about an item.
            376 This box also tells you about an item.
            377 This box tells you other news.
            378 Signs
            379 Watch for this sign.
            380 It shows something to do.
            381 People
            382 Talk to people with 5.
            383 Marker
            384 Look for this moving sign.
            385 Tips
            386 Health is shown at the bottom left.
            387 The top bar shows the current goal.
            388 Progress is saved when you enter a room.
            389 The pause menu can restart from the checkpoint.
            390 Reached chapters can be played again.
            """;

    // About pages (ids 392..461): pages separated by "*" lines; line 394 gets the version.
    static final String ABOUT = """
            About
            A test build
            Version\s
            All pictures are plain blocks.
            All sounds are a few notes.
            All texts are plain labels.
            *
            Controls
            2 4 6 8: move
            5: act
            *: next item
            0: skip a seen scene
            Left soft key: pause
            Right soft key: back
            4 and 6: turn pages
            2 and 8: scroll text
            *
            Main menu
            New game: start from the beginning
            Continue: go on from the checkpoint
            Chapters: play a reached chapter
            Options: sound and reset
            Help: the help pages
            Exit: close the game
            *
            Pause menu
            Resume: back to play
            Restart: back to the checkpoint
            Sound: on or off
            Help: the help pages
            Main menu: leave the game
            Exit: close the game
            *
            Screens
            The top bar shows the current goal.
            The bottom bar shows health and items.
            Messages appear in a box.
            Talk text appears at the bottom.
            Questions: left soft key yes, right soft key no.
            A marker shows where the goal is.
            *
            Saving
            Progress is saved when you change rooms.
            A checkpoint is kept for Continue.
            Reset progress clears all of it.
            Sound is not saved; it is asked at start.
            *
            Tuning
            4 and 6 move the needle.
            Hold a key to move faster.
            Stay on the signal to hear a message.
            *
            Items
            * changes the selected item.
            The count shows how many you carry.
            New items appear at the bottom.
            Pieces count up to three.
            *
            Chapters
            Each chapter starts in its own room.
            Reached chapters stay open.
            Reset progress locks them again.
            A new chapter is shown while loading.
            *
            Placeholder data
            Pictures: one colour per sheet.
            Fonts: drawn from a system font.
            Rooms: a floor with walls.
            Sounds: short note sequences.
            Talk tables: a few plain lines.
            """;

    // /s: #0 blob of 0-terminated strings (ids 0..461), #1 index (u16 count, count x u16 end).
    static byte[] texts() {
        String[] t = new String[462];
        for (int i = 0; i < t.length; i++) {
            t[i] = "Text " + i;
        }
        for (String line : TEXTS.split("\n")) {
            int sp = line.indexOf(' ');
            t[Integer.parseInt(line.substring(0, sp))] = line.substring(sp + 1);
        }
        for (int i = 0; i < 7; i++) {
            t[70 + i] = "Chapter " + (i + 1);
        }
        // Dialogs q (question), q+2 (right soft: back out), q+1 (left soft: go ahead).
        for (int q : new int[] {10, 14, 17, 21, 24, 27, 31}) {
            t[q + 1] = "Yes";
            t[q + 2] = "No";
        }
        for (int k = 0; k < 13; k++) {
            t[97 + 2 * k] = "Tip " + (k + 1) + " of 13";
        }
        String[] about = ABOUT.split("\n");
        if (about.length != 70) {
            throw new IllegalStateException("about has " + about.length + " lines, needs 70");
        }
        System.arraycopy(about, 0, t, 392, 70);
        Buf blob = new Buf();
        Buf index = new Buf().u16(t.length);
        for (String s : t) {
            if (s.isEmpty() || !s.matches("[\\x20-\\x7E]+")) {
                throw new IllegalStateException("bad text: '" + s + "'");
            }
            blob.add(s.getBytes()).u8(0);
            index.u16(blob.size());
        }
        return archive(blob.toByteArray(), index.toByteArray());
    }
}
