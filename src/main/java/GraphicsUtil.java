/*
 * Drawing helpers shared by the game and GameManager, and the mode that selects which screen the
 * canvas shows.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * Screen the canvas shows, one of GameManager.GAME, MENU, PICTURES, SCORES and LOADING.
     */
    static int mode;

    /**
     * @param face 0 for the system face
     * @param style 1 for bold
     * @param size 8 for small
     */
    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    public static void setMode(int screen) {
        mode = screen;
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void setFont(Graphics g, Font font) {
        g.setFont(font);
    }

    /**
     * Callers work out the position themselves, so x and y are always the top-left of the text.
     */
    public static void drawString(Graphics g, String s, int x, int y, int flags) {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Flags 0 draw the image's top-left at x, y; bit 0 adds the offset that centres it across the
     * clip, bit 1 the one that centres it down the clip, so 3 centres it on the screen.
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int flags) {
        if ((flags & 1) != 0) {
            x += g.getClipX() + (g.getClipWidth() - img.getWidth()) / 2;
        }
        if ((flags & 2) != 0) {
            y += g.getClipY() + (g.getClipHeight() - img.getHeight()) / 2;
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * @return the image from the jar, or null when it can't be read
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }
}
