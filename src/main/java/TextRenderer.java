import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text onto BattleCanvas.g in one light colour. Size 1 is small, 2 medium and 3 large; align
 * 0 puts the text right of x, 1 centres it on x and 2 puts it left of x, with y the top.
 */
public final class TextRenderer {

    public static Font[] fonts = {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)};

    // Heights of the medium and large fonts, for the bands drawn behind banners and headers
    public static int fontHeight = fonts[1].getHeight();
    public static int largeFontHeight = fonts[2].getHeight();

    public static void draw(String text, int x, int y, int size, int align) {
        Graphics g = BattleCanvas.g;
        g.setFont(fonts[size - 1]);
        g.setColor(255, 240, 200);
        g.drawString(text, x, y, Graphics.TOP | (align == 0 ? Graphics.LEFT : align == 1 ? Graphics.HCENTER : Graphics.RIGHT));
    }

    public static void drawClipped(String text, int x, int y, int size, int align, int clipX, int clipY, int clipW,
            int clipH) {
        BattleCanvas.g.setClip(clipX, clipY, clipW, clipH);
        draw(text, x, y, size, align);
        BattleCanvas.g.setClip(0, 0, 176, 208);
    }

    public static int textWidth(String text, int size) {
        return fonts[size - 1].stringWidth(text);
    }
}
