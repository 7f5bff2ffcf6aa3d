// sony20.Character: the game's own platform layer over MIDP -- the screen, the 176x192 view
// centred on it, text and image drawing. Draw calls take view coordinates and add
// (viewX, viewY); `graphics` itself stays in device coordinates.
package sony20;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Character {

    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    // Device size.
    public static int width;
    public static int height;
    // View origin on the device and view size.
    public static int viewX;
    public static int viewY;
    public static int screenWidth;
    public static int screenHeight;
    // Extent of a full clear of the view.
    public static int clipWidth;
    public static int clipHeight;

    // Text decoration for drawText/drawTextPage: 0 or 1 plain, bit 2 a one-pixel drop
    // shadow, bit 4 an outline, both in textStyleColor.
    static int textStyle = 1;
    static int textStyleColor;

    // True between begin() and end(); paintStart is when begin() ran.
    static boolean painting;
    static long paintStart;

    // The Graphics of the current paint, device coordinates.
    public Graphics graphics;
    public int fontHeight = 15;

    Font font;
    Image buffer;
    Graphics screen;

    public Character() {
    }

    public void init(int w, int h, boolean ownBuffer) {
        width = w;
        height = h;
        viewX = 0;
        viewY = 0;
        screenWidth = w;
        screenHeight = h;
        clipWidth = w;
        clipHeight = h;
        buffer = null;
        if (ownBuffer && w > 0 && h > 0) {
            buffer = Image.createImage(w, h);
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
    }

    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        screenWidth = w;
        screenHeight = h;
        clipWidth = w;
        clipHeight = h;
    }

    public Graphics begin(Graphics g) {
        screen = g;
        Graphics gr = g;
        if (buffer != null) {
            gr = buffer.getGraphics();
        }
        if (gr != null) {
            gr.translate(-gr.getTranslateX(), -gr.getTranslateY());
            gr.setClip(0, 0, width, height);
            // Outside the view stays black.
            gr.setColor(0);
            if (viewY > 0) {
                gr.fillRect(0, 0, width, viewY);
            }
            if (viewY + screenHeight < height) {
                gr.fillRect(0, viewY + screenHeight, width, height - viewY - screenHeight);
            }
            if (viewX > 0) {
                gr.fillRect(0, viewY, viewX, screenHeight);
            }
            if (viewX + screenWidth < width) {
                gr.fillRect(viewX + screenWidth, viewY, width - viewX - screenWidth, screenHeight);
            }
            gr.setClip(viewX, viewY, screenWidth, screenHeight);
            if (font != null) {
                gr.setFont(font);
            }
        }
        graphics = gr;
        paintStart = System.currentTimeMillis();
        painting = true;
        return gr;
    }

    public void end() {
        if (buffer != null && screen != null) {
            screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
            screen.setClip(0, 0, width, height);
            screen.drawImage(buffer, 0, 0, TOP_LEFT);
        }
        if (buffer == null) {
            // The screen's Graphics is only valid during the paint.
            graphics = null;
        }
        screen = null;
        painting = false;
    }

    // Resets the clip to the view and the font, ready for text.
    public void resetClip() {
        Graphics g = graphics;
        if (g == null) {
            return;
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(viewX, viewY, screenWidth, screenHeight);
        if (font != null) {
            g.setFont(font);
        }
    }

    // True while a paint is in progress (the game loop then skips input, logic and redraw).
    // A paint that threw before end() stops counting after a second.
    public static boolean isPainting() {
        if (painting && System.currentTimeMillis() - paintStart > 1000L) {
            painting = false;
        }
        return painting;
    }

    public static int rgb(int r, int g, int b) {
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    public static void setTextStyle(int style, int color) {
        textStyle = style;
        textStyleColor = color;
    }

    // ---- text ----

    Font font() {
        if (font == null) {
            font = Font.getDefaultFont();
        }
        return font;
    }

    public int stringWidth(String s) {
        if (s == null) {
            return 0;
        }
        return font().stringWidth(s);
    }

    public int charWidth(char c) {
        return font().charWidth(c);
    }

    void text(Graphics g, String s, int x, int y, int color) {
        g.setColor(color);
        g.drawString(s, x, y, TOP_LEFT);
    }

    // s at device position (x, y) in `color`, decorated by `style` in `decorColor`.
    void drawStyled(String s, int x, int y, int color, int style, int decorColor) {
        Graphics g = graphics;
        if (g == null || s == null) {
            return;
        }
        g.setFont(font());
        if ((style & 4) != 0) {
            text(g, s, x - 1, y, decorColor);
            text(g, s, x + 1, y, decorColor);
            text(g, s, x, y - 1, decorColor);
            text(g, s, x, y + 1, decorColor);
        }
        if ((style & 2) != 0) {
            text(g, s, x + 1, y + 1, decorColor);
        }
        text(g, s, x, y, color);
    }

    public void drawChar(char c, int x, int y, int fg, int bg, int mode) {
        drawStyled(String.valueOf(c), x + viewX, y + viewY, fg, mode, bg);
    }

    public void drawText(String s, int x, int y, int color) {
        drawStyled(s, x + viewX, y + viewY, color, textStyle, textStyleColor);
    }

    public void drawTextOutlined(String s, int x, int y, int textColor, int edgeColor) {
        drawStyled(s, x + viewX, y + viewY, textColor, 4, edgeColor);
    }

    public void drawTextShadowed(String s, int x, int y, int textColor, int shadowColor) {
        drawStyled(s, x + viewX, y + viewY, textColor, 2, shadowColor);
    }

    // Length of the line of `text` starting at `pos` that fits in `width` (a '\n' ends a
    // line and is not counted). At least one character per line.
    int lineEnd(String text, int pos, int width) {
        Font f = font();
        int len = text.length();
        int w = 0;
        int i = pos;
        while (i < len) {
            char c = text.charAt(i);
            if (c == '\n') {
                break;
            }
            int cw = f.charWidth(c);
            if (w + cw > width && i > pos) {
                break;
            }
            w += cw;
            i++;
        }
        return i;
    }

    // Start of the line after the one ending at `end`.
    static int nextLine(String text, int end) {
        if (end < text.length() && text.charAt(end) == '\n') {
            return end + 1;
        }
        return end;
    }

    public int countLines(String text, int width) {
        if (text == null) {
            return 0;
        }
        int lines = 0;
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            pos = nextLine(text, lineEnd(text, pos, width));
            lines++;
        }
        return lines;
    }

    public void drawTextPage(String text, int lineHeight, int width, int firstLine, int lineCount,
            int x, int y, int color) {
        if (text == null) {
            return;
        }
        int pos = 0;
        int len = text.length();
        int line = 0;
        int drawn = 0;
        while (pos < len && drawn < lineCount) {
            int end = lineEnd(text, pos, width);
            if (line >= firstLine) {
                String s = text.substring(pos, end);
                if (s.length() > 0) {
                    drawText(s, x, y + drawn * lineHeight, color);
                }
                drawn++;
            }
            line++;
            pos = nextLine(text, end);
        }
    }

    // ---- images ----

    public void drawImage(Image img, int x, int y) {
        Graphics g = graphics;
        if (g == null || img == null) {
            return;
        }
        g.drawImage(img, x + viewX, y + viewY, TOP_LEFT);
    }

    // The w x h source rectangle at (sx, sy) with its top-left at (x, y); the rectangle may
    // run past the image.
    public void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y) {
        Graphics g = graphics;
        if (g == null || img == null || w <= 0 || h <= 0) {
            return;
        }
        int dx = x + viewX;
        int dy = y + viewY;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, TOP_LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    // As above with a Sprite.TRANS_* transform (0 none, 2 mirror).
    public void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y, int transform) {
        if (transform == Sprite.TRANS_NONE) {
            drawRegion(img, sx, sy, w, h, x, y);
            return;
        }
        Graphics g = graphics;
        if (g == null || img == null) {
            return;
        }
        // Cut the source rectangle to the image; the cut parts stay empty in the output.
        int left = sx < 0 ? -sx : 0;
        int top = sy < 0 ? -sy : 0;
        int right = sx + w - img.getWidth();
        int bottom = sy + h - img.getHeight();
        if (right < 0) {
            right = 0;
        }
        if (bottom < 0) {
            bottom = 0;
        }
        int rw = w - left - right;
        int rh = h - top - bottom;
        if (rw <= 0 || rh <= 0) {
            return;
        }
        int ox = left;
        int oy = top;
        switch (transform) {
            case Sprite.TRANS_MIRROR:
                ox = right;
                break;
            case Sprite.TRANS_MIRROR_ROT180:
                oy = bottom;
                break;
            case Sprite.TRANS_ROT180:
                ox = right;
                oy = bottom;
                break;
            case Sprite.TRANS_ROT90:
                ox = bottom;
                oy = left;
                break;
            case Sprite.TRANS_ROT270:
                ox = top;
                oy = right;
                break;
            case Sprite.TRANS_MIRROR_ROT90:
                ox = bottom;
                oy = right;
                break;
            case Sprite.TRANS_MIRROR_ROT270:
                ox = top;
                oy = left;
                break;
            default:
                break;
        }
        g.drawRegion(img, sx + left, sy + top, rw, rh, transform, x + viewX + ox, y + viewY + oy,
                TOP_LEFT);
    }

    // Cell `frame` of a sheet of w x h cells, img.getWidth()/w cells per row.
    public void drawFrame(Image strip, int frame, int w, int h, int x, int y) {
        drawFrame(strip, frame, w, h, x, y, Sprite.TRANS_NONE);
    }

    public void drawFrame(Image strip, int frame, int w, int h, int x, int y, int transform) {
        if (strip == null || w <= 0 || h <= 0) {
            return;
        }
        int cols = strip.getWidth() / w;
        if (cols <= 0) {
            cols = 1;
        }
        drawRegion(strip, frame % cols * w, frame / cols * h, w, h, x, y, transform);
    }

    // ---- shapes ----

    public void fillRect(int x, int y, int w, int h, int color) {
        Graphics g = graphics;
        if (g == null) {
            return;
        }
        g.setColor(color);
        g.fillRect(x + viewX, y + viewY, w, h);
    }

    // Fills [x1, x2) x [y1, y2).
    public void fillArea(int x1, int y1, int x2, int y2, int color) {
        fillRect(x1, y1, x2 - x1, y2 - y1, color);
    }

    // Outlines the rectangle with corners (x1, y1) and (x2, y2), both included.
    public void drawBox(int x1, int y1, int x2, int y2, int color) {
        Graphics g = graphics;
        if (g == null) {
            return;
        }
        g.setColor(color);
        g.drawRect(x1 + viewX, y1 + viewY, x2 - x1, y2 - y1);
    }

    public void drawLine(int x1, int y1, int x2, int y2, int color) {
        Graphics g = graphics;
        if (g == null) {
            return;
        }
        g.setColor(color);
        g.drawLine(x1 + viewX, y1 + viewY, x2 + viewX, y2 + viewY);
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH, int color) {
        Graphics g = graphics;
        if (g == null) {
            return;
        }
        g.setColor(color);
        g.fillRoundRect(x + viewX, y + viewY, w, h, arcW, arcH);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH, int color) {
        Graphics g = graphics;
        if (g == null) {
            return;
        }
        g.setColor(color);
        g.drawRoundRect(x + viewX, y + viewY, w, h, arcW, arcH);
    }
}
