package obvavik;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    int counter;
    static int gameState;
    int phase;
    static final byte[] configData;
    static byte[] saveData;
    String message;
    int selection;
    int scroll;
    int timer;
    static int loadStep;
    static int level;
    static int stage;
    static int viewLeft;
    static int viewRight;
    public static final int MODE;
    int rainReady;
    int[] rainX;
    int[] rainY;
    int menuIndex;
    int menuCount;
    int menuTop;
    int waitTicks;
    int textIndex;
    int textLength;
    static int[] colorTable;
    static SpriteLoader spriteLoader;
    static ScreenFader fader;
    static ImageBank images;
    static MapLayer mapLayer;
    static MapLayer backLayer;
    static int stageIndex;
    static final byte[] smallDigitX;
    static final short[] largeDigitX;
    static sony20.Gfx gfx;
    static sony20.Sound sound;
    static sony20.Platform platform;
    static sony20.Keys keys;
    MenuPanel menuPanel;
    int loadProgress;
    static byte[] resourceData;
    static Effect[] effects;
    static int effectCount;
    static Unit target;
    MessageBox messageBox;
    static BattleState battle;
    static Unit[] units;
    static int unitCount;
    DrawItem[] drawItems;
    int drawItemCount;
    static Sprite[] sortedSprites;
    static int sortedCount;
    boolean shaking;
    boolean flashing;
    boolean hudVisible;
    int statusCounter;
    int hudState;
    int hudOffset;
    int skillMenuState;
    int skillMenuTimer;
    int skillMenuOffset;
    int stageIntroState;
    int gameOverState;
    private final byte[] cipherState = new byte[256];
    private int cipherI;
    private int cipherJ;
    private int hashH0;
    private int hashH1;
    private int hashH2;
    private int hashH3;
    private int hashH4;
    private long hashLength;
    private int hashBlockPos;
    private byte[] hashBlock;
    private int[] hashWords;
    private static int unlockLevel;

    private static void drawHpBar(int value, int max, int baseWidth, int maxWidth, int x, int y)
    {
        int width;
        if ((width = baseWidth + (max / 100 << 1)) >= maxWidth)
        {
            width = maxWidth;
        }
        Image image = images.get(24);
        // Left cap is 4 px, the body is width px and the right cap starts at x + width + 4, so the
        // drawn bar is width + 8 px wide.
        gfx.drawClip(image, 0, 0, 4, 7, x, y);
        gfx.drawClip(image, 4, 0, width, 7, x + 4, y);
        gfx.drawClip(image, 92, 0, 4, 7, x + width + 4, y);
        // The +1 on both sides keeps a max of 0 from dividing by zero, and value == max still
        // fills the full width. Example: width 62, max 100: value 100 gives 62, value 0 gives 0.
        int filled = (value + 1) * width / (max + 1);
        gfx.fillRect(x + 4, y + 2, filled, 1, 14155776);
        gfx.fillRect(x + 4, y + 3, filled, 2, 16711680);
    }

    private void paintFrame(Graphics graphics)
    {
        // The Graphics argument is not used; everything is drawn through gfx.
        drawScreen();
    }

    private void drawBattle()
    {
        int offsetX = 0;
        int offsetY = 0;
        if (gameState == 30)
        {
            battle.combo = 0;
            // While the state is 30 only the loading text is drawn and the combo is reset to 0, so
            // no combo carries over the load.
            gfx.drawBorderedString("\u8cc7\u6599\u8b80\u53d6\u4e2d...", sony20.Gfx.screenWidth - gfx.stringWidth("\u8cc7\u6599\u8b80\u53d6\u4e2d..."),
                    sony20.Gfx.screenHeight - gfx.fontHeight - 2, 16711680, 16777215);
            return;
        }
        // Layers are painted back to front: back layer, map, units, overlays, timed draw items,
        // then skill effects and HUD on top.
        if (gameState >= 18)
        {
            if (shaking)
            {
                // Shaking moves every battle layer by the same random offset on both axes, so the
                // whole scene jolts together.
                offsetX = 0 + randomSigned(5);
                offsetY = 0 + randomSigned(5);
            }
            backLayer.paint(gfx.graphics, offsetX, offsetY);
            mapLayer.paint(gfx.graphics, offsetX, offsetY);
            drawUnits(offsetX, offsetY);
            drawOverlays(offsetX, offsetY);
            drawOverlayItems();
            drawSkillEffects();
        }
    }

    /**
     * Draws a number; styles 10 and 11 draw a single symbol instead of digits.
     */
    private static void drawNumber(int x, int y, int value, int style)
    {
        // Negative values draw nothing at all.
        if (value < 0)
        {
            return;
        }
        int[] digits = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (style == 10)
        {
            Image image = images.get(13);
            gfx.drawClip(image, smallDigitX[10], 0, 7, 8, x, y);
            return;
        }
        if (style == 11)
        {
            Image image = images.get(13);
            gfx.drawClip(image, smallDigitX[11], 0, 7, 8, x, y);
            return;
        }
        // The loop always runs once, so 0 draws a single "0"; ten slots hold every positive int.
        // Digits are stored least significant first and drawn from the highest index.
        int count = 0;
        for (int n = 0; n < 10; n++)
        {
            digits[count] = value % 10;
            value /= 10;
            count++;
            if (value == 0)
            {
                break;
            }
        }
        // The strip image is chosen by style: image 11 + style.
        Image image = images.get(11 + style);
        if (style == 1)
        {
            int digit = count - 1;
            int pos = 0;
            while (digit >= 0)
            {
                gfx.drawClip(image, largeDigitX[digits[digit]], 0, 13, 14, x + largeDigitX[pos], y);
                digit--;
                pos++;
            }
            return;
        }
        int digit = count - 1;
        int pos = 0;
        while (digit >= 0)
        {
            // Small digits are 7 px wide on an 8 px pitch (pos << 3).
            gfx.drawClip(image, smallDigitX[digits[digit]], 0, 7, 8, x + (pos << 3), y);
            digit--;
            pos++;
        }
    }

    private void drawSkillEffects()
    {
        if (flashing)
        {
            Image image = images.get(94);
            // Full-screen effects tile a 6 x 6 grid of 32 px cells, covering 192 x 192 px.
            for (int col = 5; col >= 0; col--)
            {
                for (int row = 5; row >= 0; row--)
                {
                    gfx.drawFrame(image, sony20.Platform.frameCount % 3, 32, 32, col << 5, row << 5);
                }
            }
        }
        if (battle.skillActive)
        {
            if (battle.skillIndex == 0)
            {
                Image image = images.get(91);
                // Toggles skillFrame between 0 and 1 on every call.
                battle.skillFrame++;
                battle.skillFrame &= 1;
                for (int col = 5; col >= 0; col--)
                {
                    for (int row = 5; row >= 0; row--)
                    {
                        gfx.drawFrame(image, battle.skillFrame, 32, 32, col << 5, row << 5);
                    }
                }
            }
            else if (battle.skillIndex == 1)
            {
                switch (battle.skillStep)
                {
                    case 0:
                        castSkill(battle.leader, 5 + random(3), GameData.skillData[5]);
                        battle.skillStep = 10;
                        break;
                    case 10:
                        shaking = false;
                        if (battle.skillTicks < 10 && battle.skillTicks >= 2)
                        {
                            shaking = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            else if (battle.skillIndex == 2)
            {
                switch (battle.skillStep)
                {
                    case 0:
                        shaking = true;
                        battle.skillFrame = 0;
                        // Nine rocks (n runs 8 down to 0). Column 0..5 and row offset 2 give x =
                        // column * 32 and y = row * 32, so rocks start at y 64 or lower.
                        for (int n = 8; n >= 0; n--)
                        {
                            Effect rock;
                            (rock = new Effect()).sprite = new Sprite();
                            int column = random(6);
                            int row = 2 + random(5);
                            rock.sprite.imageId = 71;
                            rock.sprite.action = 0;
                            spriteLoader.load(rock.sprite);
                            rock.wait = randomSigned(6) * 8;
                            rock.x = column << 5;
                            rock.y = row << 5;
                            rock.kind = 8;
                            rock.mode = 4096;
                            addEffect(rock);
                        }
                        battle.skillStep = 10;
                        break;
                    case 10:
                        battle.skillFrame++;
                        if (battle.skillFrame > 10)
                        {
                            shaking = false;
                            battle.skillStep = 20;
                        }
                        break;
                    case 20:
                        battle.skillFrame = 0;
                        break;
                    default:
                        break;
                }
            }
            else if (battle.skillIndex == 3)
            {
                switch (battle.skillStep)
                {
                    case 0:
                        battle.skillFrame = 0;
                        flashing = true;
                        battle.skillStep = 10;
                        break;
                    case 10:
                        battle.skillFrame++;
                        // The strike fires on the 7th frame after the flash starts.
                        if (battle.skillFrame > 6)
                        {
                            battle.skillFrame = 0;
                            // strike every visible enemy on screen
                            for (int remaining = GameCanvas.unitCount; remaining > 0; remaining--)
                            {
                                Unit unit;
                                int screenX;
                                // Same visibility test as drawUnits: flags 0xa000 clear, flag 2
                                // set, and screen x inside viewLeft..viewRight.
                                if (((unit = units[GameCanvas.unitCount - remaining]).flags & 0xa000) == 0 && (unit.flags & 2) != 0
                                        && (screenX = unit.x - mapLayer.scrollX) >= viewLeft && screenX <= viewRight)
                                {
                                    Effect bolt;
                                    (bolt = new Effect()).sprite = new Sprite();
                                    bolt.sprite.imageId = 72;
                                    bolt.sprite.action = 0;
                                    spriteLoader.load(bolt.sprite);
                                    bolt.x = unit.x;
                                    bolt.y = unit.y;
                                    bolt.kind = 6;
                                    bolt.mode = 128;
                                    bolt.target = unit;
                                    Effect hit;
                                    (hit = new Effect()).sprite = new Sprite();
                                    hit.sprite.imageId = 72;
                                    hit.sprite.action = 1;
                                    spriteLoader.load(hit.sprite);
                                    hit.kind = 4;
                                    hit.mode = 2096;
                                    hit.target = bolt.target;
                                    // Only the bolt is passed to addEffect; the hit effect rides
                                    // along as bolt.next and shares the bolt's target.
                                    bolt.next = hit;
                                    addEffect(bolt);
                                }
                            }
                            battle.skillStep = 20;
                        }
                        break;
                    case 20:
                        battle.skillFrame++;
                        if (battle.skillFrame >= 6)
                        {
                            flashing = false;
                            battle.skillStep = 30;
                        }
                        break;
                    case 30:
                        battle.skillFrame++;
                        if (battle.skillFrame >= 6)
                        {
                            battle.skillFrame = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        drawHud();
        drawSkillMenu();
        if (battle.arrowTimer > 0 && battle.arrowSide != -1)
        {
            battle.arrowTimer--;
            int imageId = 31;
            int x = 0;
            // Centres the 17 px tall arrow vertically. Side 1 draws image 32 against the right
            // edge; any other side draws image 31 at x 0.
            int y = sony20.Gfx.screenHeight - 17 >> 1;
            if (battle.arrowSide == 1)
            {
                imageId = 32;
                x = sony20.Gfx.screenWidth - 30;
            }
            Image image = images.get(imageId);
            // The low bit of the timer moves the arrow back and forth by 1 px on alternate ticks.
            gfx.drawImage(image, x + (battle.arrowTimer & 1), y);
        }
    }

    private void drawHud()
    {
        if (!hudVisible)
        {
            return;
        }
        switch (hudState)
        {
            case 0:
                // The HUD slides in 8 px per frame from a negative offset until it reaches 0, then
                // waits in state 20.
                this.hudOffset += 8;
                if (this.hudOffset >= 0)
                {
                    this.hudOffset = 0;
                    hudState = 20;
                }
                break;
            case 80:
            case 100:
                // States 80 and 100 slide the HUD out to -32, then hide it; from state 100 on
                // nothing below is drawn.
                this.hudOffset -= 8;
                if (this.hudOffset <= -32)
                {
                    this.hudOffset = -32;
                    hudVisible = false;
                    hudState = 100;
                }
                break;
            default:
                break;
        }
        if (hudState < 100)
        {
            Unit leader = battle.leader;
            int offset = this.hudOffset;
            Image image = images.get(18);
            gfx.drawFrame(image, battle.portrait - 1, 18, 22, 1, offset + 1);
            if (battle.bonus > 0)
            {
                drawNumber(20, offset + 2, 0, 10);
                drawNumber(26, offset + 2, battle.bonus, 2);
            }
            drawNumber(40, offset + 2, battle.score, 0);
            drawNumber(1, offset + 24, 0, 11);
            drawNumber(8, offset + 24, battle.gold, 2);
            if ((leader.status & 2) != 0)
            {
                Image icon = images.get(26);
                gfx.drawImage(icon, 20, offset + 23);
            }
            if ((leader.status & 4) != 0)
            {
                Image icon = images.get(27);
                gfx.drawImage(icon, 34, offset + 23);
            }
            if ((leader.status & 8) != 0)
            {
                Image icon = images.get(28);
                gfx.drawImage(icon, 48, offset + 23);
            }
            drawUnitGauge(leader, 20, offset + 11);
            if (target != null)
            {
                drawUnitGauge(target, target.x - 16 - mapLayer.scrollX, target.y - 4 - target.sprite.height - mapLayer.scrollY);
            }
            Image panel = images.get(19);
            gfx.drawImage(panel, 132, 1);
            drawNumber(158, offset + 8, battle.round, 0);
            if (battle.combo >= 2)
            {
                Image comboIcon = images.get(20);
                gfx.drawImage(comboIcon, 149, 160);
                Image comboLabel = images.get(21);
                gfx.drawImage(comboLabel, 109, 179);
                // The combo number's x is chosen by digit count (110, 120 or 126) so it lines up
                // against the same right edge. The returns only skip this last step.
                if (battle.combo >= 100)
                {
                    drawNumber(110, 164, battle.combo, 1);
                    return;
                }
                if (battle.combo >= 10)
                {
                    drawNumber(120, 164, battle.combo, 1);
                    return;
                }
                drawNumber(126, 164, battle.combo, 1);
            }
        }
    }

    private void drawUnits(int offsetX, int offsetY)
    {
        Image shadow = images.get(87);
        int baseX = offsetX - mapLayer.scrollX;
        int baseY = offsetY - mapLayer.scrollY;
        // sortedSprites must have room for every map sprite plus every unit drawn this frame.
        GameCanvas.sortedCount = 0;
        for (int n = 0; n < mapLayer.spriteCount; n++)
        {
            // Map sprites go in first, in mapLayer order. Units are then inserted into this list
            // by y.
            sortedSprites[GameCanvas.sortedCount] = mapLayer.sprites[n];
            GameCanvas.sortedCount++;
        }
        for (int remaining = GameCanvas.unitCount; remaining > 0; remaining--)
        {
            Unit unit;
            if (((unit = units[GameCanvas.unitCount - remaining]).flags & 0xa000) == 0)
            {
                int screenX = baseX + unit.x;
                int screenY = baseY + unit.y;
                if (screenX >= viewLeft && screenX <= viewRight)
                {
                    if ((unit.flags & 0x43) != 0)
                    {
                        if ((unit.moveFlags & 1) != 0)
                        {
                            gfx.drawImage(shadow, screenX - 12, baseY + unit.groundY - 8);
                        }
                        else
                        {
                            gfx.drawImage(shadow, screenX - 12, screenY - 8);
                        }
                    }
                    if ((unit.flags & 0x40) != 0 && (unit.flags & 0x400000) == 0)
                    {
                        Image mark = images.get(33);
                        gfx.drawFrame(mark, sony20.Platform.frameCount & 1, 16, 12, screenX, screenY);
                    }
                    // A unit is left out on alternate frames to make it blink: status 4 blinks on
                    // odd blinkCounter unless flag 0x10000000 is set or action >= 10; flag
                    // 0x2000000 blinks on odd sprite frames.
                    if (((unit.status & 4) == 0 || (unit.flags & 0x10000000) != 0 || unit.sprite.action >= 10 || (battle.blinkCounter & 1) != 1)
                            && ((unit.flags & 0x2000000) == 0 || (unit.sprite.frame & 1) != 1))
                    {
                        // insert sorted by y so lower sprites are drawn on top
                        int index;
                        for (index = 0; index < GameCanvas.sortedCount; index++)
                        {
                            // The unit goes before the first entry with a larger y. Entries with
                            // equal y stay ahead of it, so the unit is drawn after them.
                            if (unit.y < sortedSprites[index].posY)
                            {
                                for (int j = GameCanvas.sortedCount; j > index; j--)
                                {
                                    sortedSprites[j] = sortedSprites[j - 1];
                                }
                                break;
                            }
                        }
                        sortedSprites[index] = unit.sprite;
                        // The unit's position and status are copied onto its sprite every frame;
                        // the draw loop below reads only the sprite.
                        sortedSprites[index].posX = unit.x;
                        sortedSprites[index].posY = unit.y;
                        sortedSprites[index].flags = unit.status;
                        GameCanvas.sortedCount++;
                    }
                }
            }
        }
        for (int remaining = GameCanvas.sortedCount; remaining > 0; remaining--)
        {
            Sprite sprite = sortedSprites[GameCanvas.sortedCount - remaining];
            drawSprite(sprite, sprite.posX + baseX, sprite.posY + baseY);
            if ((sprite.flags & 0xf0000) != 0)
            {
                int x = sprite.posX + baseX;
                int y = sprite.posY + baseY + sprite.offsetY - sprite.height - 15;
                Image bubble = images.get(34);
                gfx.drawImage(bubble, x, y);
                Image numbers = images.get(35);
                sprite.flags = (sprite.flags & 0xf0000) >> 16;
                gfx.drawFrame(numbers, sprite.flags - 1, 7, 10, x + 4, y + 2);
            }
            if ((sprite.flags & 0x20) != 0)
            {
                drawRain(sprite.posX + sprite.offsetX + baseX, sprite.posY + sprite.offsetY + baseY);
            }
            // Each slot is cleared after drawing so the shared array holds no sprite references
            // between frames.
            sortedSprites[GameCanvas.sortedCount - remaining] = null;
        }
        Object released = null;
    }

    private void drawRain(int x, int y)
    {
        int[] xs = rainX;
        int[] ys = rainY;
        // Drop offsets are seeded only on first use (rainReady); after that they carry over from
        // frame to frame.
        Image image = images.load(85, 200, 0, 0);
        if (rainReady == 0)
        {
            rainReady = 1;
            for (int n = 0; n < xs.length; n++)
            {
                xs[n] = random(7) * 4;
                ys[n] = random(8);
            }
        }
        // Drops move upward by 1..4 px per frame; once at -32 or above the top they are given a
        // fresh start offset.
        for (int n = 0; n < ys.length; n++)
        {
            if (ys[n] <= -32)
            {
                ys[n] = random(8);
            }
        }
        for (int n = 0; n < ys.length; n++)
        {
            ys[n] -= random(4) + 1;
        }
        // The draw loop runs over xs but also indexes ys, so rainY must be at least as long as
        // rainX.
        for (int n = 0; n < xs.length; n++)
        {
            gfx.drawClip(image, random(3), 0, 1, 24, x + xs[n] - 12, y + ys[n] - 24);
        }
    }

    private void drawUnitGauge(Unit unit, int x, int y)
    {
        if (unit == null)
        {
            return;
        }
        // Units with flag 2 get a plain rounded HP bar 36 px wide plus 2 px per 100 max HP. All
        // other units get an HP bar with a power bar 6 px below it.
        if ((unit.flags & 2) != 0)
        {
            int padding = 0;
            int width = 36 + (unit.maxHp / 100 << 1);
            gfx.fillRoundRect(x, y, width, 6, 3, 3, 16777215);
            width -= 2;
            gfx.fillRoundRect(x + 1, y + 1, width, 4, 2, 2, 0);
            // Same +1 fill formula as drawHpBar, so a max HP of 0 cannot divide by zero.
            gfx.fillRoundRect(x + 1, y + 1, (unit.hp + 1) * width / (unit.maxHp + 1), 4, 2, 2, 16711680);
            return;
        }
        drawPowerBar(unit.power, unit.maxPower, 60, 88, x, y + 6);
        drawHpBar(unit.hp, unit.maxHp, 60, 88, x, y);
        if (unit.power >= unit.maxPower)
        {
            int width;
            if ((width = 60 + (unit.maxPower / 100 << 1)) >= 88)
            {
                width = 88;
            }
            int tick = sony20.Platform.frameCount & 7;
            sony20.Platform.frameCount = tick;
            int blink = tick;
            // At full power an outline around the power bar pulses outward by 0..3 px over an
            // 8-frame cycle.
            int grow = tick >> 1;
            gfx.drawRoundRect(x + 3 - grow, y + 8 - grow, width + (grow << 1), 1 + (grow << 1), 2, 2, 16777119);
        }
    }

    private void drawOverlayItems()
    {
        if (drawItemCount <= 0)
        {
            return;
        }
        DrawItem[] items = this.drawItems;
        // Fixed pool of 64 slots; drawItemCount counts the slots in use, so at 0 the scan is
        // skipped.
        for (int n = 63; n >= 0; n--)
        {
            DrawItem item;
            if ((item = items[n]) != null)
            {
                int scrollX = 0;
                int scrollY = 0;
                // items without the 0x1000 flag follow the map scroll
                if ((item.flags & 0x1000) == 0)
                {
                    scrollX = mapLayer.scrollX;
                    scrollY = mapLayer.scrollY;
                }
                // Ids above 1000 are drawn through the image bank as id - 1000. A frame >= 0 draws
                // from a frame strip; a negative frame draws the source region srcX/srcY.
                if (item.imageId > 1000)
                {
                    images.draw(item.imageId - 1000, item.frame, item.x - scrollX, item.y - scrollY, item.anchor);
                }
                else if (item.frame >= 0)
                {
                    gfx.drawFrameAnchored(item.image, item.frame, item.width, item.height, item.x - scrollX, item.y - scrollY, item.anchor);
                }
                else
                {
                    gfx.drawRegion(item.image, item.srcX, item.srcY, item.width, item.height, item.x - scrollX, item.y - scrollY, item.anchor);
                }
                // life counts down once per drawn frame; the slot is freed on the frame it reaches
                // 0.
                item.life--;
                if (item.life <= 0)
                {
                    items[n] = null;
                    drawItemCount--;
                }
            }
        }
    }

    private void updateSkillSelect()
    {
        // Moving left or right wraps the selection through 0..3 and restarts the 100-tick menu
        // timer.
        if (keys.hasEvent(119, 2) || keys.hasEvent(66, 2))
        {
            skillMenuTimer = 100;
            battle.skillIndex--;
            if (battle.skillIndex < 0)
            {
                battle.skillIndex = 3;
            }
        }
        if (keys.hasEvent(121, 2) || keys.hasEvent(69, 2))
        {
            skillMenuTimer = 100;
            battle.skillIndex++;
            battle.skillIndex %= 4;
        }
        // Confirm keys are checked first and move to state 51. The cancel keys only take effect
        // when no confirm key is held, and return to 20.
        if (!keys.isPressed(113) && !keys.isPressed(117) && !keys.isPressed(58) && !keys.isPressed(72))
        {
            if (keys.isPressed(115) || keys.isPressed(99) || keys.isPressed(57))
            {
                playSound(8, 0);
                gameState = 20;
            }
            return;
        }
        playSound(8, 0);
        gameState = 51;
    }

    private boolean updateSkillMenu()
    {
        if (!battle.skillMenuOpen)
        {
            return false;
        }
        switch (skillMenuState)
        {
            // The menu slides in from 30 to 0 at 15 px per frame, stays open for 100 ticks, then
            // slides back out. It returns true only once, on the call that closes it.
            case 0:
                skillMenuOffset = 30;
                battle.skillStep = 0;
                skillMenuState = 10;
                break;
            case 10:
                skillMenuOffset -= 15;
                if (skillMenuOffset <= 0)
                {
                    skillMenuTimer = 100;
                    skillMenuOffset = 0;
                    skillMenuState = 20;
                }
                break;
            case 20:
                skillMenuTimer--;
                if (skillMenuTimer <= 0)
                {
                    skillMenuState = 80;
                }
                break;
            case 80:
                skillMenuOffset += 15;
                if (skillMenuOffset >= 30)
                {
                    skillMenuOffset = 30;
                    skillMenuState = 100;
                }
                break;
            case 100:
                battle.skillMenuOpen = false;
                skillMenuOffset = 30;
                skillMenuState = 0;
                gameState = 20;
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawSkillMenu()
    {
        if (skillMenuState <= 0)
        {
            return;
        }
        // Icons are placed right to left at x 90, 62, 34 and 6. The number drawn on each icon
        // comes from skillData[skill * 2].
        if (skillMenuOffset < 30)
        {
            short[] skillData = GameData.skillData;
            Image image = images.get(22);
            int skill = 3;
            int x = 90;
            while (skill >= 0)
            {
                int y = skillMenuOffset + 160;
                gfx.drawFrame(image, skill, 24, 24, x, y);
                drawNumber(x, y, skillData[skill << 1], 0);
                if (skill == battle.skillIndex)
                {
                    Image cursor = images.get(23);
                    gfx.drawImage(cursor, x - 5, y - 5);
                }
                skill--;
                x -= 28;
            }
            return;
        }
    }

    private boolean updateStageIntro()
    {
        switch (stageIntroState)
        {
            case 0:
                // Column 1 holds a 1-based title index; 0 means the stage has no title box, and
                // the intro goes straight to the end once the fade is done.
                if (GameData.stageTable[stageIndex][1] > 0)
                {
                    String title = GameData.stageTitles[GameData.stageTable[stageIndex][1] - 1];
                    messageBox.show(title, 0, 0, 0, 0, 0, 120, 36, 3000L, 158);
                    fader.start(12);
                    stageIntroState = 15;
                    break;
                }
                fader.start(12);
                stageIntroState = 15;
                break;
            case 15:
                if (fader.isDone())
                {
                    if (GameData.stageTable[stageIndex][1] > 0)
                    {
                        sony20.Platform.startTimer(1500);
                        stageIntroState = 20;
                        break;
                    }
                    stageIntroState = 100;
                }
                break;
            case 20:
                // Waits until both the 1500 ms timer has run out and the title box has closed.
                if (!sony20.Platform.isTimerRunning() && messageBox.isClosed())
                {
                    stageIntroState = 100;
                }
                break;
            case 100:
                // The state is reset before returning true so the next stage starts its intro from
                // the beginning.
                stageIntroState = 0;
                sound.play(1, 0);
                if (GameData.stageTable[stageIndex][8] > 0)
                {
                    applyStageReward(battle.leader, GameData.stageTable[stageIndex][8]);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private synchronized void startThread()
    {
        // Every call starts a new thread running this canvas.
        new Thread(this).start();
    }

    private boolean updateGameOver()
    {
        switch (gameOverState)
        {
            case 0:
                {
                    // Action 16 or 17 is picked by the low bit of facing.
                    battle.leader.sprite.action = 16 + (battle.leader.facing & 1);
                    spriteLoader.load(battle.leader.sprite);
                    sony20.Platform.startTimer(2500);
                    gameOverState = 10;
                    break;
                }
            case 10:
                if (!sony20.Platform.isTimerRunning())
                {
                    gameOverState = 80;
                }
                break;
            // State 80 keeps the sequence here one more frame so drawGameOver, which draws only
            // below 80, stops using image 7 before it is unloaded in state 100.
            case 80:
                gameOverState = 100;
                break;
            case 100:
                ImageBank.unload(7);
                gameOverState = 0;
                return true;
            default:
                break;
        }
        return false;
    }

    private void drawGameOver()
    {
        Image image;
        // Draws nothing if image 7 is not available; otherwise the image is centred on screen.
        if (gameOverState < 80 && (image = images.get(7)) != null)
        {
            gfx.drawImage(image, sony20.Gfx.screenWidth - image.getWidth() >> 1, sony20.Gfx.screenHeight - image.getHeight() >> 1);
        }
    }

    /**
     * RC4 key schedule.
     */
    private void initCipher(byte[] key)
    {
        for (int n = 0; n < 256; n++)
        {
            cipherState[n] = (byte) n;
        }
        int j = 0;
        for (int n = 0; n < 256; n++)
        {
            // Bytes are signed, but masking the sum with 0xff still gives the correct index mod
            // 256. The key must not be empty, or n % key.length throws.
            j = j + cipherState[n] + key[n % key.length] & 0xff;
            byte swap = cipherState[n];
            cipherState[n] = cipherState[j];
            cipherState[j] = swap;
        }
        // Both indices restart at 0, so the keystream begins fresh after every key schedule.
        cipherI = 0;
        cipherJ = 0;
    }

    private static final int hashString(String s)
    {
        byte[] bytes = s.getBytes();
        // Bytes are hashed from last to first, with wrapping multiply and a sign-extended xor; an
        // empty string gives 147. Example: "A" (65) gives 147 * 147 = 21609, then 21609 ^ 65 =
        // 21544.
        int hash = 147;
        try
        {
            int length = bytes.length;
            while (length > 0)
            {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        }
        catch (Exception e)
        {
            return hash;
        }
    }

    public static long currentTime()
    {
        // Until unlockLevel reaches 1 this always returns 0.
        if (unlockLevel >= 1)
        {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class c, String s)
    {
        if (unlockLevel >= 1)
        {
            if (c != null)
            {
                return c.getResourceAsStream(s);
            }
            // With no class given, a leading "/" is added so the name is looked up from the root
            // of the jar, not relative to a package.
            if (!s.startsWith("/"))
            {
                s = new StringBuffer().append("/").append(s).toString();
            }
            return "".getClass().getResourceAsStream(s);
        }
        // Returns null until unlockLevel reaches 1.
        return null;
    }

    private String decodeString(String s)
    {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int key = (char) 0;
        for (int n = 0; n < chars.length; n++)
        {
            // Each char has 1 subtracted and is then xored with its own index. Example: "b" at
            // index 0 becomes 'a', and at index 1 becomes '`'.
            chars[n] = (char) (chars[n] - 1 ^ key++);
        }
        return new String(chars);
    }

    /**
     * RC4 keystream applied to length bytes of src into dst.
     */
    private void crypt(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length)
    {
        // i and j are saved back when the call ends, so consecutive calls continue one keystream.
        // Each byte is read before it is written, so src and dst may be the same array at the same
        // offset.
        int i = cipherI;
        int j = cipherJ;
        for (int n = 0; n < length; n++)
        {
            i = i + 1 & 0xff;
            j = j + cipherState[i] & 0xff;
            byte swap = cipherState[i];
            cipherState[i] = cipherState[j];
            cipherState[j] = swap;
            dst[dstOffset + n] = (byte) (src[srcOffset + n] ^ cipherState[cipherState[i] + cipherState[j] & 0xff]);
        }
        cipherI = i;
        cipherJ = j;
    }

    /**
     * SHA-1 initial state.
     */
    private final void initDigest()
    {
        // These are the standard SHA-1 starting words. The buffers are re-created here, so a new
        // digest never reuses old block data.
        hashH0 = 1732584193;
        hashH1 = -271733879;
        hashH2 = -1732584194;
        hashH3 = 271733878;
        hashH4 = 0;
        hashLength = 0L;
        hashBlockPos = 0;
        hashH4 = -1009589776;
        hashBlock = new byte[64];
        hashWords = new int[80];
    }

    /**
     * Writes value big-endian at offset.
     */
    private static void putInt(byte[] bytes, int offset, int value)
    {
        // Example: 0x01020304 is stored as the bytes 01 02 03 04, with the high byte first.
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }
}
