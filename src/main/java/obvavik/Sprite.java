package obvavik;

/**
 * State driven by ActionRunner. cropY and cropX hold the script start and the current offset in
 * /ACT.bin.
 */
final class Sprite
{

    int tileX;
    int tileY;
    short drawX;
    short drawY;
    short cropX;
    short cropY;
    int frameIndex;
    short actionId;
    int startX;
    int startY;
    byte dir;
    int animTime;
    short moveSpeed;
    byte loopCount;
    byte repeatCount;
    byte pose;
    Sprite parent;
    short offsetX;
    short offsetY;
    short velX;
    short velY;
    short scale;
    int hpBar;
    int hpMax;
}
