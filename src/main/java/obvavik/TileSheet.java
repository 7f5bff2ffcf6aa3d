/*
 * Plain holder pairing an Image with byte tables of part rectangles and offsets.
 */
package obvavik;

import javax.microedition.lcdui.Image;

final class TileSheet {

    Image image;
    byte[][] partRects;
    byte[][] partX;
    byte[][] partY;
    int frameCount;
    int rectCount;
    byte[] rects;

}
