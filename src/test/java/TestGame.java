import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the game once per run as the host does, and builds sprite bytes in the layout that
 * SpriteFont.load reads.
 */
final class TestGame {
	private static boolean started;

	/** Returns once the game's screen is shown and its first paint is done. */
	static synchronized void start() throws InterruptedException {
		if (!started) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/jad/GloftDGZ2.jad", "GloftDGZ2"});
			Display display = Display.getDisplay(GloftDGZ2.instance);
			for (int i = 0; i < 500 && display.getCurrent() == null; i++) {
				Thread.sleep(10);
			}
			((Canvas) display.getCurrent()).serviceRepaints();
			started = true;
		}
	}

	/**
	 * pieces are {w, h}, or {marker, w, h}; entries {index, x, y, flags}; groups {count, start},
	 * followed by four extra bytes where flags has 8192; records five bytes; frames {flag, start};
	 * palettes 1555 colours; pixels the packed bytes of each piece.
	 */
	static byte[] bytes(int flags, int[][] pieces, int[][] entries, int[][] groups, int[][] records, int[][] frames, int[][] palettes, int mode, int[][] pixels) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		put(out, 0, 2);
		put(out, flags, 4);
		put(out, pieces.length, 2);
		for (int[] p : pieces) {
			if (p.length == 3) {
				out.write(p[0]);
				put(out, 0, 4);
			}
			out.write(p[p.length - 2]);
			out.write(p[p.length - 1]);
		}
		rows(out, entries);
		pairs(out, groups);
		put(out, 0, (flags & 4096) == 0 ? 4 * groups.length : 0);
		for (int[] g : groups) {
			bytes(out, (flags & 8192) != 0 ? g : new int[0], 2);
		}
		rows(out, records);
		pairs(out, frames);
		put(out, 21781, 2);
		out.write(palettes.length);
		out.write(palettes[0].length);
		for (int[] p : palettes) {
			for (int c : p) {
				put(out, c, 2);
			}
		}
		put(out, mode, 2);
		for (int[] p : pixels) {
			put(out, p.length, 2);
			bytes(out, p, 0);
		}
		return out.toByteArray();
	}

	private static void put(ByteArrayOutputStream out, int value, int count) {
		for (int i = 0; i < count; i++) {
			out.write(value >> 8 * i);
		}
	}

	private static void bytes(ByteArrayOutputStream out, int[] values, int from) {
		for (int i = from; i < values.length; i++) {
			out.write(values[i]);
		}
	}

	/** A two-byte count, then each row's bytes. */
	private static void rows(ByteArrayOutputStream out, int[][] rows) {
		put(out, rows.length, 2);
		for (int[] r : rows) {
			bytes(out, r, 0);
		}
	}

	/** A two-byte count, then each row's first value and its second as two bytes each. */
	private static void pairs(ByteArrayOutputStream out, int[][] rows) {
		put(out, rows.length, 2);
		for (int[] r : rows) {
			put(out, r[0], 2);
			put(out, r[1], 2);
		}
	}

	static SpriteFont load(byte[] data) {
		SpriteFont sprite = new SpriteFont();
		sprite.load(data, 0);
		return sprite;
	}

	/** Paints into a white mutable image and returns its ARGB pixels. */
	static int[] draw(int w, int h, Consumer<Graphics> painter) {
		Image image = Image.createImage(w, h);
		painter.accept(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	/** Checks pixels given as {x, y, ARGB} in pixels read back from an image width wide. */
	static void assertPixels(int[] rgb, int width, int[][] pixels) {
		for (int[] p : pixels) {
			Assert.assertEquals(p[0] + "," + p[1], p[2], rgb[p[1] * width + p[0]]);
		}
	}
}
