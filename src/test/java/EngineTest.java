import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sprite's text methods on a font made here. */
@RunWith(MidletRunner.class)
public class EngineTest {
    private Sprite font;

    @Before
    public void makeFont() {
        // one 6x8 module, one frame of it, no animation, one white palette; glyphs for codes 32 up
        byte[] entry = {9, 9, 1, 0, 6, 8, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1, -1, -1, 0};
        font = new Sprite();
        font.load(entry, 2);
        short[] map = new short[256];
        for (int c = 0; c < map.length; c++) {
            map[c] = (short) (c < 32 ? -1 : c);
        }
        font.load(map);
    }

    @Test
    public void measuresAndAnchorsText() {
        assertEquals("a code without glyph is a space", width("a b"), width("a\u0001b"));

        int[] centred = lit("Menu", 64, 40, Graphics.HCENTER);
        assertTrue(Math.abs(centred[0] + centred[1] - 128) <= 2);
        int[] right = lit("Menu", 100, 40, Graphics.RIGHT);
        assertTrue(right[1] <= 100 && right[1] >= 97);
        // two lines centred on y
        int[] two = lit("Menu\nMenu", 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        assertTrue(two[2] < 64 && two[3] > 64 && Math.abs(two[2] + two[3] - 128) <= 4);
        assertTrue(two[3] - two[2] >= font.getLineHeight());
    }

    @Test
    public void wrapsWithinTheWidth() {
        String text = "the quick brown fox jumps over the lazy dog";
        String lines = wrap(text, "the quick brown");
        assertTrue(lines, lines.startsWith("the quick brown|") && lines.replace('|', ' ').equals(text));
        assertEquals("ab|cd", wrap("ab\ncd", "abcdefgh"));
        // a word wider than the box is cut between letters
        lines = wrap("abcdefghijkl", "abcd");
        assertTrue(lines, lines.split("\\|").length >= 3 && lines.replace("|", "").equals("abcdefghijkl"));
    }

    /** The lines of text wrapped to the width of sample, joined by '|'; none is empty or wider. */
    private String wrap(String text, String sample) {
        short[] lines = font.wrapText(text, width(sample), false);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            String line = text.substring(lines[1 + 2 * i], lines[2 + 2 * i]);
            assertTrue(line, line.length() > 0 && width(line) <= width(sample));
            out.append(i > 0 ? "|" : "").append(line);
        }
        return out.toString();
    }

    private int width(String text) {
        font.measureText(text, null);
        return Sprite.textWidth;
    }

    /** Left, right, top and bottom of the pixels lit by text drawn alone on a black screen. */
    private int[] lit(String text, int x, int y, int anchor) {
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        font.drawString(g, text, x, y, anchor, false);
        int[] box = {128, -1, 128, -1};
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xC0C0C0) != 0) {
                box[0] = Math.min(box[0], i % 128);
                box[1] = Math.max(box[1], i % 128);
                box[2] = Math.min(box[2], i / 128);
                box[3] = Math.max(box[3], i / 128);
            }
        }
        return box;
    }
}
