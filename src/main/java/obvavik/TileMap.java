/*
 * Loads one map from /pak/map.bin into per-tile ids, 2-bit per-cell values and per-column flag
 * bytes, builds the images for the tile ids used from the map's tileset file, and draws the tile
 * grid under a camera. loadMap clears state with reset, reads and decompresses the data, loads the
 * tileset, then resize sets the bounds to the whole map. render uses the visible tile counts that
 * setViewport works out and the camera that centerOn keeps inside the bounds from setBounds; it
 * also rebuilds visibleObjects from objects near the view. loader and the visible tile counts are
 * static, so every instance shares them.
 */
package obvavik;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sony20.MainCanvas;

public final class TileMap {

    /**
     * Map extent in pixels: minX and minY are always set to 0, and maxX and maxY to cols and rows
     * times the tile size.
     */
    public int minX;
    public int minY;
    public int tileHeight;
    public int tileWidth;
    public int halfTileHeight;
    public int halfTileWidth;

    /**
     * Bounds in force before the latest setBounds; only one level is kept, so each setBounds
     * overwrites them.
     */
    public int prevLeft;
    public int prevRight;
    public int prevTop;
    public int prevBottom;

    /**
     * Camera limits in pixels, clamped to the map extent by setBounds and used by centerOn.
     */
    public int viewLeft;
    public int viewRight;
    public int viewTop;
    public int viewBottom;

    /**
     * Screen rectangle the map draws into; setViewport derives the half sizes and end coordinates
     * from it.
     */
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    private int viewEndX;
    private int viewEndY;
    private int halfViewWidth;
    private int halfViewHeight;

    public int maxX;
    public int maxY;

    /**
     * Map pixel shown at the viewport's top-left corner.
     */
    public int cameraX;
    public int cameraY;

    public int cols;
    public int rows;
    /**
     * Twice cols and rows; the pixel getters find a cell with x >> 4.
     */
    public int cellCols;
    public int cellRows;

    /**
     * One byte per tile in row-major order (row * cols + col); ids above 0 index tileImages, 0 and
     * below draw nothing.
     */
    private byte[] tileIds;

    /**
     * Four 2-bit values per byte, the first cell in the highest two bits.
     */
    public byte[] cellBits;
    /**
     * One byte per 16-pixel column, cellCols long, written by setCell.
     */
    public byte[] flags;
    public byte[] extras;

    /**
     * Id of the last map asked for, 0 after reset; loadMap uses it to skip repeat loads.
     */
    public int mapIndex;

    private Image[] tileImages;

    /**
     * First objectCount entries hold the map's objects in file order.
     */
    private Sprite[] objects;
    private int objectCount;

    /**
     * Only the first visibleCount entries are current; each render that gets past its early
     * returns refills them.
     */
    public Sprite[] visibleObjects;
    public int visibleCount;

    public TileMap() {
        // Capacities: tile ids 1..127 index tileImages, at most 255 objects per map (the header's
        // unsigned count), and at most 64 near the view at once.
        this.tileImages = new Image[128];
        this.objectCount = 0;
        this.objects = new Sprite[255];
        this.visibleCount = 0;
        this.visibleObjects = new Sprite[64];
    }

    public final void attach(MainCanvas loader, ImageCache imageCache) {
        // loader is static, so this sets the loader used by every TileMap.
        TileMap.loader = loader;
        reset();
    }

    public final void reset() {
        // Map data, images, objects, view size and camera are cleared; bounds, extents and visible
        // tile counts keep their values.
        loaded = false;
        mapIndex = 0;
        cols = 0;
        rows = 0;
        tileWidth = 0;
        tileHeight = 0;
        tileIds = null;
        cellBits = null;
        flags = null;
        extras = null;
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }

