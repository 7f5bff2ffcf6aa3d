/*
 * Plain holder for values that other code reads and writes; it has no methods, so any rule on
 * these fields is kept by the callers. savedPower, savedMaxPower, savedHp, savedMaxHp,
 * savedStrength, savedComboLevel, savedCarryLife, savedSpeed and savedStatus match the names and
 * types of EffectData fields without the prefix.
 */
package obvavik;

/**
 * Field holder. Every field starts at its Java default except savedFlagBits, which is a fresh
 * 32-byte buffer.
 */
final class ActorData {

    byte extraLives;
    int pendingScore;
    short savedPower;
    byte savedComboLevel;
    byte shiftDy;
    short savedStrength;
    int shiftAreaX;
    int savedChargeLeft;
    int shiftAreaY;
    int kills;
    int experience;
    byte[] savedFlagBits = new byte[32];
    byte shiftDx;
    byte arrowSide;
    short savedHp;
    byte savedCarryLife;
    int comboTimer;
    int comboHits;
    byte playerLevel;
    short savedMaxPower;
    int killQuota;
    int quotaTalk;
    int experienceNeeded;
    short savedMaxHp;
    int shiftAreaHeight;
    int heroId;
    int levelIndex;
    int skillId;
    int skillTimer;
    int arrowTimer;
    int shiftAreaWidth;
    byte flagCount;
    byte lives;
    int unlockSide;
    int viewLock;
    byte strengthBonus;
    short strengthTimer;
    byte speedBonus;
    short speedTimer;
    short invincibleTimer;
    int totalScore;
    int skillFrame;
    int skillStep;
    int shiftSteps;
    int savedStatus;
    boolean skillMenuOpen;
    boolean skillActive;
    byte savedSpeed;
    /**
     * Reference to an EffectData record, null until some caller assigns it.
     */
    EffectData leader;

}
