/*
 * Recolours an image whose encoded bytes hold a palette chunk laid out as length, tag, RGB entries
 * and CRC. tintImage finds that chunk and reads its entries. It turns each entry grey and adds the
 * tint, capped at 255. It writes the entries and a new chunk CRC back into the caller's array,
 * then decodes the slice. initCrcTable fills the shared lookup table for computeCrc once, on first
 * use.
 */
package obvavik;

import javax.microedition.lcdui.Image;

final class ImageTinter {
	static long[] crcTable;

	public static Image tintImage(byte[] imageData, int offset, int length, int tintR, int tintG, int tintB) {
		if (imageData == null || imageData.length <= 1) {
			return null;
		}

		if (crcTable == null) {
			initCrcTable();
		}

		int plteOffset = 0;

		String[] plte = new String[] {"50", "4c", "54", "45"};
		plte_search:
			for (int i=offset; i < offset + length; i++) {
				if (Integer.toHexString(imageData[i]).equals(plte[0])) {
					if (Integer.toHexString(imageData[i + 1]).equals(plte[1])) {
						if (Integer.toHexString(imageData[i + 2]).equals(plte[2])) {
							if (Integer.toHexString(imageData[i + 3]).equals(plte[3])) {
								plteOffset = i;
								break plte_search;
							}
						}
					}

				}
			}

		// The four-byte chunk length precedes the tag found by the scan, hence the step back.
		plteOffset = plteOffset-4;

		int pos = plteOffset;
		// The entry count is the chunk length divided by 3 bytes per entry, so a length of 48
		// gives 16 entries.
		int plteLength = ((imageData[pos++] << 24) & 0xFF000000 |
				(imageData[pos++] << 16) & 0x00FF0000 |
				(imageData[pos++] << 8) & 0x0000FF00 |
				(imageData[pos++]) & 0x000000FF)/3;
		int[] rgbValues = new int[plteLength];

		pos += 4; //skip the tag

		for(int i = 0; i < plteLength; i++) {
			rgbValues[i] = ((imageData[pos + 0] & 0xFF) << 16)
			| ((imageData[pos + 1] & 0xFF) << 8)
			| (imageData[pos + 2] & 0xFF);
			pos += 3;
		}
		// If all three tints are zero, the palette is written back unchanged.
		if (tintR != 0 || tintG != 0 || tintB != 0) {
			for (int i = 0; i < plteLength; i++) {
				int grey = rgbValues[i] & 0xFF;
				// Weighted grey example: (200, 100, 50) gives 50*11/100 + 100*59/100 + 200*30/100
				// = 5 + 59 + 60 = 124. A red tint of 40 then yields (164, 124, 124).
				grey = ((grey * 11/100)
				+ ((rgbValues[i] & 0xFF00) >> 8) * 59/100
				+ ((rgbValues[i] & 0xFF0000) >> 16) * 30/100);
				rgbValues[i] = (grey << 16) | (grey << 8) | grey;

			}

			for (int i = 0; i < plteLength; i++) {
				int r = (rgbValues[i] & 0xFF0000) >> 16;
				int g = (rgbValues[i] & 0xFF00) >> 8;
				int b = rgbValues[i] & 0xFF;
				r = (r + tintR < 255) ? r + tintR : 255;
				g = (g + tintG < 255) ? g + tintG : 255;
				b = (b + tintB < 255) ? b + tintB : 255;

				rgbValues[i] = (r << 16) | (g << 8) | (b);
			}

		}

		pos = plteOffset + 8; //position at start of palette entries
		for(int i = 0; i < rgbValues.length; i++) {
			imageData[pos++] = (byte) (rgbValues[i] >> 16);
			imageData[pos++] = (byte) (rgbValues[i] >> 8);
			imageData[pos++] = (byte) (rgbValues[i]);
		}

		// The CRC covers tag and entries. pos already stands just past the entries, where the
		// chunk stores its CRC.
		int crc = computeCrc(imageData, plteOffset + 4, plteOffset + 4 + 4 + plteLength * 3);

		imageData[pos++] = (byte)((crc >> 24) & 0xFF);
		imageData[pos++] = (byte)((crc >> 16) & 0xFF);
		imageData[pos++] = (byte)((crc >> 8) & 0xFF);
		imageData[pos++] = (byte)(crc & 0xFF);

		return Image.createImage(imageData, offset, length);
	}

	private static void initCrcTable() {
		long c;

		crcTable = new long[256];

		for (int n = 0; n < 256; n++) {
			c = n;
			for (int k = 0; k < 8; k++) {
	      			if ((c & 1) == 1)
					c = 0xedb88320L ^ (c >> 1);
	      			else
	      				c = (c >> 1);
			}
			crcTable[n] = c;
		}
	}

	private static int computeCrc(byte[] buf, int offset, int end) {
		long c = 0xffffffffL;

		for (int n = offset; n < end; n++) {
			c = crcTable[(int)((c ^ buf[n]) & 0xFF)] ^ (c >> 8);
		}
		return (int)(c ^ 0xffffffffL);
	}
}
