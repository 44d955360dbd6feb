/*
 * Provides shared helpers for a MIDP game: a bitmap font, tile-map levels, a keyed text table and
 * saved records. Font drawing maps characters to frame indices with charToIndex and spaces them
 * using the widths that initGlyphWidths stores in charWidths. Frames are blitted through
 * drawClipped, and wrapText and measureText use the same widths. loadLevel reads an atlas and
 * three tile layers into a SceneBuffer, which drawScene renders off-screen and reuses while the
 * view stays inside it. canvas must be set before loadLevel, loadTextResource must run before
 * getText, and the record methods open the store on first use and share the player fields.
 */
package obtevio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils {

    /**
     * Fills charWidths with one advance width per character of the given string, taken from that
     * character's glyph rectangle. drawText, wrapText and measureText look widths up by position
     * in GameCanvas.charset, so the string passed here must list the same characters in the same
     * order.
     */
    public final void initGlyphWidths(String digits, Rect[] imageRects) {
        charWidths = new int[digits.length()];

        for (int i = 0; i < digits.length(); ++i) {
            char ch = digits.charAt(i);
            // A character with no glyph gets the width of the '0' glyph, so every slot holds a
            // width.
            if (charToIndex(ch) < 0) ch = '0';
            charWidths[i] = imageRects[charToIndex(ch)].width;
        }

    }

    /**
     * Draws the view whose top-left is (cameraX, cameraY) at (screenX, screenY) on g. The three
     * layers are rendered into sb.buffer and copied out with drawClipped, and rendering repeats
     * only when the view leaves the area the buffer holds.
     */
    public final void drawScene(SceneBuffer sb, int cameraX, int cameraY, int screenX, int screenY,
            int viewWidth, int viewHeight, Graphics g) {

        // Fast path: the buffer already covers the whole view, so only the copy is needed.
        if (sb.buffer != null &&
                sb.originX <= cameraX &&
                sb.originX + sb.BUF_W >= cameraX + viewWidth &&
                sb.originY <= cameraY &&
                sb.originY + sb.BUF_H >= cameraY + viewHeight) {


            drawClipped(g, sb.buffer,
                    screenX, screenY,
                    cameraX - sb.originX, cameraY - sb.originY,
                    viewWidth, viewHeight);

            return;
        }


        // The buffer image and its Graphics are made once and kept in sb for every later redraw.
        if (sb.buffer == null) {
            sb.buffer = Image.createImage(sb.BUF_W, sb.BUF_H);
            sb.bufferGraphics = sb.buffer.getGraphics();
        }

        final Image atlas = sb.atlas;
        final int LAYER_A_LEN = sb.layerA.length;
        final int LAYER_B_LEN = sb.layerB.length;
        final int LAYER_C_LEN = sb.layerC.length;

        // Shift binds looser than minus, so the spare width is halved. With BUF_W 240 and
        // viewWidth 176, the buffer starts 32 pixels left of the camera and the view is centred
        // horizontally.
        sb.originX = cameraX - (sb.BUF_W - viewWidth >> 1);
        // All spare height goes above the view, so the view sits at the buffer's bottom edge. By
        // the test above, the buffer is then reused while the camera moves up, but any downward
        // move forces a redraw.
        sb.originY = cameraY - (sb.BUF_H - viewHeight);

        Graphics gc = sb.bufferGraphics;


        int relX = cameraX - (sb.BUF_W - viewWidth >> 1);
        int relY = sb.originY;

        // Clear the whole buffer to black so that areas with no tile lose the pixels of the
        // previous position.
        gc.setClip(0, 0, sb.BUF_W, sb.BUF_H);
        gc.setColor(0, 0, 0);
        gc.fillRect(0, 0, sb.BUF_W, sb.BUF_H);

        Rect img = null;


        for (int i = 0; i < LAYER_A_LEN; i += 3) {

            // Each entry is three bytes: horizontal tile, vertical tile and frame id. row carries
            // the horizontal pixel position and col the vertical one.
            int row = sb.layerA[i];
            int col = sb.layerA[i + 1];
            // Bytes are signed, so adding 256 reads them as 0..255; for example, -56 becomes 200.
            if (row < 0) row += 256;
            if (col < 0) col += 256;
            // The id stays signed, so it must lie in 0..127 and within sb.rects.
            byte id = sb.layerA[i + 2];
            // Shifting by 3 puts tiles on an 8-pixel grid: tile 200 starts at pixel 1600 before
            // the buffer origin is subtracted.
            row <<= 3;
            col <<= 3;
            row -= relX;
            col -= relY;

            // A piece is drawn only when its position is above -70 and before the buffer's right
            // and bottom edges, its frame exists, and the frame reaches into the buffer.
            if (row > -70 && row < sb.BUF_W &&
                    col > -70 && col < sb.BUF_H &&
                    (img = sb.rects[id]) != null &&
                    col + img.height > 0 &&
                    row + img.width > 0) { // autocull

                int h = img.height;
                int w = img.width;
                int cury = col;
                int curx = row;

                // Clamp the clip to the buffer: a 16-wide frame at row -5 gets clip x 0 and width
                // 11. The next two tests trim any right and bottom overhang.
                if (row < 0) {
                    w += curx;
                    curx = 0;
                }
                if (cury < 0) {
                    h += cury;
                    cury = 0;
                }

                if (h + cury >= sb.BUF_H) h = sb.BUF_H - cury;
                if (w + curx >= sb.BUF_W) w = sb.BUF_W - curx;
                gc.setClip(curx, cury, w, h);

                // The whole atlas is drawn shifted so that the frame's source corner (offsetX,
                // offsetY) lands on (row, col), and the clip limits output to that one frame.
                gc.drawImage(atlas,
                        row - img.offsetX, col - img.offsetY, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Layer B uses the same placement, culling and clipping and is painted over layer A.
        for (int i = 0; i < LAYER_B_LEN; i += 3) {

            int row = sb.layerB[i];
            int col = sb.layerB[i + 1];
            if (row < 0) row += 256;
            if (col < 0) col += 256;
            byte id = sb.layerB[i + 2];
            row <<= 3;
            col <<= 3;
            row -= relX;
            col -= relY;

            if (row > -70 && row < sb.BUF_W &&
                    col > -70 && col < sb.BUF_H &&
                    (img = sb.rects[id]) != null &&
                    col + img.height > 0 &&
                    row + img.width > 0) {

                int h = img.height;
                int w = img.width;
                int cury = col;
                int curx = row;
                if (row < 0) {
                    w += curx;
                    curx = 0;
                }
                if (cury < 0) {
                    h += cury;
                    cury = 0;
                }

                if (h + cury >= sb.BUF_H) h = sb.BUF_H - cury;
                if (w + curx >= sb.BUF_W) w = sb.BUF_W - curx;
                gc.setClip(curx, cury, w, h);

                gc.drawImage(atlas,
                        row - img.offsetX, col - img.offsetY, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Layer C is painted last, so it covers both earlier layers.
        for (int i = 0; i < LAYER_C_LEN; i += 3) {

            int row = sb.layerC[i];
            int col = sb.layerC[i + 1];
            if (row < 0) row += 256;
            if (col < 0) col += 256;
            byte id = sb.layerC[i + 2];

            row <<= 3;
            col <<= 3;
            row -= relX;
            col -= relY;

            if (row > -70 && row < sb.BUF_W &&
                    col > -70 && col < sb.BUF_H &&
                    (img = sb.rects[id]) != null &&
                    col + img.height > 0 &&
                    row + img.width > 0) {

                int h = img.height;
                int w = img.width;
                int cury = col;
                int curx = row;
                if (row < 0) {
                    w += curx;
                    curx = 0;
                }
                if (cury < 0) {
                    h += cury;
                    cury = 0;
                }

                if (h + cury >= sb.BUF_H) h = sb.BUF_H - cury;
                if (w + curx >= sb.BUF_W) w = sb.BUF_W - curx;
                gc.setClip(curx, cury, w, h);

                gc.drawImage(atlas,
                        row - img.offsetX, col - img.offsetY,
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // Copy the rebuilt buffer out with the same offsets as the fast path.
        if (sb.buffer != null) drawClipped(g, sb.buffer,
                screenX, screenY,
                cameraX - sb.originX, cameraY - sb.originY,
                viewWidth, viewHeight);
    }

    /**
     * Draws the clipW by clipH region of img that starts at source (clipX, clipY), with its corner
     * at screen (x, y), by clipping g and drawing the whole image shifted. Nothing is drawn when
     * the clip becomes empty or starts past the right edge or at row 176 or below.
     */
    public static final void drawClipped(Graphics g, Image img, int x, int y, int clipX, int clipY, int clipW, int clipH) {

        int sx = x;
        int sy = y;
        // Parts left of or above the screen are cut from the clip while sx and sy keep the true
        // position. x -10 with clipW 30 leaves a 20-wide clip at x 0, which shows source columns
        // from clipX + 10 on.
        if (x < 0) {
            if ((clipW += x) <= 0) return;
            x = 0;
        }
        if (y < 0) {
            if ((clipH += y) <= 0) return;
            y = 0;
        }

        // Trim the clip so it ends within GameCanvas.clipHeight rows and GameCanvas.screenWidth
        // columns.
        if (clipH + y >= GameCanvas.clipHeight) clipH = GameCanvas.clipHeight - y;
        if (clipW + x >= GameCanvas.screenWidth) clipW = GameCanvas.screenWidth - x;


        if (x >= GameCanvas.screenWidth) return; // культим вне видимой области
        if (y >= 176) return;

        g.setClip(x, y, clipW, clipH);

        g.drawImage(img, sx - clipX, sy - clipY,
                Graphics.LEFT | Graphics.TOP);

        // Restore a full-width clip of 176 rows so that later drawing on g is not limited to this
        // region.
        g.setClip(0, 0, GameCanvas.screenWidth, 176);

        return;
    }

    /**
     * Copies the rectangles registered in canvas.frameTables under path into glyphs, each at its
     * Integer key; every key must be a valid index of glyphs.
     */
    public final void loadGlyphs(String path, Rect[] glyphs) {

        Hashtable ht = (Hashtable) canvas.frameTables.get(path);
        Enumeration en = ht.keys();

        Integer key;

        while (en.hasMoreElements())
            glyphs[(key = (Integer) en.nextElement()).intValue()] =
                    (Rect) ht.get(key);

        return;
    }

    /**
     * Reads four bytes as a little-endian int: readInt assembles them big-endian and the result
     * swaps them back. For example, bytes 05 00 00 00 give readInt 0x05000000 and a result of 5.
     */
    public final int readIntLE(DataInputStream dis)
            throws IOException {
        int i = dis.readInt();
        // Masking after i >> 24 drops the sign bits that the arithmetic shift copies in.
        return (i & 0xFF) << 24 | (i >> 8 & 0xFF) << 16 | (i >> 16 & 0xFF) << 8 | i >> 24 & 0xFF;
    }

    /**
     * Loads a level resource into sb: a header, the atlas with its frame rectangles, and three
     * layers, each stored as a little-endian byte count followed by that many bytes.
     */
    public final void loadLevel(String resPath, SceneBuffer sb) {
        try {
            // An origin of -1000 makes drawScene's reuse test fail unless the view lies within the
            // buffer from that point, so the buffer is redrawn for the new level.
            sb.originX = -1000;
            sb.originY = -1000;

            DataInputStream ds;
            String imgPath;
            ds = new DataInputStream(canvas.getClass().getResourceAsStream(resPath));

            // Skip one header byte and two length-prefixed strings; the third string names the
            // image file.
            ds.readByte();
            readString(ds);
            readString(ds);
            imgPath = readString(ds);
            // The last four characters become .png and a slash is prefixed, so tiles.bmp becomes
            // /tiles.png. The same path is the key into canvas.frameTables.
            imgPath = "/" + imgPath.substring(0, imgPath.length() - 4) + ".png";
            sb.atlas = canvas.loadImage(imgPath);
            // Layer frame ids index this 136-entry table.
            sb.rects = new Rect[136];
            loadGlyphs(imgPath, sb.rects);

            // drawScene reads each layer in triples, so each length must be a multiple of three.
            int len = readIntLE(ds);
            sb.layerA = new byte[len];

            for (int i = 0; i != len; i++) sb.layerA[i] = ds.readByte();

            len = readIntLE(ds);
            sb.layerB = new byte[len];

            for (int i = 0; i != len; i++) sb.layerB[i] = ds.readByte();

            len = readIntLE(ds);
            sb.layerC = new byte[len];

            for (int i = 0; i != len; i++) sb.layerC[i] = ds.readByte();

            ds.close();
        } catch (IOException ex) {
            // Read failures are only printed, and sb keeps whatever was loaded before the failure.
            System.err.println(ex.toString());
        }
    }

    /**
     * Reads a little-endian length, then that many bytes, decoded with the platform's default
     * charset.
     */
    public final String readString(DataInputStream is) throws IOException {
        int i;
        byte[] ab = new byte[i = readIntLE(is)];
        for (int j = 0; j != i; j++) ab[j] = is.readByte();

        return new String(ab);
    }

    /**
     * Draws text in one row from (x, y) with the frames of group textGroupID, advancing by each
     * character's width plus a 1-pixel gap. With widths 5 and 4 starting at x 10, the second glyph
     * lands at 16 and the next at 21. Nothing is drawn until initGlyphWidths has run.
     */
    public final void drawText(Graphics g, int textGroupID, int x, int y, String text) {
        if (null == charWidths) return;
        if (text.length() <= 0) return;
        int yi = y;
        int glyph;
        char ch = text.charAt(0);

        for (int i = 0; i != text.length(); ++i) {
            ch = text.charAt(i);

            // Newlines are skipped without moving the pen, so text after one continues on the same
            // row.
            if ('\n' == ch) {
                continue;
            }

            glyph = charToIndex(ch);
            // A character with no glyph draws nothing but still advances, so it must be in
            // GameCanvas.charset. A space there advances by the '0' width that initGlyphWidths
            // gave it.
            if (glyph != -1) drawTile(g, glyph, x, yi, textGroupID);
            x = x + charWidths[GameCanvas.charset.indexOf(ch)] + 1;
        }
    }

    /**
     * Splits text into trimmed lines no wider than maxWidth, measured as drawText spaces them, and
     * returns null for empty text. Every character except newline must be in GameCanvas.charset.
     * Words move whole to the next line, and a newline ends a line, so two in a row give an empty
     * line.
     */
    public static final String[] wrapText(String text, int maxWidth) {

        int lineWidth = 0;
        boolean cont;
        StringBuffer sb = new StringBuffer();
        StringBuffer wb = new StringBuffer();
        Vector vect = new Vector();
        int textLen = text.length();
        int cur = 0;
        int k = 0;
        int pix = 0;
        if (0 == textLen) return null;

        while (k != textLen) {
            cont = false;
            pix = 0;
            lineWidth = 0;
            // cur marks the end of the text this line has accepted, so the scan can rewind there.
            cur = k;
            sb.delete(0, sb.toString().length());

            while (!cont && k != textLen) {
                pix = 0;
                wb.delete(0, wb.toString().length());

                // Read one run, either a word up to a space or newline or a run of spaces, and
                // total its width in pix.
                if (text.charAt(k) != ' ')
                    while (k != textLen && text.charAt(k) != ' ' && text.charAt(k) != '\n') {
                        wb.append(text.charAt(k));
                        pix += charWidths[(GameCanvas.charset.indexOf(text.charAt(k)))] + 1;
                        ++k;
                    }
                else
                    while (k != textLen && text.charAt(k) == ' ') {
                        wb.append(' ');
                        pix += charWidths[GameCanvas.charset.indexOf(text.charAt(k))] + 1;
                        ++k;
                    }

                // For example, with maxWidth 20 and 5-pixel characters, "ab" gives 10 and the
                // space 15. "cd" would reach 25, so the line ends as "ab" and "cd" starts the
                // next.
                if ((lineWidth + pix) <= maxWidth) {
                    // Spaces at the start of a line are dropped, which also removes those carried
                    // over after a wrap; anything else is appended and cur moves past it.
                    if (sb.toString().length() != 0 ||
                            wb.length() == 0 || wb.charAt(0) != ' '
                            ) {
                        sb.append(wb);
                        lineWidth += pix;
                        cur = k;
                    }
                    // A newline right after the run is consumed and ends the line.
                    if (k != textLen && text.charAt(k) == '\n') {
                        ++k;
                        cont = true;
                    }

                } else
                    if (sb.toString().length() == 0 && pix > maxWidth) {
                        sb.append(wb.toString());
                        cont = true;
                    } else {
                        // Otherwise the run waits for the next line, and k rewinds to cur.
                        cont = true;
                        k = cur;
                    }
            }
            vect.addElement(sb.toString().trim());
        }

        String[] result = new String[vect.size()];

        for (int i = 0; i < vect.size(); ++i) {
            result[i] = (String) vect.elementAt(i);
        }

        return result;
    }

    /**
     * Sums width plus 1 for each character found in GameCanvas.charset, so "ab" with widths 5 and
     * 4 gives 11; other characters add nothing.
     */
    static final int measureText(String text) {
        int pix = 0;

        for (int i = text.length() - 1; i >= 0; --i) {
            int charID = GameCanvas.charset.indexOf(text.charAt(i));
            if (charID >= 0) pix += charWidths[charID] + 1;
        }

        return pix;
    }

    // Returns the glyph index of a character, or -1 if the font has no glyph for it
    public static final int charToIndex(char ch) {
        // Upper and lower case share one glyph, so case is lost when drawing.
        if (ch == 'а' || ch == 'А')
            return 0;
        if (ch == 'б' || ch == 'Б')
            return 1;
        if (ch == 'в' || ch == 'В')
            return 2;
        if (ch == 'г' || ch == 'Г')
            return 3;
        if (ch == 'д' || ch == 'Д')
            return 4;
        if (ch == 'е' || ch == 'Е')
            return 5;
        if (ch == 'ж' || ch == 'Ж')
            return 6;
        if (ch == 'з' || ch == 'З')
            return 7;
        if (ch == 'и' || ch == 'И' || ch == 'й' || ch == 'Й')
            return 8;
        if (ch == 'к' || ch == 'К')
            return 9;
        if (ch == 'л' || ch == 'Л')
            return 10;
        if (ch == 'м' || ch == 'М')
            return 11;
        if (ch == 'н' || ch == 'Н')
            return 12;
        if (ch == 'о' || ch == 'О')
            return 13;
        if (ch == 'п' || ch == 'П')
            return 14;
        if (ch == 'р' || ch == 'Р')
            return 15;
        if (ch == 'с' || ch == 'С')
            return 16;
        if (ch == 'т' || ch == 'Т')
            return 17;
        if (ch == 'у' || ch == 'У')
            return 18;
        if (ch == 'ф' || ch == 'Ф')
            return 19;
        if (ch == 'х' || ch == 'Х')
            return 20;
        if (ch == 'ц' || ch == 'Ц')
            return 21;
        if (ch == 'ч' || ch == 'Ч')
            return 22;
        if (ch == 'ш' || ch == 'Ш')
            return 23;
        if (ch == 'щ' || ch == 'Щ')
            return 24;
        if (ch == 'ы' || ch == 'Ы')
            return 26;
        if (ch == 'ъ' || ch == 'Ъ')
            return 25;
        if (ch == 'ь' || ch == 'Ь')
            return 27;
        if (ch == 'э' || ch == 'Э')
            return 28;
        if (ch == 'ю' || ch == 'Ю')
            return 29;
        if (ch == 'я' || ch == 'Я')
            return 30;
        if (ch == ':')
            return 57;
        if (ch == '.')
            return 55;
        if (ch == '\'')
            return 58;
        if (ch == '-')
            return 64;
        if (ch == '!')
            return 62;
        if (ch == ',')
            return 56;
        if (ch == '*')
            return 60;
        if (ch == '#')
            return 59;
        if (ch == '?')
            return 63;
        // Digits 1 to 9 use glyphs 45 to 53 and 0 uses 54. Characters not listed, including space
        // and Latin letters, fall through to -1.
        if (ch == '0')
            return 54;
        if (ch == '1')
            return 45;
        if (ch == '2')
            return 46;
        if (ch == '3')
            return 47;
        if (ch == '4')
            return 48;
        if (ch == '5')
            return 49;
        if (ch == '6')
            return 50;
        if (ch == '7')
            return 51;
        if (ch == '8')
            return 52;
        if (ch == '9')
            return 53;
        return -1;
    }

    /**
     * @param resourcePath resource path
     * @param encoding file encoding
     */
    public static final int loadTextResource(String resourcePath, String encoding) throws IOException {
        // Rebuilds textTable from a resource of entries, each an integer key in square brackets
        // followed by its text, and returns the entry count.
        int numRecords;
        textTable = new Hashtable();

        InputStream is = null;
        char[] content = null;
        try {
            is = Class.forName("java.lang.Object").getResourceAsStream(resourcePath);
            // When encoding matches neither branch, content stays null, so parsing fails and is
            // reported as the IOException below.
            if (encoding == "UTF-16LE") {
                content = readUtf16Stream(is);
            } else if (encoding == "windows-1251") {
                content = readCp1251Stream(is);
            }

            numRecords = parseTextTable(content);
        } catch (Exception e) {
            // just reporting as IO failure
            if (is != null) is.close();

            // Any failure, including a bad format, is reported with this not-found message.
            throw new IOException("File " + resourcePath + " not found ");
        }
        is.close();

        return numRecords;
    }

    /**
     * Decodes UTF-16 little-endian: each byte pair forms one char with the first byte low, so 10
     * 04 gives U+0410.
     */
    private static final char[] readUtf16Stream(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = is.read()) != -1) sb.append((char) (c | is.read() << 8));

        return sb.toString().toCharArray();
    }

    private static final char[] readCp1251Stream(InputStream inputStream) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int ch;
        final String cp1251AlterTable = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
        final String resetUpperTable = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";

        while ((ch = inputStream.read()) != -1)
        {
            char result;

            // Bytes 192 to 255 map linearly to U+0410..U+044F, so 192 gives А and 255 gives я.
            // Bytes 160 to 191 come from the first table, bytes 145 to 151 from entries 32 to 38
            // of the second, and other bytes keep their value.
            if (ch >= 192) { // А .. я
                result = (char) (ch - 192 + 1040);
            } else if (ch >= 160) result = cp1251AlterTable.charAt(ch - 160);
            else if (ch >= 145 && ch <= 151) result = resetUpperTable.charAt(ch - 145 + 32);
            else result = (char) ch;

            sb.append(result);
        }

        return sb.toString().toCharArray();
    }

    /**
     * Stores the text after each [number] key in textTable as a char array and returns how many
     * entries were stored. [[ stands for a literal [ and carriage returns are dropped. For
     * [1]\r\nHello[2]Bye, key 1 maps to \nHello, key 2 maps to Bye, and 2 is returned.
     */
    private static final int parseTextTable(char[] content)
            throws IllegalArgumentException {
        int i = 0;
        int stringCounter = 0;
        Integer currentKey = null;
        StringBuffer stringBuilder = new StringBuffer();

        try {
            while (i < content.length) {
                // A single [ opens a key: the previous key's text is stored first, then the digits
                // up to ] are parsed and i moves past the ].
                if ((content[i] == '[') && (content[i + 1] != '[')) {
                    if (currentKey != null) {
                        textTable.put(currentKey, stringBuilder.toString().toCharArray());
                        currentKey = null;
                        stringBuilder = new StringBuffer();
                        ++stringCounter;
                    }
                    for (int j = i + 1; j < content.length; ++j) {
                        if (content[j] == ']') {
                            currentKey = Integer.valueOf(new String(content, i + 1, j - i - 1));
                            i = j + 1;
                            break;
                        }
                    }
                }
                else if ((content[i] == '[') && (content[i + 1] == '[')) ++i;

                // The character at i is added unless it is \r. After a key this is the character
                // right after ], and after [[ it is the second [.
                if (content[i] != '\r') stringBuilder.append(content[i]);

                ++i;
            }

            // The last key's text is stored after the loop. Content with no key leaves currentKey
            // null, which Hashtable rejects, so it ends as Wrong format.
            textTable.put(currentKey, stringBuilder.toString().toCharArray());
            ++stringCounter;

            return stringCounter;
        } catch (Exception e) {
            // Bounds errors, such as a [ as the last character, and non-numeric keys all become
            // this exception.
            throw new IllegalArgumentException("Wrong format");
        }
    }

    /**
     * Returns a new String for textIndex, or null when none is stored; loadTextResource must have
     * filled textTable first.
     */
    public static final String getText(int textIndex) {
        char[] text;
        if ((text = (char[]) textTable.get(new Integer(textIndex))) == null) {
            return null;
        }

        return new String(text);
    }

    /**
     * frames gives the tile's source corner and size inside images[groupId], and drawClipped shows
     * just that rectangle at (x, y).
     */
    public static final void drawTile(Graphics g, int index, int x, int y, int groupId) {
        final Rect tile = GameCanvas.frames[groupId][index];
        drawClipped(g, GameCanvas.images[groupId], x, y,
                tile.offsetX, tile.offsetY,
                tile.width, tile.height);

        return;
    }

    // Opens the "obtevio" record store and fills it with default records when it is empty
    static final void openStore() {
        // open recordStore
        try {
            recordStore = RecordStore.openRecordStore("obtevio", true);

            // A new store is seeded with two records. In a new MIDP store these get ids 1 and 2,
            // matching the layouts that loadProgress and loadStrings read.
            if (0 == recordStore.getNumRecords()) {
                byte[] record;
                ByteArrayOutputStream byteOutputStream = null;
                DataOutputStream dataOutputStream;

                // Транслируем наш набор очков в байтовый поток
                byteOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteOutputStream);
                playerScore = 0;
                dataOutputStream.writeInt(playerScore);
                playerLevel = 0;
                dataOutputStream.writeInt(playerLevel);

                playerLives = 0;
                dataOutputStream.writeInt(playerLives);

                // The eleven defaults fall by 50 from 900, ending at 400.
                int points = 900;

                for (int p = 0; p < 11; p++) {
                    dataOutputStream.writeInt(points);
                    points -= 50;
                }

                dataOutputStream.close();

                record = byteOutputStream.toByteArray();
                recordStore.addRecord(record, 0, record.length);


                // The second record holds eleven copies of emptyText, written with writeUTF.
                byteOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteOutputStream);

                for (int p = 0; p < 11; p++) {
                    dataOutputStream.writeUTF(emptyText);
                }

                dataOutputStream.close();

                record = byteOutputStream.toByteArray();
                recordStore.addRecord(record, 0, record.length);
            }
        } catch (Exception ex) {
        }
    }

    // Saves the player state followed by the given values into a record
    static final void saveProgress(int[] values, final int recordIndex) {

        // The store is opened on first use by any record method.
        if (null == recordStore) openStore();

        byte[] record;
        ByteArrayOutputStream byteOutputStream = null;
        DataOutputStream dataOutputStream;

        try {
            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(playerScore);
            dataOutputStream.writeInt(playerLevel);
            dataOutputStream.writeInt(playerLives);

            // loadProgress reads back exactly eleven values after the player fields, so values
            // needs eleven entries for a full round trip.
            for (int p = 0; p < values.length; p++) {
                dataOutputStream.writeInt(values[p]);
            }

            dataOutputStream.close();

            // Write to recordStore
            record = byteOutputStream.toByteArray();
            // setRecord replaces an existing record, so recordIndex must already exist. Failures
            // are ignored.
            recordStore.setRecord(recordIndex, record, 0, record.length);
        } catch (Exception ex) {
        }



    }

    /**
     * Writes each string with writeUTF into record recordIndex, replacing its contents;
     * loadStrings reads eleven back, and failures are ignored.
     */
    static final void saveStrings(final String[] stringsArray, final int recordIndex) {
        if (null == recordStore) openStore();

        byte[] record;
        ByteArrayOutputStream byteOutputStream = null;
        DataOutputStream dataOutputStream;

        try {
            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);

            for (int p = 0; p < stringsArray.length; p++) dataOutputStream.writeUTF(stringsArray[p]);

            dataOutputStream.close();

            // Write to recordStore
            record = byteOutputStream.toByteArray();
            recordStore.setRecord(recordIndex, record, 0, record.length);

        } catch (Exception ex) {
        }
    }

    static final String[] loadStrings(final int recordIndex) {
        if (null == recordStore) openStore();

        byte[] record;
        DataInputStream dataInput;
        String[] stringsArray;
        // Slots that cannot be read, as when the record holds fewer than eleven strings, stay
        // null.
        stringsArray = new String[11];

        try {
            // Read from recordStore
            record = recordStore.getRecord(recordIndex);

            // Create I/O byte-stream
            dataInput = new DataInputStream(new ByteArrayInputStream(record));

            for (int p = 0; p < 11; p++) stringsArray[p] = dataInput.readUTF();

            dataInput.close();
        } catch (Exception ex) {
        }

        return stringsArray;
    }

    // Loads the player state and the stored values from a record
    static final int[] loadProgress(final int recordIndex) {
        // Refreshes the player fields, then reads eleven ints. If reading stops early, the
        // remaining values stay 0.
        if (null == recordStore) openStore();

        byte[] record;
        DataInputStream dataInput;
        int[] values;
        values = new int[11];

        try {
            // Read from recordStore
            record = recordStore.getRecord(recordIndex);

            // Create I/O byte-stream
            dataInput = new DataInputStream(new ByteArrayInputStream(record));
            playerScore = dataInput.readInt();
            playerLevel = dataInput.readInt();
            playerLives = dataInput.readInt();

            for (int p = 0; p < 11; p++) {
                values[p] = dataInput.readInt();
            }

            dataInput.close();
        } catch (Exception ex) {
        }

        return values;
    }

    /**
     * Supplies the frame tables, image loading and resource stream used by loadGlyphs and
     * loadLevel, so it must be set before they run.
     */
    public static GameCanvas canvas = null;
    /**
     * Maps Integer keys to char arrays and is replaced on each loadTextResource call.
     */
    private static Hashtable textTable;
    /**
     * Advance widths indexed by position in GameCanvas.charset; null until initGlyphWidths runs.
     */
    static int[] charWidths;
    /**
     * Default text for every slot of the second seeded record.
     */
    static String emptyText = "пусто";
    /**
     * Opened by openStore and shared by all record methods.
     */
    public static RecordStore recordStore;
    /**
     * Written at the start of every progress record and refreshed by loadProgress.
     */
    static int playerLevel, playerLives, playerScore;
}
