import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text that holds wide characters (code above 8780), which the sprite fonts lack, with the
 * device's font in the colour last set. altStyle draws them bold.
 */
final class UnicodeFont {
	int height = Font.getDefaultFont().getHeight();
	boolean altStyle;
	private int color;

	int charWidth(char c) {
		return Font.getDefaultFont().charWidth(c);
	}

	void setColor(int color) {
		this.color = color;
	}

	void drawChar(Graphics g, char c, int x, int y) {
		g.setColor(this.color);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, this.altStyle ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
