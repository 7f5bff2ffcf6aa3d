/*
 * Draws a dialogue box built from 12-pixel tiles and types its text into it one character at a
 * time, handling colour, label, line and page escapes. init stores the renderer, image cache,
 * timer and input in static fields shared by every box, and setText or setTextById opens the box.
 * State passes through the flags bits. handleInput sets show-all and advance requests, and render
 * acts on them to page through the text and finish. At the end it sets the closed bit that
 * isFinished reports.
 */
package obvavik;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import sony20.Character;
import sony20.MainCanvas;
import sony20.SpriteRenderer;

final class TextBox {

    int       pageStart;
	int       columns;
	int       columnsTotal;
	int       defaultPause;
	int       flags;
	String    labelText;
	int       labelColumns;
	int       revealIndex;
	int       pauseTicks;
	int       rows;
	int       posX;
	int       posY;

	String    text;

	long      timeLimit;
	long      startTime;
	long      nowTime;

	int       backColor;
	int       foreColor;
	int       shadowMode;
	short     paddingX;
	short     paddingY;

	int       labelColor;
	int       lineHeight;

	/**
	 * Escape digits 0 to 9 index these two tables; every backColors entry is 0.
	 */
	static int[]           foreColors = new int[] { 0, 16777215, 16711680, 15728640, 255, 0, 0, 0,
	0, 0};
	static int[]           backColors = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	short     heightPx;
	short     widthPx;

	static StringBuffer	  tagBuffer		  = new StringBuffer();

	static ImageCache     imageCache;

	static Character      canvas;
	static SpriteRenderer clock;
	static MainCanvas     keyInput;

	final void init(final Character screen, final ImageCache images,
			final SpriteRenderer timer, final MainCanvas input) {
		canvas = screen;
		imageCache = images;
		clock = timer;
		keyInput = input;
		defaultPause = 3;
		pauseTicks = 3;
		// Bit 0x1000000 marks the box closed. render and handleInput return at once while it is
		// set, and isFinished reports it.
		flags = 16777216;
		text = null;
		labelText = null;
	}

	/**
	 * Rounds the box up to whole 12-pixel tiles, so width 100 gives 9 columns and widthPx 108. Any
	 * of flag bits 0x38 starts the box at zero columns so render can widen it. Colours and padding
	 * keep earlier values unless both members of a pair are zero.
	 */
	final void setText(final String message, final int posX, final int posY,
			final int moves, final int index, final int direction,
			final int width, final int height, final long timeLimit,
			final int flags) {
		labelText = null;
		text = null;
		text = message;
		this.flags = flags;

		shadowMode = 1;
		lineHeight = canvas.fontHeight + 1;
		columns = width / 12;

		if (width % 12 != 0) {
			columns++;
		}

		rows = height / 12;

		if (height % 12 != 0) {
			rows++;
		}

		widthPx = (short) (columns * 12);
		heightPx = (short) (rows * 12);

		columnsTotal = columns;

		if ((this.flags & 0x38) != 0) {
			columns = 0;
		}

		this.timeLimit = timeLimit;
		startTime = clock.time();
		nowTime = clock.time();

		this.posX = posX;
		this.posY = posY;

		if (foreColor == 0 && backColor == 0) {
			foreColor = foreColors[0];
			backColor = backColors[0];
		}

		if (paddingX == 0 && paddingY == 0) {
			paddingX = 10;
			paddingY = 10;
		}

		pageStart = 0;
		revealIndex = 0;
		labelColor = this.foreColor;
	}

	/**
	 * Same as setText, except that the text comes from loadMessage. widthPx and heightPx also keep
	 * the exact width and height instead of whole tiles, and labelColor is left unchanged.
	 */
	final void setTextById(final int messageId, final int posX, final int posY,
			final int moves, final int index, final int direction,
			final int width, final int height, final long timeLimit,
			final int flags) {
		labelText = null;
		text = null;
		text = loadMessage(messageId);
		this.flags = flags;

		shadowMode = 1;
		lineHeight = canvas.fontHeight + 1;

		columns = width / 12;

		if (width % 12 != 0) {
			columns++;
		}

		rows = height / 12;

		if (height % 12 != 0) {
			rows++;
		}

		widthPx = (short) width;
		heightPx = (short) height;

		columnsTotal = columns;

		if ((this.flags & 0x38) != 0) {
			columns = 0;
		}

		this.timeLimit = timeLimit;
		startTime = clock.time();
		nowTime = clock.time();

		this.posX = posX;
		this.posY = posY;

		if (foreColor == 0 && backColor == 0) {
			foreColor = foreColors[0];
			backColor = backColors[0];
		}

		if (paddingX == 0 && paddingY == 0) {
			paddingX = 10;
			paddingY = 10;
		}

		pageStart = 0;
		revealIndex = 0;
	}

