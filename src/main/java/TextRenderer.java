import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One sheet of the game's art, which also serves as a font. The art is a blank placeholder: every
 * frame of a sheet is a plain box of the sheet's one fixed size, filled with the colour of the
 * selected palette. Text is drawn with the device font; the style picks the palette, and with it
 * the colour.
 */
final class TextRenderer {

    /**
     * Ten palettes of one colour each. Code may swap the entries to recolour a body for a frame.
     */
    int[][] colors = {{0xe0c060}, {0x6080e0}, {0xffffff}, {0xffff60}, {0xe04040}, {0xf0f0f0}, {0x40c040},
            {0xa0a0a0}, {0xff8000}, {0x00c0ff}};
    private int style = -1;
    private int blend = 1;
    private int alpha = 255;
    private final int width;
    private final int height;
    private final int frames;
    /**
     * The point of a frame that sits on the drawing position: by default the middle of its foot.
     */
    int originX;
    int originY;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lastWidth;
    private static int lastHeight;

    TextRenderer(int width, int height, int frames) {
        this.width = width;
        this.height = height;
        this.frames = frames;
        originX = width / 2;
        originY = height;
    }

    int frameCount(int anim) {
        return frames;
    }

    int getFrameWidth(int anim) {
        return width;
    }

    int getFrameHeight(int anim) {
        return height;
    }

    /**
     * Selects the palette, -1 for the default one.
     */
    void setStyle(int style) {
        this.style = style;
    }

    int getStyle() {
        return style;
    }

    /**
     * Blend mode 0 draws opaque; any other mode lets the alpha of setAlpha show.
     */
    void setBlend(int blend) {
        this.blend = blend;
    }

    int getAlpha() {
        return blend;
    }

    void setAlpha(int blend, int alpha) {
        this.blend = blend;
        this.alpha = alpha;
    }

    int color() {
        return colors[style < 0 ? 0 : style][0];
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        drawBox(g, color(), x - originX, y - originY);
    }

    /**
     * Draws a frame as an icon whose top left corner is at x, y; the frame number picks the
     * palette of the placeholder box.
     */
    void draw(Graphics g, int frame, int x, int y, int flags) {
        drawBox(g, colors[frame % colors.length][0], x, y);
    }

    void drawBox(Graphics g, int rgb, int x, int y) {
        if (blend != 0 && alpha < 255) {
            Game.setColor(alpha << 24 | rgb & 0xffffff);
            Game.fillRect(g, x, y, width, height);
            return;
        }
        g.setColor(rgb);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width - 1, height - 1);
    }

    void setText(String text) {
        lastWidth = font.stringWidth(text);
        lastHeight = font.getHeight();
    }

    static int getWidth() {
        return lastWidth;
    }

    static int getHeight() {
        return lastHeight;
    }

    static int getLineHeight() {
        return font.getHeight();
    }

    int getAscent() {
        return font.getBaselinePosition();
    }

    int getDescent() {
        return font.getHeight() - font.getBaselinePosition();
    }

    /**
     * Breaks text into lines no wider than width. Entry 0 is the line count, then each line's
     * start and end offsets.
     */
    short[] measure(String text, int width, int flags) {
        short[] lines = new short[1 + 2 * (text.length() + 1)];
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end + 1 - start) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start) {
                end++;
            }
            lines[1 + 2 * lines[0]] = (short) start;
            lines[2 + 2 * lines[0]] = (short) end;
            lines[0]++;
            start = end;
            while (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
        }
        return lines;
    }

    void drawText(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        boolean layered = blend != 0 && alpha < 255;
        if (layered) {
            Game.beginLayer(11);
            Game.setLayerAlpha(11, blend, alpha);
            g = Game.graphics;
        }
        g.setFont(font);
        g.setColor(color());
        g.drawString(text, x, y, anchor);
        if (layered) {
            Game.endLayer(11);
        }
    }

    /**
     * Draws count lines of a measured text from line first on, one line height apart.
     */
    void drawText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        for (int i = first; i < lines[0] && i < first + count; i++) {
            drawText(g, text.substring(lines[1 + 2 * i], lines[2 + 2 * i]), x, y, anchor);
            y += font.getHeight();
        }
    }
}
