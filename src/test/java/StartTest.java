/*
 * Starts the game as the host does, then checks that the shipped font and icon sheet are loaded,
 * that the character names share their arrays with the texts, and that painting the screen puts
 * more than 500 pixels of the font's blue on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws InterruptedException {
		TestGame.start();
	}

	@Test
	public void startShowsTheGameWithItsTextInTheFont() {
		Game game = (Game) Display.getDisplay(GloftDGZ2.instance).getCurrent();
		assertEquals(95, Game.sprites[5].pieceCount);
		assertEquals(256, Game.sprites[5].charMap.length);
		assertTrue(Game.sprites[19].moduleCounts.length >= 25);
		assertSame(Game.getText(0), Game.characterNames[0]);
		assertSame(Game.getText(8), Game.characterNames[8]);
		int[] screen = TestGame.draw(game.getWidth(), game.getHeight(), game::paint);
		int fontPixels = 0;
		for (int p : screen) {
			fontPixels += p == 0xFF0078D0 ? 1 : 0;
		}
		assertTrue(fontPixels > 500);
	}
}