	/**
	 * The paired key presses only request show-all (bit 0x20000). A held key or an expired time
	 * limit also counts as complete. Completion while a full page waits (0x4000000) or after the
	 * text has ended (0x10000000) sets the advance bit 0x8000000 that render acts on.
	 */
	final void handleInput() {

		if ((flags & 0x1000000) != 0) {
			return;
		}

		boolean complete = false;
		boolean showAll = false;

		if (keyInput.isKeyPressed(65) || keyInput.isKeyPressed(114)) {
			showAll = true;
		}

		if (keyInput.isKeyPressed(70) || keyInput.isKeyPressed(120)) {
			showAll = true;
		}

		if (keyInput.isKeyPressed(66) || keyInput.isKeyPressed(116)) {
			showAll = true;
		}

		if (keyInput.isKeyPressed(69) || keyInput.isKeyPressed(118)) {
			showAll = true;
		}

		if (keyInput.isKeyHeld(117) || keyInput.isKeyHeld(58) || keyInput.isKeyHeld(72)) {
			complete = true;
			showAll = true;
		}

		// nowTime is refreshed only by render and setText, so the limit counts from the latest
		// page start and advances only while render runs.
		if (timeLimit > 0 && nowTime - startTime >= timeLimit) {
			complete = true;
			showAll = true;
		}

		if (showAll == true) {
			flags |= 0x20000;
		}

		if ((flags & 0x4000000) != 0 && complete == true) {
			flags |= 0x8000000;
		}

		if ((flags & 0x10000000) != 0 && complete == true) {
			flags |= 0x8000000;
		}
	}

	final boolean isFinished() {
		int completed = 0;

		// Reports not finished whenever GameCanvas.isTampered2 is true; otherwise it reports the
		// closed bit.
		if (GameCanvas.isTampered2() == true) {
			return false;
		}

		completed |= flags & 0x1000000;

		if (completed != 0) {
			return true;
		}

		return false;
	}

	/**
	 * The index picks file and entry, so 130 reads entry 2 of /msg2.bin. A file holds a two-byte
	 * count, that many two-byte offsets, then text, and entry k spans offsets k to k+1 past the
	 * table. With count 10 the text starts at 22, so offsets 40 and 75 skip 62 bytes and read 35.
	 * Any exception returns null.
	 */
	final String loadMessage(final int index) {
		final byte[] countBytes = new byte[2];
		String message = null;

		try {
			int offset = 0;

			InputStream inputStream = null;

			inputStream = GameCanvas.openResource(getClass(), new StringBuffer().append(
					"/msg").append((index >> 7) + 1).append(".bin").toString());

			MainCanvas.readFully(inputStream, countBytes);

			final short[] pointers = new short[MainCanvas.readShort(countBytes, 0)];

			final byte[] pointerData = new byte[pointers.length * 2];
			MainCanvas.readFully(inputStream, pointerData);
			inputStream.close();

			for (int i = 0; i < pointers.length; i++) {
				pointers[i] = MainCanvas.readShort(pointerData, i * 2);
			}

			offset = (short) (2 + pointers.length * 2);

			inputStream = GameCanvas.openResource(getClass(), new StringBuffer().append(
					"/msg").append((index >> 7) + 1).append(".bin").toString());

			int entry = index & 0x7f;
			MainCanvas.skip(inputStream, offset + pointers[entry]);

			final byte[] textBytes = new byte[pointers[entry + 1]
			                                             - pointers[entry]];
			MainCanvas.readFully(inputStream, textBytes);
			inputStream.close();

			message = MainCanvas.decodeText(textBytes);

		} catch (Exception exception) {
		}

		return message;
	}

