package obvavik;

/**
 * State driven by ActionRunner. scriptStart and scriptPos hold the script start and the current
 * offset in /ACT.bin.
 */
final class Sprite
{

    int actionSet;
    int action;
    short attachX;
    short attachY;
    short scriptPos;
    short scriptStart;
    int transform;
    short imageId;
    int lastActionSet;
    int lastAction;
    byte cues;
    int status;
    short height;
    byte holdTime;
    byte holdLeft;
    byte frame;
    Sprite child;
    short offsetX;
    short offsetY;
    short srcX;
    short srcY;
    short width;
    int x;
    int y;
}
