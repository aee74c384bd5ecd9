// DataGen: builds the game's resource files in src/main/resources/ (TEXT.pak, FONT.pak,
// SPRITE.pak, SHEET.pak, CAR.pak, TRACK.pak, ROAD.pak, all_sounds.mid) from the texts in
// tools/data/ and the tables below. It also writes tools/data/sounds.txt (the trackTimes and
// trackLengths initialisers that match all_sounds.mid). JDK only.
//
// Rebuild from the repository root with:   java tools/DataGen.java
//
// Text files tools/data/text0.txt (menus), text1.txt (credits), text2.txt (race): one entry per
// line, in index order. Lines starting with '#' are comments and EMPTY LINES ARE SKIPPED, so no
// entry can be empty. "\n" stands for a line break (byte 10), "\\" for a backslash. Only 7-bit
// printable ASCII is allowed. A credits paragraph that is just "\n" is a blank row.
//
// All multi-byte values are little-endian. A .pak is: u16 N, N x u32 offset (from 2+4N), data.
// Art is placeholder: flat-colour indexed PNGs except the three font atlases. Fonts are
// rendered from the JDK's SansSerif font, so they may differ slightly between machines.
//
// SHEET.pak (32 entries, sheet ids 0..31), our own format:
//   u16 F; F x { u8 image; u16 x, y, w, h; s16 dx, dy }   frame = region (x,y,w,h) of SPRITE image
//                                       `image`, drawn with its top-left at (drawX+dx, drawY+dy)
//   u16 A; A x { u8 L; L x { u16 frame; u16 delayMs } }  animation k; after the last step's delay
//                                                        it is finished; a last delay of 0 holds
//   setFrame(k) plays animation k if k < A, otherwise shows frame k statically.

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.zip.*;
import javax.sound.midi.*;

public class DataGen {
    static final String OUT = "src/main/resources/", SRC = "tools/data/";

    /** Little-endian byte buffer. */
    static class B extends ByteArrayOutputStream {
        B u8(int v) { write(v); return this; }
        B u16(int v) { write(v); write(v >> 8); return this; }
        B u32(int v) { return u16(v).u16(v >> 16); }
        B be32(int v) { write(v >> 24); write(v >> 16); write(v >> 8); write(v); return this; }
        /**
         * Unlike the other helpers, colours go out high byte first, as R, G, B.
         */
        B rgb(int c) { write(c >> 16); write(c >> 8); write(c); return this; }
        B put(byte[] b) { write(b, 0, b.length); return this; }
    }

    /**
     * Call order matters: fonts() fills sprite slots 26-28 and GLYPH before sprites() checks that
     * all 77 slots are set, and sheets() reads GLYPH and the W/H sizes that both of those record.
     */
    public static void main(String[] args) throws Exception {
        Files.createDirectories(Paths.get(OUT));
        // The counts are only lower bounds checked in text(); a file with more entries still
        // writes all of them.
        pak("TEXT.pak", List.of(text(0, 171), text(1, 88), text(2, 83)));
        pak("FONT.pak", List.of(fonts()));
        sprites();
        pak("SPRITE.pak", Arrays.asList(SPR));
        pak("SHEET.pak", sheets());
        pak("CAR.pak", cars());
        pak("TRACK.pak", tracks());
        pak("ROAD.pak", List.of(road(4, 0), road(4, 1), road(3, 0), road(3, 1)));
        sounds();
        System.out.println("resources written to " + OUT);
    }

    /**
     * Offsets count from the end of the offset table, so the first one is always 0; entries of 10
     * and 6 bytes give the table 0, 10 and a file of 2 + 8 + 16 = 26 bytes.
     */
    static void pak(String name, List<byte[]> entries) throws IOException {
        B b = new B().u16(entries.size());
        int off = 0;
        for (byte[] e : entries) { b.u32(off); off += e.length; }
        for (byte[] e : entries) b.put(e);
        Files.write(Paths.get(OUT + name), b.toByteArray());
    }

    /**
     * Any failed check stops generation, and because main writes each .pak as soon as it is built,
     * files written before the failure stay on disk.
     */
    static void check(boolean ok, String what) { if (!ok) throw new IllegalStateException(what); }

