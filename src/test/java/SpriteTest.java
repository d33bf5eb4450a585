/*
 * Checks SpriteFont against sheets built byte by byte with TestGame.bytes: that load fills every
 * table, that pieces decode in each pack mode into per-palette image slots, that frames, groups
 * and pieces draw flipped at the right pixels, and that bounds and positions follow the same
 * records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	/**
	 * 1555 colours widen to ARGB: 0xFC00 has the alpha bit and red 31, and 31 << 3 gives the 0xF8
	 * red byte here.
	 */
	static final int R = 0xFFF80000;
	static final int G = 0xFF00F800;
	static final int B = 0xFF0000F8;
	/** Palette 0 is transparent, red, green, blue; palette 1 the same colours in another order. */
	static final int[][] PALETTES = {{0, 0xFC00, 0x83E0, 0x801F}, {0, 0x801F, 0xFC00, 0x83E0}};

	/**
	 * Piece 0 is 2x2 red, green / blue, red, piece 1 a 4x1 blue bar. Group 0 holds piece 0 at
	 * (-1, 0) and piece 1 at (2, 3); group 1 holds group 0 nested at (1, 1) and piece 0 at (-3,
	 * -2); group 2 holds piece 0 at (3, 1). Frame 0 has records of group 2 at (5, 2) mirrored, and
	 * of group 0 at (5, 2) unflipped and flipped both ways.
	 */
	static byte[] sheet(int flags) {
		// With flag 4096 no four-byte filler is written per group; with 8192 each group row's last
		// four values follow as extra bytes.
		return TestGame.bytes(flags, new int[][] {{2, 2}, {4, 1}},
			new int[][] {{0, -1, 0, 0}, {1, 2, 3, 0}, {0, 1, 1, 16}, {0, -3, -2, 0}, {0, 3, 1, 0}},
			new int[][] {{2, 0, 1, 2, 3, 4}, {2, 2, 5, 6, 7, 8}, {1, 4, 0, 0, 0, 0}},
			new int[][] {{2, 0, 5, 2, 1}, {0, 0, 5, 2, 0}, {0, 0, 5, 2, 3}}, new int[][] {{7, 0}},
			PALETTES, 1024, new int[][] {{0x6D}, {0xFF}});
	}

	@BeforeClass
	public static void start() throws InterruptedException {
		TestGame.start();
	}

	@Test
	public void loadReadsEveryTableAndStopsQuietlyOnTruncatedData() {
		// The third piece has the marker form, so its four padding bytes are skipped and its cell
		// kind is 1.
		byte[] data = TestGame.bytes(0, new int[][] {{2, 2}, {4, 1}, {255, 3, 3}}, new int[][] {{1, -2, 3, 0x51}},
			new int[][] {{1, 0}}, new int[][] {{9, 1, 2, 3, 0x41}}, new int[][] {{7, 0}}, PALETTES, 1024,
			new int[][] {{0x6D}, {0xFF}, {}});
		SpriteFont s = TestGame.load(data);
		assertEquals(3, s.pieceCount);
		assertArrayEquals(new byte[] {2, 4, 3}, s.widths);
		assertArrayEquals(new byte[] {2, 1, 3}, s.heights);
		assertArrayEquals(new byte[] {0, 0, 1}, s.cellKinds);
		assertArrayEquals(new byte[] {1, -2, 3, 0x51}, s.moduleData);
		assertArrayEquals(new short[] {0}, s.moduleStarts);
		assertNull(s.moduleExtra);
		// the four discarded bytes of the group were skipped, so the record is read whole
		assertArrayEquals(new byte[] {9, 1, 2, 3, 0x41}, s.moduleRecords);
		assertArrayEquals(new byte[] {7}, s.frameFlags);
		assertEquals(2, s.paletteCount);
		assertArrayEquals(new int[] {0, R, G, B}, s.palettes[0]);
		assertArrayEquals(new int[] {0, B, R, G}, s.palettes[1]);
		assertTrue(s.hasTransparent);
		assertEquals(1024, s.packMode);
		// The three pixel blocks are 1, 1 and 0 bytes long, so their running starts are 0, 1 and
		// 2.
		assertArrayEquals(new int[] {0, 1, 2}, s.pixelOffsets);
		assertArrayEquals(new byte[] {0x6D, (byte) 0xFF}, s.pixelData);

		// Cutting 12 bytes removes the three pixel blocks (8 bytes), the pack mode and the last
		// palette colour; load keeps what it read and returns without throwing.
		SpriteFont part = TestGame.load(Arrays.copyOf(data, data.length - 12));
		assertNotNull(part.moduleRecords);
		assertNull(part.pixelData);
	}

	@Test
	public void cacheImagesDecodesEveryPackModeInThePaletteOfTheSlot() {
		// each piece is 4x2 with indices 1 1 2 3 / 0 2 1 1, but 512 holds 1 0 1 1 / 0 0 0 1
		int[] want = {B, B, R, G, 0, R, B, B};
		Object[][] modes = {
			{25840, new int[] {5, 2, 3, 0, 2, 5}},
			{10225, new int[] {130, 1, 2, 3, 0, 2, 130, 1}},
			{22258, new int[] {2, 1, 132, 2, 3, 0, 2, 2, 1}},
			{5632, new int[] {0x11, 0x23, 0x02, 0x11}},
			{1024, new int[] {0x5B, 0x25}},
			{512, new int[] {0xB1}}};
		for (Object[] mode : modes) {
			int packMode = (Integer) mode[0];
			SpriteFont s = TestGame.load(TestGame.bytes(4096, new int[][] {{4, 2}}, new int[0][], new int[0][], new int[0][],
				new int[0][], PALETTES, packMode, new int[][] {(int[]) mode[1]}));
			// The pixels are decoded into slot 1 with palette 1, which maps index 1 to blue, 2 to
			// red and 3 to green.
			s.cacheImages(1, 0, -1, -1);
			int[] rgb = new int[8];
			s.imageCache[1][0].getRGB(rgb, 0, 4, 0, 0, 4, 2);
			int[] expected = packMode == 512 ? new int[] {B, 0, B, B, 0, 0, 0, B} : want;
			assertArrayEquals("pack mode " + packMode, expected, rgb);

			Object decoded = s.imageCache[1][0];
			// A second call for a filled slot keeps the cached image, and slot 2 ends up holding
			// the very same object.
			s.cacheImages(1, 0, -1, -1);
			assertSame(decoded, s.imageCache[1][0]);
			s.cacheImages(2, 0, 0, 1);
			assertSame(decoded, s.imageCache[2][0]);
		}
	}

	@Test
	public void drawPlacesPiecesMirroredAndFlippedInTheCurrentPalette() {
		SpriteFont s = TestGame.load(sheet(4096));
		int[] rgb = TestGame.draw(100, 50, g -> {
			// Group 2 places piece 0 at (3, 1), so drawn at (10, 10) its red, green / blue, red
			// cells start at (13, 11).
			s.drawFrame(g, 2, 10, 10, 0, 0, 0);
			// Mirrored, the piece spans x 30-3-2 = 25 to 26 with each row reversed; flipped, it
			// spans y 10-1-2 = 7 to 8 with the rows swapped.
			s.drawFrame(g, 2, 30, 10, 1, 0, 0);
			s.drawFrame(g, 2, 50, 10, 2, 0, 0);
			// Group 1 puts group 0 at (1, 1), so piece 0 lands at (70, 11) and the bar at (73,
			// 14), while its own piece 0 sits at (67, 8).
			s.drawFrame(g, 1, 70, 10, 0, 0, 0);
			s.drawModule(g, 0, 0, 10, 30, 0, 0, 0);
			s.drawPiece(g, 0, 30, 30, 3);
			s.currentPalette = 1;
			// In palette 1 the cells of piece 0 that were red show blue and the green ones show
			// red.
			s.drawPiece(g, 0, 50, 30, 0);
		});
		TestGame.assertPixels(rgb, 100, new int[][] {
			{13, 11, R}, {14, 11, G}, {13, 12, B}, {14, 12, R},
			{25, 11, G}, {26, 11, R}, {25, 12, R}, {26, 12, B},
			{53, 7, B}, {54, 7, R}, {53, 8, R}, {54, 8, G},
			{70, 11, R}, {73, 14, B}, {76, 14, B}, {67, 8, R},
			{10, 33, G}, {11, 33, R}, {10, 34, R}, {11, 34, B},
			{30, 30, R}, {31, 30, B}, {30, 31, G},
			{50, 30, B}, {51, 30, R}});

		SpriteFont clipped = TestGame.load(sheet(4096));
		TestGame.draw(50, 50, g -> {
			g.setClip(0, 0, 10, 10);
			// The piece lies wholly outside the clip, so nothing is decoded and the cache stays
			// unallocated.
			clipped.drawPiece(g, 0, 11, 5, 0);
		});
		assertNull(clipped.imageCache);
	}

	@Test
	public void boundsCoverTheGroupAsDrawn() {
		SpriteFont s = TestGame.load(sheet(4096 | 8192));
		int[] rect = new int[4];
		s.fillModuleRect(rect, 0, 0, 0, 0, 0, 0, false);
		// Rects are x1, y1, x2, y2 in units of 1/256: piece 0 covers x -1..1 and the bar x 2..6, y
		// 3..4, giving -1..6 by 0..4.
		assertArrayEquals(new int[] {-256, 0, 1536, 1024}, rect);
		s.fillModuleRect(rect, 1, 0, 0, 0, 0, 0, false);
		assertArrayEquals(new int[] {-768, -512, 1792, 1280}, rect);
		// mirrored, group 1 is drawn from x -7 to 3
		s.fillModuleRect(rect, 1, 0, 0, 1, 0, 0, false);
		assertArrayEquals(new int[] {-1792, -512, 768, 1280}, rect);
		// group 0 flipped both ways spans -6..1 and -4..0, placed by the record at (5, 2)
		s.fillFrameRect(rect, 0, 2, 0, 0, 0, 0, 0, false);
		assertArrayEquals(new int[] {-256, -512, 1536, 512}, rect);
		s.fillModuleRect(rect, 1, 0, 0, 0, 0, 0, true);
		assertArrayEquals(new int[] {1280, 1536, 3072, 3584}, rect);
		// The bar is 4 by 1, so from origin (1, 2) it reaches (5, 3).
		s.fillImageRect(rect, 1, 256, 512);
		assertArrayEquals(new int[] {256, 512, 1280, 768}, rect);
	}

	@Test
	public void positionsFollowTheRecordsFlipBits() {
		SpriteFont s = TestGame.load(sheet(4096));
		assertArrayEquals(new int[] {2, 3}, s.getModulePosition(0, 1, 1));
		// Only the middle argument differs from the call above, and the position comes back
		// negated.
		assertArrayEquals(new int[] {-2, -3}, s.getModulePosition(0, 2, 1));
		assertArrayEquals(new int[] {7, 5}, s.getModuleOffset(0, 1, 0));
		assertArrayEquals(new int[] {-7, -1}, s.getModuleOffset(0, 2, 1));
	}
}
