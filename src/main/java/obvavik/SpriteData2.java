/*
 * Plain holder of one sprite's image, source rectangle, frame, position, transform, flags and
 * life.
 */
package obvavik;

import javax.microedition.lcdui.Image;

final class SpriteData2 {

	Image		image;

	int       transform;
	int       life;
	short     frameHeight;

	short     imageId;
	short     flags;
	short     srcX;
	short     srcY;
	short     frameWidth;
	short     x;
	short     y;

	byte      frame;

	SpriteData2() {
	}
}
