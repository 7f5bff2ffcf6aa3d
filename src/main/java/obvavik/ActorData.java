package obvavik;

/**
 * Field holder. Every field starts at its Java default except nameBytes, which is a fresh 32-byte
 * buffer.
 */
final class ActorData {

    byte kind;
    int timer;
    short attack;
    byte level;
    byte flags;
    short defense;
    int exp;
    int gold;
    int hp;
    int maxHp;
    int mp;
    byte[] nameBytes = new byte[32];
    byte direction;
    byte frameCount;
    short speed;
    byte element;
    int posX;
    int posY;
    byte animFrame;
    short dx;
    int dy;
    int targetX;
    int targetY;
    short spriteWidth;
    int spriteHeight;
    int spriteId;
    int itemId;
    int skillId;
    int cooldown;
    int delay;
    int score;
    byte hitType;
    byte comboCount;
    int money;
    int turn;
    byte mode;
    short luck;
    byte group;
    short agility;
    short intellect;
    int startFrame;
    int endFrame;
    int sum;
    int bonus;
    int total;
    boolean visible;
    boolean active;
    byte slot;
    EffectData move;

}
