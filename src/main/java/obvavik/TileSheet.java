package obvavik;

import javax.microedition.lcdui.Image;

/**
 * Plain field holder with no behaviour of its own.
 */
final class TileSheet {

    Image image;
    byte[][] frames;
    byte[][] palettes;
    byte[][] maps;
    int width;
    int height;
    byte[] data;

}
