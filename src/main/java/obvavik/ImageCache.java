/*
 * Caches decoded images and multi-part tile sheets and draws them through the Character renderer.
 * initialize must run first, because it stores the MainCanvas used to read resources and the
 * renderer, empties both caches and loads the packed image table. getImage and getTintedImage
 * decode an image on its first request and keep it in one shared slot array. drawChunk loads a
 * sheet through loadChunk and draws every part of one frame. When free heap drops below a
 * threshold the caches are emptied and the request yields null, so nothing is drawn for it.
 */
package obvavik;

import javax.microedition.lcdui.Image;

import sony20.Character;
import sony20.MainCanvas;

public final class ImageCache {

	/**
	 * Slots 0 to 255 hold plain images by index and slots 256 to 511 hold tinted copies at index
	 * plus 256, so clearImages drops both kinds together.
	 */
	static Image[]			images = new Image[256 * 2];
	static TileSheet[]		chunks = new TileSheet[32];

	/**
	 * imageData holds the packed image table read by initialize. objData below holds the object
	 * pack, read on the first request for an index of 128 or more.
	 */
	static byte[]			imageData;
	static byte[]			objData;

	Character			renderer;
	MainCanvas			resources;
	public static long				freeMemory;

	static StringBuffer		buffer	= new StringBuffer(16);

	/**
	 * Other methods read imageData, resources and renderer, which are set only here. Resetting
	 * objData makes the object pack load again on its next use.
	 */
	public final void initialize(final MainCanvas input, final Character output) {
		resources = input;
		renderer = output;
		for (int idx = 0; idx < images.length; idx++) {
			images[idx] = null;
		}
		releaseChunks();
		freeMemory = 0;
		imageData = null;
		imageData = resources.readResource("/image.bin");
		objData = null;

		// Requests a collection and pauses 50 ms once references are dropped; any exception from
		// the pause is ignored.
		try {
			System.gc();
			Thread.sleep(50);
		} catch (Exception e) {
		}

	}

	final void releaseChunks() {

		for (int idx = 0; idx < chunks.length; idx++) {
			freeChunk(idx);
		}

		try {
			System.gc();
			Thread.sleep(50);
		} catch (Exception e) {
		}
	}

	public static void clearImages() {
		for (int idx = images.length - 1; idx >= 0; --idx) {
			images[idx] = null;
		}

		try {
			System.gc();
			Thread.sleep(50);
		} catch (Exception e) {
		}
	}

	private static void freeChunk(final int index) {
		if (index < 0) {
			return;
		}

		if (chunks[index] == null) {
			return;
		}

		chunks[index].rectCount = 0;
		chunks[index].rects = null;
		chunks[index].frameCount = 0;
		chunks[index].partRects = null;
		chunks[index].partX = null;
		chunks[index].partY = null;
		chunks[index].image = null;
		chunks[index] = null;

	}

	public static void clearImage(final int index) {
		if (index < 0 || index >= images.length) {
			return;
		}

		images[index] = null;
	}

