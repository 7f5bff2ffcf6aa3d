package obvavik;

import javax.microedition.lcdui.Image;

/**
 * Holds sprite fields only and has no behaviour of its own.
 */
final class SpriteData2 {

	Image		image;

	int       dataOffset;
	int       frameTime;
	short     frameCount;

	short     width;
	short     height;
	short     posX;
	short     posY;
	short     minX;
	short     minY;
	short     maxY;

	byte      flipType;

	SpriteData2() {
	}
}
