import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped font: a space is 4 pixels wide, the glyphs of !',.:;Iil| 3 and the others 6, all
 * boxes whose top row is empty. Lines are 10 pixels high and 5 apart.
 */
public class TextTest {
	static final int BLUE = 0xFF0078D0;
	static final int RED = 0xFFD00000;
	static final int WHITE = 0xFFFFFFFF;
	static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	SpriteFont font;

	@BeforeClass
	public static void start() throws InterruptedException {
		TestGame.start();
	}

	@Before
	public void resetArguments() {
		font = Game.sprites[5];
		font.currentPalette = 0;
		Game.currentCharacter = 0;
		SpriteFont.clearStringTable();
		SpriteFont.resetIndices();
		Arrays.fill(SpriteFont.numberArgs, 0);
		Arrays.fill(SpriteFont.stringArgIds, 0);
	}

	@Test
	public void measureCountsEveryCodeAndKeepsTheCursors() {
		assertEquals(16, font.measureText("A B"));
		assertEquals(12, font.measureText("AB "));
		SpriteFont.setStringTable("Hi".getBytes(), 0);
		SpriteFont.setStringArgId(1, 1);
		SpriteFont.numberArgs[0] = 407;
		// "Hi", text 1 "Bella" and "407"
		assertEquals(9 + 24 + 18, font.measureText("{{}"));
		assertEquals(0, SpriteFont.stringIndex);
		assertEquals(0, SpriteFont.numberIndex);
		// MIDlet-Version 1.0.0 and two pixels
		assertEquals(26, font.measureText("^"));
		assertEquals(9, font.measureText("`"));
		assertEquals(6, font.measureText(new byte[] {2, 'A', 3}));
		Game.currentCharacter = 2;
		assertEquals(27, font.measureText(new byte[] {29}));
		// 18 opens text for stat 1 = 0, 19 for stat 1 = 1, 20 closes
		byte[] either = {18, 'i', 20, 19, 'B', 20};
		Game.currentCharacter = 0;
		assertEquals(3, font.measureText(either));
		Game.currentCharacter = 1;
		assertEquals(6, font.measureText(either));
	}

	@Test
	public void wrapBreaksAfterSpacesAtNewlinesAndBeforeWideCharacters() {
		assertEquals(2, font.wrapText("AB CD EF".getBytes(), 0, 7, 30));
		assertArrayEquals(new int[] {-1, 5, 7}, Arrays.copyOf(SpriteFont.lineBreaks, 3));
		assertEquals(2, font.wrapText("AB\nCD".getBytes(), 0, 4, 100));
		assertEquals(2, SpriteFont.lineBreaks[1]);
		assertEquals(1, font.wrapText("ABCDEFGHIJ".getBytes(), 0, 9, 20));
		byte[] kana = SpriteFont.toUtf8("\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053");
		assertEquals(10, font.wrapText(kana, 0, kana.length - 1, 1));
		// behind the corner bracket the first break comes after the first kana
		byte[] quoted = SpriteFont.toUtf8("\u300c\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053");
		assertEquals(10, font.wrapText(quoted, 0, quoted.length - 1, 1));
		assertEquals(5, SpriteFont.lineBreaks[1]);
		byte[] stop = SpriteFont.toUtf8("\u3042\u3002");
		assertEquals(1, font.wrapText(stop, 0, stop.length - 1, 1));

		byte[] lines = "AB\nCD\nEF".getBytes();
		assertEquals(2, font.getVisibleLength(lines, 0, 1, 0));
		assertEquals(2, font.getVisibleLength(lines, 0, 0, 2));
		assertEquals(1, font.getVisibleLength(lines, 0, 2, 5));
		assertEquals(2, font.getVisibleLength("AB CD EF".getBytes(), 30, 0, 0));
		assertEquals(1, font.getVisibleLength("\nAB".getBytes(), 0, 0, 0));
	}