	/**
	 * Image 15 is a 3x3 grid of 12-pixel tiles, with corners at source 0 and 24 and edges at 12.
	 * Corners go at the box corners and edge tiles fill the columns and rows between them, then
	 * the inside is filled with one colour. Example: 5 columns put corners at posX and posX+48 and
	 * top edges at +12, +24 and +36.
	 */
	static void drawFrame(final int posX, final int posY, final int columns,
			final int rows, final int marker) {

		final Image image = imageCache.getImage(15);

		if (image == null) {
			return;
		}

		int columnOffset = (columns - 1) * 12;
		int rowOffset = (rows - 1) * 12;
		int rightX = posX + columnOffset;
		int bottomY = posY + rowOffset;
		int edgeX = posX + 12;
		int edgeY = posY + 12;

		canvas.drawRegion(image, 0, 0, 12, 12, posX, posY, 0);
		canvas.drawRegion(image, 24, 0, 12, 12, rightX, posY, 0);
		canvas.drawRegion(image, 0, 24, 12, 12, posX, bottomY, 0);
		canvas.drawRegion(image, 24, 24, 12, 12, posX + columnOffset, bottomY, 0);

		for (int idx = 1; idx < columns - 1; idx++) {
			canvas.drawRegion(image, 12, 0, 12, 12, edgeX, posY, 0);
			canvas.drawRegion(image, 12, 24, 12, 12, edgeX, bottomY, 0);
			edgeX += 12;
		}

		for (int idx = 1; idx < rows - 1; idx++) {
			canvas.drawRegion(image, 0, 12, 12, 12, posX, edgeY, 0);
			canvas.drawRegion(image, 24, 12, 12, 12, rightX, edgeY, 0);
			edgeY += 12;
		}

		canvas.fillArea(posX + 12, posY + 12, rightX, bottomY, Character
				.rgb(255, 248, 207));

		// Marker 1 draws image 14 near the bottom right. It sits one pixel lower for two of every
		// four blinkCounter values.
		if (marker == 1) {
			Image blink = imageCache.getImage(14);
			canvas.drawImage(blink, posX + columnOffset - 8, posY + rowOffset
					+ ((SpriteRenderer.blinkCounter & 0x3) >> 1));
		}

	}

