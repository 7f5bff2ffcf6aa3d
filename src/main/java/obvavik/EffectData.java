/*
 * Plain holder for one entity's values: position and box edges, movement steps, hit points and
 * power, timers, rewards, script offsets and three attack slots. It has no methods beyond the
 * constructor, so every range and order rule on these fields belongs to the code that fills them.
 */
package obvavik;

/**
 * Field holder. The constructor fixes attackSlots, shotKinds and slotDamage at three slots each,
 * and the three attackSlots rows start null.
 */
final class EffectData {

    int aiPos;
    int aiStart;
    byte aiScript;
    Sprite sprite;
    short power;
    byte comboLevel;
    byte chargeLeft;
    short strength;
    int attackTimer;
    byte cooldownTime;
    byte cooldown;
    int comboHits;
    int attackState;
    /**
     * Indexed by slot, in step with shotKinds and slotDamage, all three being three entries long.
     */
    byte[][] attackSlots;
    byte slotCount;
    short respawnDelay;
    short respawnTimer;
    byte typeId;
    short expReward;
    int knockback;
    short hp;
    byte carryLife;
    byte aiPeriod;
    int stunTimer;
    /**
     * Two-byte array made with each instance, separate from the three arrays the constructor
     * sizes.
     */
    byte[] drop = new byte[2];
    short expireDelay;
    short expireTimer;
    byte aiTimer;
    short maxPower;
    short maxHp;
    int duration;
    int idleTime;
    byte id;
    short scoreReward;
    int status;
    byte talkId;
    int scriptPos;
    int scriptStart;
    byte[] shotKinds;
    byte[] slotDamage;
    short accelX;
    short accelY;
    byte direction;
    int destX;
    int destY;
    int flags;
    int airFlags;
    int groundY;
    byte speed;
    int stepX;
    int stepY;
    byte targetIndex;
    byte slot;
    byte blockIndex;
    byte startDirection;
    int homeX;
    int homeY;
    int x;
    byte boxLeft;
    byte boxRight;
    int y;
    byte boxTop;
    byte boxBottom;

    EffectData() {
        this.attackSlots = new byte[3][];
        this.shotKinds = new byte[3];
        this.slotDamage = new byte[3];
    }
}