        objectCount = 0;
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
        }

        visibleCount = 0;
        for (int i = 0; i < visibleObjects.length; i++) {
            visibleObjects[i] = null;
        }

        viewX = 0;
        viewY = 0;
        viewWidth = 0;
        viewHeight = 0;
        halfViewWidth = 0;
        halfViewHeight = 0;

        cameraX = 0;
        cameraY = 0;

        // After the references are dropped, asks for a garbage collection and waits 50 ms; any
        // exception, such as an interrupt, is ignored.
        try {
            System.gc();
            Thread.sleep(50);
        } catch (Exception e) {
        }
    }

    /**
     * x and y are pixels. E.g. x 40, y 20: cellX 2, cell row 1, byte (cols >> 1) + 0, shift 8 - 6
     * = 2, so bits 3 and 2 are returned. Outside the map it returns 255, which no 2-bit value can
     * equal.
     */
    public final int getCellBits(int x, int y) {
        if (x < 0 || x >= maxX || y < 0 || y >= maxY) {
            return 255;
        }
        int cellX = x >> 4;
        int bits = cellBits[((y >> 4) * cols >> 1) + (cellX >> 2)];
        int shift = (8 - ((cellX & 3) + 1 << 1));
        return (bits >> shift) & 3;
    }

    /**
     * Outside the map this gives 0; the stored byte comes back sign-extended, so setCell with
     * extra 200 reads back as -56.
     */
    public final int getExtra(int x) {
        if (x < 0 || x >= maxX) {
            return 0;
        }
        return extras[x >> 4];
    }

    /**
     * Same column lookup and sign extension as getExtra, over flags.
     */
    public final int getFlags(int x) {
        if (x < 0 || x >= maxX) {
            return 0;
        }
        return flags[x >> 4];
    }

    /**
     * reset runs before any read. After a failed load, loaded is false but mapIndex already equals
     * mapId, so the same index is not tried again.
     */
    public final void loadMap(int mapId) {
        // Asking for the current map again, or for map 0, leaves everything as it is.
        if (mapIndex == mapId) {
            return;
        }
        if (mapId == 0) {
            return;
        }
        byte[] header = new byte[8];
        byte[] sizes = new byte[4];
        byte[] countBytes = new byte[2];

        reset();
        mapIndex = mapId;

        // Any exception below goes to the empty catch with loaded still false, so render draws
        // nothing for this map.
        try {
            InputStream s = GameCanvas.openResource(loader.getClass(), "/pak/map.bin");

            // The file opens with a count and that many 2-byte entries; the entry for mapId is the
            // number of bytes to skip past the table to reach its record, so mapId must be below
            // mapCount.
            MainCanvas.readFully(s, countBytes);
            short mapCount = MainCanvas.readShort(countBytes, 0);
            byte[] offsetTable = new byte[mapCount * 2];
            MainCanvas.readFully(s, offsetTable);
            MainCanvas.skip(s, MainCanvas.readShort(offsetTable, mapId * 2));

            MainCanvas.readFully(s, header);

            // Header bytes used: 1 tileset, 3 columns, 4 rows, 5 tile size, 6 object count read
            // unsigned; bytes 0, 2 and 7 are not read, and columns and rows are signed bytes.
            byte tilesetId = header[1];
            cols = header[3];
            rows = header[4];
            tileWidth = header[5];
            tileHeight = header[5];
            int objNums = MainCanvas.unsignedByte(header[6]);

            int i;

            // These extents are worked out again by resize once the tileset is loaded.
            minX = 0;
            minY = 0;
            maxX = (cols * tileWidth);
            maxY = (rows * tileHeight);
            cellCols = (cols * 2);
            cellRows = (rows * 2);
            halfTileWidth = (tileWidth / 2);
            halfTileHeight = (tileWidth / 2);

            MainCanvas.readFully(s, sizes);
            // Each size block holds two low-byte-first 16-bit values, uncompressed then compressed
            // size, so bytes 0x20 0x01 give 288 and 65535 is the largest.
            int cellBitsUncompressed = (MainCanvas.unsignedByte(sizes[1]) << 8) + MainCanvas.unsignedByte(sizes[0]);
            int cellBitsCompressed = (MainCanvas.unsignedByte(sizes[3]) << 8) + MainCanvas.unsignedByte(sizes[2]);
            byte[] cellBitsRaw = new byte[cellBitsCompressed];
            MainCanvas.readFully(s, cellBitsRaw);
            cellBits = new byte[cellBitsUncompressed];
            MainCanvas.decompress(cellBitsRaw, cellBitsCompressed, cellBits);

            // Each new map starts with these all zero until setCell writes them.
            flags = new byte[cellCols];
            extras = new byte[cellCols];

            MainCanvas.readFully(s, sizes);
            int tileIdsSize = (MainCanvas.unsignedByte(sizes[1]) << 8) + MainCanvas.unsignedByte(sizes[0]);
            int compressedSize = (MainCanvas.unsignedByte(sizes[3]) << 8) + MainCanvas.unsignedByte(sizes[2]);
            byte[] tileIdsRaw = new byte[compressedSize];
            MainCanvas.readFully(s, tileIdsRaw);
            tileIds = new byte[tileIdsSize];
            MainCanvas.decompress(tileIdsRaw, compressedSize, tileIds);

            // Each 8-byte record: byte 0 is the image id, raised by 128 so ids run 128 to 383;
            // bytes 2 and 3 are signed offsets; bytes 4-5 and 6-7 are x and y; byte 1 is not read.
            objectCount = 0;
            if (objNums > 0) {
                byte[] objData = new byte[objNums * 8];
                MainCanvas.readFully(s, objData);
                int objOffset = 0;
                for (i = 0; i < objNums; i++) {
                    objects[objectCount] = new Sprite();
                    objects[objectCount].imageId = (short) (MainCanvas.unsignedByte(objData[objOffset]) + 128);
                    objects[objectCount].offsetX = objData[objOffset + 2];
                    objects[objectCount].offsetY = objData[objOffset + 3];
                    objects[objectCount].x = MainCanvas.readShort(objData, objOffset + 4);
                    objects[objectCount].y = MainCanvas.readShort(objData, objOffset + 6);
                    objectCount++;
                    objOffset += 8;
                }
            }

            s.close();

            // Must follow the tileIds decompress, because the tileset loader walks tileIds.
            loadTileset(tilesetId);

            // resize works the extents out again and calls setBounds with the whole map, which
            // also saves the previous bounds for restoreBounds.
            resize(tileWidth);

            loaded = true;
        } catch (Exception ex) {
        }
    }

    private void loadTileset(int tilesetId) {
        if (tilesetId == 0) {
            return;
        }
        // A failure stops the scan; images already built stay in tileImages.
        try {
            // The .til file starts with a 256-byte table of 2-byte offsets indexed by tile id,
            // followed by records that are a 2-byte length and that many bytes passed to
            // Image.createImage.
            byte[] tlBuf = loader.readResource("/pak/" + tilesetId + ".til");
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    byte tile = tileIds[row * cols + col];
                    // Only ids that occur in tileIds are built, each once, since a filled slot is
                    // skipped.
                    if (tile > 0 && tileImages[tile] == null) {
                        int imgOff = MainCanvas.toUnsignedShort(MainCanvas.readShort(tlBuf, tile << 1));

                        // 65535 means the id has no image; the slot stays null and render skips
                        // it.
                        if (imgOff == 65535) {
                            tileImages[tile] = null;
                            continue;
                        }

                        // Offsets count from the end of the table, e.g. 10 puts the length at 266
                        // and the image bytes at 268.
                        imgOff += 256;
                        int imgLen = MainCanvas.toUnsignedShort(MainCanvas.readShort(tlBuf, imgOff));
                        imgOff += 2;

                        byte[] imgBuf = new byte[imgLen];
                        System.arraycopy(tlBuf, imgOff, imgBuf, 0, imgLen);
                        tileImages[tile] = Image.createImage(imgBuf, 0, imgBuf.length);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restores the bounds saved by the last setBounds; a second call does not go back further.
     */
    public final void restoreBounds() {
        viewLeft = prevLeft;
        viewTop = prevTop;
        viewRight = prevRight;
        viewBottom = prevBottom;
    }

    /**
     * Near viewRight the first branch reduces to viewRight - 2 * halfViewWidth, pinning the view's
     * right edge there: viewRight 640 and width 240 give cameraX 400 for any target from 520 up.
     * The left clamp runs after, so it wins when the bounds are narrower than the view.
     */
    public final void centerOn(int targetX, int targetY) {
        if (targetX + halfViewWidth >= viewRight) {
            cameraX = (targetX - (targetX + halfViewWidth - viewRight) - halfViewWidth);
        } else {
            cameraX = (targetX - halfViewWidth);
        }

        if (cameraX < viewLeft) {
            cameraX = viewLeft;
        }

        if (targetY + halfViewHeight >= viewBottom) {
            cameraY = (targetY - (targetY + halfViewHeight - viewBottom) - halfViewHeight);
        } else {
            cameraY = (targetY - halfViewHeight);
        }

        if (cameraY < viewTop) {
            cameraY = viewTop;
        }
    }

    /**
     * x and y here are cell indices, not pixels, checked against cellCols and cellRows. The cell's
     * two bits are cleared and value & 3 ORed in; e.g. x 5 lands in byte 1 with i2 4, mask 3 << 4.
     */
    public final void setCellBits(int x, int y, byte value) {
        if (x < 0 || x >= cellCols || y < 0 || y >= cellRows) {
            return;
        }
        int i = (x & 3) + 1;
        int i2 = (i << 1);
        cellBits[(y * cols >> 1) + (x >> 2)] = (byte) ((cellBits[(y * cols >> 1) + (x >> 2)] & ~(3 << (8 - i2))) | ((value & 3) << (8 - i2)));
    }

    /**
     * Sets square tiles of tileSize, works the extents out from cols and rows and resets the
     * bounds to the whole map.
     */
    private void resize(int tileSize) {
        tileWidth = tileSize;
        tileHeight = tileSize;
        minX = 0;
        minY = 0;
        maxX = (cols * tileWidth);
        maxY = (rows * tileHeight);
        cellCols = (cols * 2);
        cellRows = (rows * 2);
        halfTileWidth = (tileWidth / 2);
        halfTileHeight = (tileHeight / 2);

        setBounds(minX, minY, maxX, maxY);
    }

    /**
     * x is in pixels and stored per 16-pixel column. Both values are truncated to a byte.
     */
    public final void setCell(int x, int value, int extra) {
        if (x < 0 || x >= maxX) {
            return;
        }
        flags[x >> 4] = (byte) value;
        extras[x >> 4] = (byte) extra;
    }

    /**
     * Takes left, top, right, bottom in pixels and clamps each to the map extent, e.g.
     * setBounds(-10, 0, 5000, 100) on a 640-wide map keeps 0 to 640.
     */
    public final void setBounds(int x1, int y1, int x2, int y2) {

        // Saved so restoreBounds can undo this call.
        prevLeft = viewLeft;
        prevTop = viewTop;
        prevRight = viewRight;
        prevBottom = viewBottom;

        viewLeft = x1;
        viewRight = x2;
        viewTop = y1;
        viewBottom = y2;

        if (viewLeft <= minX) {
            viewLeft = minX;
        }
        if (viewRight >= maxX) {
            viewRight = maxX;
        }
        if (viewTop <= minY) {
            viewTop = minY;
        }
        if (viewBottom >= maxY) {
            viewBottom = maxY;
        }
    }

    /**
     * Call only after a map has loaded, since tileWidth 0 divides by zero. One extra tile covers
     * partial scroll, e.g. width 240 with 32-pixel tiles gives 7 + 1 + 1 = 9.
     */
    public final void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
        halfViewWidth = (viewWidth / 2);
        halfViewHeight = (viewHeight / 2);
        viewEndX = x + w;
        viewEndY = y + h;
        visibleCols = (viewWidth / tileWidth + 1);
        if (viewWidth % tileWidth != 0) {
            visibleCols++;
        }
        visibleRows = (viewHeight / tileHeight + 1);
        if (viewHeight % tileHeight != 0) {
            visibleRows++;
        }
    }

    public final void render(Graphics g, int offsetX, int offsetY) {
        // Until a map has loaded, nothing is drawn and visibleObjects keeps its old contents.
        if (!loaded) {
            return;
        }

        if (g == null) {
            return;
        }

        int mapCols = cols;
        int mapRows = rows;
        byte[] cellData = tileIds;
        Image[] tileImgs = tileImages;

        // Draw origin is the viewport corner moved by the caller's offset.
        int drawX0 = offsetX + viewX;
        int drawY0 = offsetY + viewY;

        // The shifts by 5 and the 32-pixel steps treat every tile as 32 pixels, whatever
        // tileWidth is.
        int tileStartCol = cameraX >> 5;
        int tileStartRow = cameraY >> 5;

        int tileEndCol = tileStartCol + visibleCols;
        // Capping the end column at the map width keeps each row's reads inside that row of
        // tileIds.
        if (tileEndCol >= mapCols) {
            tileEndCol = mapCols;
        }

        int tileEndRow = tileStartRow + visibleRows;
        if (tileEndRow >= mapRows) {
            tileEndRow = mapRows;
        }

        // Starting one partial tile up and left lets the first tile straddle the view edge, e.g.
        // cameraX 70 gives start column 2 and dx = drawX0 - 6.
        int offY = drawY0 - (cameraY & 0x1f);
        int dyEnd = viewEndY;

        int dx = drawX0 - (cameraX & 0x1f);

        int dxEnd = viewEndX;

        int rowOff = tileStartRow * mapCols;

        // The clip stays set on g after render returns.
        g.setClip(viewX, viewY, viewWidth, viewHeight);

        for (int tileY = tileStartRow; tileY < tileEndRow; tileY++) {
            // Rows and columns stop once drawing reaches the viewport's far edge.
            if (offY >= dyEnd) {
                break;
            }

            int offX = dx;
            for (int tileX = tileStartCol; tileX < tileEndCol; tileX++) {
                if (offX >= dxEnd) {
                    break;
                }

                byte tileId = cellData[rowOff + tileX];
                // Ids 0 and below, and ids whose image was not built, are skipped.
                if (tileId > 0 && tileImgs[tileId] != null) {
                    g.drawImage(tileImgs[tileId], offX, offY, Graphics.TOP | Graphics.LEFT);
                }

                offX += 32;
            }
            offY += 32;
            rowOff += mapCols;
        }

        // Keeps objects whose x lies within 64 pixels either side of the view, in their stored
        // order.
        int leftBound = cameraX - 64;
        int rightBound = cameraX + viewWidth + 64;
        visibleCount = 0;
        int i = objectCount;
        while (i > 0) {
            Sprite object = objects[objectCount - i];
            if (object.x > leftBound && object.x < rightBound) {
                visibleObjects[visibleCount] = object;
                visibleCount++;
            }
            i--;
        }
    }

    /**
     * Shared by every instance; setViewport sets them from the current tile size.
     */
    private static int visibleCols;
    private static int visibleRows;
    /**
     * Set by attach and shared by every instance.
     */
    private static MainCanvas loader;
    /**
     * True only after loadMap finishes every step; reset clears it.
     */
    private boolean loaded;
}