	final void render() {
		if ((flags & 0x1000000) != 0) {
			return;
		}

		final String text = this.text;
		int foreColor = this.foreColor;
		int backColor = this.backColor;

		int index = pageStart;
		int frameX = this.posX;
		int frameY = this.posY;

		// Bits 0x2 and 0x4 centre the box, with posX and posY taken from the free space as an
		// offset. Example: screen width 240, posX 0 and widthPx 120 give frameX 60.
		if ((flags & 0x2) != 0) {
			frameX = Character.screenWidth - (this.posX + widthPx) >> 1;
		}

		if ((flags & 0x4) != 0) {
			frameY = Character.screenHeight - (this.posY + heightPx) >> 1;
		}

		int penX = frameX + paddingX;
		int penY = frameY + paddingY;
		int rightX = frameX + widthPx - (paddingX << 1);
		int bottomY = frameY + heightPx - paddingY;

		nowTime = SpriteRenderer.time();

		if ((flags & 0x20000) != 0) {
			columns = columnsTotal;
		}

		// These bits widen the frame by two columns per call up to columnsTotal. Bit 0x20 also
		// recentres on the current width, so 6 columns on a 240-wide screen give frameX 84.
		if ((flags & 0x18) != 0) {
			columns += 2;
			if (columns >= columnsTotal) {
				columns = columnsTotal;
			}
		}

		if ((flags & 0x20) != 0) {
			columns += 2;
			if (columns >= columnsTotal) {
				columns = columnsTotal;
			}
			frameX = Character.screenWidth - columns * 12 >> 1;
		}

		if ((flags & 0x8000000) != 0 || (flags & 0x80) != 0) {
			drawFrame(frameX, frameY, columns, rows, 0);
		} else {
			drawFrame(frameX, frameY, columns, rows, 1);
		}

		canvas.resetClip();

		final char[] chars = text.toCharArray();
		final int length = text.length();

		// Text before revealIndex is redrawn freely. Past it, one new character shows every
		// defaultPause calls, and bit 0x20000 drops the pause to show the page at once.
		innerloop: while (true) {
			if (index > revealIndex) {

				if ((flags & 0x20000) != 0) {
					pauseTicks = 0;
				}

				if (--pauseTicks > 0) {
					break innerloop;
				}

				pauseTicks = defaultPause;
				revealIndex = index;
			}

			// While a full page waits, show-all is cleared so the next page types out at normal
			// speed again.
			if ((flags & 0x4000000) != 0) {
				flags &= MainCanvas.invertBits(0x20000);

				// On an advance request the next page starts at revealIndex with the pen back at
				// the top left.
				if ((flags & 0x8000000) != 0) {
					pageStart = revealIndex;
					index = revealIndex;
					penX = frameX + paddingX;
					penY = frameY + paddingY;
					startTime = nowTime;
					flags &= MainCanvas.invertBits(0xc000000);
				}
			}

			// The text ended on the previous pass. Reveal restarts at pageStart with show-all set,
			// so the final page is drawn whole from now on, and 0x10000000 marks the box as
			// awaiting close.
			if ((flags & 0x2000000) != 0) {
				revealIndex = pageStart;
				flags &= MainCanvas.invertBits(0x2000000);
				flags |= 0x10020000;

				break innerloop;
			}

			if ((flags & 0x10000000) != 0) {
				flags |= 0x20000;
				// Closing needs an advance request with bit 0x200000 clear. It then drops the text
				// and clears the end, advance, waiting and show-all bits.
				if ((flags & 0x8000000) != 0 && (flags & 0x200000) == 0) {
					flags |= 0x1000000;
					this.text = null;
					labelText = null;
					startTime = nowTime;
					flags &= MainCanvas.invertBits(0x1a020000);

					break innerloop;
				}
			}

			char ch = 0;
			
			if (index < length) {
				ch = chars[index];
			}

			if (ch == 0) {
				flags |= 0x2000000;
				continue;
			}

			if (ch == 9 || ch == 8 || ch == 65279) {
				index++;
				continue;
			}

			// After '%' come the escapes: N or Q for a new line, T<digit>name. for a label in that
			// colour, C<digit> for a text colour and P for a page break. Digits 0..9 index
			// foreColors and backColors.
			if (ch == 37) {

				// Escapes cost no pause, because a zero count lets the next unrevealed character
				// show at once.
				pauseTicks = 0;

				if (index + 1 >= length) {
					break innerloop;
				}

				ch = chars[index + 1];

				int colorIndex;

				if (ch == 78 || ch == 81) {

					penX = frameX + paddingX;
					penY += lineHeight;
					index += 2;

					// Running out of room on a new line acts like a full page: the reveal stops
					// here and the box waits for an advance.
					if (penY < bottomY - lineHeight) {
						continue;
					}

					revealIndex = index;
					flags |= 0x4000000;

				} else if (ch == 84) {
					// Rewrites T as t in this call's character copy. If the same escape is read
					// again in this call, it is skipped to its '.' without resetting the label.
					chars[index + 1] = 116;
					index += 2;

					ch = chars[index];

					if (ch == 65279) {
						index++;
					}

					ch = chars[index];
					labelColor = foreColors[ch - 48];
					index++;

					tagBuffer.delete(0, 32);

					while (chars[index] != 46) {
						tagBuffer.append(chars[index]);
						index++;
					}

					labelText = tagBuffer.toString();

					// The label width adds 24 pixels and rounds up to tiles, so a 50-pixel name
					// needs 74 pixels, giving 7 columns.
					int labelWidth = canvas.stringWidth(labelText) + 24;
					labelColumns = labelWidth / 12;

					if (labelWidth % 12 != 0) {
						labelColumns++;
					}

					index++;
					continue;
				} else if (ch == 116) {

					while (chars[index] != 46) {
						index++;
					}

					index++;
					continue;
				} else if (ch == 67) {
					if (index + 2 < length) {
						colorIndex = chars[index + 2];
						foreColor = foreColors[colorIndex - 48];
						backColor = backColors[colorIndex - 48];
						index += 3;
						continue;
					}

				} else if (ch == 80) {
					// A page break sets the wait only once and then stops drawing here on later
					// calls. Because revealIndex was set past the escape, the advance starts the
					// next page after it.
					if ((flags & 0x4000000) == 0) {
						index += 2;
						revealIndex = index;
						flags |= 0x4000000;
					}
				} else {
					// Any other escape letter is skipped together with its '%'.
					index += 2;
					continue;
				}

				break innerloop;
			} else {
				canvas.drawChar(ch, penX, penY, foreColor, backColor,
						shadowMode);
				index++;

				int charWidth = canvas.charWidth(ch);

				if (penX < rightX - charWidth) {
					penX += charWidth;
					continue;
				}

				penX = frameX + paddingX;

				penY += lineHeight;

				if (penY < bottomY - lineHeight) {
					continue;
				}

				// A full page stops drawing until an advance request restarts from revealIndex.
				revealIndex = index;
				flags |= 0x4000000;

				break innerloop;
			}
		}

		if (labelText != null) {
			drawFrame(frameX, frameY - 18, labelColumns, 2, 0);
			canvas.drawText(labelText, frameX + 10, frameY + 4 - 18,
					labelColor);
		}
	}
}
