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

    final void load(MainCanvas canvas) {
        this.canvas = canvas;
        actData = null;
        actData = this.canvas.readResource("/ACT.bin");
    }

    /**
     * Advances a sprite by one frame. Returns false for null, for actionSet 0, or when the index
     * resolves to offset 0.
     */
    final boolean step(Sprite sprite) {
        byte[] data = actData;

        if (sprite == null) {
            return false;
        }
        if (sprite.actionSet == 0) {
            return false;
        }
        // If the selection changed since the last step, all state is cleared but the new selection
        // is kept, so the script restarts.
        if (sprite.actionSet != sprite.lastActionSet || sprite.action != sprite.lastAction) {
            int actionSet = sprite.actionSet;
            int action = sprite.action;
            reset(sprite);
            sprite.actionSet = actionSet;
            sprite.action = action;
        }
        sprite.lastActionSet = sprite.actionSet;
        sprite.lastAction = sprite.action;
        // The child always advances before this sprite's own opcodes.
        if (sprite.child != null) {
            step(sprite.child);
        }
        short pc = 0;
        if (sprite.scriptStart == 0) {
            // resolve the script start through the two-level index at the head of the table
            short actionCount = MainCanvas.readShort(data, 0);
            pc = (short) (2 + (actionCount << 1) + MainCanvas.readShort(data, 2 + (sprite.actionSet << 1)));
            sprite.scriptStart = (short) (pc + MainCanvas.readShort(data, (sprite.action << 1) + pc));
            if (sprite.scriptStart == 0) {
                sprite.scriptPos = 0;
                return false;
            }
            sprite.scriptPos = 0;
        }
        // While holdLeft is positive, the frame is held and no opcode is read.
        if (sprite.holdLeft > 0) {
            sprite.holdLeft--;
            return true;
        }
        // Each opcode's operands start at position + 2, and scriptPos advances by the opcode's
        // length. Every byte reached here must be a listed code. Any other leaves scriptPos
        // unchanged and the loop never moves on.
        boolean running = true;
        while (running) {
            int position = sprite.scriptStart + sprite.scriptPos;
            switch (data[position]) {
                // Rewinds to the script start and ends this frame, so the script loops.
                case 119:
                    sprite.holdLeft = sprite.holdTime;
                    sprite.scriptPos = 0;
                    running = false;
                    continue;
                // Does not advance scriptPos, so it repeats within this call until holdLeft reaches
                // 0. It then reloads the count, sets bit 0 of cues and ends the frame on this same
                // opcode.
                case 113:
                    sprite.holdLeft -= 1;
                    if (sprite.holdLeft <= 0) {
                        sprite.holdLeft = sprite.holdTime;
                        sprite.cues = (byte) (sprite.cues | 1);
                        running = false;
                    }
                    continue;
                case 0x03:
                    sprite.imageId = data[position + 2];
                    sprite.width = (short) MainCanvas.unsignedByte(data[position + 3]);
                    sprite.height = (short) MainCanvas.unsignedByte(data[position + 4]);
                    sprite.scriptPos += 5;
                    break;
                case 0x04:
                    sprite.frame = data[position + 2];
                    sprite.srcX = 0;
                    sprite.srcY = 0;
                    // Ids raised by 1000 through 0x0b get no srcX. The byte cast wraps, e.g.
                    // width 40 and frame 4 give 160, which becomes -96.
                    if (sprite.imageId < 1000 && sprite.frame > 0) {
                        sprite.srcX = (byte) (sprite.width * sprite.frame);
                    }
                    sprite.scriptPos += 3;
                    break;
                case 0x05:
                    sprite.holdTime = data[position + 2];
                    sprite.holdLeft = sprite.holdTime;
                    sprite.scriptPos += 3;
                    break;
                case 0x06:
                    sprite.offsetX = data[position + 2];
                    sprite.offsetY = data[position + 3];
                    sprite.scriptPos += 4;
                    break;
                case 0x07:
                    sprite.srcX = data[position + 2];
                    sprite.srcY = data[position + 3];
                    sprite.width = (short) MainCanvas.unsignedByte(data[position + 4]);
                    sprite.height = (short) MainCanvas.unsignedByte(data[position + 5]);
                    sprite.scriptPos += 6;
                    break;
                case 0x0b:
                    sprite.imageId = (short) (data[position + 2] + 1000);
                    sprite.width = (short) MainCanvas.unsignedByte(data[position + 3]);
                    sprite.height = (short) MainCanvas.unsignedByte(data[position + 4]);
                    sprite.scriptPos += 5;
                    break;
                case 0x0f:
                    // The child is created only once. Its offsets are added after its first step.
                    if (sprite.child == null) {
                        sprite.child = new Sprite();
                        sprite.child.actionSet = data[position + 2];
                        sprite.child.action = data[position + 3];
                        step(sprite.child);
                        sprite.child.attachX += data[position + 4];
                        sprite.child.attachY += data[position + 5];
                    }
                    sprite.scriptPos += 6;
                    break;
                case 0x14:
                    // Keeps only bit 1. 0x15 sets it.
                    sprite.transform &= 2;
                    sprite.scriptPos += 2;
                    break;
                case 0x15:
                    sprite.transform |= 2;
                    sprite.scriptPos += 2;
                    break;
                case 0x1f:
                    sprite.cues |= 16;
                    sprite.scriptPos += 2;
                    break;
                case 0x20:
                    sprite.cues |= 32;
                    sprite.scriptPos += 2;
                    break;
                // Ends the frame past itself, so the next frame continues with the following
                // opcode.
                case 0x7f:
                    sprite.holdLeft = sprite.holdTime;
                    sprite.scriptPos += 2;
                    running = false;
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
