package obvavik;

import sony20.MainCanvas;

/**
 * Interprets per-sprite action scripts from /ACT.bin. tileX/tileY choose the script, cropY holds
 * its start offset and cropX the position within it.
 */
final class ActionRunner {

    MainCanvas canvas;
    /**
     * Static, so all runners share one table. Each load replaces it.
     */
    static byte[] actData;

    ActionRunner() {
    }

    final void load(MainCanvas gameCanvas) {
        this.canvas = gameCanvas;
        actData = null;
        actData = this.canvas.readResource("/ACT.bin");
    }

    /**
     * Advances a sprite by one frame. Returns false for null, for tileX 0, or when the index
     * resolves to offset 0.
     */
    final boolean step(Sprite imageData) {
        byte[] data = actData;

        if (imageData == null) {
            return false;
        }
        if (imageData.tileX == 0) {
            return false;
        }
        // If the selection changed since the last step, all state is cleared but the new selection
        // is kept, so the script restarts.
        if (imageData.tileX != imageData.startX || imageData.tileY != imageData.startY) {
            int tileX = imageData.tileX;
            int tileY = imageData.tileY;
            reset(imageData);
            imageData.tileX = tileX;
            imageData.tileY = tileY;
        }
        imageData.startX = imageData.tileX;
        imageData.startY = imageData.tileY;
        // The parent always advances before this sprite's own opcodes.
        if (imageData.parent != null) {
            step(imageData.parent);
        }
        short pc = 0;
        if (imageData.cropY == 0) {
            // resolve the script start through the two-level index at the head of the table
            short actionCount = MainCanvas.readShort(data, 0);
            pc = (short) (2 + (actionCount << 1) + MainCanvas.readShort(data, 2 + (imageData.tileX << 1)));
            imageData.cropY = (short) (pc + MainCanvas.readShort(data, (imageData.tileY << 1) + pc));
            if (imageData.cropY == 0) {
                imageData.cropX = 0;
                return false;
            }
            imageData.cropX = 0;
        }
        // While repeatCount is positive, the frame is held and no opcode is read.
        if (imageData.repeatCount > 0) {
            imageData.repeatCount--;
            return true;
        }
        // Each opcode's operands start at position + 2, and cropX advances by the opcode's length.
        // Every byte reached here must be a listed code. Any other leaves cropX unchanged and the
        // loop never moves on.
        boolean oopsi = true;
        while (oopsi) {
            int position = imageData.cropY + imageData.cropX;
            switch (data[position]) {
                // Rewinds to the script start and ends this frame, so the script loops.
                case 119:
                    imageData.repeatCount = imageData.loopCount;
                    imageData.cropX = 0;
                    oopsi = false;
                    continue;
                // Does not advance cropX, so it repeats within this call until repeatCount reaches
                // 0. It then reloads the count, sets bit 0 of dir and ends the frame on this same
                // opcode.
                case 113:
                    imageData.repeatCount -= 1;
                    if (imageData.repeatCount <= 0) {
                        imageData.repeatCount = imageData.loopCount;
                        imageData.dir = (byte) (imageData.dir | 1);
                        oopsi = false;
                    }
                    continue;
                case 0x03:
                    imageData.actionId = (short) data[position + 2];
                    imageData.scale = (short) MainCanvas.unsignedByte(data[position + 3]);
                    imageData.moveSpeed = (short) MainCanvas.unsignedByte(data[position + 4]);
                    imageData.cropX += 5;
                    break;
                case 0x04:
                    imageData.pose = data[position + 2];
                    imageData.velX = 0;
                    imageData.velY = 0;
                    // Ids raised by 1000 through 0x0b get no velocity. The byte cast wraps, e.g.
                    // scale 40 and pose 4 give 160, which becomes -96.
                    if (imageData.actionId < 1000 && imageData.pose > 0) {
                        imageData.velX = (short) (byte) (imageData.scale * imageData.pose);
                    }
                    imageData.cropX += 3;
                    break;
                case 0x05:
                    imageData.loopCount = data[position + 2];
                    imageData.repeatCount = imageData.loopCount;
                    imageData.cropX += 3;
                    break;
                case 0x06:
                    imageData.offsetX = (short) data[position + 2];
                    imageData.offsetY = (short) data[position + 3];
                    imageData.cropX += 4;
                    break;
                case 0x07:
                    imageData.velX = (short) data[position + 2];
                    imageData.velY = (short) data[position + 3];
                    imageData.scale = (short) MainCanvas.unsignedByte(data[position + 4]);
                    imageData.moveSpeed = (short) MainCanvas.unsignedByte(data[position + 5]);
                    imageData.cropX += 6;
                    break;
                case 0x0b:
                    imageData.actionId = (short) (data[position + 2] + 1000);
                    imageData.scale = (short) MainCanvas.unsignedByte(data[position + 3]);
                    imageData.moveSpeed = (short) MainCanvas.unsignedByte(data[position + 4]);
                    imageData.cropX += 5;
                    break;
                case 0x0f:
                    // The child is created only once. Its offsets are added after its first step.
                    if (imageData.parent == null) {
                        imageData.parent = new Sprite();
                        imageData.parent.tileX = data[position + 2];
                        imageData.parent.tileY = data[position + 3];
                        step(imageData.parent);
                        imageData.parent.drawX += data[position + 4];
                        imageData.parent.drawY += data[position + 5];
                    }
                    imageData.cropX += 6;
                    break;
                case 0x14:
                    // Keeps only bit 1. 0x15 sets it.
                    imageData.frameIndex &= 2;
                    imageData.cropX += 2;
                    break;
                case 0x15:
                    imageData.frameIndex |= 2;
                    imageData.cropX += 2;
                    break;
                case 0x1f:
                    imageData.dir |= 16;
                    imageData.cropX += 2;
                    break;
                case 0x20:
                    imageData.dir |= 32;
                    imageData.cropX += 2;
                    break;
                // Ends the frame past itself, so the next frame continues with the following
                // opcode.
                case 0x7f:
                    imageData.repeatCount = imageData.loopCount;
                    imageData.cropX += 2;
                    oopsi = false;
                    continue;
            }
        }
        return true;
    }

    /**
     * Also drops parent, so the child restarts from scratch if one is created again.
     */
    static void reset(Sprite sprite) {
        sprite.tileX = 0;
        sprite.tileY = 0;
        sprite.frameIndex = 0;
        sprite.dir = 0;
        sprite.actionId = 0;
        sprite.pose = 0;
        sprite.scale = 0;
        sprite.moveSpeed = 0;
        sprite.offsetX = 0;
        sprite.offsetY = 0;
        sprite.drawX = 0;
        sprite.drawY = 0;
        sprite.loopCount = 0;
        sprite.repeatCount = 0;
        sprite.startX = 0;
        sprite.startY = 0;
        sprite.cropY = 0;
        sprite.cropX = 0;
        sprite.parent = null;
    }

}
