/*
 * Text drawn into a rectangle in the current color: lines break at each \n and wrap at the right
 * edge, and %b toggles bold. The game clears it, sets the text and the bounds, and paints it for
 * every message it shows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox {
    private String text = "";
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int fontSize;

    public void clear() {
        text = "";
    }

    public void setText(String s) {
        text = s;
    }

    /**
     * Right and bottom are edges, not sizes; fontSize is a Font size such as 8 for small.
     */
    public void setBounds(int left, int top, int right, int bottom, int fontSize) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.fontSize = fontSize;
    }

    /**
     * Draws the text, each line centred between left and right when centreX is set and the lines
     * centred between top and bottom when centreY is set; otherwise from the top-left.
     */
    public void paint(Graphics g, boolean centreX, boolean centreY) {
        // Splits the text into words, each with the font in force at its first letter; a null
        // word is a line break, and one is added at the end to close the last line.
        Vector words = new Vector();
        Vector fonts = new Vector();
        StringBuffer word = new StringBuffer();
        Font wordFont = null;
        boolean bold = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (text.startsWith("%b", i)) {
                bold = !bold;
                i++;
            } else if (c == ' ' || c == '\n') {
                if (word.length() > 0) {
                    words.addElement(word.toString());
                    fonts.addElement(wordFont);
                    word.setLength(0);
                }
                if (c == '\n') {
                    words.addElement(null);
                    fonts.addElement(null);
                }
            } else {
                if (word.length() == 0) {
                    wordFont = Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize);
                }
                word.append(c);
            }
        }
        // Each line is its first word, the word after its last and its width; a word that would
        // pass the right edge starts a new line unless it is the first on its line.
        Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        int space = plain.charWidth(' ');
        Vector lines = new Vector();
        int first = 0;
        int width = 0;
        for (int i = 0; i < words.size(); i++) {
            String w = (String) words.elementAt(i);
            int wordWidth = w == null ? 0 : ((Font) fonts.elementAt(i)).stringWidth(w);
            if (w == null || i > first && width + space + wordWidth > right - left) {
                lines.addElement(new int[] {first, i, width});
                first = w == null ? i + 1 : i;
                width = wordWidth;
            } else {
                width += (i > first ? space : 0) + wordWidth;
            }
        }
        int y = centreY ? top + (bottom - top - lines.size() * plain.getHeight()) / 2 : top;
        for (int l = 0; l < lines.size(); l++) {
            int[] line = (int[]) lines.elementAt(l);
            int x = centreX ? left + (right - left - line[2]) / 2 : left;
            for (int i = line[0]; i < line[1]; i++) {
                Font f = (Font) fonts.elementAt(i);
                g.setFont(f);
                g.drawString((String) words.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
                x += f.stringWidth((String) words.elementAt(i)) + space;
            }
            y += plain.getHeight();
        }
    }
}
