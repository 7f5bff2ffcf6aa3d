package obvavik;

import sony20.MainCanvas;

/**
 * Interprets per-sprite action scripts from /ACT.bin. actionSet/action choose the script,
 * scriptStart holds its start offset and scriptPos the position within it.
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
     * Advances a sprite by one frame. Returns false for null, for actionSet 0, or when the index
     * resolves to offset 0.
     */
    final boolean step(Sprite imageData) {
        byte[] data = actData;

        if (imageData == null) {
            return false;
        }
        if (imageData.actionSet == 0) {
            return false;
        }
        // If the selection changed since the last step, all state is cleared but the new selection
        // is kept, so the script restarts.
        if (imageData.actionSet != imageData.lastActionSet || imageData.action != imageData.lastAction) {
            int tileX = imageData.actionSet;
            int tileY = imageData.action;
            reset(imageData);
            imageData.actionSet = tileX;
            imageData.action = tileY;
        }
        imageData.lastActionSet = imageData.actionSet;
        imageData.lastAction = imageData.action;
        // The child always advances before this sprite's own opcodes.
        if (imageData.child != null) {
            step(imageData.child);
        }
        short pc = 0;
        if (imageData.scriptStart == 0) {
            // resolve the script start through the two-level index at the head of the table
            short actionCount = MainCanvas.readShort(data, 0);
            pc = (short) (2 + (actionCount << 1) + MainCanvas.readShort(data, 2 + (imageData.actionSet << 1)));
            imageData.scriptStart = (short) (pc + MainCanvas.readShort(data, (imageData.action << 1) + pc));
            if (imageData.scriptStart == 0) {
                imageData.scriptPos = 0;
                return false;
            }
            imageData.scriptPos = 0;
        }
        // While holdLeft is positive, the frame is held and no opcode is read.
        if (imageData.holdLeft > 0) {
            imageData.holdLeft--;
            return true;
        }
        // Each opcode's operands start at position + 2, and scriptPos advances by the opcode's
        // length. Every byte reached here must be a listed code. Any other leaves scriptPos
        // unchanged and the loop never moves on.
        boolean oopsi = true;
        while (oopsi) {
            int position = imageData.scriptStart + imageData.scriptPos;
            switch (data[position]) {
                // Rewinds to the script start and ends this frame, so the script loops.
                case 119:
                    imageData.holdLeft = imageData.holdTime;
                    imageData.scriptPos = 0;
                    oopsi = false;
                    continue;
                // Does not advance scriptPos, so it repeats within this call until holdLeft reaches
                // 0. It then reloads the count, sets bit 0 of cues and ends the frame on this same
                // opcode.
                case 113:
                    imageData.holdLeft -= 1;
                    if (imageData.holdLeft <= 0) {
                        imageData.holdLeft = imageData.holdTime;
                        imageData.cues = (byte) (imageData.cues | 1);
                        oopsi = false;
                    }
                    continue;
                case 0x03:
                    imageData.imageId = (short) data[position + 2];
                    imageData.width = (short) MainCanvas.unsignedByte(data[position + 3]);
                    imageData.height = (short) MainCanvas.unsignedByte(data[position + 4]);
                    imageData.scriptPos += 5;
                    break;
                case 0x04:
                    imageData.frame = data[position + 2];
                    imageData.srcX = 0;
                    imageData.srcY = 0;
                    // Ids raised by 1000 through 0x0b get no srcX. The byte cast wraps, e.g.
                    // width 40 and frame 4 give 160, which becomes -96.
                    if (imageData.imageId < 1000 && imageData.frame > 0) {
                        imageData.srcX = (short) (byte) (imageData.width * imageData.frame);
                    }
                    imageData.scriptPos += 3;
                    break;
                case 0x05:
                    imageData.holdTime = data[position + 2];
                    imageData.holdLeft = imageData.holdTime;
                    imageData.scriptPos += 3;
                    break;
                case 0x06:
                    imageData.offsetX = (short) data[position + 2];
                    imageData.offsetY = (short) data[position + 3];
                    imageData.scriptPos += 4;
                    break;
                case 0x07:
                    imageData.srcX = (short) data[position + 2];
                    imageData.srcY = (short) data[position + 3];
                    imageData.width = (short) MainCanvas.unsignedByte(data[position + 4]);
                    imageData.height = (short) MainCanvas.unsignedByte(data[position + 5]);
                    imageData.scriptPos += 6;
                    break;
                case 0x0b:
                    imageData.imageId = (short) (data[position + 2] + 1000);
                    imageData.width = (short) MainCanvas.unsignedByte(data[position + 3]);
                    imageData.height = (short) MainCanvas.unsignedByte(data[position + 4]);
                    imageData.scriptPos += 5;
                    break;
                case 0x0f:
                    // The child is created only once. Its offsets are added after its first step.
                    if (imageData.child == null) {
                        imageData.child = new Sprite();
                        imageData.child.actionSet = data[position + 2];
                        imageData.child.action = data[position + 3];
                        step(imageData.child);
                        imageData.child.attachX += data[position + 4];
                        imageData.child.attachY += data[position + 5];
                    }
                    imageData.scriptPos += 6;
                    break;
                case 0x14:
                    // Keeps only bit 1. 0x15 sets it.
                    imageData.transform &= 2;
                    imageData.scriptPos += 2;
                    break;
                case 0x15:
                    imageData.transform |= 2;
                    imageData.scriptPos += 2;
                    break;
                case 0x1f:
                    imageData.cues |= 16;
                    imageData.scriptPos += 2;
                    break;
                case 0x20:
                    imageData.cues |= 32;
                    imageData.scriptPos += 2;
                    break;
                // Ends the frame past itself, so the next frame continues with the following
                // opcode.
                case 0x7f:
                    imageData.holdLeft = imageData.holdTime;
                    imageData.scriptPos += 2;
                    oopsi = false;
                    continue;
            }
        }
        return true;
    }

    /**
     * Also drops child, so the child restarts from scratch if one is created again.
     */
    static void reset(Sprite sprite) {
        sprite.actionSet = 0;
        sprite.action = 0;
        sprite.transform = 0;
        sprite.cues = 0;
        sprite.imageId = 0;
        sprite.frame = 0;
        sprite.width = 0;
        sprite.height = 0;
        sprite.offsetX = 0;
        sprite.offsetY = 0;
        sprite.attachX = 0;
        sprite.attachY = 0;
        sprite.holdTime = 0;
        sprite.holdLeft = 0;
        sprite.lastActionSet = 0;
        sprite.lastAction = 0;
        sprite.scriptStart = 0;
        sprite.scriptPos = 0;
        sprite.child = null;
    }

}
