/*
 * Loads one packed sprite resource from a byte array into parallel arrays: pieces (pixel cells
 * with a width, height and encoded pixels), groups whose entries place pieces or nested groups at
 * offsets, and frame records that place groups. Drawing walks frame record, then group, then
 * piece, then decodePixels, with mirror bits combined by XOR at each level. The decoded pixels
 * come from the current palette slot and are cached as Images per slot. The same object also
 * serves as a bitmap font: charMap sends each byte code to a group, and the text routines measure,
 * wrap and draw byte strings that hold inline control codes. They share static state: lineBreaks,
 * filled by wrapText or splitLines and read by the draw loop, and the argument tables with their
 * cursors. load must run before any other instance method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteFont {
	/**
	 * Shared by every instance; decodePixels returns this array itself, so the pixels must be used
	 * before the next decode. The w*h of any decoded piece must fit in its 21830 entries.
	 */
	static int[] decodeBuffer = new int[21830];
	int pieceCount;
	byte[] widths;
	byte[] heights;
	/**
	 * 0 for plain pieces, 1 or 2 when the piece record began with marker byte 255 or 254; only
	 * kind 0 is decoded or drawn.
	 */
	byte[] cellKinds;
	/**
	 * moduleCounts[g] is the number of entries in group g, and moduleStarts[g] is the index of its
	 * first entry; each entry is four bytes of moduleData.
	 */
	byte[] moduleCounts;
	short[] moduleStarts;
	/**
	 * Four bytes per group: signed left and top, then unsigned width and height. Read only by the
	 * markOnly path of fillModuleRect.
	 */
	byte[] moduleExtra;
	/**
	 * Four bytes per entry: low 8 bits of a piece or group index, signed x and y offsets, then
	 * flags. Flag bits 6-7 are index bits 8-9, bit 4 marks a nested group, and bits 0-3 are flip
	 * bits.
	 */
	byte[] moduleData;
	byte[] frameFlags;
	short[] frameStarts;
	/**
	 * Five bytes per record: low index byte, a flag byte read by getModuleFlag, signed dx and dy,
	 * then flip bits 0-3 with index bits 8-9 in bits 6-7.
	 */
	byte[] moduleRecords;
	/**
	 * Eighteen slots are always allocated; only the first paletteCount are filled by load.
	 */
	int[][] palettes;
	int paletteCount;
	/**
	 * Selects both the palette used by decodePixels and the imageCache slot that drawPiece reads
	 * and fills.
	 */
	int currentPalette;
	/**
	 * Set when any 16-bit colour lacks its top bit; passed as the alpha flag to drawRGB and
	 * createRGBImage.
	 */
	boolean hasTransparent;
	short packMode;
	int pixelMask;
	int pixelShift;
	byte[] pixelData;
	int[] pixelOffsets;
	Image[][] imageCache;
	/**
	 * When false, decodePixels bakes the flip bits into the pixels and drawPiece draws them raw
	 * without caching. drawPiece sets it to true before each decode.
	 */
	boolean needsDecode = true;
	/**
	 * Maps a byte code to a group index; a negative entry marks an unmapped code, which charFrame
	 * replaces by code 32.
	 */
	byte[] charMap;
	int lineSpacing = 5;
	byte letterSpacing = 0;
	/**
	 * Line k of the last layout runs from lineBreaks[k]+1 for lineBreaks[k+1]-lineBreaks[k] bytes;
	 * entry 0 holds start-1. With 20 entries, a layout has at most 19 lines.
	 */
	static int[] lineBreaks = new int[20];
	/**
	 * Cursors into numberArgs and into stringTable/stringArgIds; each number code 125 or string
	 * code 123 consumes the next slot.
	 */
	static int numberIndex;
	static int stringIndex;
	static byte[] numberText = new byte[10];
	static int[] numberArgs = new int[6];
	static byte[][] stringTable = new byte[6][];
	static int[] stringArgIds = new int[6];
	/**
	 * Set by each decodeUtf8Char call to the byte count it consumed; callers read it at once to
	 * step past continuation bytes.
	 */
	static byte utf8Length = 1;
	/**
	 * A single row rewritten by applyPalette; only its first colour reaches the unicode font.
	 */
	private static int[][] activePalette = new int[][]{{16777215, 2190981}};
	private static int[][] hudPalette = new int[][]{{-1, -16777216}};
	/**
	 * Indexed by currentPalette in applyPalette; each row is a pair of ARGB colours.
	 */
	private static int[][] mainPalettes = new int[][]{
		{-16746288, -197121},
		{-197121, -2562831},
		{-16777216, -197121},
		{-11711119, -197121},
		{-1025998, -197121},
		{-3145728, -353381},
		{-9948770, -5341223},
		{-11779188, -4408870},
		{-3123200, -343909},
		{-162014, -482028},
		{-16073717, -13771723},
		{-1, -16777216},
		{-162014, -9025761},
		{-5329217, -4013357},
		{-11513752, -1},
		{-1, -3345763}
	};
	private static int[][] altPalettes = new int[][]{
		{-16119286, -16119286},
		{-3856858, -3856858},
		{-3856858, -3856858},
		{-3856858, -3856858}
	};
	private static int[][] altPalettesB = new int[][]{
		{-3856858, -3856858},
		{-3856858, -3856858},
		{-3856858, -3856858},
		{-3856858, -3856858}
	};

	/**
	 * Reads little-endian sections in a fixed order: flags, pieces, group entries, groups, frame
	 * records, frames, then (only when pieces exist) palettes, pack mode and per-piece pixel data.
	 * Any exception ends the load silently, leaving later fields null or zero.
	 */
	final void load(byte[] data, int offset) {
		try {
			offset += 2;
			// The 32-bit flags word; only bits 4096 and 8192 are tested below.
			int flags = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
			this.pieceCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			int extraCount;
			if (this.pieceCount > 0) {
				this.widths = new byte[this.pieceCount];
				this.heights = new byte[this.pieceCount];
				this.cellKinds = new byte[this.pieceCount];

				for (extraCount = 0; extraCount < this.pieceCount; ++extraCount) {
					// A marker byte is followed by four bytes that are skipped before the width
					// and height.
					if ((data[offset] & 255) == 255) {
						++offset;
						this.cellKinds[extraCount] = 1;
						offset += 4;
					} else if ((data[offset] & 255) == 254) {
						++offset;
						this.cellKinds[extraCount] = 2;
						offset += 4;
					} else {
						this.cellKinds[extraCount] = 0;
					}

					this.widths[extraCount] = data[offset++];
					this.heights[extraCount] = data[offset++];
				}
			}

			// Entry count; each entry takes four bytes, so a count of 3 copies 12 bytes.
			extraCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			int newRectCount;
			int newRectIndex;
			if (extraCount > 0) {
				this.moduleData = new byte[extraCount << 2];

				for (newRectIndex = 0; newRectIndex < this.moduleData.length; ++newRectIndex) {
					this.moduleData[newRectIndex] = data[offset++];
				}
			}

			extraCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			int extraByte;
			if (extraCount > 0) {
				this.moduleCounts = new byte[extraCount];
				this.moduleStarts = new short[extraCount];

				for (newRectCount = 0; newRectCount < extraCount; ++newRectCount) {
					this.moduleCounts[newRectCount] = data[offset++];
					// One byte per group is skipped between the count and the 16-bit start index.
					offset++;
					newRectIndex = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
					this.moduleStarts[newRectCount] = (short) newRectIndex;
				}

				// A block of four bytes per group follows the groups only when flag 4096 is clear,
				// and it is skipped.
				if ((flags & 4096) == 0) {
					offset += extraCount << 2;
				}

				// With flag 8192, the four-byte box of each group is kept as moduleExtra.
				if ((flags & 8192) != 0) {
					extraByte = extraCount << 2;
					this.moduleExtra = new byte[extraByte];

					for (newRectIndex = 0; newRectIndex < extraByte; ++newRectIndex) {
						this.moduleExtra[newRectIndex] = data[offset++];
					}
				}
			}

			extraCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (extraCount > 0) {
				this.moduleRecords = new byte[extraCount * 5];

				for (newRectCount = 0; newRectCount < this.moduleRecords.length; ++newRectCount) {
					this.moduleRecords[newRectCount] = data[offset++];
				}
			}

			extraCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (extraCount > 0) {
				this.frameFlags = new byte[extraCount];
				this.frameStarts = new short[extraCount];

				for (newRectCount = 0; newRectCount < extraCount; ++newRectCount) {
					this.frameFlags[newRectCount] = data[offset++];
					offset++;
					newRectIndex = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
					this.frameStarts[newRectCount] = (short) newRectIndex;
				}
			}

			if (this.pieceCount > 0) {
				// A palette signature of 21781 means 16-bit colours; any other value leaves
				// zero-filled palettes and consumes no colour bytes.
				short paletteSig = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				this.paletteCount = data[offset++] & 255;
				extraCount = data[offset++] & 255;
				// A paletteCount above 18 throws here, which ends the load.
				this.palettes = new int[18][];

				for (newRectCount = 0; newRectCount < this.paletteCount; ++newRectCount) {
					this.palettes[newRectCount] = new int[extraCount];
					if (paletteSig == 21781) {
						// 16-bit 1555 colours
						for (newRectIndex = 0; newRectIndex < extraCount; ++newRectIndex) {
							extraByte = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
							int alpha = -16777216;
							// Bit 15 set gives an opaque colour. Each 5-bit channel is shifted to
							// the top of its ARGB byte, so 0xFFFF becomes 0xFFF8F8F8 and 0x7FFF
							// becomes 0x00F8F8F8 with hasTransparent set.
							if ((extraByte & 32768) != 32768) {
								alpha = 0;
								this.hasTransparent = true;
							}

							this.palettes[newRectCount][newRectIndex] = alpha | (extraByte & 31744) << 9 | (extraByte & 992) << 6 | (extraByte & 31) << 3;
						}
					}
				}

				this.packMode = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				// In pack mode 25840 each byte holds a colour index in its low pixelShift bits and
				// a run length above them.
				if (this.packMode == 25840) {
					this.pixelMask = 1;
					this.pixelShift = 0;
					// Counts the bits needed for colour indexes 0..extraCount-1. For 16 colours,
					// 15 shifts four times, giving shift 4 and mask 15; a single colour gives mask
					// 0 and shift 0.
					for (newRectCount = extraCount - 1; newRectCount != 0; newRectCount >>= 1) {
						this.pixelMask <<= 1;
						++this.pixelShift;
					}

					--this.pixelMask;
				}

				if (this.pieceCount > 0) {
					this.pixelOffsets = new int[this.pieceCount];
					int total = 0;
					// first pass only measures the sizes, the second copies the data
					int scan = offset;

					int z;
					for (z = 0; z < this.pieceCount; ++z) {
						// Each piece's pixel block is prefixed by its 16-bit byte length;
						// pixelOffsets records where each block lands in pixelData.
						newRectCount = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
						this.pixelOffsets[z] = total;
						scan += newRectCount;
						total += newRectCount;
					}

					this.pixelData = new byte[total];

					for (z = 0; z < this.pieceCount; ++z) {
						newRectCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
						System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[z], newRectCount);
						offset += newRectCount;
					}
				}
			}
		} catch (Exception e) {
			// malformed data leaves the sprite partly loaded
		}

	}

	/**
	 * Builds Images for pieces minPieceIndex..maxPieceIndex in the given palette slot, where
	 * maxPieceIndex -1 means the last piece. A copyFrom of 0 or more shares that slot's Image
	 * references instead of decoding.
	 */
	final void cacheImages(int palette, int minPieceIndex, int maxPieceIndex, int copyFrom) {
		if (this.pieceCount != 0) {
			if (maxPieceIndex == -1) {
				maxPieceIndex = this.pieceCount - 1;
			}

			if (this.imageCache == null) {
				this.imageCache = new Image[18][];
			}

			if (this.imageCache[palette] == null) {
				this.imageCache[palette] = new Image[this.pieceCount];
			}

			if (copyFrom >= 0) {
				for (int i = minPieceIndex; i <= maxPieceIndex; ++i) {
					// Copies references only; imageCache[copyFrom] must already be allocated.
					this.imageCache[palette][i] = this.imageCache[copyFrom][i];
				}
			} else {
				// decodePixels reads the palette through currentPalette, so it is switched to the
				// target slot for the loop and restored afterwards.
				int prevPalette = this.currentPalette;
				this.currentPalette = palette;

				for (int i = minPieceIndex; i <= maxPieceIndex; ++i) {
					// While needsDecode is true, a piece already cached in this slot is not
					// decoded again.
					if (this.cellKinds[i] == 0 && (!this.needsDecode || this.imageCache[palette][i] == null)) {
						int w = this.widths[i] & 255;
						int h = this.heights[i] & 255;
						if (w > 0 && h > 0) {
							int[] pixels = this.decodePixels(i, 0);
							if (pixels != null) {
								boolean hasAlpha = false;
								int n = w * h;

								// createRGBImage is told to process alpha only if some pixel's
								// alpha byte is not 0xFF.
								for (int j = 0; j < n; ++j) {
									if ((pixels[j] & -16777216) != -16777216) {
										hasAlpha = true;
										break;
									}
								}

								this.imageCache[palette][i] = Image.createRGBImage(pixels, w, h, hasAlpha);
							}
						}
					}
				}

				this.currentPalette = prevPalette;
			}

		}
	}

	final int getModuleFlag(int frameIndex, int fillIndex) {
		// Reads byte 1 of record fillIndex within the frame.
		return this.moduleRecords[(this.frameStarts[frameIndex] + fillIndex) * 5 + 1] & 255;
	}

	final int getFrameFlag(int frameIndex) {
		return this.frameFlags[frameIndex] & 255;
	}

	/**
	 * Resolves the record's group index from byte 0 plus bits 6-7 of byte 4 (byte0 5 with byte4
	 * 0x40 gives 261). The record's dx and dy are added to the reference point when mirrored and
	 * subtracted otherwise, and its flip bits are XORed with the caller's before computing the
	 * group's box.
	 */
	final void fillFrameRect(int[] rect, int frame, int fillIndex, int tx, int ty, int flip, int refW, int refH, boolean markOnly) {
		int offset = (this.frameStarts[frame] + fillIndex) * 5;
		int moduleIndex = this.moduleRecords[offset] & 255 | (this.moduleRecords[offset + 4] & 192) << 2;
		if ((flip & 1) != 0) {
			refW += this.moduleRecords[offset + 2];
		} else {
			refW -= this.moduleRecords[offset + 2];
		}

		if ((flip & 2) != 0) {
			refH += this.moduleRecords[offset + 3];
		} else {
			refH -= this.moduleRecords[offset + 3];
		}

		int mirror = flip ^ this.moduleRecords[offset + 4] & 15;
		this.fillModuleRect(rect, moduleIndex, tx, ty, mirror, refW, refH, markOnly);
	}

	/**
	 * Fills rect with left, top, right and bottom in 8.8 fixed point; tx and ty are already fixed
	 * point, while refW and refH are pixels. With markOnly, the stored box is used: left -4, top
	 * -10, w 8, h 12, no flip, zero reference and tx=ty=0 give rect -1024, -2560, 1024, 512.
	 */
	final void fillModuleRect(int[] rect, int moduleIndex, int tx, int ty, int flip, int refW, int refH, boolean markOnly) {
		if (markOnly) {
			// markOnly reads the group's four bytes of moduleExtra, so load must have seen flag
			// 8192.
			int left = this.moduleExtra[moduleIndex << 2];
			int top = this.moduleExtra[(moduleIndex << 2) + 1];
			int w = this.moduleExtra[(moduleIndex << 2) + 2] & 255;
			int h = this.moduleExtra[(moduleIndex << 2) + 3] & 255;
			if ((flip & 1) != 0) {
				refW += left + w;
			} else {
				refW -= left;
			}

			if ((flip & 2) != 0) {
				refH += top + h;
			} else {
				refH -= top;
			}

			rect[0] = tx - (refW << 8);
			rect[1] = ty - (refH << 8);
			rect[2] = rect[0] + (w << 8);
			rect[3] = rect[1] + (h << 8);
		} else {
			// The union starts as an empty box at the origin, so the origin is always inside the
			// result.
			int minX = 0;
			int minY = 0;
			int width = 0;
			int height = 0;

			int i;
			// Entries are visited last to first; the order has no effect on the union.
			for (i = this.moduleCounts[moduleIndex] & 255; i > 0; --i) {
				this.fillModuleBounds(rect, moduleIndex, i - 1, flip, refW, refH);
				if (rect[0] < minX) {
					// Moving the left edge keeps the old right edge by growing the width by the
					// same amount.
					width = minX + width - rect[0];
					minX = rect[0];
				}

				if (rect[1] < minY) {
					height = minY + height - rect[1];
					minY = rect[1];
				}

				if (rect[2] > minX + width) {
					width = rect[2] - minX;
				}

				if (rect[3] > minY + height) {
					height = rect[3] - minY;
				}
			}

			i = refW << 8;
			int i2 = refH << 8;
			// A horizontal mirror reflects the box around the reference point, so its left edge
			// becomes -(minX+width).
			if ((flip & 1) != 0) {
				i += minX + width;
			} else {
				i -= minX;
			}

			if ((flip & 2) != 0) {
				i2 += minY + height;
			} else {
				i2 -= minY;
			}

			rect[0] = tx - i;
			rect[1] = ty - i2;
			rect[2] = rect[0] + width;
			rect[3] = rect[1] + height;
		}

	}

	private void fillModuleBounds(int[] rect, int moduleIndex, int index, int flip, int refW, int refH) {
		// Addition binds before the shift, so this is (start+index)*4; start 10 and index 2 read
		// bytes 48 to 51.
		int offset = this.moduleStarts[moduleIndex] + index << 2;
		int flags = this.moduleData[offset + 3] & 255;
		int tileIndex = this.moduleData[offset] & 255 | (flags & 192) << 2;
		// Signed byte offsets are scaled to 8.8 fixed point to match the piece sizes below.
		int xoff = this.moduleData[offset + 1] << 8;
		int yoff = this.moduleData[offset + 2] << 8;
		// Flag bit 16 marks a nested group. Its bounds are computed at the origin with its own flip
		// bits, since the caller's flip is applied to the whole union, and then shifted.
		if ((flags & 16) != 0) {
			this.fillModuleRect(rect, tileIndex, 0, 0, flags & 15, 0, 0, false);
			rect[0] += xoff;
			rect[1] += yoff;
			rect[2] += xoff;
			rect[3] += yoff;
		} else {
			rect[0] = xoff;
			rect[1] = yoff;
			rect[2] = xoff + ((this.widths[tileIndex] & 255) << 8);
			rect[3] = yoff + ((this.heights[tileIndex] & 255) << 8);
		}

	}

	/**
	 * Box of one piece placed with its top-left at tx, ty, all in 8.8 fixed point.
	 */
	final void fillImageRect(int[] rect, int index, int tx, int ty) {
		rect[0] = tx;
		rect[1] = ty;
		rect[2] = tx + ((this.widths[index] & 255) << 8);
		rect[3] = ty + ((this.heights[index] & 255) << 8);
	}

	/**
	 * Same record decoding as fillFrameRect, but the group is drawn, with its origin at x-refW and
	 * y-refH after the record offsets are applied.
	 */
	final void drawModule(Graphics g2, int frame, int fillIndex, int x, int y, int flip, int refW, int refH) {
		int offset = (this.frameStarts[frame] + fillIndex) * 5;
		int moduleIndex = this.moduleRecords[offset] & 255 | (this.moduleRecords[offset + 4] & 192) << 2;
		if ((flip & 1) != 0) {
			refW += this.moduleRecords[offset + 2];
		} else {
			refW -= this.moduleRecords[offset + 2];
		}

		if ((flip & 2) != 0) {
			refH += this.moduleRecords[offset + 3];
		} else {
			refH -= this.moduleRecords[offset + 3];
		}

		int offx = x - refW;
		int offy = y - refH;
		int mirror = flip ^ this.moduleRecords[offset + 4] & 15;
		this.drawFrame(g2, moduleIndex, offx, offy, mirror, refW, refH);
	}

	/**
	 * Entries are drawn in stored order, so later entries paint over earlier ones.
	 */
	final void drawFrame(Graphics g2, int frameIndex, int x, int y, int flip, int refW, int refH) {
		int fillCount = this.moduleCounts[frameIndex] & 255;

		for (int i = 0; i < fillCount; ++i) {
			this.drawModuleAt(g2, frameIndex, i, x, y, flip, refW, refH);
		}

	}

	private void drawModuleAt(Graphics g2, int frame, int index, int x, int y, int flip, int refW, int refH) {
		// Addition binds before the shift: entry address is (start+index)*4.
		int offset = this.moduleStarts[frame] + index << 2;
		int flags = this.moduleData[offset + 3] & 255;
		int tileIndex = this.moduleData[offset] & 255 | (flags & 192) << 2;
		int left;
		// Mirroring negates the entry offset around x or y.
		if ((flip & 1) != 0) {
			left = x - this.moduleData[offset + 1];
		} else {
			left = x + this.moduleData[offset + 1];
		}

		int top;
		if ((flip & 2) != 0) {
			top = y - this.moduleData[offset + 2];
		} else {
			top = y + this.moduleData[offset + 2];
		}

		// A nested group recurses with its own flip bits XORed into the inherited ones.
		if ((flags & 16) != 0) {
			this.drawFrame(g2, tileIndex, left, top, flip ^ flags & 15, refW, refH);
		} else {
			// A mirrored piece is shifted by its size so it occupies the reflected span. For
			// x=100, offset 10 and width 16, the piece moves from 110..126 to 74..90.
			if ((flip & 1) != 0) {
				left -= this.widths[tileIndex] & 255;
			}

			if ((flip & 2) != 0) {
				top -= this.heights[tileIndex] & 255;
			}

			this.drawPiece(g2, tileIndex, left, top, flip ^ flags & 15);
		}

	}

	/**
	 * Clips the pixel block to a fixed screen size, 264x336 for screenType 37 to 40 and 240x320
	 * otherwise, before drawRGB. Trimming the left moves the source offset: x=-5 and width 20 give
	 * offset+5, width 15 and x=0. Trimming the top skips y*scanlen pixels.
	 */
	private void drawRgbClipped(Graphics g, int[] pixels, int offset, int scanlen, int x, int y, int width, int height) {
		int scrW;
		int scrH;

		if (Game.screenType != 37 && Game.screenType != 39 && Game.screenType != 40 && Game.screenType != 38) {
			scrW = 240;
			scrH = 320;
		} else {
			scrW = 264;
			scrH = 336;
		}

		if (x + width > 0 && x < scrW && y + height > 0 && y < scrH) {
			if (x < 0) {
				offset -= x;
				width += x;
				x = 0;
			}

			if (x + width > scrW) {
				width = scrW - x;
			}

			if (y < 0) {
				offset -= y * scanlen;
				height += y;
				y = 0;
			}

			if (y + height > scrH) {
				height = scrH - y;
			}

			g.drawRGB(pixels, offset, scanlen, x, y, width, height, this.hasTransparent);
		}
	}

	final void drawPiece(Graphics g2, int tileIndex, int x, int y, int flip) {
		if (this.cellKinds[tileIndex] == 0) {
			int w = this.widths[tileIndex] & 255;
			int h = this.heights[tileIndex] & 255;
			if (w > 0 && h > 0) {
				int clipX = g2.getClipX();
				int clipY = g2.getClipY();
				int clipRight = clipX + g2.getClipWidth();
				int clipBottom = clipY + g2.getClipHeight();
				// Skips pieces that lie wholly outside the Graphics clip rectangle.
				if (x <= clipRight && y <= clipBottom && x + w >= clipX && y + h >= clipY) {
					Image img = null;
					if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
						img = this.imageCache[this.currentPalette][tileIndex];
					}

					if (img == null) {
						this.needsDecode = true;
						// With needsDecode true, the flip bits are not baked into the pixels; the
						// cached Image stays unflipped and drawRegion applies the flip.
						int[] pixels = this.decodePixels(tileIndex, flip);
						if (pixels == null) {
							return;
						}

						if (!this.needsDecode) {
							this.drawRgbClipped(g2, pixels, 0, w, x, y, w, h);
							return;
						}

						img = Image.createRGBImage(pixels, w, h, this.hasTransparent);
						if (this.imageCache == null) {
							this.imageCache = new Image[18][];
						}

						if (this.imageCache[this.currentPalette] == null) {
							this.imageCache[this.currentPalette] = new Image[this.pieceCount];
						}

						this.imageCache[this.currentPalette][tileIndex] = img;
					}

					w = img.getWidth();
					h = img.getHeight();
					// Flip bit 0 mirrors horizontally, bit 1 vertically and bit 2 rotates 90
					// degrees. Bits 0 and 1 together give TRANS_ROT180; bit 1 alone gives
					// TRANS_MIRROR_ROT180, a vertical flip.
					int transform = Sprite.TRANS_NONE;
					if ((flip & 1) != 0) {
						if ((flip & 2) != 0) {
							if ((flip & 4) != 0) {
								transform = Sprite.TRANS_ROT270;
							} else {
								transform = Sprite.TRANS_ROT180;
							}
						} else if ((flip & 4) != 0) {
							transform = Sprite.TRANS_MIRROR_ROT90;
						} else {
							transform = Sprite.TRANS_MIRROR;
						}
					} else if ((flip & 2) != 0) {
						if ((flip & 4) != 0) {
							transform = Sprite.TRANS_MIRROR_ROT270;
						} else {
							transform = Sprite.TRANS_MIRROR_ROT180;
						}
					} else if ((flip & 4) != 0) {
						transform = Sprite.TRANS_ROT90;
					}

					g2.drawRegion(img, 0, 0, w, h, transform, x, y, 0);
				}
			}
		}
	}

	/**
	 * Decodes one piece into the shared decodeBuffer, row-major and width*height long, using the
	 * palette at currentPalette. It returns null when there is no pixel data or the palette slot
	 * is empty. Each pack mode has its own byte layout; unknown modes leave the buffer as it was.
	 */
	private int[] decodePixels(int tileIndex, int flip) {
		if (this.pixelData == null) {
			return null;
		} else if (this.pixelOffsets == null) {
			return null;
		} else {
			int ipw = this.widths[tileIndex] & 255;
			int iph = this.heights[tileIndex] & 255;
			int[] p = SpriteFont.decodeBuffer;
			int[] palette = this.palettes[this.currentPalette];
			if (palette == null) {
				return null;
			} else {
				byte[] data = this.pixelData;
				int pos = this.pixelOffsets[tileIndex];
				int op = 0;
				int limit = ipw * iph;
				int i;
				int col;
				int skip;
				int f;
				int h2;
				if (this.packMode == 25840) {
					while (op < limit) {
						// Byte 0x23 with shift 4 writes palette[3] three times: the high bits hold
						// the run length minus one.
						col = data[pos++] & 255;
						skip = palette[col & this.pixelMask];
						f = col >> this.pixelShift;

						for (h2 = f; h2 >= 0; --h2) {
							p[op++] = skip;
						}
					}
				} else if (this.packMode == 10225) {
					// Mirrored decoding writes each row from right to left. With width 4, the
					// positions go 3,2,1,0; at the end of the row the index jumps by 8 and steps
					// back to 7, then 6,5,4.
					if (!this.needsDecode && (flip & 1) == 1) {
						// decode mirrored directly, so the flip pass below skips it
						flip &= -2;
						col = ipw;
						skip = ipw - 1;

						nextSequence:
						while (skip < limit) {
							// In this mode a byte above 127 starts a run: 0x85 0x02 writes five
							// pixels of palette[2]. A smaller byte is itself the colour index of
							// one pixel.
							if ((f = data[pos++] & 255) > 127) {
								f -= 128;
								i = data[pos++] & 255;
								int color = palette[i];

								while (true) {
									if (f <= 0) {
										continue nextSequence;
									}

									--f;
									p[skip] = color;
									--col;
									if (col == 0) {
										col = ipw;
										skip += ipw << 1;
									}

									--skip;
								}
							}

							p[skip] = palette[f];
							--col;
							if (col == 0) {
								col = ipw;
								skip += ipw << 1;
							}

							--skip;
						}
					} else {
						nextSequence:
						while (op < limit) {
							if ((f = data[pos++] & 255) > 127) {
								f -= 128;
								i = data[pos++] & 255;
								int color = palette[i];

								while (true) {
									if (f <= 0) {
										continue nextSequence;
									}

									--f;
									p[op++] = color;
								}
							}

							p[op++] = palette[f];
						}
					}
				} else if (this.packMode == 22258) {
					nextSequence:
					while (op < limit) {
						// Here the roles swap: a byte above 127 is followed by (byte-128) literal
						// index bytes, while a smaller byte is a run count for the next byte's
						// colour. For example, 0x03 0x07 writes three pixels of palette[7].
						if ((f = data[pos++] & 255) > 127) {
							f -= 128;

							while (true) {
								if (f <= 0) {
									continue nextSequence;
								}

								--f;
								p[op++] = palette[data[pos++] & 255];
							}
						}

						i = data[pos++] & 255;
						int color = palette[i];

						while (f > 0) {
							--f;
							p[op++] = color;
						}
					}
				} else if (this.packMode == 5632) {
					// Each byte holds two 4-bit indexes, high nibble first. With both flips, the
					// buffer is filled from its end backwards, which rotates the piece 180
					// degrees.
					if (!this.needsDecode && (flip & 1) != 0) {
						if ((flip & 2) != 0) {
							col = limit - 1;

							while (col > 0) {
								p[col--] = palette[data[pos] >> 4 & 15];
								p[col--] = palette[data[pos] & 15];
								++pos;
							}
						} else {
							f = ipw - 1;
							skip = 0;

							while (op < limit) {
								p[skip + f] = palette[data[pos] >> 4 & 15];
								--f;
								if (f < 0) {
									f = ipw - 1;
									skip += ipw;
								}

								p[skip + f] = palette[data[pos] & 15];
								--f;
								if (f < 0) {
									f = ipw - 1;
									skip += ipw;
								}

								op += 2;
								++pos;
							}
						}
					} else if (!this.needsDecode && (flip & 2) != 0) {
						// A vertical flip alone fills rows from the bottom row upwards, each row
						// left to right.
						f = 0;
						skip = limit - ipw;

						while (op < limit) {
							p[skip + f] = palette[data[pos] >> 4 & 15];
							++f;
							if (f >= ipw) {
								f = 0;
								skip -= ipw;
								if (skip < 0) {
									break;
								}
							}

							p[skip + f] = palette[data[pos] & 15];
							++f;
							if (f >= ipw) {
								f = 0;
								skip -= ipw;
							}

							op += 2;
							++pos;
						}
					} else {
						while (op < limit) {
							p[op++] = palette[data[pos] >> 4 & 15];
							p[op++] = palette[data[pos] & 15];
							++pos;
						}
					}

					// Every branch of this mode has already placed the pixels, so the generic flip
					// pass below must not flip again.
					flip = 0;
				} else if (this.packMode == 1024) {
					// Four 2-bit indexes per byte, high bits first; pack mode 512 below unpacks
					// eight 1-bit indexes the same way.
					while (op < limit) {
						p[op++] = palette[data[pos] >> 6 & 3];
						p[op++] = palette[data[pos] >> 4 & 3];
						p[op++] = palette[data[pos] >> 2 & 3];
						p[op++] = palette[data[pos] & 3];
						++pos;
					}
				} else if (this.packMode == 512) {
					while (op < limit) {
						p[op++] = palette[data[pos] >> 7 & 1];
						p[op++] = palette[data[pos] >> 6 & 1];
						p[op++] = palette[data[pos] >> 5 & 1];
						p[op++] = palette[data[pos] >> 4 & 1];
						p[op++] = palette[data[pos] >> 3 & 1];
						p[op++] = palette[data[pos] >> 2 & 1];
						p[op++] = palette[data[pos] >> 1 & 1];
						p[op++] = palette[data[pos] & 1];
						++pos;
					}
				}

				if (!this.needsDecode) {
					int tmp;
					// Swaps columns left and right in every row, then swaps rows top and bottom;
					// together the two passes give a 180-degree turn.
					if ((flip & 1) != 0) {
						int right = ipw - 1;
						for (int left = 0; right >= left; left++, right--) {
							for (skip = 0; skip < limit; skip += ipw) {
								tmp = p[skip + left];
								p[skip + left] = p[skip + right];
								p[skip + right] = tmp;
							}
						}
					}

					if ((flip & 2) != 0) {
						h2 = (iph - 1) * ipw;
						skip = 0;

						while (h2 >= skip) {
							for (f = 0; f < ipw; ++f) {
								tmp = p[skip + f];
								p[skip + f] = p[h2 + f];
								p[h2 + f] = tmp;
							}

							skip += ipw;
							h2 -= ipw;
						}
					}
				}

				return p;
			}
		}
	}

	/**
	 * Returns the position of the last entry in the record's group, moved by the record's own dx
	 * and dy, which are negated when the caller's flip bits mirror.
	 */
	final int[] getModuleOffset(int frameIndex, int fillIndex, int flip) {
		int offset = (this.frameStarts[frameIndex] + fillIndex) * 5;
		int module = this.moduleRecords[offset] & 255 | (this.moduleRecords[offset + 4] & 192) << 2;
		int[] dpos = this.getModulePosition(frameIndex, fillIndex, (this.moduleCounts[module] & 255) - 1);
		if ((flip & 1) != 0) {
			dpos[0] -= this.moduleRecords[offset + 2];
		} else {
			dpos[0] += this.moduleRecords[offset + 2];
		}

		if ((flip & 2) != 0) {
			dpos[1] -= this.moduleRecords[offset + 3];
		} else {
			dpos[1] += this.moduleRecords[offset + 3];
		}

		return dpos;
	}

	/**
	 * Returns a new two-element array with the entry's x and y offsets, negated according to the
	 * record's own flip byte rather than a caller's flip. An out-of-range moduleAdr only prints a
	 * message and the lookup still runs.
	 */
	final int[] getModulePosition(int frameIndex, int fillIndex, int moduleAdr) {
		int offset = (this.frameStarts[frameIndex] + fillIndex) * 5;
		int moduleIndex = this.moduleRecords[offset] & 255 | (this.moduleRecords[offset + 4] & 192) << 2;
		int flip = this.moduleRecords[offset + 4];
		if ((this.moduleCounts[moduleIndex] & 255) < moduleAdr) {
			System.out.println("ERROR: getModulePosition(), Invalid module id !");
		}

		moduleAdr = this.moduleStarts[moduleIndex] + moduleAdr << 2;
		int[] dpos = new int[2];
		if ((flip & 1) != 0) {
			dpos[0] = -this.moduleData[moduleAdr + 1];
		} else {
			dpos[0] = this.moduleData[moduleAdr + 1];
		}

		if ((flip & 2) != 0) {
			dpos[1] = -this.moduleData[moduleAdr + 2];
		} else {
			dpos[1] = this.moduleData[moduleAdr + 2];
		}

		return dpos;
	}

	static void clearStringTable() {
		for (int i = 0; i < 6; ++i) {
			stringTable[i] = null;
		}

	}

	static void setStringTable(byte[] newStringArg, int tableID) {
		// Resetting the cursor means the next measure or draw consumes arguments from slot 0.
		stringTable[tableID] = newStringArg;
		stringIndex = 0;
	}

	static void setStringArgId(int textId, int slot) {
		// Used for slot slot when stringTable[slot] is null: the text is fetched by id through
		// Game.getText.
		stringArgIds[slot] = textId;
		stringIndex = 0;
	}

	static void resetIndices() {
		stringIndex = numberIndex = 0;
	}

	/**
	 * Writes n as zero-terminated decimal digits, least significant first, then reverses them. For
	 * 507, the buffer holds 7,0,5,0, which becomes 5,0,7,0. A negative n leaves an empty string.
	 */
	private static void formatNumber(int n) {
		// byteLength scans for the terminator only when the last byte is zero, so this makes the
		// digit string stop at its terminator.
		numberText[numberText.length - 1] = 0;
		if (n == 0) {
			numberText[0] = 48;
			numberText[1] = 0;
		} else {
			int i = 0;

			while (n > 0) {
				numberText[i++] = (byte) ('0' + n % 10);
				n /= 10;
			}

			numberText[i] = 0;
			int half = i >> 1;

			for (int j = 0; j < half; ++j) {
				--i;
				byte t = numberText[i];
				numberText[i] = numberText[j];
				numberText[j] = t;
			}

		}
	}

	/**
	 * Sums the pixel width of limit bytes starting at pos, following the same control codes and
	 * glyph advances as drawText. The argument cursors are saved and restored, so drawText can
	 * measure a line before drawing it without consuming arguments.
	 */
	final int measureRange(byte[] data, int pos, int limit) {
		int width = 0;
		limit += pos;
		int oldStringIndex = stringIndex;
		int oldNumberIndex = numberIndex;
		int hidden = 0;
		boolean hasDoubleChar = hasWideChar(data);

		for (; pos < limit; ++pos) {
			int bs = data[pos];
			// A negative byte begins a UTF-8 sequence; the code point is decoded and pos skips its
			// continuation bytes.
			if (bs < 0) {
				bs = decodeUtf8Char(data, pos);
				pos += utf8Length - 1;
			}

			if (bs == 123) {
				if (stringTable[stringIndex] != null) {
					width += this.measureText(stringTable[stringIndex++]);
				} else {
					width += this.measureText(Game.getText(stringArgIds[stringIndex++]));
				}
			} else if (bs == 18) {
				// Codes 18 and 19 hide the text that follows depending on field 1 of the current
				// character's stats; code 20 ends the hidden run.
				hidden = GameData.characterStats[Game.currentCharacter][1] != 0 ? 1 : 0;
			} else if (bs == 19) {
				hidden = GameData.characterStats[Game.currentCharacter][1] != 1 ? 1 : 0;
			} else if (bs == 20) {
				hidden = 0;
			} else if (bs == 125) {
				formatNumber(numberArgs[numberIndex++]);
				width += this.measureText(numberText);
			} else if (bs == 94) {
				String version;
				try {
					if ((version = GloftDGZ2.instance.getAppProperty("MIDlet-Version")) == null) {
						version = "0.0.0";
					}
				} catch (Exception e) {
					version = "0.0.0";
				}

				width += this.measureText(version);
				width += 2;
			} else if (bs == 96) {
				width += 9;
			} else if ((bs < 1 || bs > 9) && (bs < 11 || bs > 16)) {
				if (bs >= 21 && bs < 30) {
					width += this.measureText(Game.characterNames[Game.currentCharacter]);
				} else if (bs != 32 && bs != 17) {
					if (hidden == 0) {
						if (hasDoubleChar) {
							width += Game.unicodeFont.charWidth((char) bs) + 1;
						} else {
							// The glyph advance is the piece width, plus the x offset of the glyph
							// group's first entry, plus moduleData[1], plus letterSpacing.
							// drawText advances by the same sum.
							width += this.charWidth(bs) + this.moduleData[(this.moduleStarts[this.charFrame(bs)] << 2) + 1] + this.moduleData[1] + this.letterSpacing;
						}
					}
				} else if (hidden == 0 && pos != limit - 1) {
					// A space at the final position adds nothing.
					width += this.widths[0] & 255;
				}
			}
		}

		stringIndex = oldStringIndex;
		numberIndex = oldNumberIndex;
		return width;
	}

	final int measureText(String str) {
		return this.measureText(str.getBytes());
	}

	final int measureText(byte[] data) {
		return this.measureRange(data, 0, byteLength(data));
	}

	/**
	 * Returns the array length unless the last byte is zero; in that case it returns the index of
	 * the first zero. {65,0,66,0} gives 1, {65,66} gives 2 and null gives 0.
	 */
	static final int byteLength(byte[] data) {
		if (data == null) {
			return 0;
		} else {
			int i = data.length;
			if (i > 0 && data[i - 1] == 0) {
				for (i = 0; i < data.length; ++i) {
					if (data[i] == 0) {
						return i;
					}
				}
			}

			return i;
		}
	}

	/**
	 * Fills lineBreaks for bytes pos up to limit so that each line fits wrapWidth, and returns the
	 * line count. width is the running line width, brkTmp is the width since the last break
	 * candidate, and brkPos is that candidate (-1 if none). Byte 10 forces a break; argument
	 * cursors are restored at the end.
	 */
	final int wrapText(byte[] data, int pos, int limit, int wrapWidth) {
		int brk = 0;
		int width = 0;
		int brkTmp = 0;
		int newwidth = 0;
		int brkPos = -1;
		int oldStringIndex = stringIndex;
		int oldNumberIndex = numberIndex;
		int hidden = 0;
		boolean hasDoubleChar = hasWideChar(data);
		lineBreaks[0] = pos - 1;
		// set after an opening corner bracket so no break is placed right behind it
		int inQuote = 0;
		byte charLength;

		for (int i = pos; i < limit; i += charLength) {
			int bs = data[i];
			charLength = 1;
			if (bs == 123) {
				if (stringTable[stringIndex] != null) {
					newwidth = this.measureText(stringTable[stringIndex++]);
				} else {
					newwidth = this.measureText(Game.getText(stringArgIds[stringIndex++]));
				}
			} else {
				if (bs == 18) {
					hidden = GameData.characterStats[Game.currentCharacter][1] != 0 ? 1 : 0;
					continue;
				}

				if (bs == 19) {
					hidden = GameData.characterStats[Game.currentCharacter][1] != 1 ? 1 : 0;
					continue;
				}

				if (bs == 20) {
					hidden = 0;
					continue;
				}

				if (bs == 125) {
					formatNumber(numberArgs[numberIndex++]);
					newwidth = this.measureText(numberText);
				} else if (bs == 94) {
					String version;
					try {
						if ((version = GloftDGZ2.instance.getAppProperty("MIDlet-Version")) == null) {
							version = "0.0.0";
						}
					} catch (Exception e) {
						version = "0.0.0";
					}

					newwidth = this.measureText(version);
				} else if (bs == 96) {
					newwidth = 9;
				} else if (bs >= 21 && bs < 30) {
					newwidth = this.measureText(Game.characterNames[Game.currentCharacter]);
				} else if (bs != 32 && bs != 17) {
					if (bs >= 1 && bs <= 9 || bs >= 11 && bs <= 16) {
						continue;
					}

					if (bs == 10) {
						if (hidden == 0) {
							brkTmp = 0;
							lineBreaks[++brk] = i;
							width = 0;
							brkPos = -1;
							continue;
						}
					} else if (hidden == 0) {
						if ((bs = data[i]) < 0) {
							bs = decodeUtf8Char(data, i);
							charLength = utf8Length;
						}

						if (hasDoubleChar) {
							newwidth = Game.unicodeFont.charWidth((char) bs);
						} else {
							newwidth = this.charWidth(bs) + (this.moduleData[(this.moduleStarts[this.charFrame(bs)] << 2) + 1] + this.letterSpacing);
						}
					}
				} else if (hidden == 0) {
					newwidth = this.widths[0] & 255;
				}
			}

			if (hidden == 0) {
				// Every counted item also adds moduleData[1], as in measureRange.
				newwidth += this.moduleData[1];
				brkTmp += newwidth;
				width += newwidth;
				if (bs == 12300) {
					inQuote = 1;
				} else {
					// wide characters may break anywhere except before closing punctuation
					if (bs > 8780 && bs != 12290 && bs != 65292 && bs != 65311 && bs != 12289 && bs != 12301 && inQuote == 0) {
						brkPos = i - 1;
						brkTmp = 0;
					}

					// only the wide character right behind the bracket is not a break point
					if (bs > 8780) {
						inQuote = 0;
					}

					// A space is a break candidate, and the next line starts just after it.
					if (bs == 32) {
						brkPos = i;
						brkTmp = 0;
					}

					// A break is placed only at a candidate. With 6-pixel glyphs and spaces,
					// wrapWidth 50 and "aaaa aaaa aaaa", the ninth glyph reaches 54 and breaks at
					// the space at index 4, carrying 24 into the new line. A word wider than
					// wrapWidth stays whole.
					if (width > wrapWidth && brkPos != -1) {
						lineBreaks[++brk] = brkPos;
						width = brkTmp;
						brkPos = -1;
					}
				}
			}
		}

		stringIndex = oldStringIndex;
		numberIndex = oldNumberIndex;
		lineBreaks[++brk] = limit;
		return brk;
	}

	final int charWidth(int idx) {
		int frame;
		// Codes 32 and 17 use the first piece's width as the space width; newline has no width.
		if (idx != 32 && idx != 17) {
			if (idx == 10) {
				return 0;
			} else {
				frame = this.charFrame(idx);
				return frame == -1 ? 0 : this.widths[frame];
			}
		} else {
			return this.widths[0] & 255;
		}
	}

	/**
	 * Returns the piece index of the first entry of the code's group. Codes outside charMap or
	 * mapped negative fall back to code 32's group.
	 */
	final int charFrame(int idx) {
		if (idx < 0 || idx >= this.charMap.length || this.charMap[idx] < 0) {
			idx = 32;
		}

		byte group = this.charMap[idx];
		return this.moduleData[this.moduleStarts[group] << 2];
	}

	/**
	 * Runs the same layout as drawWrappedText without drawing and returns the number of lines it
	 * would draw.
	 */
	final int getVisibleLength(byte[] str, int wrapWidth, int startLine, int maxLines) {
		int last = byteLength(str);
		int count;
		if (wrapWidth > 0) {
			count = this.wrapText(str, 0, last - 1, wrapWidth);
		} else {
			count = splitLines(str, 0, last - 1, '\n');
		}

		int endLine;
		if (maxLines > 0) {
			endLine = startLine + maxLines;
		} else {
			endLine = count;
		}

		if (endLine > count) {
			endLine = count;
		}

		last = lineBreaks[startLine] + 1;
		// A first line made only of a newline byte is skipped.
		if (lineBreaks[startLine + 1] - lineBreaks[startLine] == 1 && last < str.length && str[last] == 10) {
			++startLine;
		}

		return endLine - startLine;
	}

	final int drawWrappedText(Graphics g2, byte[] str, int x, int y, int anchor, int wrapWidth, int startLine, int maxLines) {
		System.out.println("Goi ham DrawText");
		boolean hasDoubleChar = hasWideChar(str);
		// The first entry's y offset is removed so that y is the top of the glyphs.
		int lineY = y - this.moduleData[2];
		int lastIndex = byteLength(str);
		int count;
		if (wrapWidth > 0) {
			count = this.wrapText(str, 0, lastIndex - 1, wrapWidth);
		} else {
			count = splitLines(str, 0, lastIndex - 1, '\n');
		}

		int endLine;
		if (maxLines > 0) {
			endLine = startLine + maxLines;
		} else {
			endLine = count;
		}

		if (endLine > count) {
			endLine = count;
		}

		lastIndex = lineBreaks[startLine] + 1;
		if (lineBreaks[startLine + 1] - lineBreaks[startLine] == 1 && lastIndex < str.length && str[lastIndex] == 10) {
			++startLine;
		}

		int h = endLine - startLine;
		int lineHeight = this.lineSpacing + (this.heights[0] & 255);
		if ((anchor & Graphics.BOTTOM) != 0) {
			lineY -= lineHeight * h;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			// Addition binds before the shift. For lineSpacing 5, heights[0] 10 and 3 lines, lineY
			// rises by (45-5)>>1 = 20.
			lineY -= lineHeight * h - this.lineSpacing >> 1;
		}

		if (hasDoubleChar) {
			lineHeight = Game.unicodeFont.height;
		}

		// The block's vertical offset is already applied, so each line is drawn top-anchored; the
		// horizontal bits stay, so each line is aligned by its own width.
		int lineAnchor = anchor & ~(Graphics.BOTTOM | Graphics.VCENTER) | Graphics.TOP;
		// drawText changes currentPalette when it meets palette codes; the value is restored once
		// all lines are drawn.
		int savedPalette = this.currentPalette;
		System.out.println("Current Palete mau---------------: " + this.currentPalette);

		for (int i = startLine; i < endLine; lineY += lineHeight) {
			this.drawText(g2, str, x, lineY, lineAnchor, lineBreaks[i] + 1, lineBreaks[i + 1] - lineBreaks[i]);
			++i;
		}

		this.currentPalette = savedPalette;
		return h;
	}

	/**
	 * Decodes the UTF-8 sequence at idx and records its length in utf8Length. E3 80 8C decodes to
	 * 12300, the opening bracket code that wrapText tests. A byte that is not a lead byte yields
	 * its low 7 bits with length 1.
	 */
	private static int decodeUtf8Char(byte[] str, int idx) {
		int code = str[idx] & 127;
		utf8Length = 1;
		if ((str[idx] & 248) == 240) {
			code = (str[idx] & 15) << 18;
			++idx;
			code |= (str[idx] & 15) << 12;
			++idx;
			code |= (str[idx] & 63) << 6;
			++idx;
			code |= str[idx] & 63;
			utf8Length = 4;
		} else if ((str[idx] & 240) == 224) {
			code = (str[idx] & 15) << 12;
			++idx;
			code |= (str[idx] & 63) << 6;
			++idx;
			code |= str[idx] & 63;
			utf8Length = 3;
		} else if ((str[idx] & 224) == 192) {
			code = (str[idx] & 31) << 6;
			++idx;
			code |= str[idx] & 63;
			utf8Length = 2;
		}

		return code;
	}

	/**
	 * Text containing any code point above 8780 before the first zero byte is measured and drawn
	 * with Game.unicodeFont instead of the sprite glyphs.
	 */
	private static boolean hasWideChar(byte[] str) {
		int i = 0;

		while (i < str.length) {
			if (str[i] == 0) {
				return false;
			}

			int code = str[i];
			if (code < 0) {
				code = decodeUtf8Char(str, i);
				i += utf8Length - 1;
			}

			if (code > 8780) {
				return true;
			}

			++i;
		}

		return false;
	}

	/**
	 * Draws length bytes from start and returns the horizontal advance. RIGHT shifts left by the
	 * full measured width, and HCENTER by (width-12)/2. Vertical anchors use the unicode font's
	 * height.
	 */
	final int drawText(Graphics g2, byte[] str, int x, int y, int anchor, int start, int length) {
		int end = start + length;
		int curX = x;
		int curY = y;
		int hidden = 0;
		boolean hasDoubleChar = hasWideChar(str);
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
			int textWidth = this.measureRange(str, start, length);
			if ((anchor & Graphics.RIGHT) != 0) {
				curX -= textWidth;
			} else {
				curX -= textWidth - 12 >> 1;
			}
		}

		if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			int fontHeight = Game.unicodeFont.height;
			if ((anchor & Graphics.BOTTOM) != 0) {
				curY -= fontHeight;
			} else {
				curY -= fontHeight >> 1;
			}
		}

		// palette codes before the start still apply
		for (int i = 0; i < start; ++i) {
			byte bs = str[i];
			if (bs >= 1 && bs <= 9 || bs >= 11 && bs <= 16) {
				// Codes 1-9 select palettes 0-8 and codes 11-16 select palettes 9-14, skipping
				// newline; code 12 gives palette 10.
				this.currentPalette = bs - (bs <= 9 ? 1 : 2);
			}
		}

		for (; start < end; ++start) {
			// Byte 124 is skipped without drawing or advancing.
			if (str[start] != 124) {
				int ch = str[start];
				if (ch < 0) {
					ch = decodeUtf8Char(str, start);
					start += utf8Length - 1;
				}

				// When this is Game.sprites[27], codes 48 and 49 go to the final else: the glyph
				// is drawn 3 pixels lower with a fixed 7-pixel advance.
				if (ch != 48 && ch != 49 || this != Game.sprites[27]) {
					if (ch == 49 && this == Game.sprites[27]) {
						Game.sprites[27].drawFrame(g2, this.charMap[ch] & 255, curX, curY + 3, 0, 0, 0);
					} else {
						if (ch == 123) {
							byte[] arg;
							if (stringTable[stringIndex] != null) {
								arg = stringTable[stringIndex++];
							} else {
								arg = Game.getText(stringArgIds[stringIndex++]);
							}

							int savedPalette = this.currentPalette;
							for (int i = 0; i < 9; ++i) {
								// Identity comparison: palette 5 is used only when the argument is
								// one of the first nine characterNames arrays.
								if (Game.characterNames[i] == arg) {
									this.currentPalette = 5;
									break;
								}
							}

							// The recursive call shares stringIndex, so string codes inside the
							// argument consume further slots.
							curX += this.drawText(g2, arg, curX, curY, 0, 0, byteLength(arg));
							this.currentPalette = savedPalette;
							continue;
						}

						if (ch == 18) {
							hidden = GameData.characterStats[Game.currentCharacter][1] != 0 ? 1 : 0;
						} else if (ch == 19) {
							hidden = GameData.characterStats[Game.currentCharacter][1] != 1 ? 1 : 0;
						} else if (ch == 20) {
							hidden = 0;
						} else if (ch == 125) {
							formatNumber(numberArgs[numberIndex++]);
							curX += this.drawText(g2, numberText, curX, curY, 0, 0, byteLength(numberText));
						} else if (ch == 94) {
							byte[] bytes;
							try {
								if ((bytes = GloftDGZ2.instance.getAppProperty("MIDlet-Version").getBytes()) == null) {
									bytes = "0.0.0".getBytes();
								}
							} catch (Exception e) {
								bytes = "0.0.0".getBytes();
							}

							curX += this.drawText(g2, bytes, curX, curY, 0, 0, byteLength(bytes));
						} else if (ch == 96) {
							// Frame 24 of sprite 19 is drawn inline with a 9-pixel advance,
							// matching measureRange.
							Game.sprites[19].drawFrame(g2, 24, curX, curY, 0, 0, 0);
							curX += 9;
						} else if (ch >= 1 && ch <= 9 || ch >= 11 && ch <= 16) {
							this.currentPalette = ch - (ch <= 9 ? 1 : 2);
						} else if (ch >= 21 && ch < 30) {
							byte[] name = Game.characterNames[Game.currentCharacter];
							int savedPalette = this.currentPalette;
							this.currentPalette = 5;
							int nameWidth = this.drawText(g2, name, curX, curY + 2, 0, 0, byteLength(name));
							this.currentPalette = savedPalette;
							curX += nameWidth;
						} else if (ch != 32 && ch != 17) {
							if (hidden == 0) {
								if (hasDoubleChar) {
									System.out.println("_________crt_pal: " + this.currentPalette);
									// In wide mode, the unicode font's colour is set from the
									// current palette before each glyph.
									this.applyPalette(this.currentPalette);
									int charwidth;
									if ((charwidth = Game.unicodeFont.charWidth((char) ch)) > 0) {
										Game.unicodeFont.drawChar(g2, (char) ch, curX, curY);
										curX += charwidth + this.letterSpacing;
									}
								} else {
									int charwidth;
									if ((charwidth = this.charWidth(ch)) > 0) {
										this.drawFrame(g2, this.charMap[ch] & 255, curX, curY, 0, 0, 0);
										int frame = this.charFrame(ch);
										curX += charwidth + this.moduleData[1] + this.moduleData[(this.moduleStarts[frame] << 2) + 1] + this.letterSpacing;
									}
								}
							}
						} else if (hidden == 0) {
							curX += this.widths[0] & 255;
						}
					}
				} else {
					Game.sprites[27].drawFrame(g2, this.charMap[ch] & 255, curX, curY + 3, 0, 0, 0);
					curX += 7;
				}
			}
		}

		// Callers that recurse add this advance to their own x.
		return curX - x;
	}

	final int drawChar(Graphics g2, char c, int x, int y, int anchor) {
		// Only BOTTOM and VCENTER change the position, using the first piece's height; x is
		// returned unchanged.
		int fy = y - this.moduleData[2];
		if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			byte h = this.heights[0];
			if ((anchor & Graphics.BOTTOM) != 0) {
				fy -= h;
			} else {
				fy -= h >> 1;
			}
		}

		this.drawFrame(g2, this.charMap[c] & 255, x, fy, 0, 0, 0);
		return x;
	}

	final int drawString(Graphics g2, String str, int x, int y, int anchor) {
		// getBytes uses the platform default encoding.
		return this.drawBytes(g2, str.getBytes(), x, y, anchor);
	}

	final int drawBytes(Graphics g2, byte[] str, int x, int y, int anchor) {
		int fy = y - this.moduleData[2];
		// Palette codes in the string must not leak into later draws, so the palette is restored.
		int savedPalette = this.currentPalette;
		int drawn = this.drawText(g2, str, x, fy, anchor, 0, byteLength(str));
		this.currentPalette = savedPalette;
		return drawn;
	}

	/**
	 * Picks the pair of colours by which sprite this is, and later checks override earlier ones.
	 * Sprites 27, 5 and 22 also set altStyle, and sprite 22 always uses row 1. Only the first
	 * colour is passed to setColor.
	 */
	private void applyPalette(int newPalette) {
		activePalette[0][0] = mainPalettes[newPalette][0];
		activePalette[0][1] = mainPalettes[newPalette][1];
		Game.unicodeFont.altStyle = false;
		if (this == Game.sprites[83]) {
			activePalette[0][0] = altPalettes[newPalette][0];
			activePalette[0][1] = altPalettes[newPalette][1];
		}

		if (this == Game.sprites[82]) {
			activePalette[0][0] = altPalettesB[newPalette][0];
			activePalette[0][1] = altPalettesB[newPalette][1];
		}

		if (this == Game.sprites[27]) {
			Game.unicodeFont.altStyle = true;
			activePalette[0][0] = hudPalette[newPalette][0];
			activePalette[0][1] = hudPalette[newPalette][1];
		}

		if (this == Game.sprites[5]) {
			Game.unicodeFont.altStyle = true;
			activePalette[0][0] = mainPalettes[newPalette][0];
			activePalette[0][1] = mainPalettes[newPalette][1];
		}

		if (this == Game.sprites[22]) {
			Game.unicodeFont.altStyle = true;
			activePalette[0][0] = mainPalettes[1][0];
			activePalette[0][1] = mainPalettes[1][1];
		}

		Game.unicodeFont.setColor(activePalette[0][0]);
	}

	/**
	 * Fills lineBreaks with breaks only at separator. For "ab\ncd" with pos 0 and limit 5, it
	 * gives {-1, 2, 5} and returns 2.
	 */
	private static int splitLines(byte[] data, int pos, int limit, char separator) {
		int brk = 0;
		lineBreaks[0] = pos - 1;

		for (int i = pos; i < limit; ++i) {
			if (data[i] == separator) {
				lineBreaks[++brk] = i;
			}
		}

		lineBreaks[++brk] = limit;
		return brk;
	}

	/**
	 * Two passes: the first counts bytes (three for chars above 2047, two above 127, else one),
	 * and the second encodes them. 233 becomes 0xC3 0xA9.
	 */
	public static byte[] toUtf8(String sTemp) {
		int nLen = 0;

		int i;
		for (i = 0; i < sTemp.length(); ++i) {
			++nLen;
			if (sTemp.charAt(i) > 2047) {
				nLen += 2;
			} else if (sTemp.charAt(i) > 127) {
				++nLen;
			}
		}

		byte[] b = new byte[nLen];
		i = 0;

		for (int j = 0; i < sTemp.length(); ++j) {
			char nTmp = sTemp.charAt(i);
			if (sTemp.charAt(i) > 2047) {
				b[j] = (byte) (nTmp >> 12 | 224);
				++j;
				b[j] = (byte) ((nTmp & 4095) >> 6 | 128);
				++j;
				b[j] = (byte) (nTmp & 63 | 128);
			} else if (sTemp.charAt(i) > 127) {
				b[j] = (byte) (nTmp >> 6 | 192);
				++j;
				b[j] = (byte) (nTmp & 63 | 128);
			} else {
				b[j] = (byte) (nTmp & 127);
			}

			++i;
		}

		return b;
	}

	/**
	 * Decodes one-, two- and three-byte sequences into chars by string concatenation; any other
	 * byte keeps only its low 7 bits. A null array gives an empty string.
	 */
	public static String fromUtf8(byte[] utf8, int start, int length) {
		String str = "";
		if (utf8 == null) {
			return str;
		} else {
			for (int i = start; i < start + length; ++i) {
				if ((utf8[i] & 240) == 224) {
					int code = (utf8[i] & 15) << 12;
					++i;
					code |= (utf8[i] & 63) << 6;
					++i;
					str = str + (char) (code | utf8[i] & 63);
				} else if ((utf8[i] & 224) == 192) {
					int code = (utf8[i] & 31) << 6;
					++i;
					str = str + (char) (code | utf8[i] & 63);
				} else {
					str = str + (char) (utf8[i] & 127);
				}
			}

			return str;
		}
	}
}
