package obvavik;

/**
 * Field holder. The constructor fixes layers, keys and values at three slots each, and the three
 * layers rows start null.
 */
final class EffectData {

    int startX;
    int startY;
    byte type;
    Sprite target;
    short power;
    byte weight;
    byte rank;
    short range;
    int fxTimer;
    byte shape;
    byte tint;
    int dataLen;
    int dataOffset;
    byte[][] layers;
    byte layerCount;
    short cellW;
    short cellH;
    byte alpha;
    short zOrder;
    int seed;
    short angle;
    byte loop;
    byte pauseFrames;
    int effectId;
    byte[] keyBuf = new byte[2];
    short scaleX;
    short scaleY;
    byte blend;
    short offsetX;
    short offsetY;
    int duration;
    int elapsed;
    byte priority;
    short hue;
    int soundId;
    byte volume;
    int startTime;
    int endTime;
    byte[] keys;
    byte[] values;
    short minZ;
    short maxZ;
    byte repeat;
    int pulse;
    int fadeTime;
    int speedTime;
    int gravity;
    int friction;
    byte flagA;
    int stepX;
    int stepY;
    byte flagB;
    byte flagC;
    byte flagD;
    byte flagE;
    int hitX;
    int hitY;
    int hitZ;
    byte stage;
    byte subStage;
    int counter;
    byte lastKey;
    byte lastValue;

    EffectData() {
        this.layers = new byte[3][];
        this.keys = new byte[3];
        this.values = new byte[3];
    }
}