    // ---------------------------------------------------------------- TEXT.pak: u16 count, count x { u16 len, bytes }
    static byte[] text(int set, int count) throws IOException {
        List<byte[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(SRC + "text" + set + ".txt"))) {
            // Blank lines and '#' lines are dropped before escapes are read, so no entry can be
            // empty or begin with '#'.
            if (line.isEmpty() || line.startsWith("#")) continue;
            B t = new B();
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                // The check runs on the raw character, before escapes are read.
                check(c >= 32 && c <= 126, "non-ASCII text in set " + set + ": " + line);
                // A backslash takes the character after it: 'n' becomes byte 10 and anything else
                // is written as itself, so a doubled backslash yields one; a backslash at the very
                // end of a line stays a literal backslash.
                if (c == '\\' && i + 1 < line.length()) c = line.charAt(++i) == 'n' ? 10 : line.charAt(i);
                t.u8(c);
            }
            list.add(t.toByteArray());
        }
        // The u16 count written below is the real number of entries, not count.
        check(list.size() >= count, "text set " + set + " has " + list.size());
        B b = new B().u16(list.size());
        for (byte[] t : list) b.u16(t.length).put(t);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- PNG (indexed, split at the palette)
    static void chunk(B out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.be32(data.length).put(type.getBytes()).put(data).be32((int) crc.getValue());
    }

    /**
     * SPRITE entry: u16 sizeA, u16 sizeB, u16 blockLen, u16 blockCount, head, tail, blocks.
     * head = signature + IHDR (8-bit indexed), tail = [tRNS] IDAT IEND, block k = PLTE chunk pals[k].
     * tRNS (index 0 transparent) is shared by all variants, so it sits in the tail.
     */
    static byte[] png(int w, int h, byte[] pix, int[][] pals, boolean transparent0) {
        B head = new B().put(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // IHDR holds width, height, bit depth 8 and colour type 3 (palette), then compression,
        // filter and interlace methods all 0.
        chunk(head, "IHDR", new B().be32(w).be32(h).u8(8).u8(3).u8(0).u8(0).u8(0).toByteArray());
        B raw = new B();
        // Every scanline starts with filter byte 0 (none), so raw holds h * (w + 1) bytes and pix
        // has to hold at least w * h.
        for (int y = 0; y < h; y++) raw.u8(0).write(pix, y * w, w);
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        B z = new B();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        B tail = new B();
        // A tRNS chunk of a single entry makes only palette index 0 transparent; every other index
        // stays opaque.
        if (transparent0) chunk(tail, "tRNS", new byte[] {0});
        chunk(tail, "IDAT", z.toByteArray());
        chunk(tail, "IEND", new byte[0]);
        B blocks = new B();
        int len = 0;
        // Each palette becomes a complete PLTE chunk of 12 + 3n bytes for n colours. Only the last
        // block's size is kept as blockLen, so every palette passed in has the same length, which
        // holds for all callers here (one colour per variant for img, three for each font).
        for (int[] pal : pals) {
            B p = new B();
            for (int c : pal) p.rgb(c);
            B blk = new B();
            chunk(blk, "PLTE", p.toByteArray());
            len = blk.size();
            blocks.put(blk.toByteArray());
        }
        // Head and tail lengths have to fit the u16 size fields of the entry header.
        check(head.size() < 65536 && tail.size() < 65536, "png too big");
        return new B().u16(head.size()).u16(tail.size()).u16(len).u16(pals.length)
                .put(head.toByteArray()).put(tail.toByteArray()).put(blocks.toByteArray()).toByteArray();
    }

    /**
     * Indexed by sprite id 0..76. Sh.set reads W and H later to keep every sheet frame inside its
     * image.
     */
    static final byte[][] SPR = new byte[77][];
    static final int[] W = new int[77], H = new int[77], V = new int[77];

    /** Flat placeholder image: one colour per variant. */
    static void img(int id, int w, int h, int... cols) {
        int[][] p = new int[cols.length][];
        for (int i = 0; i < cols.length; i++) p[i] = new int[] {cols[i]};
        SPR[id] = png(w, h, new byte[w * h], p, false);
        W[id] = w; H[id] = h; V[id] = cols.length;
    }

    /**
     * Scales each channel by pct percent and clamps at 255; 0x3C6E8C at 70 gives channels 42, 77,
     * 98, which is 0x2A4D62.
     */
    static int shade(int c, int pct) {
        int r = Math.min(255, (c >> 16 & 255) * pct / 100), g = Math.min(255, (c >> 8 & 255) * pct / 100);
        return r << 16 | g << 8 | Math.min(255, (c & 255) * pct / 100);
    }

    // ---------------------------------------------------------------- fonts: FONT.pak and SPRITE 26, 27, 28
    // per font: {style, size, extra line spacing}; palettes per variant: {transparent, glyph, shadow}
    static final int[][] FONT_SPEC = {{Font.BOLD, 11, 0}, {Font.PLAIN, 11, 1}, {Font.BOLD, 11, 0}};
    static final int[][][] FONT_PAL = {
        {{0, 0xF0F0E6, 0x101010}, {0, 0x8C8C8C, 0x1C1C1C}, {0, 0xFFD040, 0x302000}, {0, 0xFFFFFF, 0x000000}},
        {{0, 0xE8E8E8, 0x101010}, {0, 0xA8B8C8, 0x101820}, {0, 0xFFD040, 0x302000}},
        {{0, 0x96F096, 0x0C200C}}};
    /**
     * fonts() fills this and sheets() reads it to build one frame per glyph.
     */
    static final int[][][] GLYPH = new int[3][94][]; // atlas rect x, y, w, h of glyph j of font f

    static byte[] fonts() {
        B fp = new B();
        for (int f = 0; f < 3; f++) {
            // A single 64x64 scratch canvas is reused for every glyph; drawing at (16,40) leaves
            // room around each character.
            BufferedImage bi = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bi.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(new Font(Font.SANS_SERIF, FONT_SPEC[f][0], FONT_SPEC[f][1]));
            int space = g.getFontMetrics().charWidth(' ') + 1;
            boolean[][][] mask = new boolean[94][64][64];
            int[] minX = new int[94], maxX = new int[94];
            int top = 64, bot = 0;
            // Renders the 94 printable characters 33..126 one at a time and keeps a pixel when its
            // blue channel exceeds 127, recording the horizontal extent of each glyph.
            for (int j = 0; j < 94; j++) {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, 64, 64);
                g.setColor(Color.WHITE);
                g.drawString(String.valueOf((char) (33 + j)), 16, 40);
                minX[j] = 64; maxX[j] = -1;
                for (int y = 0; y < 64; y++)
                    for (int x = 0; x < 64; x++)
                        if ((bi.getRGB(x, y) & 0xFF) > 127) {
                            mask[j][y][x] = true;
                            minX[j] = Math.min(minX[j], x); maxX[j] = Math.max(maxX[j], x);
                            // Vertical bounds come only from letters and digits, so all glyphs of
                            // a font share one cell height and baseline; punctuation pixels above
                            // or below that band stay in the mask but are never copied, because
                            // the copy loops run gy from top to bot only.
                            if (Character.isLetterOrDigit(33 + j)) { top = Math.min(top, y); bot = Math.max(bot, y); }
                        }
            }
            // Example: with top 31 and bot 41 the cell is 11 glyph rows plus 1 shadow row, 12 in
            // all.
            int cellH = bot - top + 2, x = 0, y = 0; // glyph rows plus one shadow row
            for (int j = 0; j < 94; j++) {
                int w = maxX[j] - minX[j] + 2; // plus one shadow column
                // Glyphs are packed left to right in rows 256 pixels wide, and a new row starts
                // when the next glyph would overflow.
                if (x + w > 256) { x = 0; y += cellH; }
                GLYPH[f][j] = new int[] {x, y, w, cellH};
                x += w;
            }
            // The atlas height is the y of the last row plus one cell.
            int aw = 256, ah = y + cellH;
            byte[] pix = new byte[aw * ah];
            for (int pass = 1; pass <= 2; pass++) // glyph pixels first, then a shadow down-right
                for (int j = 0; j < 94; j++)
                    for (int gy = top; gy <= bot; gy++)
                        for (int gx = minX[j]; gx <= maxX[j]; gx++)
                            if (mask[j][gy][gx]) {
                                // Pass 2 shifts everything by one pixel right and down. Pass 1
                                // writes index 1 (glyph colour), and pass 2 writes index 2
                                // (shadow) only where the pixel is still 0, so a shadow never
                                // covers a glyph pixel; this matches the {transparent, glyph,
                                // shadow} palette order.
                                int i = (GLYPH[f][j][1] + gy - top + pass - 1) * aw + GLYPH[f][j][0] + gx - minX[j] + pass - 1;
                                if (pass == 1 || pix[i] == 0) pix[i] = (byte) pass;
                            }
            SPR[26 + f] = png(aw, ah, pix, FONT_PAL[f], true);
            W[26 + f] = aw; H[26 + f] = ah; V[26 + f] = FONT_PAL[f].length;
            // u16 glyphCount, u16 maxCode, s16 gap, s16 lineHeight, s16 spaceWidth, codes
            fp.u16(94).u16(255).u16(1).u16(cellH + FONT_SPEC[f][2]).u16(space);
            for (int j = 0; j < 94; j++) fp.u16(33 + j);
            System.out.println("font " + f + ": line " + (cellH + FONT_SPEC[f][2]) + ", space " + space + ", atlas " + aw + "x" + ah);
        }
        return fp.toByteArray();
    }

    // ---------------------------------------------------------------- SPRITE.pak placeholders
    static final int[][] GROUPS = {{38, 39, 40, 41}, {42, 43}, {44, 45, 46, 47}, {48, 49, 50}, {51, 52}, {53, 54}};
    static final int[] PAINT = {0xC83C32, 0x3C64C8, 0x2A2A2E, 0xB4B4BE, 0xE6C832, 0x32A050, 0xF0F0F0, 0xE67828};
    /**
     * Each row lists indices into PAINT for one car; the row's length is that car's paint count,
     * which CAR.pak, the garage body image and the in-race car image all rely on.
     */
    static final int[][] CAR_COLORS = {{0, 1, 2}, {4, 3}, {5, 0, 6, 2}, {7, 2, 1}, {3, 0}, {0, 4, 2, 6}, {6, 2}};
    static final int[] RIMS = {0xC0C0C8, 0xD0A030, 0x282828};
    static final int[] TRACK_COL = {0x3C6E8C, 0x7C5A46, 0xA0703C, 0x5A6E78, 0x3C8CA0, 0x3A3A64};

    /**
     * Returns the car's paints shaded to pct, plus extra as a final variant when extra >= 0; car 1
     * at 100 with 0x505050 gives {PAINT[4], PAINT[3], 0x505050}, three variants with the locked
     * look last.
     */
    static int[] carCols(int car, int pct, int extra) {
        int k = CAR_COLORS[car].length;
        int[] c = new int[k + (extra < 0 ? 0 : 1)];
        for (int i = 0; i < k; i++) c[i] = shade(PAINT[CAR_COLORS[car][i]], pct);
        if (extra >= 0) c[k] = extra;
        return c;
    }

    static void sprites() {
        img(0, 240, 320, 0x1C2838);              // splash
        img(1, 240, 240, 0x2A4A6A, 0x22384E);    // title banner (v0), menu banner (v1)
        img(2, 240, 1, 0x707C88);                // separator line
        img(3, 240, 2, 0xC89A3C);                // selection bar edge
        // Track t gets banner 4 + t and a map 30 + t drawn in a darker shade of the same colour.
        for (int t = 0; t < 6; t++) {
            img(4 + t, 240, 64, TRACK_COL[t]);   // track banners
            img(30 + t, 100, 130, shade(TRACK_COL[t], 70)); // track maps
        }
        for (int c = 0; c < 4; c++) {            // race decor layers 10+4c .. 13+4c (cars 0-3)
            img(10 + 4 * c, 40, 6, carCols(c, 70, -1));  // body kit 1 (variant = paint)
            img(11 + 4 * c, 40, 8, carCols(c, 60, -1));  // body kit 2 (variant = paint)
            img(12 + 4 * c, 20, 8, RIMS);                // rims (variant = option-1)
            img(13 + 4 * c, 30, 6, RIMS);                // spoiler (variant = option-1)
        }
        img(29, 64, 32, 0xD89040, 0x8A98A8, 0x4A525C);   // menu widgets: normal, has options, none
        img(36, 240, 320, 0x34506A);             // backdrops
        img(37, 240, 320, 0x5A4660);
        // GROUPS supplies each garage car's layer ids; cars with only two ids get neither a rims
        // nor a spoiler image.
        for (int c = 0; c < 6; c++) {            // garage layers; body has k paints + locked look
            int[] g = GROUPS[c];
            img(g[0], 90, 32, carCols(c, 100, 0x505050));
            img(g[1], 60, 10, 0x303438);
            if (g.length > 2) img(g[2], 20, 8, RIMS);
            if (g.length > 3) img(g[3], 30, 6, RIMS);
            img(69 + c, 80, 48, carCols(c, 100, -1)); // in-race car, one variant per paint
        }
        img(55, 240, 64, 0xB07838);
        img(56, 240, 64, 0x3C8C9C);
        img(57, 96, 64, 0x7A6AA0);
        img(58, 240, 72, 0x5A7890);              // track scenery
        img(59, 240, 72, 0x6A6A5A);
        img(60, 240, 72, 0x8A6A58);
        img(61, 64, 48, 0xC8B450);               // track objects
        img(62, 64, 48, 0x50A0C8);
        img(63, 80, 48, 0x2A2A3A);               // police car
        img(64, 64, 48, 0x8C3C3C);
        img(65, 64, 48, 0x6C8C4C);
        img(66, 96, 64, 0x4C7C6C);
        img(67, 240, 48, 0x2C343C);              // HUD
        img(68, 240, 64, 0x8CC850);
        img(75, 96, 48, 0x7C6C5C);
        img(76, 40, 20, 0xE0B040);               // main menu badge
        // Slots 26-28 come from fonts(), so this check fails if fonts() has not run first.
        for (int i = 0; i < 77; i++) check(SPR[i] != null, "sprite " + i);
    }

    // ---------------------------------------------------------------- SHEET.pak
    static class Sh {
        final List<int[]> fr = new ArrayList<>();
        final List<int[]> an = new ArrayList<>();

        Sh f(int img, int x, int y, int w, int h, int dx, int dy) { return set(fr.size(), img, x, y, w, h, dx, dy); }

        /**
         * Extends or overwrites frame k. Indices skipped over stay null, and bytes() cannot write
         * a null frame, so every index up to the highest has to be set before bytes(). The bounds
         * check reads W/H, so sprites() and fonts() must already have run.
         */
        Sh set(int k, int img, int x, int y, int w, int h, int dx, int dy) {
            check(x >= 0 && y >= 0 && w > 0 && h > 0 && x + w <= W[img] && y + h <= H[img], "frame outside image " + img);
            while (fr.size() <= k) fr.add(null);
            fr.set(k, new int[] {img, x, y, w, h, dx, dy});
            return this;
        }

        /** Animations 0..n-1 that show their frame and hold it. */
        Sh holds(int n) { for (int k = an.size(); k < n; k++) an.add(new int[] {k, 0}); return this; }

        /** Help animation k: its own frame, then a block moving across; finishes after 1.6 s. */
        Sh help(int k) { holds(k); an.add(new int[] {k, 400, 44, 300, 45, 300, 46, 300, 47, 300}); return this; }

        /** Sprite frames 0..n-1 of image img: shrinking sizes up to 80x48, anchored at the bottom centre. */
        Sh race(int img, int n) {
            // Appends frames from the current count up to n - 1. The scale (14 - k % 12) / 14
            // repeats every 12 frames and is clamped to at least 4 px; for a 240x72 image, k = 0
            // gives 80x48, k = 5 gives 51x30, k = 11 gives 17x10 and k = 12 gives 80x48 again.
            for (int k = fr.size(); k < n; k++) {
                int w = Math.max(4, Math.min(80, W[img]) * (14 - k % 12) / 14), h = Math.max(4, Math.min(48, H[img]) * (14 - k % 12) / 14);
                f(img, 0, 0, w, h, -w / 2, -h);
            }
            return this;
        }

        /** Frames 44..47 used by help(): a 16x16 block at four positions around (120,233). */
        Sh movers(int img) {
            // race(img, 44) fills frames 0..43, then frames 44..47 sit at dx -60, -28, 4 and 36,
            // so the image has to be at least 16x16.
            race(img, 44);
            for (int i = 0; i < 4; i++) set(44 + i, img, 0, 0, 16, 16, -60 + 32 * i, 4);
            return this;
        }

        Sh centred(int k, int img, int w, int h) { return set(k, img, 0, 0, w, h, -w / 2, -h / 2); }

        /**
         * dx and dy pass through u16, which keeps the low 16 bits, so negative offsets come out as
         * two's-complement s16 (-60 becomes 0xFFC4); the step count a.length / 2 has to fit a u8.
         */
        byte[] bytes() {
            B b = new B().u16(fr.size());
            for (int[] f : fr) b.u8(f[0]).u16(f[1]).u16(f[2]).u16(f[3]).u16(f[4]).u16(f[5]).u16(f[6]);
            b.u16(an.size());
            for (int[] a : an) {
                b.u8(a.length / 2);
                for (int v : a) b.u16(v);
            }
            return b.toByteArray();
        }
    }

    /**
     * The array position is the sheet id. Within a sheet, later set or centred calls overwrite
     * frames that race or movers already made, so the order of the calls below matters.
     */
    static List<byte[]> sheets() {
        Sh[] s = new Sh[32];
        for (int i = 0; i < 32; i++) s[i] = new Sh();
        // One frame per glyph, so frame j of sheet f draws character 33 + j from atlas 26 + f.
        for (int f = 0; f < 3; f++) // glyph sheets: frame j = glyph j, drawn at the top-left
            for (int[] r : GLYPH[f]) s[f].f(26 + f, r[0], r[1], r[2], r[3], 0, 0);
        // 3: menu widgets (image 29) and track maps (30-35)
        s[3].f(29, 0, 0, 8, 12, -8, -6)          // 0 left arrow, ends at x
            .f(29, 8, 0, 8, 12, 0, -6)            // 1 right arrow / selection marker
            .f(29, 0, 12, 64, 20, 0, -20)         // 2 left soft-key plate, at (0,320)
            .f(29, 0, 12, 64, 20, -64, -20);      // 3 right soft-key plate, at (240,320)
        for (int p = 0; p < 8; p++) s[3].f(29, 16, 0, 18, 12, 0, 0); // 4-11 part icons at (11+30p,101)
        s[3].f(29, 40, 0, 8, 8, 0, 0).f(29, 40, 0, 8, 8, 0, 0)      // 12, 13 unused
            .f(29, 48, 0, 8, 8, 0, -4);                              // 14 "new" marker
        // dx -104 puts the right edge of each 100-wide map 4 px left of its anchor.
        for (int t = 0; t < 6; t++) s[3].f(30 + t, 0, 0, 100, 130, -104, 0); // 15-20 maps at (240,100)
        // 4: loading backdrops at (241,160), results backdrops at (120,117)
        s[4].f(36, 0, 0, 120, 188, -121, -94).f(37, 0, 0, 120, 188, -121, -94)
            .f(36, 0, 0, 240, 156, -120, -78).f(37, 0, 0, 240, 156, -120, -78);
        // 5-10: garage car layers (0 body, 1 plate, 2-4 body kit options, 5 spoiler, 6 rims)
        for (int c = 0; c < 6; c++) {
            int[] g = GROUPS[c];
            // Cars with no spoiler or rims image fall back to the plate image g[1], which at 60x10
            // is large enough for the 30x6 and 20x8 regions.
            int spoiler = g.length > 3 ? g[3] : g[1], rims = g.length > 2 ? g[2] : g[1];
            s[5 + c].f(g[0], 0, 0, 90, 32, 0, 0).f(g[1], 0, 0, 30, 10, 0, 0)
                .f(g[1], 0, 0, 60, 4, 15, 28).f(g[1], 0, 0, 60, 6, 15, 26).f(g[1], 0, 0, 60, 8, 15, 24)
                .f(spoiler, 0, 0, 30, 6, 58, -6).f(rims, 0, 0, 20, 8, 10, 24);
        }
        // 11: help (23-25) and race sprites; 11-14 countdown at (120,160)
        s[11].movers(55).centred(11, 55, 40, 40).centred(12, 55, 36, 36).centred(13, 55, 32, 32).centred(14, 55, 60, 30);
        for (int k = 23; k <= 25; k++) s[11].centred(k, 55, 80, 36).help(k);
        s[12].movers(56).centred(6, 56, 80, 36).help(6);
        s[13].movers(57);
        for (int k = 32; k <= 35; k++) s[13].centred(k, 57, 80, 36).help(k);
        // race(61, 8) makes frames 0..7, then frames 0..2 are replaced with fixed sizes.
        s[14].race(61, 8).set(0, 61, 0, 0, 48, 32, -24, -32).set(1, 61, 0, 0, 60, 44, -30, -44).set(2, 61, 0, 0, 24, 20, -12, -20);
        s[15].race(62, 8).set(0, 62, 0, 0, 48, 32, -24, -32).set(1, 62, 0, 0, 60, 44, -30, -44).set(2, 62, 0, 0, 24, 20, -12, -20);
        for (int i = 16; i <= 18; i++) s[i].race(61, 4); // unused
        s[19].race(63, 48);
        s[20].race(64, 48);
        s[21].race(65, 8);
        s[22].movers(66).centred(5, 66, 80, 36).help(5);
        // 23: HUD; bottom pieces drawn at (120,320), top pieces at (120,0); help 39-43 at (120,233)
        Sh hud = s[23].movers(56);
        for (int k = 0; k < 44; k++) hud.set(k, 67, 0, 0, 4, 4, -2, -4);
        hud.set(0, 67, 0, 0, 240, 30, -120, -30).set(1, 55, 0, 0, 240, 30, -120, -30) // bar, turbo bar
            .set(2, 56, 0, 0, 180, 14, -100, -14).set(3, 55, 0, 0, 19, 14, -120, -15) // empty nitro, flash
            .set(4, 68, 0, 0, 180, 14, -100, -14)                                     // full nitro
            .set(15, 56, 0, 0, 90, 12, 22, 18).set(16, 68, 0, 0, 90, 12, 22, 18)      // gauge empty/full
            .set(28, 56, 0, 0, 40, 4, -118, 24)                                        // no place yet
            .set(37, 56, 0, 0, 44, 16, -4, -16).set(38, 55, 0, 0, 240, 2, -120, -30); // key plate, overlay
        // Nitro level n is 2 + 2n pixels wide, from 2 at n = 0 to 18 at n = 8.
        for (int n = 0; n <= 8; n++) hud.set(5 + n, 68, 0, 0, 2 + 2 * n, 12, -120, -14); // nitro level
        // Racer bar n is 2 + 15n/9 pixels tall, and dy rises by the same amount, so its bottom
        // edge always stays at 20: for n = 9 that is 18 - 15 + 17.
        for (int n = 0; n <= 9; n++) hud.set(18 + n, 68, 0, 0, 14, 2 + 15 * n / 9, -60, 18 - 15 * n / 9); // racers
        // Place r is 40 - 4r pixels wide, from 40 down to 12.
        for (int r = 0; r < 8; r++) hud.set(29 + r, 68, 0, 0, 40 - 4 * r, 12, -118, 8);  // place 0-7
        // Animations 0..2 hold their frames; animation 3 shows frame 3 for 600 ms and then
        // finishes.
        hud.holds(3).an.add(new int[] {3, 600});
        for (int k = 39; k <= 43; k++) hud.centred(k, 67, 80, 36).help(k);
        s[24].race(68, 48).centred(11, 68, 40, 40).centred(12, 68, 36, 36).centred(13, 68, 32, 32).centred(14, 68, 60, 30);
        // race makes frames 0..35 for each car, then the five listed frames are replaced at the
        // full 80x48.
        for (int c = 0; c < 6; c++) { // in-race cars; the rivals' frames 6, 7, 30, 32 and 33 at the player's size
            s[25 + c].race(69 + c, 36);
            for (int k : new int[] {6, 7, 30, 32, 33}) s[25 + c].set(k, 69 + c, 0, 0, 80, 48, -40, -48);
        }
        s[31].race(75, 4).set(1, 75, 0, 0, 90, 32, 0, 0); // 1: results picture at (105,209)
        // Entries are written in sheet-id order 0..31.
        List<byte[]> out = new ArrayList<>();
        for (Sh x : s) out.add(x.bytes());
        return out;
    }

    // ---------------------------------------------------------------- CAR.pak
    // image, sheet, top km/h, cylinders, engine letter (0 V, 1 I, 2 L), hp, 0-100 in tenths, kg, grip
    static final int[][] CARS = {
        {69, 25, 190, 4, 1, 140, 89, 1150, 6}, {70, 26, 215, 6, 0, 210, 74, 1300, 8},
        {71, 27, 235, 6, 1, 260, 62, 1250, 9}, {72, 28, 250, 8, 0, 380, 54, 1550, 11},
        {73, 29, 280, 8, 0, 450, 46, 1450, 12}, {74, 30, 320, 12, 0, 620, 38, 1380, 14},
        {63, 19, 260, 8, 0, 400, 50, 1600, 11}}; // 6: the pursuing car
    /**
     * Row p gives the text index of each option of part p; part 0 is paint, whose names come from
     * 142 plus the PAINT index.
     */
    static final int[][] PART_NAMES = {null, {150, 151, 152}, {150, 153, 154, 155}, {150, 156, 157, 158},
        {150, 159, 160, 161}, {150, 162, 163, 164}, {150, 165, 166, 167}, {150, 168, 169, 170}};
    /**
     * Row p - 4 serves part p: column 0 is the effect kind and columns 1..3 the percentage for
     * options 1..3.
     */
    static final int[][] PERF = {{0, 8, 16, 25}, {1, 4, 8, 12}, {3, 5, 10, 15}, {4, 10, 20, 30}}; // kind, % per option

    /**
     * Each entry is a fixed 223-byte body, made up of 2 + 5 + 6 + 10 + 7 bytes, 8 * 4 * 6 = 192
     * option bytes and the paint count byte, followed by 3 bytes per paint; the check at the end
     * enforces that layout.
     */
    static List<byte[]> cars() {
        List<byte[]> out = new ArrayList<>();
        for (int c = 0; c < 7; c++) {
            int[] d = CARS[c];
            int top = d[2], k = CAR_COLORS[c].length;
            B b = new B().u8(d[0]).u8(d[1]);
            for (int a : new int[] {0, d[8], 2, 2, 1}) b.u8(a);             // angles (s8, << 8)
            // For top 190 this writes 23, 190, 38, 61, 80 (integer division throughout).
            b.u8(top / 8).u16(top).u8(top * 40 / 200).u8(top * 65 / 200).u8(top * 85 / 200); // speeds
            // Weight goes in hundreds of kg, so 1150 becomes 11.
            for (int v : new int[] {50, 50, d[7] / 100, d[7] / 100, 100, 30, 30, 10, 10, 10}) b.u8(v); // stats
            // Packs cylinders into bits 12-15, the engine letter into bits 10-11 and hp into bits
            // 0-9; car 0 gives 4 << 12 | 1 << 10 | 140 = 17548.
            b.u16(top).u16(d[3] << 12 | d[4] << 10 | d[5]).u8(d[6]).u16(d[7]);   // shown in the garage
            for (int p = 0; p < 8; p++)
                for (int o = 0; o < 4; o++) {
                    // Part 0 has one option per paint. The pursuing car (c = 6) gets nothing else.
                    // Parts 4-7 exist for every player car, part 1 options 0-2 only for cars 0-3,
                    // part 2 for cars 0 and 2, and part 3 for cars 0, 2 and 3.
                    boolean has = p == 0 ? o < k : c < 6 && (p >= 4 || p == 1 && c < 4 && o < 3
                            || p == 2 && (c == 0 || c == 2) || p == 3 && c != 1 && c < 4);
                    // A missing option is written as name 65535, price 65535, effect 0.
                    if (!has) { b.u16(65535).u16(65535).u16(0); continue; }
                    int name = p == 0 ? 142 + CAR_COLORS[c][o] : PART_NAMES[p][o];
                    // Option 0 is free; parts 0-3 cost (2 + c) times 2, 5 or 10, and parts 4-7
                    // cost (1 + c) times 5, 15 or 40, so car 2 part 5 option 3 costs 120.
                    int price = o == 0 ? 0 : p < 4 ? (2 + c) * (o == 1 ? 2 : o == 2 ? 5 : 10) : (1 + c) * (o == 1 ? 5 : o == 2 ? 15 : 40);
                    // The kind goes in bits 13 and up and the percentage in the low bits; part 6
                    // option 2 gives 3 << 13 | 10 = 24586.
                    int effect = p < 4 || o == 0 ? 0 : PERF[p - 4][0] << 13 | PERF[p - 4][o];
                    b.u16(name).u16(price).u16(effect);
                }
            b.u8(k);
            for (int i = 0; i < k; i++) b.rgb(PAINT[CAR_COLORS[c][i]]);
            check(b.size() == 223 + 3 * k, "car size");
            out.add(b.toByteArray());
        }
        return out;
    }

    // ---------------------------------------------------------------- TRACK.pak
    // scenery image, ROAD entry, lanes, tile sheet, seed, curve strength, hill height, segments,
    // sky, grass, haze
    static final int[][] TRACKS = {
        {58, 0, 4, 14, 7, 5, 3, 160, 0x78A8D8, 0x4C8C3C, 0xB8C8D8},
        {59, 2, 3, 15, 11, 8, 2, 176, 0x8898B0, 0x6C7C5C, 0xA8B0B8},
        {60, 0, 4, 14, 13, 6, 7, 192, 0xD8A878, 0xA87848, 0xE0C8A8},
        {58, 2, 3, 15, 17, 3, 1, 208, 0x98B8D8, 0x7C9C5C, 0xC8D0D8},
        {59, 0, 4, 14, 19, 4, 4, 224, 0x68A8E8, 0xC8B888, 0xB8D8F0},
        {60, 2, 3, 15, 23, 7, 3, 240, 0x283050, 0x283828, 0x404860}};

    static List<byte[]> tracks() {
        List<byte[]> out = new ArrayList<>();
        for (int[] t : TRACKS) {
            int lanes = t[2], sheet = t[3], tile = sheet + 47, n = t[7], sky = t[8], grass = t[9], haze = t[10];
            int dark = shade(grass, 75);
            // Seeding with the track's value makes every run produce the same layout.
            Random r = new Random(t[4]);
            int[] curve = new int[n], hill = new int[n], flag = new int[n], word = new int[n];
            // The first 12 and last 8 segments stay straight. Each section is 10-23 segments long
            // and, one time in three, straight; otherwise its strength c is ±1..t[5]. The sine
            // eases it in and out: with len 10 and c 5, j = 0 gives 1 and j = 4 gives 5. The last
            // section is cut off at n - 8.
            for (int i = 12; i < n - 8; ) { // sections of 10-23 segments, eased in and out
                int len = 10 + r.nextInt(14), c = r.nextInt(3) == 0 ? 0 : (r.nextBoolean() ? 1 : -1) * (1 + r.nextInt(t[5]));
                for (int j = 0; j < len && i < n - 8; j++, i++) curve[i] = (int) Math.round(c * Math.sin(Math.PI * (j + .5) / len));
            }
            // Three full sine waves of hills per lap, with amplitude t[6].
            for (int i = 0; i < n; i++) hill[i] = (int) Math.round(t[6] * Math.sin(2 * Math.PI * 3 * i / n));
            word[3] = 0x1000;                   // gate over the start
            word[n / 2 + 5] = 0x7000;           // speed trap (lap 2)
            // Compared by reference, so this matches only the second row of TRACKS itself.
            if (t == TRACKS[1]) {               // a narrow bridge on track 1
                for (int i = 90; i < 102; i++) flag[i] = 0x10;
                word[90] = 0x1001;
            }
            List<int[]> obs = new ArrayList<>();
            // Obstacles are placed every 6-13 segments from segment 20 up to n - 5, skipping
            // segments that already have a word or flag. The word's low bits hold the obstacle's
            // index, and each obstacle is kind 0 with a 60% chance, otherwise kind 1 or 2, in a
            // random lane.
            for (int i = 20; i < n - 4; i += 6 + r.nextInt(8))
                if (word[i] == 0 && flag[i] == 0) {
                    word[i] = 0x6000 | obs.size();
                    obs.add(new int[] {r.nextInt(10) < 6 ? 0 : 1 + r.nextInt(2), r.nextInt(lanes)});
                }
            B b = new B().u8(t[0]).rgb(sky).rgb(grass).rgb(haze).rgb(dark).u16(8000) // gates' fade start
                .u8(t[1]).u8(t[1] + 1).u16(1000).u16(80).u16(65535); // strips: divisor, fadeEnd, fadeStart
            for (int i = 0; i < 9; i++) b.u8(0);
            b.u16(1000).u16(3).u16(0).rgb(grass).rgb(dark)           // road half width, (laps?), -
                .u8(0x80 | lanes).u8((1 << lanes) - 1).rgb(dark).u16(n);
            // Curve and hill go out as two's-complement bytes, so -3 becomes 0xFD.
            for (int i = 0; i < n; i++) b.u8(curve[i] & 255).u8(hill[i] & 255).u8(flag[i]);
            b.rgb(sky).rgb(grass).rgb(haze).rgb(0xF0F0F0).rgb(0xA0A0A0); // sky, ground, its fade at the horizon, speed lines
            b.u16(1200).u16(1500).u16(150);                           // gate opening height, top, side width (1/1000)
            for (int i = 0; i < 5; i++) b.u16(0);                     // ..., M = 0 colour zones
            b.u16(3);                                                 // object types
            int[][] types = {{0, 1, 0, 45}, {1, 0, 1, 0}, {2, 4, 2, 72}}; // frame, behaviour, kind, speed (km/h)
            // The third type is told apart by reference and gets 30 in place of 60.
            for (int[] objectType : types) b.u8(sheet).u8(tile).u8(objectType[0]).u8(sheet).u8(tile).u8(objectType[1])
                .u16(objectType[2]).u16(objectType == types[2] ? 30 : 60).u16(objectType[3]).u8(0).u8(0);
            b.u16(0).u16(obs.size());                                 // no props; obstacles
            for (int[] o : obs) b.u8(o[0]).u16(o[1]);
            for (int w : word) b.u16(w);
            b.u8(5);                                                  // rival rows
            for (int i = 0; i < 5; i++) b.u8(88 + 2 * i).u16(0).u8(200 + 10 * i).u8(100).u16(150);
            out.add(b.toByteArray());
        }
        return out;
    }

    // ---------------------------------------------------------------- ROAD.pak: 8-bit colour-mapped TGA
    /** Left half of the road (mirrored by the game): kerb, edge line, asphalt, lane marks. */
    static byte[] road(int lanes, int alt) {
        // Pixels 0-9 are kerb (palette index alt), 10-11 the edge line (index 4) and the rest
        // asphalt (index 2 + alt). Only alt 0 gets lane marks, at 36-37 and 62-63 for 4 lanes or
        // 45-46 for 3, so the alt 0 and alt 1 strips differ in kerb colour, asphalt shade and
        // marks.
        int w = 64;
        int[] pal = {0xB03028, 0xE8E8E8, 0x505458, 0x5A5E62, 0xD8D8D0};
        byte[] px = new byte[w];
        for (int x = 0; x < w; x++) px[x] = (byte) (x < 10 ? alt : x < 12 ? 4 : 2 + alt);
        if (alt == 0) for (int x : lanes == 4 ? new int[] {36, 37, 62, 63} : new int[] {45, 46}) px[x] = 4;
        // A TGA header: no ID field, a colour map present, image type 1 (uncompressed
        // colour-mapped), a map of pal.length 24-bit entries starting at 0, origin 0,0, a w x 1
        // image of 8-bit pixels, and descriptor 0x20 for a top-left origin.
        B b = new B().u8(0).u8(1).u8(1).u16(0).u16(pal.length).u8(24).u16(0).u16(0).u16(w).u16(1).u8(8).u8(0x20);
        // TGA stores palette entries blue, green, red.
        for (int c : pal) b.u8(c).u8(c >> 8).u8(c >> 16);
        return b.put(px).toByteArray();
    }

    // ---------------------------------------------------------------- all_sounds.mid
    // Each sound: voices "program@channel note/ms ...", '-' is a rest; channel 9 is percussion.
    static final String[] SOUNDS = {
        /* 0 menu music */ "81@0 " + "A4/200 C5/200 E5/200 A5/200 G5/400 E5/400 F5/200 E5/200 D5/200 C5/200 D5/800 "
            + "C5/200 E5/200 G5/200 C6/200 B5/400 G5/400 A5/200 G5/200 E5/200 D5/200 E5/800 ".repeat(2)
            + "|38@1 " + "A2/400 A2/400 A2/400 A2/400 F2/400 F2/400 F2/400 F2/400 C3/400 C3/400 C3/400 C3/400 G2/400 G2/400 G2/400 G2/400 ".repeat(2)
            + "|0@9 " + "C2/400 F#2/400 D2/400 F#2/400 ".repeat(8),
        /* 1 garage music */ "4@2 " + "C4/300 E4/300 G4/300 E4/300 A3/300 C4/300 E4/300 C4/300 F3/300 A3/300 C4/300 A3/300 G3/300 B3/300 D4/300 B3/300 ".repeat(2)
            + "|33@3 " + "C3/1200 A2/1200 F2/1200 G2/1200 ".repeat(2),
        /* 2 unlock */ "10@4 C5/120 E5/120 G5/120 C6/240 G5/120 C6/600",
        /* 3 click */ "0@9 F#2/60",
        /* 4 confirm */ "80@5 E6/60 A6/100",
        /* 5 race lost */ "57@6 G4/300 F#4/300 F4/300 E4/900",
        /* 6 race won */ "56@7 C5/150 C5/150 C5/150 E5/450 G5/150 E5/150 G5/900",
        /* 7 countdown */ "80@5 A4/250 -/850 A4/250 -/850 A4/250 -/850 A5/600",
        /* 8 crash */ "0@9 C#3/700|0@9 C2/150 A2/150",
        /* 9 hit */ "0@9 D2/150",
        /* 10 nitro */ "81@0 C4/60 E4/60 G4/60 C5/60 E5/60 G5/60 C6/300",
        /* 11 siren */ "80@5 " + "E5/250 B4/250 ".repeat(3),
        /* 12 pickup */ "9@4 C6/80 G6/160",
        /* 13 lap */ "80@5 C5/150 G5/300",
        /* 14 alert */ "80@5 A5/120 -/80 A5/120",
        /* 15 skid */ "81@0 B6/350",
        /* 16 horn */ "61@6 E4/300 -/80 E4/500",
        /* 17 speed trap */ "0@9 D#5/120 D#5/120",
        /* 18 arrest */ "80@5 " + "B5/300 E5/300 ".repeat(3),
        /* 19 silence */ "0@0 -/2000"};

    /**
     * The string's index gives semitones above C, and octave o adds 12 * (o + 1): A4 gives 9 + 60
     * = 69 and F#2 gives 6 + 36 = 42. Only an uppercase letter with an optional '#' is understood,
     * and the octave may have more than one digit.
     */
    static int note(String s) {
        int n = "C D EF G A B".indexOf(s.charAt(0)), i = 1;
        if (s.charAt(1) == '#') { n++; i++; }
        return 12 * (Integer.parseInt(s.substring(i)) + 1) + n;
    }

    static void sounds() throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 500); // 120 bpm: one tick is one millisecond
        Track tr = seq.createTrack();
        // Meta type 0x51 is the MIDI tempo event, placed at tick 0 before any note.
        tr.add(new MidiEvent(new MetaMessage(0x51, new byte[] {7, (byte) 0xA1, 0x20}, 3), 0));
        long[] times = new long[20], lengths = new long[20];
        int start = 0;
        for (int k = 0; k < 20; k++) {
            int len = 0;
            // All '|'-separated voices start at the same tick start, so they sound together, and
            // the sound's length is that of its longest voice.
            for (String voice : SOUNDS[k].split("\\|")) {
                String[] tok = voice.trim().split("\\s+");
                int prog = Integer.parseInt(tok[0].split("@")[0]), ch = Integer.parseInt(tok[0].split("@")[1]);
                tr.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, ch, prog, 0), start));
                // Notes begin 10 ticks after the program change, and those 10 ticks count toward
                // the sound's length.
                int t = start + 10;
                for (int i = 1; i < tok.length; i++) {
                    int d = Integer.parseInt(tok[i].split("/")[1]);
                    if (!tok[i].startsWith("-")) {
                        int n = note(tok[i].split("/")[0]);
                        tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, ch, n, ch == 9 ? 90 : 100), t));
                        // Note-off comes at 90% of the note's slot: a 200 ms note is released
                        // after 180 ms.
                        tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, ch, n, 0), t + d * 9 / 10));
                    }
                    t += d;
                }
                len = Math.max(len, t - start);
            }
            // Times are stored in microseconds, since one tick is one millisecond.
            times[k] = start * 1000L;
            lengths[k] = len;
            // Rounds the next start down to a multiple of 100 after adding 499; starting at 0 with
            // length 2410 gives 2900, a 490 ms gap, and the gap is never under 400 ms.
            start = (start + len + 499) / 100 * 100; // at least 400 ms of silence between sounds
        }
        // A rest writes no events, so this event at the end of sound 19 is what makes the file
        // last through that sound's 2 s of silence.
        tr.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 7, 100), (times[19] / 1000) + lengths[19]));
        MidiSystem.write(seq, 0, new File(OUT + "all_sounds.mid"));
        String txt = "// Generated by tools/DataGen.java for src/main/resources/all_sounds.mid.\n"
            + "// Sound k starts at trackTimes[k] microseconds (Player.setMediaTime) and lasts\n"
            + "// trackLengths[k] milliseconds (<= 300 ms counts as short). 19 is silence.\n"
            + "// 0 menu music, 1 garage music, 2 unlock, 3 click, 4 confirm, 5 race lost, 6 race won,\n"
            + "// 7 countdown, 8 crash, 9 hit, 10 nitro, 11 siren, 12 pickup, 13 lap, 14 alert, 15 skid,\n"
            + "// 16 horn, 17 speed trap, 18 arrest, 19 silence.\n"
            + "long[] trackTimes = {" + join(times, "L") + "};\n"
            + "long[] trackLengths = {" + join(lengths, "L") + "};\n";
        Files.writeString(Paths.get(SRC + "sounds.txt"), txt);
        System.out.print(txt);
    }

    static String join(long[] v, String suffix) {
        StringBuilder s = new StringBuilder();
        // Values come out comma-separated with the suffix on each, e.g. "0L, 2900L".
        for (long x : v) s.append(s.length() == 0 ? "" : ", ").append(x).append(suffix);
        return s.toString();
    }
}