	/**
	 * Returns the cached sheet or parses /pak/<index>.chr. Bytes 0 to 7 are not read and byte 8 is
	 * the rect count, followed by four bytes per rect. Next come an unsigned frame count and, per
	 * frame, a part count followed by rect, x and y bytes for each part. The file ends with a
	 * two-byte length and the encoded image.
	 */
	private TileSheet loadChunk(final int index) {
		if (index <= 0) {
			return null;
		}

		if (chunks[index] != null) {
			return chunks[index];
		}

		freeMemory = Runtime.getRuntime().freeMemory();
		// With under 50000 free bytes every sheet is released and this draw is skipped instead of
		// loading.
		if (freeMemory < 50000) {
			releaseChunks();
			return null;
		}

		TileSheet chunk;
		int imageLength;
		int frames;
		byte[] imageBytes = null;
		byte[] dataBytes;

		dataBytes = resources.readResource(buffer.delete(0, 16).append("/pak/")
				.append(index).append(".chr").toString());

		if (dataBytes == null) {
			return null;
		}
		
		int i = 0;

		chunks[index] = chunk = new TileSheet();

		chunk.rectCount = dataBytes[8];

		chunk.rects = new byte[chunk.rectCount * 4];

		System.arraycopy(dataBytes, 9, chunk.rects, 0, chunk.rects.length);

		// Example: a rect count of 3 gives 12 rect bytes at 9 to 20, so the frame count sits at
		// byte 21.
		i = 9 + chunk.rects.length;

		chunk.frameCount = MainCanvas.unsignedByte(dataBytes[i]);
		frames = chunk.frameCount;

		chunk.partRects = new byte[frames][];
		chunk.partX = new byte[frames][];
		chunk.partY = new byte[frames][];

		i++;
		int partCount = 0;

		for (int frame = 0; frame < frames; frame++) {
			partCount = dataBytes[i++];
			
			chunk.partRects[frame] = new byte[partCount];
			chunk.partX[frame] = new byte[partCount];
			chunk.partY[frame] = new byte[partCount];

			for (int idx = 0; idx < partCount; idx++) {
				chunk.partRects[frame][idx] = dataBytes[i++];
				chunk.partX[frame][idx] = dataBytes[i++];
				chunk.partY[frame][idx] = dataBytes[i++];
			}
			
		}

		imageLength = MainCanvas.toUnsignedShort(MainCanvas.readShort(dataBytes, i));

		i += 2;

		imageBytes = new byte[imageLength];
		System.arraycopy(dataBytes, i, imageBytes, 0, imageLength);

		chunk.image = Image.createImage(imageBytes, 0, imageLength);

		return chunk;

	}

	public final Image getImage(final int index) {
		if (index <= 0) {
			return null;
		}

		if (images[index] != null) {
			return images[index];
		}

		try {

			freeMemory = Runtime.getRuntime().freeMemory();
			// With under 10000 free bytes every cached image, tinted ones included, is dropped and
			// this request returns null.
			if (freeMemory < 10000) {
				clearImages();
				return null;
			}

			if (index >= 128) {
				if (objData == null) {
					objData = resources.readResource("/pak/1.obj");
				}
				// The object pack starts with a two-byte offset per entry at twice (index minus
				// 128), and 65535 marks an absent entry. Example: index 130 reads bytes 4 and 5.
				// An offset of 40 puts the length at 168 and the image at 170, since offsets count
				// from byte 128.
				int entry = index - 128;
				int entryPos = entry << 1;

				int offset = MainCanvas.toUnsignedShort(MainCanvas
						.readShort(objData, entryPos));
				if (offset == 65535) {
					images[index] = null;
				} else {
					offset += 128;
					int len = MainCanvas.toUnsignedShort(MainCanvas.readShort(
							objData, offset));
					offset += 2;
					byte bytes[] = new byte[len];
					System
							.arraycopy(objData, offset, bytes, 0,
									bytes.length);
					images[index] = Image.createImage(bytes, 0, bytes.length);
				}
				return images[index];
			}

			// image.bin starts with a count N followed by a two-byte start per index, and each
			// image ends at the next entry's start. Image bytes begin after the table at N*2+2.
			// Example: with N 100, index 5 reads shorts at 12 and 14, and a start of 300 and end
			// of 420 copy 120 bytes from 502.
			int imageLimit = MainCanvas.toUnsignedShort(MainCanvas.readShort(imageData, 0));
			int offset = MainCanvas.toUnsignedShort(MainCanvas.readShort(
					imageData, 0))
					* 2 + 2;
			int entryPos = (index << 1) + 2;
			int start = MainCanvas.toUnsignedShort(MainCanvas.readShort(imageData,
					entryPos));
			int end = MainCanvas.toUnsignedShort(MainCanvas.readShort(imageData,
					entryPos + 2));
			int length = end - start;
			byte[] source;

			offset = offset + start;
			if (length == 0 || index >= imageLimit) {
				images[index] = Image.createImage(new StringBuffer().append(
						"/image/").append(index).append(".png").toString());
			} else {
				source = new byte[length];
				System.arraycopy(imageData, offset, source, 0, length);
				images[index] = Image.createImage(source, 0, length);
			}

		} catch (Exception e) {
			images[index] = null;
			return null;
		}
		return images[index];
	}

