import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen. It loads the shipped font into slot 5, the icon sheet into slot 19 and the
 * texts, whose first nine are the character names, and draws text 9 wrapped to the screen width.
 */
final class Game extends Canvas {
	static int screenType;
	static SpriteFont[] sprites = new SpriteFont[84];
	static UnicodeFont unicodeFont;
	static byte[][] characterNames = new byte[9][];
	static int currentCharacter;
	private static byte[][] texts;

	Game() {
		unicodeFont = new UnicodeFont();
		sprites[5] = loadSprite("/font.bin");
		sprites[5].charMap = read("/font.map");
		sprites[19] = loadSprite("/icons.bin");
		// one text a line, kept as its UTF-8 bytes
		byte[] data = read("/texts.txt");
		Vector lines = new Vector();
		for (int start = 0, i = 0; i < data.length; ++i) {
			if (data[i] == 10) {
				byte[] line = new byte[i - start];
				System.arraycopy(data, start, line, 0, line.length);
				lines.addElement(line);
				start = i + 1;
			}
		}

		texts = new byte[lines.size()][];
		lines.copyInto(texts);
		System.arraycopy(texts, 0, characterNames, 0, 9);
	}

	/**
	 * Returns the stored array itself, so that drawText can tell the character names by reference.
	 */
	static byte[] getText(int id) {
		return texts[id];
	}

	private static SpriteFont loadSprite(String name) {
		SpriteFont sprite = new SpriteFont();
		sprite.load(read(name), 0);
		return sprite;
	}

	private static byte[] read(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = Game.class.getResourceAsStream(name);
			for (int b; (b = in.read()) != -1;) {
				out.write(b);
			}

			in.close();
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + name);
		}

		return out.toByteArray();
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		sprites[5].drawWrappedText(g, getText(9), 4, 4, Graphics.TOP | Graphics.LEFT, this.getWidth() - 8, 0, 0);
	}
}