	@Test
	public void drawTextAdvancesAsMeasuredAndHonoursAnchorsAndPalettes() {
		SpriteFont.setStringTable("Hi".getBytes(), 0);
		SpriteFont.numberArgs[0] = 12;
		byte[] mixed = {'A', ' ', '{', '}', '`', 21, 'B'};
		int fh = Game.unicodeFont.height;
		int[] rgb = TestGame.draw(200, 100, g -> {
			assertEquals(67, font.measureText(mixed));
			assertEquals(67, font.drawBytes(g, mixed, 0, 90, TOP_LEFT));
			font.drawString(g, "A", 10, 10, TOP_LEFT);
			font.drawString(g, "A", 40, 10, Graphics.TOP | Graphics.RIGHT);
			font.drawString(g, "A", 50, 10, Graphics.TOP | Graphics.HCENTER);
			font.drawString(g, "A", 60, 40, Graphics.BOTTOM | Graphics.LEFT);
			font.drawString(g, "A", 70, 40, Graphics.VCENTER | Graphics.LEFT);
			font.drawBytes(g, new byte[] {6, 'A'}, 80, 10, TOP_LEFT);
			assertEquals(0, font.currentPalette);
			font.drawText(g, new byte[] {6, 'A'}, 90, 10, 0, 1, 1);
			font.currentPalette = 0;
			// a character name given as an argument is drawn in palette 5, a copy of it is not
			SpriteFont.setStringTable(Game.characterNames[0], 0);
			font.drawString(g, "{", 100, 10, TOP_LEFT);
			SpriteFont.setStringTable("Alex".getBytes(), 0);
			font.drawString(g, "{", 130, 10, TOP_LEFT);
			assertEquals(9, font.drawString(g, "`", 160, 10, TOP_LEFT));
			assertEquals(10, font.drawChar(g, 'A', 10, 40, Graphics.BOTTOM));
			byte[] wide = SpriteFont.toUtf8("\u0006\u3042");
			font.drawBytes(g, wide, 100, 40, TOP_LEFT);
			Game.sprites[27] = font;
			assertEquals(7, font.drawString(g, "0", 180, 10, TOP_LEFT));
			Game.sprites[27] = null;
		});
		TestGame.assertPixels(rgb, 200, new int[][] {
			{10, 11, BLUE}, {10, 10, WHITE}, {15, 11, WHITE}, {14, 18, BLUE},
			{34, 11, BLUE}, {33, 11, WHITE}, {53, 11, BLUE}, {52, 11, WHITE},
			{60, 41 - fh, BLUE}, {60, 40 - fh, WHITE}, {70, 41 - fh / 2, BLUE}, {70, 40 - fh / 2, WHITE},
			{80, 11, RED}, {90, 11, RED}, {100, 11, RED}, {130, 11, BLUE},
			{160, 10, 0xFFE0C000}, {10, 31, BLUE}, {10, 30, WHITE},
			{180, 14, BLUE}, {180, 13, WHITE}});
		int wideRed = 0;
		for (int y = 40; y < 40 + fh; y++) {
			for (int x = 100; x < 130; x++) {
				wideRed += rgb[y * 200 + x] == RED ? 1 : 0;
			}
		}
		assertTrue(wideRed > 5);
	}

	@Test
	public void drawWrappedTextDrawsLinesOneLineHeightApart() {
		byte[] text = "AB\nCD\nEF".getBytes();
		int[] rgb = TestGame.draw(100, 100, g -> {
			assertEquals(3, font.drawWrappedText(g, text, 0, 0, TOP_LEFT, 0, 0, 0));
			assertEquals(1, font.drawWrappedText(g, text, 20, 0, TOP_LEFT, 0, 1, 1));
			assertEquals(3, font.drawWrappedText(g, text, 40, 45, Graphics.BOTTOM | Graphics.LEFT, 0, 0, 0));
			assertEquals(3, font.drawWrappedText(g, text, 60, 20, Graphics.VCENTER | Graphics.LEFT, 0, 0, 0));
			assertEquals(2, font.drawWrappedText(g, "\u0006AB CD EF".getBytes(), 0, 60, TOP_LEFT, 30, 0, 0));
		});
		assertEquals(0, font.currentPalette);
		TestGame.assertPixels(rgb, 100, new int[][] {
			{0, 1, BLUE}, {0, 9, WHITE}, {0, 15, WHITE}, {0, 16, BLUE}, {0, 31, BLUE}, {0, 46, WHITE},
			{20, 1, BLUE}, {20, 16, WHITE}, {40, 1, BLUE}, {40, 31, BLUE}, {60, 1, BLUE}, {60, 31, BLUE},
			{0, 61, RED}, {0, 76, RED}});
	}

	@Test
	public void argumentsTakeConsecutiveSlotsAndSettingOneRewinds() {
		SpriteFont.setStringTable("i".getBytes(), 0);
		TestGame.draw(10, 10, g -> font.drawString(g, "{}", 0, 0, TOP_LEFT));
		assertEquals(1, SpriteFont.stringIndex);
		assertEquals(1, SpriteFont.numberIndex);
		SpriteFont.setStringTable("A".getBytes(), 0);
		assertEquals(0, SpriteFont.stringIndex);
		TestGame.draw(10, 10, g -> font.drawString(g, "{", 0, 0, TOP_LEFT));
		SpriteFont.setStringArgId(1, 2);
		assertEquals(0, SpriteFont.stringIndex);
		SpriteFont.resetIndices();
		assertEquals(0, SpriteFont.numberIndex);
		// zero is one digit, a negative number none
		System.arraycopy(new int[] {0, -5, 407}, 0, SpriteFont.numberArgs, 0, 3);
		assertEquals(6 + 18, font.measureText("}}}"));
		SpriteFont.clearStringTable();
		// slot 0 now takes text 0, "Alex"
		assertEquals(21, font.measureText("{"));
	}

	@Test
	public void utf8CodesOneTwoAndThreeByteCharacters() {
		byte[] utf8 = SpriteFont.toUtf8("A\u00e9\u300c");
		assertArrayEquals(new byte[] {0x41, (byte) 0xC3, (byte) 0xA9, (byte) 0xE3, (byte) 0x80, (byte) 0x8C}, utf8);
		assertEquals("A\u00e9\u300c", SpriteFont.fromUtf8(utf8, 0, utf8.length));
		assertEquals(1, SpriteFont.byteLength(new byte[] {65, 0, 66, 0}));
		assertEquals(3, SpriteFont.byteLength(new byte[] {65, 0, 66}));
	}
}