	/**
	 * Uses the same lookup as getImage but hands a fresh copy of the bytes to ImageTinter, which
	 * rewrites them, and stores the result at index plus 256. Low memory empties the cache here
	 * but loading still goes on. There is no PNG file fallback, and an empty entry gives a
	 * zero-length copy that tintImage turns into null.
	 */
	public final Image getTintedImage(final int index, final int r,
			final int g, final int b) {
		if (index <= 0)
			return null;

		int tintedIdx = index + 256;
		if (images[tintedIdx] != null)
			return images[tintedIdx];

		try {
			freeMemory = Runtime.getRuntime().freeMemory();
			if (freeMemory < 8 * 1024)
				clearImages();

			if (index >= 128) {
				if (objData == null)
					objData = resources.readResource("/pak/1.obj");
				int entry = index - 128;
				int entryPos = entry << 1;

				int offset = MainCanvas.toUnsignedShort(MainCanvas
						.readShort(objData, entryPos));
				if (offset == 65535)
					images[tintedIdx] = null;
				else {
					offset += 128;
					int len = MainCanvas.toUnsignedShort(MainCanvas.readShort(
							objData, offset));
					offset += 2;
					byte bytes[] = new byte[len];
					System
							.arraycopy(objData, offset, bytes, 0,
									bytes.length);
					images[tintedIdx] = ImageTinter.tintImage(bytes, 0,
							bytes.length, r, g, b);
				}
				return images[tintedIdx];
			}
			int offset = MainCanvas.toUnsignedShort(MainCanvas.readShort(imageData,
					0)) * 2 + 2;
			int entryPos = (index << 1) + 2;
			int start = MainCanvas.toUnsignedShort(MainCanvas.readShort(imageData,
					entryPos));
			int end = MainCanvas.toUnsignedShort(MainCanvas.readShort(imageData,
					entryPos + 2));
			int len = end - start;
			offset = offset + start;
			byte src[] = new byte[len];
			System.arraycopy(imageData, offset, src, 0, len);
			images[tintedIdx] = ImageTinter.tintImage(src, 0, len, r, g, b);
		} catch (Exception ex) {
			images[tintedIdx] = null;
		}
		return images[tintedIdx];
	}

	/**
	 *
	 * @param index
	 * @param frameIndex
	 * @param x
	 * @param y
	 */
	final void drawChunk(final int index, final int frameIndex, final int x,
			final int y, final int transform) {

		final TileSheet chunk;
		if ((chunk = loadChunk(index)) == null) {
			return;
		}

		// Each part names a rect by unsigned index. Four times that index locates sx, sy, width
		// and height in rects, and a part naming rect 0 is skipped.
		byte data[] = chunk.rects;
		int posOffset;

		byte parts[] = chunk.partRects[frameIndex];
		byte partX[] = chunk.partX[frameIndex];
		byte partY[] = chunk.partY[frameIndex];

		int dataOffset;
		int sx;
		int sy;
		int width;
		int height;
		int posX;
		byte posY;

		for (int i = 0; i < parts.length; i++) {

			if ((dataOffset = MainCanvas.unsignedByte(parts[i]) << 2) <= 0) {
				continue;
			}
			sx = data[dataOffset] + 256 & 0xff;
			sy = data[dataOffset + 1] + 256 & 0xff;
			width = MainCanvas.unsignedByte(data[dataOffset + 2]);
			height = MainCanvas.unsignedByte(data[dataOffset + 3]);
			posX = partX[i];
			posY = partY[i];
			// Transform 2 mirrors the part about x: posX 4 with width 10 becomes -14, spanning -14
			// to -4 instead of 4 to 14.
			if (transform == 2) {
				posX = -(posX + width);
			}
			renderer.drawRegion(chunk.image, sx, sy, width, height, x + posX, y
					+ posY, transform);

		}

	}

	/**
	 *
	 * @param index
	 * @param sx
	 * @param sy
	 * @param width
	 * @param height
	 * @param posX
	 * @param posY
	 * @param transform
	 */
	final void drawImageRegion(final int index, final int sx, final int sy,
			final int width, final int height, final int posX, final int posY,
			final int transform) {
		// Called only to fill images[index], which is then read directly. Only transform 2 is
		// passed on; any other value uses the drawRegion form without a transform.
		getImage(index);
		if (transform == 2) {
			renderer.drawRegion(images[index], sx, sy, width, height, posX,
					posY, transform);
		} else {
			renderer.drawRegion(images[index], sx, sy, width, height,
					posX, posY);
		}
	}

	final void drawImage(final int index, final int x, final int y) {
		renderer.drawImage(getImage(index), x, y);
	}
}
