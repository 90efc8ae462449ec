package ElreRix;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static and shared through the last constructed instance; only the debris
 * pool, the score table and three flags belong to the object, and GameCore reaches the rest
 * through the class.
 */
public class EnemyManager {

    public static byte soundVolume;
    public static byte musicVolume;
    public static byte vibrateLevel;
    static EnemyManager instance;
    /**
     * Size of the play view in pixels, set by the constructor; hazards outside this box are
     * dropped and beams are clipped to it.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Number of entries in the spawn sequence; it also sets where spawnIndex wraps in applyDamage.
     */
    static int sequenceLength;
    /**
     * Level sequence as parallel arrays: the scroll position (right or bottom view edge) that
     * triggers an entry, the cross-axis coordinate, and the type to spawn. updateWorld walks them
     * in order through sequenceIndex, so triggers must be sorted ascending.
     */
    static short[] spawnTriggers;
    static short[] spawnOffsets;
    static byte[] spawnKinds;
    static byte topLimit;
    static byte bottomLimit;
    // hit boxes as groups of left, top, right, bottom relative to the sprite
    static final int[] bossShape = {5, 9, 50, 21, 5, 38, 50, 50, 15, 24, 52, 35};
    static final int[] shieldShape = {
            6, 5, 46, 16, 25, 18, 56, 32, 20, 55, 57, 67, 33, 44, 54, 53, 42, 34, 58, 42
    };
    static final int[] turretShape = {4, 37, 16, 45, 14, 1, 18, 38};
    static final int[] mineShape = {3, 5, 17, 12, 12, 13, 16, 49};
    static final int[] wingShape = {1, 2, 11, 7, 15, 6, 34, 26, 8, 5, 18, 11, 9, 24, 15, 29};
    static final int[] spikeShape = {1, 0, 22, 13, 20, 7, 40, 19};
    /**
     * Six x, y pairs, read as pairs by index * 2; the core and the trail use them as spark launch
     * points.
     */
    static final int[] orbitOffsets = {24, 12, 24, 19, 24, 26, 24, 33, 24, 40, 24, 47};
    static final byte typeScout = 0;
    static final byte typeRunner = 1;
    static final byte typeFlier = 2;
    static final byte typeHeavy = 3;
    static final byte typeCharger = 4;
    static final byte typeSeeker = 5;
    static final byte typeWall = 6;
    static final byte typeGuard = 7;
    static final byte typeBomb = 9;
    static final byte typeSpawner = 10;
    static final byte typeGate = 11;
    static final byte typeDart = 12;
    static final byte typeSwarm = 13;
    static final byte typeLancer = 14;
    static final byte typeCrawler = 15;
    static final byte typeBurrower = 16;
    static final byte typeTurret = 17;
    static final byte typeCannon = 18;
    static final byte typeRocket = 19;
    static final byte typeCore = 20;
    static final byte typeSpark = 21;
    static final byte typeShield = 22;
    static final byte typeDrill = 23;
    static final byte typeOrb = 25;
    static final byte typeOrbiter = 26;
    static final byte typeRinger = 27;
    static final byte typeBoss = 28;
    static final byte typeMinion = 29;
    static final byte typeTrail = 30;
    static final byte typeLure = 31;
    static final byte typeVault = 32;
    static final byte typeMine = 33;
    static final byte typeExit = 34;
    static final byte typeSaw = 35;
    static final byte typeRing = 36;
    static final byte pickupHealth = 100;
    static final byte pickupAmmo = 101;
    static final byte pickupShield = 102;
    static final byte typeTimer = 105;
    /**
     * Every slot array is sized from this value when the class loads, so it fixes the pool at ten
     * entities; spawns beyond that are dropped.
     */
    static byte maxSlots = 10;
    // positions ending in 8 hold fixed-point values with 8 fractional bits
    static int[] slotHp = new int[maxSlots];
    /**
     * Type code of each slot, one of the constants above; it picks the spawn setup, the update
     * branch, the hit box insets and the score.
     */
    static byte[] slotType = new byte[maxSlots];
    /**
     * Per-slot frame counter, reset to 0 by spawnEntity and by many phase changes; updateWorld
     * reads it before incrementing, so the first update sees 0.
     */
    static int[] slotTick = new int[maxSlots];
    static DeltaTableLoader[] slotPath = new DeltaTableLoader[maxSlots];
    /**
     * Per-type state number. Path followers count completed paths, the boss turrets use -1 for
     * entry and -2 for revival, and beam children use 1.
     */
    static int[] slotPhase = new int[maxSlots];
    /**
     * False hides a live slot from paintEntities only; findHit checks hp alone, so a hidden slot
     * can still be hit and can still hurt.
     */
    static boolean[] slotActive = new boolean[maxSlots];
    /**
     * Slot index spawned by this slot and tied to it, or -1. When this slot is killed, applyDamage
     * deals 9999 damage to that slot.
     */
    static byte[] slotChild = new byte[maxSlots];
    static int[] slotX8 = new int[maxSlots];
    static int[] slotY8 = new int[maxSlots];
    static int[] slotVelX = new int[maxSlots];
    static int[] slotVelY = new int[maxSlots];
    /**
     * Base world position in whole pixels; path and wave motion is added to it as an offset, while
     * slotX8 and slotY8 hold the current position.
     */
    static int[] slotX = new int[maxSlots];
    static int[] slotY = new int[maxSlots];
    /**
     * Optional list of sub-rectangles used instead of the single hit box; setPath clears it, so it
     * must be assigned after setPath.
     */
    static int[][] slotShape = new int[maxSlots][];
    /**
     * Index into GameCore.stageFlags that a kill overwrites with -1; setPath sets -1, which skips
     * that step.
     */
    static byte[] slotGroup = new byte[maxSlots];
    /**
     * Hit box edges relative to the sprite's screen position, set by initSprite from the sprite
     * size.
     */
    static int[] hitLeft = new int[maxSlots];
    static int[] hitTop = new int[maxSlots];
    static int[] hitRight = new int[maxSlots];
    static int[] hitBottom = new int[maxSlots];
    static byte[] slotFrame = new byte[maxSlots];
    /**
     * Position relative to the view's top-left corner; findHit, paintEntities and killOffscreen
     * use only these, so a slot's update must refresh them.
     */
    static int[] slotScreenX = new int[maxSlots];
    static int[] slotScreenY = new int[maxSlots];
    /**
     * sin.tab header: the first byte gives the table length and the second a step value. Indices
     * are masked with 0x1f, so at least 32 entries are used, and a quarter turn is an offset of 8.
     */
    static byte sinTableLength;
    static byte sinTableStep;
    static byte[] sinTable;
    /**
     * Five pooled enemy shots; addHazard silently drops a new one while all five are in flight.
     */
    static int hazardCount = 5;
    /**
     * Hazard size in pixels; shots are drawn and tested as 4 by 4 boxes.
     */
    static int hazardRadius = 4;
    static byte[] hazardActive = new byte[hazardCount];
    static int[] hazardX8 = new int[hazardCount];
    static int[] hazardY8 = new int[hazardCount];
    static int[] hazardVelX = new int[hazardCount];
    static int[] hazardVelY = new int[hazardCount];
    /**
     * Motion paths loaded from one resource at different byte offsets; each supplies per-tick x
     * values (highSeries), y values (lowSeries) and a length.
     */
    static DeltaTableLoader pathEntry;
    static DeltaTableLoader pathSlow;
    static DeltaTableLoader pathZigzag;
    static DeltaTableLoader pathDrop;
    static DeltaTableLoader pathBoss;
    static DeltaTableLoader pathBossFast;
    static DeltaTableLoader pathSpiral;
    static DeltaTableLoader pathHover;
    static DeltaTableLoader pathSwoop;
    static DeltaTableLoader pathRetreat;
    static DeltaTableLoader pathReturn;
    static DeltaTableLoader pathCircle;
    static DeltaTableLoader pathSweep;
    /**
     * Short-lived one-pixel-wide particles left by sparks and drills; the pool holds six.
     */
    byte debrisCount = 6;
    byte[] debrisLife = new byte[debrisCount];
    int[] debrisX = new int[debrisCount];
    int[] debrisY = new int[debrisCount];
    int[] debrisVelX = new int[debrisCount];
    int[] debrisVelY = new int[debrisCount];
    /**
     * Full and current hp of the slot shown as the level target; applyDamage copies the hp of
     * surviving boss-type slots into bossHp.
     */
    static int bossMaxHp = 0;
    static int bossHp = 0;
    public static int score = 0;
    /**
     * Slot of the current level target or -1; boss spawns set it and boss kills clear it.
     */
    static int targetSlot = -1;
    /**
     * Slots of the spawner's two arms and its body, or -1; the arms and body are killed when the
     * spawner, core or boss dies.
     */
    static int leftArmSlot = -1;
    static int rightArmSlot = -1;
    static int bossBodySlot = -1;
    /**
     * Slots of the two beams the spawner adds on its fast path, or -1; they are removed near the
     * end of that path.
     */
    static int leftGuardSlot = -1;
    static int rightGuardSlot = -1;
    /**
     * Sprite source: the image, the top-left of frame 0 on the sheet, and the frame size. A null
     * image means the slot is drawn with primitives or not at all.
     */
    static Image[] slotImage = new Image[maxSlots];
    static int[] slotSrcX = new int[maxSlots];
    static int[] slotSrcY = new int[maxSlots];
    static byte[] slotWidth = new byte[maxSlots];
    static byte[] slotHeight = new byte[maxSlots];
    /**
     * Animation range and speed: the frame steps from start to end and wraps every animSpeed
     * ticks; speed 0 keeps a fixed frame.
     */
    static byte[] slotAnimStart = new byte[maxSlots];
    static byte[] slotAnimEnd = new byte[maxSlots];
    static byte[] slotAnimSpeed = new byte[maxSlots];
    /**
     * Slots of the boss's upper and lower turrets; the boss checks their phases before removing
     * its beam.
     */
    static int leftTurretSlot;
    static int rightTurretSlot;
    /**
     * Points per kill indexed by type code; for example a spawner (10) is worth 100 and a core
     * (20) 120, while a vault (32) is negative, so killing one lowers the score.
     */
    byte[] typeScore = {
            10, 5, 10, 0, 15, 20, 0, 25, 0, 0, 100, 0, 0, 5, 30, 0, 0, 0, 0, 20,
            120, 50, 0, 0, -100, 0, 60, 60, 120, 0, 80, 10, -100, 0, 0, 10
    };
    /**
     * Next unread entry of the spawn sequence; once it reaches sequenceLength, updateWorld
     * switches to spawning endless pickups.
     */
    static short sequenceIndex;
    /**
     * Guards the lure burst: true by default, cleared by a lure only when its countdown ends, and
     * set again after one burst, so shooting a lure down produces no burst.
     */
    boolean scriptLocked = true;
    /**
     * Set by a vertical-aim bullet hit on a gate; the first horizontal gate updated afterwards
     * consumes it, since all gates share this one flag.
     */
    boolean burstReady = false;
    /**
     * Cleared at the start of every checkHits call and set by applyDamage when a boss-type slot
     * survives damage.
     */
    boolean targetLocked;
    /**
     * Position in GameCore.stageFlags used to choose drops; it advances on each kill and wraps at
     * sequenceLength.
     */
    public static int spawnIndex;
    /**
     * Count of live slots, recomputed on every paintEntities call, hidden slots included.
     */
    static int enemyCount;
    /**
     * Frame counter of the boss explosion sequence, or -1 when none is running; applyDamage starts
     * it at 0 and paintFlash advances it.
     */
    static int flashTimer = -1;
    static int flashX;
    static int flashY8;
    static int flashWidth;
    static int flashHeight;
    static int flashSrcX;
    static int flashSrcY;
    static Image flashImage;
    /**
     * Running index into GameCore.dotX and dotY for debris directions, masked to 0..255 at use.
     */
    static int randomSeed = 0;

    /**
     * Fixes the view at 96 by 56, clears every pool and loads the paths and sine table; it also
     * sets the static instance used by GameCore.
     */
    EnemyManager() throws IOException {
        instance = this;
        viewWidth = 96;
        viewHeight = 56;
        for (int slot = 0; slot < debrisCount; slot++) {
            debrisLife[slot] = 0;
        }
        for (int slot = 0; slot < hazardCount; slot++) {
            hazardActive[slot] = 0;
        }
        for (byte slot = 0; slot < maxSlots; slot++) {
            slotHp[slot] = 0;
        }
        try {
            // Each offset is where one path starts in /a.path. Any exception stops loading at that
            // point and is ignored, leaving the remaining tables unset.
            pathEntry = new DeltaTableLoader("/a.path", 0);
            pathSlow = new DeltaTableLoader("/a.path", 94);
            pathZigzag = new DeltaTableLoader("/a.path", 332);
            pathBoss = new DeltaTableLoader("/a.path", 462);
            pathBossFast = new DeltaTableLoader("/a.path", 631);
            pathReturn = new DeltaTableLoader("/a.path", 779);
            pathRetreat = new DeltaTableLoader("/a.path", 795);
            pathSwoop = new DeltaTableLoader("/a.path", 901);
            pathSpiral = new DeltaTableLoader("/a.path", 1020);
            pathHover = new DeltaTableLoader("/a.path", 1044);
            pathCircle = new DeltaTableLoader("/a.path", 1066);
            pathSweep = new DeltaTableLoader("/a.path", 1169);
            pathDrop = new DeltaTableLoader("/a.path", 1254);
            // Reads the table size and step bytes first, then exactly that many signed bytes;
            // readFully fails if the resource is shorter.
            DataInputStream resourceAsStream = new DataInputStream(new Object().getClass().getResourceAsStream("/sin.tab"));
            sinTableLength = (byte) resourceAsStream.read();
            sinTableStep = (byte) resourceAsStream.read();
            sinTable = new byte[sinTableLength];
            resourceAsStream.readFully(sinTable);
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Only the first hit is handled. The aim box is tested first, then each orbiter, then live
     * bullets from the highest index down, and the method returns after any hit.
     */
    public void checkHits() {
        // Reset here so that after the call it is true only if a boss-type slot survived a hit
        // made during this call.
        targetLocked = false;
        GameCore core = GameCore.instance;
        // The aim box covers ship offsets 5 to 12 across and 5 to 6 down in screen coordinates, a
        // thin strip inside the sprite.
        int x = core.shipScreenX + 5;
        int y = core.shipScreenY + 5;
        int x1 = core.shipScreenX + 12;
        int y1 = core.shipScreenY + 6;

        int slot = findHit(x, y, x1, y1);
        if (slot != -1) {
            onTargetTouched(slot, -1);
            return;
        } else {
            // Orbiters use their screen-relative corners (orbitRelX and orbitRelY) and a 6 by 6
            // box; the first orbiter in index order that touches an entity decides the outcome.
            for (int j = 0; j < GameCore.orbitCount; j++) {
                int lx = core.orbitRelX[j];
                int ly = core.orbitRelY[j];
                int lx1 = lx + 6;
                int ly1 = ly + 6;
                slot = findHit(lx, ly, lx1, ly1);
                if (slot != -1) {
                    onTargetTouched(slot, j);
                    return;
                }
            }
            for (int k = GameCore.bulletSlots - 1; k >= 0; k--) {
                if (core.bulletLife[k] > 0) {
                    // Bullets are kept in world coordinates, so the scroll position is subtracted
                    // to compare them with the slots' screen boxes.
                    x = core.bulletX[k] - GameCore.scrollX;
                    y = core.bulletY[k] - GameCore.scrollY;
                    x1 = x + GameCore.bulletHitWidth;
                    y1 = y + GameCore.bulletHitHeight;
                    slot = findHit(x, y, x1, y1);
                    if (slot != -1) {
                        // Bullets pass over pickups: a pickup hit does not use up the bullet or
                        // damage the pickup, but it still ends the search for this call.
                        if (slotType[slot] < pickupHealth) {
                            core.bulletLife[k] = 0;
                            applyDamage(slot, -GameCore.bulletDamage);
                        }
                        // With vertical aim a hit on a gate sets burstReady, and the next horizontal
                        // gate update then steps its wave back 4 ticks.
                        if (slotType[slot] == typeGate && GameCore.aimSide == GameCore.AIM_VERTICAL) {
                            burstReady = true;
                        }
                        return;
                    }
                }
            }
            return;
        }
    }

    /**
     * Scans slots from index 0 and returns the first live one whose box or shape overlaps the
     * given screen rectangle, or -1. Edges count as touching, so boxes sharing only a border line
     * overlap.
     */
    public int findHit(int x1, int y1, int x2, int y2) {
        for (int slot = 0; slot < maxSlots; slot++) {
            if (slotHp[slot] > 0) {
                if (slotShape[slot] != null) {
                    if (overlapsShape(x1, y1, x2, y2, slot, slotShape[slot])) {
                        return slot;
                    }
                } else {
                    int x3 = slotScreenX[slot] + hitLeft[slot];
                    int y3 = slotScreenY[slot] + hitTop[slot];
                    int x4 = slotScreenX[slot] + hitRight[slot];
                    int y4 = slotScreenY[slot] + hitBottom[slot];
                    // Standard overlap test on inclusive edges; for example a slot box 10..20 and
                    // a query 20..25 overlap because 20 >= 20.
                    if (x4 >= x1 && y4 >= y1 && x3 <= x2 && y3 <= y2) {
                        return slot;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * partIndex -1 means the aim box touched the slot; otherwise it is the index of the orbiter
     * that did. Pickups are only collected by the aim box, and the timer banner (105) never is.
     */
    public void onTargetTouched(int slot, int partIndex) {
        byte type = slotType[slot];
        if (type >= pickupHealth) {
            if (partIndex != -1 || type == typeTimer) {
                return;
            }
            // A collected pickup is freed by zeroing its hp directly, so no score, kill count or
            // drop is produced.
            slotHp[slot] = 0;
            switch (type) {
                case pickupHealth:
                    GameCore.playSound(7);
                    // Lives and bombs are capped at 9.
                    GameCore.lives++;
                    if (GameCore.lives > 9) {
                        GameCore.lives = 9;
                    }
                    GameCore.redrawHud = true;
                    break;
                case pickupAmmo:
                    GameCore.playSound(6);
                    GameCore.bombCount++;
                    if (GameCore.bombCount > 9) {
                        GameCore.bombCount = 9;
                    }
                    GameCore.redrawHud = true;
                    break;
                case pickupShield:
                    GameCore.playSound(8);
                    // Each shield pickup raises the weapon level by one through setWeapon.
                    GameCore.setWeapon(GameCore.weapon + 1);
                    break;
            }
            return;
        }
        // Contact with enemies has no effect until the ship is active.
        if (GameCore.launchPhase < GameCore.PHASE_ACTIVE) {
            return;
        }
        if (partIndex == -1) {
            // A spark is destroyed outright; other types take 30. Every enemy contact with the
            // aim box costs a life, or an orbiter.
            if (type == typeSpark) {
                applyDamage(slot, -999999);
            } else {
                applyDamage(slot, -30);
            }
            GameCore.instance.loseLife(-1);
            return;
        }
        // These armoured types ignore orbiter contact entirely, so touching them costs no orbiter.
        if (type == typeHeavy || type == typeWall || type == typeBomb || type == typeShield || type == typeOrb || type == typeGate || type == typeDart || type == typeVault || type == typeMine) {
            return;
        }
        if (type == typeSpark) {
            applyDamage(slot, -999);
        } else {
            applyDamage(slot, -10);
        }
        // Any orbiter contact lowers orbitCount by one, never below zero.
        if (GameCore.orbitCount > 0) {
            GameCore.orbitCount--;
            return;
        }
    }

    /**
     * Must run after spawnEntity, because the hit box insets depend on slotType. A slot of -1 from
     * a failed spawn is ignored, so callers can pass spawn results straight in.
     */
    void initSprite(int slot, Image image, int width, int height, int animStart, int animEnd, int animSpeed, int srcX, int srcY) {
        if (slot == -1) {
            return;
        }
        slotImage[slot] = image;
        slotSrcX[slot] = srcX;
        slotSrcY[slot] = srcY;
        slotWidth[slot] = (byte) width;
        slotHeight[slot] = (byte) height;
        slotAnimStart[slot] = (byte) animStart;
        slotAnimEnd[slot] = (byte) animEnd;
        slotAnimSpeed[slot] = (byte) animSpeed;
        slotFrame[slot] = (byte) animStart;
        // Heavies get a 4 px inset, drills 2 px, shield pickups a box 3 px larger on every side,
        // and everything else 1 px. For example an 11 by 12 shield pickup covers -3..14 across and
        // -3..15 down.
        if (slotType[slot] == typeHeavy) {
            hitLeft[slot] = 4;
            hitTop[slot] = 4;
            hitRight[slot] = slotWidth[slot] - 4;
            hitBottom[slot] = slotHeight[slot] - 4;
        } else if (slotType[slot] == typeDrill) {
            hitLeft[slot] = 2;
            hitTop[slot] = 2;
            hitRight[slot] = slotWidth[slot] - 2;
            hitBottom[slot] = slotHeight[slot] - 2;
        } else if (slotType[slot] == pickupShield) {
            hitLeft[slot] = -3;
            hitTop[slot] = -3;
            hitRight[slot] = slotWidth[slot] + 3;
            hitBottom[slot] = slotHeight[slot] + 3;
        } else {
            hitLeft[slot] = 1;
            hitTop[slot] = 1;
            hitRight[slot] = slotWidth[slot] - 1;
            hitBottom[slot] = slotHeight[slot] - 1;
        }
    }

    /**
     * Makes a spawned slot live: hp is five times duration, so 1 gives 5 hp and 99999 gives
     * 499995. Until this runs the slot's hp stays at or below zero and findFreeSlot can hand it
     * out again.
     */
    void setPath(int slot, DeltaTableLoader path, int duration) {
        if (slot != -1) {
            slotPath[slot] = path;
            // Path followers die when their path ends, and so do many timed types, so the large
            // durations mainly keep slots from being shot down.
            slotHp[slot] = duration * 5;
            slotGroup[slot] = -1;
            slotShape[slot] = null;
        }
    }

    /**
     * Converts a sequence entry on a vertical stage: the horizontal coordinate becomes a height
     * counted up from 112 below the scroll position, so x = 40 gives y = scrollY + 72.
     */
    void updateScreenPos(int slot) {
        slotY[slot] = GameCore.scrollY + 112 - (slotX8[slot] >> 8);
        slotY8[slot] = slotY[slot] << 8;
        slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
        boolean vertical = GameCore.scrollMode[GameCore.stage] == 1;
        // On vertical stages a saw starts at the left scroll edge; all other types start 96 px to
        // its right.
        if (vertical && slotType[slot] == typeSaw) {
            slotX[slot] = GameCore.scrollX;
            slotX8[slot] = slotX[slot] << 8;
            slotScreenX[slot] = (slotX8[slot] >> 8) - 96;
        } else {
            slotX[slot] = GameCore.scrollX + 96;
            slotX8[slot] = slotX[slot] << 8;
            slotScreenX[slot] = (slotX8[slot] >> 8) - 96;
        }
    }

    /**
     * Shifts a slot left by its own width in all three x fields, so the sprite ends where it would
     * have begun; for example a 72 px gate at x 200 moves to 128.
     */
    void scrollEntity(int slot) {
        slotX8[slot] -= slotWidth[slot] << 8;
        slotX[slot] -= slotWidth[slot];
        slotScreenX[slot] -= slotWidth[slot];
    }

    /**
     * Claims the lowest free slot and resets its position, timers, velocity, visibility and link.
     * hp, path and sprite are left for setPath and initSprite, and until setPath runs the slot
     * still counts as free.
     */
    byte spawnEntity(byte type, int x, int y) {
        byte slot = findFreeSlot();
        if (slot == -1) {
            return -1;
        }
        // Both the fixed-point and the whole-pixel coordinates start at the spawn point, and
        // screen coordinates are taken from the current scroll.
        slotType[slot] = type;
        slotX8[slot] = x << 8;
        slotY8[slot] = y << 8;
        slotScreenX[slot] = (x - GameCore.scrollX);
        slotScreenY[slot] = (y - GameCore.scrollY);
        slotX[slot] = x;
        slotY[slot] = y;
        slotTick[slot] = 0;
        slotPhase[slot] = 0;
        slotVelX[slot] = 0;
        slotVelY[slot] = 0;
        slotActive[slot] = true;
        slotChild[slot] = -1;
        return slot;
    }

    /**
     * Places the boss and its two side pieces at the end of the current boss segment. All three
     * start in phase -1, their entry state.
     */
    void spawnBossParts() {
        // The boss parts appear at the end of the boss segment; for example bossSegment 2 with a
        // stageWidth of 200 places them at x 600.
        int x = (GameCore.bossSegment + 1) * GameCore.instance.stageWidth;
        byte slot = spawnEntity(typeBoss, x, 10);
        if (slot != -1) {
            setPath(slot, pathCircle, 300);
            initSprite(slot, GameCore.spareImage, 48, 39, 0, 0, 0, 0, 51);
            slotPhase[slot] = -1;
            targetSlot = slot;
            // bossMaxHp takes the hp set by setPath, 300 * 5 = 1500.
            bossMaxHp = slotHp[slot];
            bossHp = bossMaxHp;
        }
        slot = spawnEntity(typeOrbiter, x - 30, -30);
        if (slot != -1) {
            // The turrets have no path and 50 hp; applyDamage revives them with 300 hp on each
            // kill instead of freeing them.
            setPath(slot, null, 10);
            initSprite(slot, GameCore.spareImage, 24, 50, 0, 0, 0, 70, 0);
            slotPhase[slot] = -1;
            // The shapes make only parts of the tall 24 and 27 px wide turret sprites hittable.
            slotShape[slot] = turretShape;
            leftTurretSlot = slot;
        }
        slot = spawnEntity(typeRinger, x - 30, viewHeight);
        if (slot != -1) {
            setPath(slot, null, 10);
            initSprite(slot, GameCore.spareImage, 27, 50, 0, 0, 0, 40, 0);
            slotPhase[slot] = -1;
            slotShape[slot] = mineShape;
            rightTurretSlot = slot;
        }
    }

    /**
     * The per-frame entry point; all spawning and movement happens in updateWorld.
     */
    void tick() {
        updateWorld();
    }

    /**
     * Adds amount to the slot's hp, so damage is passed as a negative number. A slot already at or
     * below zero is ignored, which makes repeated hits and chained calls on a freed slot harmless.
     */
    void applyDamage(int slot, int amount) {
        if (slotHp[slot] <= 0) {
            return;
        }
        byte type = slotType[slot];
        slotHp[slot] += amount;
        // Survivors only update the boss bar and play the hit sound, which the armoured types
        // listed next skip.
        if (slotHp[slot] > 0) {
            if (type == typeSpawner || type == typeCore || type == typeBoss || type == typeTrail) {
                targetLocked = true;
                bossHp = slotHp[slot];
            }
            if (type == typeHeavy || type == typeGate || type == typeDart || type == typeVault || type == typeMine || type == typeShield || type == typeOrb) {
                return;
            }
            GameCore.playSound(10);
            return;
        }
        GameCore.playSound(9);
        // Score, kill count and the drop step are all applied once per kill, whatever the damage.
        score += typeScore[type];
        GameCore.redrawHud = true;
        // Each kill advances one step through GameCore.stageFlags, wrapping at sequenceLength. The
        // value found there decides which pickup, if any, drops at the enemy's position.
        spawnIndex++;
        if (spawnIndex >= sequenceLength) {
            spawnIndex = 0;
        }
        GameCore.killCount++;
        // A slot that belongs to a group marks that group's entry in stageFlags as -1.
        if (slotGroup[slot] != -1) {
            GameCore.stageFlags[slotGroup[slot]] = -1;
        }
        // Killing any main boss type removes its arms, body and beams by zeroing their hp, so they
        // give no score and no drops.
        if (type == typeSpawner || type == typeCore || type == typeBoss) {
            if (leftArmSlot != -1) {
                slotHp[leftArmSlot] = 0;
            }
            if (rightArmSlot != -1) {
                slotHp[rightArmSlot] = 0;
            }
            if (bossBodySlot != -1) {
                slotHp[bossBodySlot] = 0;
            }
            if (leftGuardSlot != -1) {
                slotHp[leftGuardSlot] = 0;
            }
            if (rightGuardSlot != -1) {
                slotHp[rightGuardSlot] = 0;
            }
            targetSlot = -1;
            // On the last stage the core only leaves a fading effect; the flash sequence and its
            // switch to state 17 are skipped.
            if (type == typeCore && GameCore.stage == GameCore.lastStage) {
                GameCore.instance.addEffect(slotImage[slot], slotScreenX[slot], slotY8[slot] >> 8, slotWidth[slot], slotHeight[slot], slotSrcX[slot], slotSrcY[slot], 8, 10, 4);
            } else {
                flashX = slotScreenX[slot];
                flashY8 = slotY8[slot] >> 8;
                flashWidth = slotWidth[slot];
                flashHeight = slotHeight[slot];
                flashSrcX = slotSrcX[slot];
                flashSrcY = slotSrcY[slot];
                flashImage = slotImage[slot];
                flashTimer = 0;
            }
        } else {
            // Ordinary kills leave an explosion sprite centred on the enemy; the offsets are half
            // the sprite size.
            GameCore.instance.addSprite(GameCore.blankA, 0, 2, 16, 12, 96, 70, slotScreenX[slot] + (slotWidth[slot] >> 1), (slotY8[slot] >> 8) + (slotHeight[slot] >> 1), 2, 1);
            if (type == typeTrail) {
                targetSlot = -1;
                GameCore.instance.addEffect(GameCore.enemySheet, slotScreenX[slot], slotY8[slot] >> 8, slotWidth[slot], slotHeight[slot], slotSrcX[slot], slotSrcY[slot], 8, 10, 4);
                GameCore.transitionFrames = 100;
            } else if (type == typeOrbiter || type == typeRinger) {
                // The boss turrets never stay dead: they get 300 hp and phase -2, which makes them
                // withdraw and then start their attack cycle.
                slotHp[slot] = 300;
                slotTick[slot] = 0;
                slotPhase[slot] = -2;
                GameCore.instance.addEffect(slotImage[slot], slotScreenX[slot], slotY8[slot] >> 8, slotWidth[slot], slotHeight[slot], slotSrcX[slot], slotSrcY[slot], 8, 10, 4);
            } else if (type == typeLure) {
                // The burst fires only when the lure's own countdown cleared scriptLocked; a lure
                // shot down while it is still locked leaves no hazards.
                if (!scriptLocked) {
                    for (int i = 0; i < 8; i++) {
                        // i * 4 steps an eighth of a turn around the 32-entry table, and the +8
                        // index gives the cosine, so the eight shots spread evenly. Each one
                        // starts four ticks of travel out from the lure's centre.
                        int velX = sinTable[i * 4 + 8 & 0x1f] << 6;
                        int velY = sinTable[i * 4 & 0x1f] << 6;
                        addHazard(slotX8[slot] + (slotWidth[slot] << 7) + (velX << 2), slotY8[slot] + (slotHeight[slot] << 7) + (velY << 2), velX, velY);
                    }
                    scriptLocked = true;
                }
            }
        }
        // The drop and the linked child come last, once the lines above have read this slot: the
        // kill has freed it, and the drop may take it over.
        byte linked = slotChild[slot];
        switch (GameCore.stageFlags[spawnIndex]) {
            case pickupHealth:
                byte child = spawnEntity(pickupHealth, slotX8[slot] >> 8, slotY8[slot] >> 8);
                if (child != -1) {
                    setPath(child, null, 99999);
                    initSprite(child, GameCore.blankA, 16, 8, 0, 1, 8, 0, 72);
                }
                break;
            case pickupAmmo:
                child = spawnEntity(pickupAmmo, slotX8[slot] >> 8, slotY8[slot] >> 8);
                if (child != -1) {
                    setPath(child, null, 99999);
                    initSprite(child, GameCore.blankA, 11, 12, 0, 1, 8, 136, 0);
                }
                break;
            case pickupShield:
                child = spawnEntity(pickupShield, slotX8[slot] >> 8, slotY8[slot] >> 8);
                if (child != -1) {
                    setPath(child, null, 99999);
                    initSprite(child, GameCore.blankA, 11, 12, 0, 1, 8, 112, 0);
                }
                break;
        }
        if (linked != -1) {
            applyDamage(linked, -9999);
        }
    }

    /**
     * Also recounts live slots into enemyCount, so the count is only as fresh as the last paint.
     */
    void paintEntities(Graphics g) {
        enemyCount = 0;
        for (int slot = 0; slot < maxSlots; slot++) {
            if (slotHp[slot] > 0) {
                enemyCount++;
                // Hidden slots are counted but not drawn; the lancer and the boss parts use this
                // while switching sprites or waiting.
                if (!slotActive[slot]) {
                    continue;
                }
                byte type = slotType[slot];
                // Slots without an image are beams or walls drawn with primitives inside the view
                // clip; other imageless types are not drawn.
                if (slotImage[slot] == null) {
                    if (type == typeBurrower || type == typeCrawler || type == typeBomb) {
                        GameCore.setClip(g, 0, 0, viewWidth, viewHeight);
                        g.setColor(0xFFFFFF);
                        g.fillRect(slotScreenX[slot], slotScreenY[slot] - 1, slotWidth[slot], slotHeight[slot] + 2);
                        g.setColor(0x000000);
                        g.drawLine(slotScreenX[slot], slotScreenY[slot], slotScreenX[slot] + slotWidth[slot], slotScreenY[slot]);
                        g.drawLine(slotScreenX[slot], slotScreenY[slot] + slotHeight[slot] - 1, slotScreenX[slot] + slotWidth[slot], slotScreenY[slot] + slotHeight[slot] - 1);
                    } else if (type == typeTurret || type == typeCannon) {
                        GameCore.setClip(g, 0, 0, viewWidth, viewHeight);
                        g.setColor(0x000000);
                        g.drawLine(slotScreenX[slot], slotScreenY[slot], slotScreenX[slot], slotScreenY[slot] + slotHeight[slot]);
                        g.drawLine(slotScreenX[slot] + slotWidth[slot] - 1, slotScreenY[slot], slotScreenX[slot] + slotWidth[slot] - 1, slotScreenY[slot] + slotHeight[slot]);
                        g.setColor(0xFFFFFF);
                        g.fillRect(slotScreenX[slot] + 1, slotScreenY[slot], slotWidth[slot] - 2, slotHeight[slot]);
                    } else if (type == typeWall) {
                        // A wall is five 22 px tiles, 110 px in all, starting at its screen x.
                        for (int i = 0; i < 5; i++) {
                            GameCore.drawImageClip(g, slotScreenX[slot] + 22 * i, slotScreenY[slot], 22, 20, GameCore.introArt, 0, 5);
                        }
                    }
                    continue;
                }
                // The animation advances here, during painting, whenever the tick is a multiple of
                // animSpeed, so the frame rate depends on paint calls.
                int frame = slotTick[slot];
                if (slotAnimSpeed[slot] != 0) {
                    if (frame % slotAnimSpeed[slot] == 0) {
                        slotFrame[slot]++;
                        if (slotFrame[slot] > slotAnimEnd[slot]) {
                            slotFrame[slot] = slotAnimStart[slot];
                        }
                    }
                }
                // Frames sit side by side on the sheet; for example a 16 px rocket on frame 2 with
                // srcX 0 reads from x 32.
                int srcX = slotFrame[slot] * slotWidth[slot] + slotSrcX[slot];
                int srcY = slotSrcY[slot];
                // Three images are drawn from GameCore's pixel and mask arrays, each with its own
                // sheet width and height, and other images are drawn normally.
                if (slotImage[slot] == GameCore.shadowImage) {
                    GameCore.drawPixelClip(g, slotScreenX[slot], slotScreenY[slot], slotWidth[slot], slotHeight[slot], srcX, srcY, GameCore.shadowPix, GameCore.shadowMask, 120, 68);
                } else if (slotImage[slot] == GameCore.blankA) {
                    GameCore.drawPixelClip(g, slotScreenX[slot], slotScreenY[slot], slotWidth[slot], slotHeight[slot], srcX, srcY, GameCore.spriteSheet, GameCore.spriteMask, 176, 82);
                } else if (slotImage[slot] == GameCore.spareImage) {
                    GameCore.drawPixelClip(g, slotScreenX[slot], slotScreenY[slot], slotWidth[slot], slotHeight[slot], srcX, srcY, GameCore.extraPixA, GameCore.extraPixB, 96, 90);
                } else {
                    GameCore.drawImageClip(g, slotScreenX[slot], slotScreenY[slot], slotWidth[slot], slotHeight[slot], slotImage[slot], srcX, srcY);
                }
            }
        }
        paintDebris(g);
    }

    /**
     * x8 and y8 are the fixed-point centre of the new shot. Velocity is scaled to nine tenths and,
     * within 40 px of the ship (measured as dx + dy), again to 85 hundredths; dividing first
     * truncates, so 512 becomes 51 * 9 = 459 and then 4 * 85 = 340.
     */
    static void addHazard(int x8, int y8, int velX, int velY) {
        int adjustedVelX = velX / 10 * 9;
        int adjustedVelY = velY / 10 * 9;
        int dist = Math.abs((x8 >> 8) - GameCore.instance.shipX) + Math.abs((y8 >> 8) - GameCore.instance.shipY);
        if (dist < 40) {
            adjustedVelX = adjustedVelX / 100 * 85;
            adjustedVelY = adjustedVelY / 100 * 85;
        }
        // Takes the first idle entry; with all five in flight the shot is lost.
        for (int slot = 0; slot < hazardCount; slot++) {
            if (hazardActive[slot] == 0) {
                hazardActive[slot] = 1;
                // The centre is moved back by half the radius, 2 px, so the stored value is the
                // shot's top-left.
                hazardX8[slot] = x8 - (hazardRadius << 7);
                hazardY8[slot] = y8 - (hazardRadius << 7);
                hazardVelX[slot] = adjustedVelX;
                hazardVelY[slot] = adjustedVelY;
                return;
            }
        }
    }

    /**
     * Moves each shot by its velocity plus the stage's per-tick scroll, removes shots leaving the
     * view, and then tests the ship and orbiters in world coordinates.
     */
    static void updateHazards() {
        GameCore core = GameCore.instance;
        // Shots cannot hurt until the launch phase is past the blink phase, and never after game
        // over; they still move and expire meanwhile.
        boolean active = GameCore.launchPhase > GameCore.PHASE_BLINK;
        int playerLeft = core.shipX + 5;
        int playerTop = core.shipY + 5;
        int playerRight = core.shipX + 12;
        int playerBottom = core.shipY + 6;
        // Adding the scroll speed keeps the shots moving relative to the view rather than the
        // world.
        int scrollX8 = GameCore.scrollDx[GameCore.stage] << 8;
        int scrollY8 = GameCore.scrollDy[GameCore.stage] << 8;
        for (int slot = 0; slot < hazardCount; slot++) {
            if (hazardActive[slot] > 0) {
                hazardX8[slot] += hazardVelX[slot] + scrollX8;
                hazardY8[slot] += hazardVelY[slot] + scrollY8;
                int blobX = hazardX8[slot] >> 8;
                int blobY = hazardY8[slot] >> 8;
                int blobRight = blobX + hazardRadius;
                int blobBottom = blobY + hazardRadius;
                // A shot is removed as soon as any edge crosses a view edge, not only once it is
                // fully out.
                if (blobX < GameCore.scrollX || blobY < GameCore.scrollY || blobBottom > GameCore.scrollY + viewHeight || blobRight > GameCore.scrollX + viewWidth) {
                    hazardActive[slot] = 0;
                } else if (active && !GameCore.gameOver) {
                    if (playerRight >= blobX && playerBottom >= blobY && playerLeft <= blobRight && playerTop <= blobBottom) {
                        hazardActive[slot] = 0;
                        core.loseLife(-1);
                    } else {
                        // Each orbiter is a box 6 px right and down from its corner; a hazard
                        // touching one is removed and lowers orbitCount by one.
                        for (int orbiter = 0; orbiter < GameCore.orbitCount; orbiter++) {
                            int orbitLeft = core.orbitX[orbiter];
                            int orbitTop = core.orbitY[orbiter];
                            int orbitRight = orbitLeft + 6;
                            int orbitBottom = orbitTop + 6;
                            if (orbitRight >= blobX && orbitBottom >= blobY && orbitLeft <= blobRight && orbitTop <= blobBottom) {
                                hazardActive[slot] = 0;
                                if (GameCore.orbitCount > 0) {
                                    GameCore.orbitCount--;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shots are stored in world coordinates, so the scroll is subtracted; all share one 4 by 4
     * tile from the intro art.
     */
    static void paintHazards(Graphics g) {
        for (int slot = 0; slot < hazardCount; slot++) {
            if (hazardActive[slot] > 0) {
                GameCore.drawImageClip(g, (hazardX8[slot] >> 8) - GameCore.scrollX, (hazardY8[slot] >> 8) - GameCore.scrollY, 4, 4, GameCore.introArt, 0, 0);
            }
        }
    }

    /**
     * Idles every shot without touching the enemy slots.
     */
    static void clearHazards() {
        for (int slot = 0; slot < hazardCount; slot++) {
            hazardActive[slot] = 0;
        }
    }

    /**
     * Deals 100 damage to every live non-pickup slot whose box is at least partly inside the view;
     * slots wholly outside the view are skipped.
     */
    void killOffscreen() {
        for (int slot = 0; slot < maxSlots; slot++) {
            if (slotHp[slot] <= 0 || slotType[slot] >= pickupHealth) {
                continue;
            }
            // A slot is outside when its screen box ends at or before an edge; for example a 16 px
            // sprite at screen x -16 is skipped, while one at -15 is hit.
            if (slotScreenX[slot] <= -slotWidth[slot] || slotScreenX[slot] >= viewWidth || slotScreenY[slot] <= -slotHeight[slot] || slotScreenY[slot] >= viewHeight) {
                continue;
            }
            applyDamage(slot, -100);
        }
    }

    /**
     * Tests each group of four values as a rectangle relative to the slot's screen position and
     * stops at the first overlap; the shape length must be a multiple of four.
     */
    boolean overlapsShape(int x1, int y1, int x2, int y2, int slot, int[] shape) {
        int length = shape.length;
        for (int i = 0; i < length; i += 4) {
            int x3 = slotScreenX[slot] + shape[i];
            int y3 = slotScreenY[slot] + shape[i + 1];
            int x4 = slotScreenX[slot] + shape[i + 2];
            int y4 = slotScreenY[slot] + shape[i + 3];
            if (x4 >= x1 && y4 >= y1 && x3 <= x2 && y3 <= y2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lowest index whose hp is at or below zero, or -1 when all ten slots are live.
     */
    byte findFreeSlot() {
        for (byte slot = 0; slot < maxSlots; slot++) {
            if (slotHp[slot] <= 0) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Frees every slot and hazard and clears the target; debris, the flash sequence and the spawn
     * sequence position are left as they are.
     */
    void reset() {
        for (int slot = 0; slot < maxSlots; slot++) {
            slotHp[slot] = 0;
        }
        for (int slot = 0; slot < hazardCount; slot++) {
            hazardActive[slot] = 0;
        }
        targetSlot = -1;
    }

    /**
     * Advances the boss explosion by one step per call: a fading effect at step 1, a burst sprite
     * every fourth step before 50, a second effect at 60, and the level-end screen at 100. It is
     * frozen while the game is over.
     */
    static void paintFlash(Graphics g) {
        if (GameCore.gameOver) {
            return;
        }
        // flashTimer stays -1 when idle; applyDamage sets 0, so the first call here sees 1.
        if (flashTimer != -1) {
            flashTimer++;
            if (flashTimer < 60) {
                if (flashTimer == 1) {
                    GameCore.instance.addEffect(flashImage, flashX, flashY8, flashWidth, flashHeight, flashSrcX, flashSrcY, 4, 58, 3);
                }
                // Burst sprites scatter around the centre using two out-of-step sine indices
                // scaled by 1.5; the indices are masked to 0..31.
                if (flashTimer < 50 && (flashTimer & 3) == 0) {
                    GameCore.instance.addSprite(GameCore.blankA, 0, 2, 16, 12, 96, 70, flashX + (flashWidth >> 1) + sinTable[flashTimer & 31] * 3 / 2, flashY8 + (flashHeight >> 1) + sinTable[(flashTimer + 7) * 3 + 67 & 31] * 3 / 2, 2, 1);
                }
            } else if (flashTimer < 100) {
                if (flashTimer == 60) {
                    GameCore.instance.addEffect(flashImage, flashX, flashY8, flashWidth, flashHeight, flashSrcX, flashSrcY, 8, 10, 4);
                }
            } else if (flashTimer < 140) {
                // Reached on the first call with the timer at 100; resetting to -1 ends the
                // sequence before the 140 bound is ever used.
                flashTimer = -1;
                GameCore.instance.spareFlag = false;
                GameCore.setScreen(GameCore.STATE_LEVEL_END);
            }
            // A sound plays on every third step up to 64; after the reset to -1, -1 % 3 is -1 in
            // Java, so no sound plays.
            if (flashTimer < 65) {
                if (flashTimer % 3 == 0) {
                    GameCore.playSound(1);
                }
            }
        }
    }

    /**
     * x is a screen pixel and y a fixed-point world value, which is how paintDebris reads them.
     * Each particle lives 8 paint calls and moves at a direction from the dot tables scaled by 16,
     * that is one sixteenth of a pixel per unit.
     */
    void spawnDebris(int x, int y) {
        for (int slot = 0; slot < debrisCount; slot++) {
            if (debrisLife[slot] <= 0) {
                debrisLife[slot] = 8;
                // Only x is shifted here; callers already pass y in fixed point.
                debrisX[slot] = x << 8;
                debrisY[slot] = y;
                debrisVelX[slot] = GameCore.dotX[randomSeed & 255] << 4;
                debrisVelY[slot] = GameCore.dotY[randomSeed & 255] << 4;
                randomSeed++;
                return;
            }
        }
    }

    /**
     * Moves and ages the debris during painting, so debris only advances when the view is painted.
     */
    void paintDebris(Graphics g) {
        g.setColor(0);
        GameCore.setClip(g, 0, 0, viewWidth, viewHeight);
        for (int slot = 0; slot < debrisCount; slot++) {
            if (debrisLife[slot] > 0) {
                // Life counts down before drawing, so a particle with life 8 is drawn eight times.
                debrisLife[slot]--;
                debrisX[slot] += debrisVelX[slot];
                debrisY[slot] += debrisVelY[slot];
                g.fillRect(debrisX[slot] >> 8, (debrisY[slot] >> 8) - GameCore.scrollY, 1, 2);
            }
        }
    }

    /**
     * Runs one world step: the last-stage trail spawn, then the spawn loop, then a per-type update
     * for each live slot, which ends by refreshing screen positions unless the branch already did.
     */
    public void updateWorld() {
        GameCore core = GameCore.instance;
        // Stage scroll speed per tick in pixels; the fixed-point copies are added to positions so
        // that entities move with the view.
        byte speedX = GameCore.scrollDx[GameCore.stage];
        byte speedY = GameCore.scrollDy[GameCore.stage];
        int scrollX8 = speedX << 8;
        int scrollY8 = speedY << 8;
        boolean vertical = GameCore.scrollMode[GameCore.stage] == 1;
        int viewRight = GameCore.scrollX + viewWidth;
        int viewBottom = GameCore.scrollY + viewHeight;
        byte level = GameCore.stage;
        // On the last stage the trail target appears when the right view edge is exactly one pixel
        // before the boss segment's end, so it spawns only if the scroll lands on that value.
        if (level == GameCore.lastStage && viewRight == (GameCore.bossSegment + 1) * GameCore.instance.stageWidth - 1) {
            byte slot = spawnEntity(typeTrail, viewRight - 20, 20);
            if (slot != -1) {
                setPath(slot, null, 30);
                initSprite(slot, GameCore.introArt, 15, 29, 0, 1, 2, 66, 26);
                targetSlot = slot;
                bossMaxHp = slotHp[slot];
                bossHp = bossMaxHp;
            }
        }
        // spawn everything the scroll position has reached, then step every live slot
        while (true) {
            boolean spawn = false;
            int spawnX = -1;
            int spawnY = -1;
            byte kind = -1;
            byte spawnType = -1;
            // After the sequence runs out, pickups keep coming once every 128 px of scroll.
            if (sequenceIndex >= sequenceLength) {
                if ((viewRight & 127) == 60) {
                    spawn = true;
                    // Stepping viewRight past 60 makes the check fail on the next pass of the
                    // loop, so one pickup spawns per crossing instead of the loop spinning.
                    viewRight++;
                    spawnX = viewRight;
                    spawnY = 36;
                    long time = System.currentTimeMillis();
                    // time & 3 gives 100, 101, 102 or 103, and 103 becomes 101 + 1 = 102, so
                    // health, ammo and shield come out at roughly one, one and two chances in
                    // four.
                    spawnType = (byte) (100 + (time & 3));
                    if (spawnType > pickupShield) {
                        spawnType = (byte) (101 + (time & 1));
                    }
                }
            } else {
                // Several entries can trigger on the same frame; the loop keeps spawning until an
                // entry lies beyond the view edge.
                if (vertical == false && viewRight >= spawnTriggers[sequenceIndex] || vertical && viewBottom >= spawnTriggers[sequenceIndex]) {
                    spawnX = spawnTriggers[sequenceIndex];
                    spawnY = spawnOffsets[sequenceIndex];
                    kind = spawnKinds[sequenceIndex];
                    spawnType = spawnKinds[sequenceIndex];
                    sequenceIndex++;
                    spawn = true;
                    // Vertical stages swap the axes: the trigger becomes y and the offset is
                    // mirrored, so trigger 300 with offset 20 gives x 92, y 300.
                    if (vertical) {
                        int temp = spawnY;
                        spawnY = spawnX;
                        spawnX = 112 - temp;
                    }
                }
            }
            if (spawn) {
                byte slot = -1;
                // Saws enter 10 px behind the left view edge on horizontal stages, or 10 px left
                // of their offset on vertical ones.
                if (kind == typeSaw) {
                    if (vertical == false) {
                        slot = spawnEntity(spawnType, GameCore.scrollX - 20 / 2, spawnY);
                    } else {
                        slot = spawnEntity(spawnType, spawnX - 20 / 2, spawnY);
                    }
                } else {
                    slot = spawnEntity(spawnType, spawnX, spawnY);
                }
                // The sequence entry is already consumed, so a spawn with no free slot is lost.
                if (slot == -1) {
                    continue;
                }
                // Every case calls setPath before initSprite and before spawning any partner, so
                // the slot is live and the next spawnEntity cannot return it again.
                switch (spawnType) {
                    case typeScout:
                        // The case order of setPath, then initSprite, then shape or position
                        // changes matters, because setPath clears slotShape and initSprite reads
                        // slotType.
                        setPath(slot, null, 1);
                        initSprite(slot, GameCore.blankA, 16, 11, 0, 0, 0, 60, 0);
                        if (vertical) {
                            updateScreenPos(slot);
                        }
                        break;
                    case typeRunner:
                        setPath(slot, null, 1);
                        // Runners and fliers get a leftward speed in pixels per tick that is added
                        // to the stage scroll in their update.
                        initSprite(slot, GameCore.blankA, 12, 11, 0, 0, 3, 76, 0);
                        slotVelX[slot] = -3;
                        break;
                    case typeFlier:
                        setPath(slot, null, 3);
                        initSprite(slot, GameCore.blankA, 17, 17, 0, 0, 3, 96, 12);
                        slotVelX[slot] = -2;
                        break;
                    case typeHeavy:
                        // Armoured types get 499995 hp, so in practice they only leave by moving
                        // out of view or by an instant kill.
                        setPath(slot, null, 99999);
                        initSprite(slot, GameCore.blankA, 32, 27, 0, 0, 0, 72, 31);
                        slotVelX[slot] = -2;
                        break;
                    case typeCharger:
                        // Chargers follow pathEntry on horizontal stages and pathSweep on vertical
                        // ones, where they are also moved back by their width.
                        if (vertical == false) {
                            setPath(slot, pathEntry, 1);
                            initSprite(slot, GameCore.blankA, 16, 11, 0, 0, 0, 60, 0);
                        } else {
                            setPath(slot, pathSweep, 5);
                            initSprite(slot, GameCore.blankA, 16, 11, 0, 0, 0, 60, 0);
                            scrollEntity(slot);
                        }
                        break;
                    case typeSeeker:
                        setPath(slot, pathSlow, 20);
                        initSprite(slot, GameCore.blankA, 15, 20, 0, 0, 0, 104, 29);
                        if (vertical) {
                            updateScreenPos(slot);
                        }
                        break;
                    case typeWall:
                        setPath(slot, null, 99999);
                        initSprite(slot, null, 96, 20, 0, 0, 0, 0, 0);
                        if (vertical) {
                            updateScreenPos(slot);
                        }
                        break;
                    case typeGuard:
                        setPath(slot, pathZigzag, 40);
                        initSprite(slot, GameCore.blankA, 16, 14, 0, 1, 2, 144, 67);
                        if (vertical) {
                            updateScreenPos(slot);
                        }
                        break;
                    case typeSpawner:
                        // The spawner gets 900 hp normally, and 325 on the last stage and the
                        // stage before it.
                        if (level != GameCore.lastStage && level != GameCore.lastStage - 1) {
                            setPath(slot, pathBoss, 180);
                        } else {
                            setPath(slot, pathBoss, 65);
                        }
                        // The 54 by 60 spawner is hit only through the three rectangles of
                        // bossShape.
                        initSprite(slot, GameCore.shadowImage, 54, 60, 0, 0, 0, 64, 0);
                        slotShape[slot] = bossShape;
                        targetSlot = slot;
                        bossMaxHp = slotHp[slot];
                        bossHp = bossMaxHp;
                        // setPath and initSprite ignore -1, so these calls are harmless if the
                        // pool is full; only slotActive needs its own check.
                        leftArmSlot = spawnEntity(typeGuard, spawnX + 3, spawnY + 5);
                        // Arms and body start on pathBoss at tick 0 together with the spawner, so
                        // the shared path formula keeps them at fixed offsets from it.
                        setPath(leftArmSlot, pathBoss, 99999);
                        initSprite(leftArmSlot, GameCore.blankA, 16, 14, 0, 1, 2, 144, 67);
                        if (leftArmSlot != -1) {
                            // The arms and body stay hidden but live, and still take part in hit
                            // tests.
                            slotActive[leftArmSlot] = false;
                        }
                        rightArmSlot = spawnEntity(typeGuard, spawnX + 3, spawnY + 41);
                        setPath(rightArmSlot, pathBoss, 99999);
                        initSprite(rightArmSlot, GameCore.blankA, 16, 14, 0, 1, 2, 144, 67);
                        if (rightArmSlot != -1) {
                            slotActive[rightArmSlot] = false;
                        }
                        bossBodySlot = spawnEntity(typeSeeker, spawnX + 34, spawnY + 22);
                        setPath(bossBodySlot, pathBoss, 99999);
                        initSprite(bossBodySlot, GameCore.blankA, 15, 20, 0, 0, 0, 104, 29);
                        if (bossBodySlot != -1) {
                            slotActive[bossBodySlot] = false;
                        }
                        break;
                    // The gate and dart are a matched pair, 66 px apart vertically on horizontal
                    // stages or 67 px apart across on vertical ones. A pair spawned from a gate
                    // gets phase 1 for both halves, which enables the dart's wave and keeps the
                    // gate's wave unscaled.
                    case typeGate:
                        if (vertical == false) {
                            setPath(slot, null, 999999);
                            initSprite(slot, GameCore.enemySheet, 12, 70, 0, 0, 0, 13, 0);
                            slotPhase[slot] = 1;
                            // The dart sits below the gate, which occupies the top of the pair.
                            byte other = spawnEntity(typeDart, spawnX, spawnY + 66);
                            if (other != -1) {
                                setPath(other, null, 999999);
                                initSprite(other, GameCore.enemySheet, 12, 70, 0, 0, 0, 0, 0);
                                slotPhase[other] = 1;
                            }
                        } else {
                            setPath(slot, null, 999999);
                            initSprite(slot, GameCore.introArt, 72, 12, 0, 0, 0, 24, 13);
                            scrollEntity(slot);
                            slotPhase[slot] = 1;
                            byte other = spawnEntity(typeDart, spawnX - 67, spawnY);
                            if (other != -1) {
                                setPath(other, null, 999999);
                                initSprite(other, GameCore.introArt, 72, 12, 0, 0, 0, 24, 0);
                                scrollEntity(other);
                                slotPhase[other] = 1;
                            }
                        }
                        break;
                    // A pair started from a dart leaves both halves at phase 0, so the dart holds
                    // still and the gate's wave is scaled by 1.5.
                    case typeDart:
                        if (vertical == false) {
                            setPath(slot, null, 999999);
                            initSprite(slot, GameCore.enemySheet, 12, 70, 0, 0, 0, 0, 0);
                            byte other = spawnEntity(typeGate, spawnX, spawnY - 66);
                            if (other != -1) {
                                setPath(other, null, 999999);
                                initSprite(other, GameCore.enemySheet, 12, 70, 0, 0, 0, 13, 0);
                            }
                        } else {
                            setPath(slot, null, 999999);
                            initSprite(slot, GameCore.introArt, 72, 12, 0, 0, 0, 24, 0);
                            scrollEntity(slot);
                            byte other = spawnEntity(typeGate, spawnX + 67, spawnY);
                            if (other != -1) {
                                setPath(other, null, 999999);
                                initSprite(other, GameCore.introArt, 72, 12, 0, 0, 0, 24, 13);
                                scrollEntity(other);
                            }
                        }
                        break;
                    case typeSwarm:
                        setPath(slot, null, 2);
                        if (vertical == false) {
                            // The facing row on the sheet depends on whether the swarm starts in
                            // the upper or lower part of the view; phase records the choice for
                            // later frames.
                            slotPhase[slot] = slotY[slot] < 40 ? 0 : 1;
                            initSprite(slot, GameCore.enemySheet, 20, 16, 0, 0, 0, 26, slotPhase[slot] == 0 ? 46 : 31);
                        } else {
                            initSprite(slot, GameCore.barImage, 16, 18, 0, 0, 0, 0, 0);
                            scrollEntity(slot);
                            slotPhase[slot] = slotX[slot] > 56 ? 0 : 1;
                        }
                        break;
                    case typeLancer:
                        setPath(slot, null, 25);
                        initSprite(slot, GameCore.blankA, 16, 16, 0, 1, 2, 120, 30);
                        slotX[slot] += 4;
                        slotY[slot] += 4;
                        slotVelX[slot] = -3;
                        slotVelY[slot] = -3;
                        if (vertical) {
                            updateScreenPos(slot);
                        }
                        break;
                    case typeCrawler:
                        setPath(slot, null, 50);
                        initSprite(slot, GameCore.introArt, 14, 10, 0, 0, 0, 0, 42);
                        if (vertical) {
                            updateScreenPos(slot);
                        }
                        break;
                    case typeBurrower:
                        setPath(slot, null, 50);
                        initSprite(slot, GameCore.introArt, 14, 10, 0, 0, 0, 15, 42);
                        if (vertical) {
                            updateScreenPos(slot);
                        }
                        // Burrowers start one view width plus their own width further left, then
                        // move right during their first 20 ticks.
                        slotX[slot] -= 96 + slotWidth[slot];
                        slotX8[slot] = slotX[slot] << 8;
                        break;
                    case typeTurret:
                        setPath(slot, null, 50);
                        initSprite(slot, GameCore.introArt, 10, 14, 0, 0, 0, 41, 42);
                        // Turrets drop in from just above the top view edge; cannons rise from 65
                        // px down, below the 56 px view.
                        slotX[slot] = GameCore.scrollX + 13;
                        slotY[slot] = GameCore.scrollY - slotHeight[slot];
                        slotX8[slot] = slotX[slot] << 8;
                        slotY8[slot] = slotY[slot] << 8;
                        break;
                    case typeCannon:
                        setPath(slot, null, 50);
                        initSprite(slot, GameCore.introArt, 10, 14, 0, 0, 0, 30, 42);
                        slotX[slot] = GameCore.scrollX + 70;
                        slotY[slot] = GameCore.scrollY + 65;
                        slotX8[slot] = slotX[slot] << 8;
                        slotY8[slot] = slotY[slot] << 8;
                        break;
                    case typeRocket:
                        setPath(slot, null, 12);
                        initSprite(slot, GameCore.blankA, 16, 18, 0, 3, 2, 0, 12);
                        break;
                    case typeCore:
                        // The core's hp is 1000 normally and 275 on the last two stages.
                        if (level != GameCore.lastStage && level != GameCore.lastStage - 1) {
                            setPath(slot, pathReturn, 200);
                        } else {
                            setPath(slot, pathReturn, 55);
                        }
                        initSprite(slot, GameCore.shadowImage, 60, 68, 0, 0, 0, 0, 0);
                        slotShape[slot] = shieldShape;
                        targetSlot = slot;
                        bossMaxHp = slotHp[slot];
                        bossHp = bossMaxHp;
                        break;
                    // Sparks have 15 hp and a phase counter that their update uses to accelerate
                    // them.
                    case typeSpark:
                        slotPhase[slot] = 0;
                        setPath(slot, null, 3);
                        initSprite(slot, GameCore.introArt, 10, 4, 0, 0, 0, 13, 0);
                        if (vertical) {
                            updateScreenPos(slot);
                        }
                        break;
                    case typeShield:
                        setPath(slot, null, 99999);
                        initSprite(slot, GameCore.enemySheet, 32, 30, 0, 0, 0, 26, 0);
                        if (vertical) {
                            scrollEntity(slot);
                        }
                        break;
                    case typeDrill:
                        setPath(slot, null, 30);
                        initSprite(slot, GameCore.blankA, 11, 11, 0, 0, 0, 166, 0);
                        break;
                    case typeOrb:
                        setPath(slot, null, 99999);
                        initSprite(slot, GameCore.introArt, 48, 15, 0, 0, 0, 0, 26);
                        if (vertical) {
                            scrollEntity(slot);
                        }
                        break;
                    case typeLure:
                        setPath(slot, null, 5);
                        initSprite(slot, GameCore.enemySheet, 9, 8, 0, 1, 1, 66, 0);
                        if (vertical) {
                            scrollEntity(slot);
                        }
                        break;
                    case typeVault:
                        setPath(slot, null, 99999);
                        initSprite(slot, GameCore.spareImage, 40, 18, 0, 0, 0, 0, 32);
                        slotShape[slot] = spikeShape;
                        if (vertical) {
                            scrollEntity(slot);
                        }
                        break;
                    case typeMine:
                        setPath(slot, null, 99999);
                        initSprite(slot, GameCore.spareImage, 40, 31, 0, 0, 0, 0, 0);
                        slotShape[slot] = wingShape;
                        if (vertical) {
                            scrollEntity(slot);
                        }
                        break;
                    // Outside the last stage, an exit ends the level at once. The return skips
                    // the remaining spawns and the update pass for this frame.
                    case typeExit:
                        slotHp[slot] = 0;
                        if (level == GameCore.lastStage) {
                            // For example, viewRight 450 gives bossSegment 3.
                            GameCore.bossSegment = viewRight / 200 + 1;
                        } else {
                            GameCore.instance.spareFlag = false;
                            GameCore.setScreen(GameCore.STATE_LEVEL_END);
                            return;
                        }
                        break;
                    case typeSaw:
                        setPath(slot, null, 1);
                        initSprite(slot, GameCore.blankA, 16, 11, 0, 0, 0, 32, 71);
                        if (vertical) {
                            updateScreenPos(slot);
                        }
                        break;
                    case pickupHealth:
                        setPath(slot, null, 99999);
                        initSprite(slot, GameCore.blankA, 16, 8, 0, 1, 8, 0, 72);
                        if (vertical) {
                            scrollEntity(slot);
                        }
                        break;
                    case pickupAmmo:
                        setPath(slot, null, 99999);
                        initSprite(slot, GameCore.blankA, 11, 12, 0, 1, 8, 136, 0);
                        if (vertical) {
                            scrollEntity(slot);
                        }
                        break;
                    case pickupShield:
                        setPath(slot, null, 99999);
                        initSprite(slot, GameCore.blankA, 11, 12, 0, 1, 8, 112, 0);
                        if (vertical) {
                            scrollEntity(slot);
                        }
                        break;
                    // The timer banner is positioned in screen space by its own update and cannot
                    // be collected or shot.
                    case typeTimer:
                        GameCore.playSound(0);
                        setPath(slot, null, 999999);
                        initSprite(slot, GameCore.titleBanner, 72, 17, 0, 1, 3, 0, 0);
                        break;
                }
                continue;
            } else {
                break;
            }
        }
        // Per-type update. Branches that end in continue compute screen positions themselves;
        // those that end in break fall through to the shared conversion and off-view removal at
        // the bottom.
        for (int slot = 0; slot < maxSlots; slot++) {
            if (slotHp[slot] <= 0) {
                continue;
            }
            // tick holds the value from before this frame's increment, so branches see 0 on their
            // first update.
            int tick = slotTick[slot];
            slotTick[slot]++;
            byte type = slotType[slot];
            switch (type) {
                case typeScout:
                    if (vertical == false) {
                        slotX8[slot] += -560 + scrollX8;
                        slotY8[slot] = slotY[slot] + sinTable[tick & 0x1f] / 2 << 8 + scrollY8 * (tick + 1);
                    } else {
                        // On vertical stages the scout bobs around its base height by half a sine
                        // step and moves 2 px left each tick.
                        slotY8[slot] = slotY[slot] + sinTable[tick & 0x1f] / 2 << 8;
                        slotX8[slot] -= 512;
                    }
                    break;
                case typeRunner:
                case typeFlier:
                case typeHeavy:
                    // The shift applies to the sum, so a runner with velocity -3 on a stage
                    // scrolling 1 px moves -2 px, -512 in fixed point, per tick.
                    slotX8[slot] += slotVelX[slot] + speedX << 8;
                    break;
                case typeCharger:
                case typeSeeker:
                case typeGuard:
                case typeSpawner: {
                    if (type == typeSpawner) {
                        // Phase % 3 == 1 is the pathBossFast lap; 30 ticks in, two beams appear 99
                        // px to the left at heights 12 and 41.
                        if (slotPhase[slot] % 3 == 1) {
                            // The beams use the spawner's path and copy its tick, so the shared
                            // formula keeps them 99 px left of it and moving in step, apart from
                            // the 1 px jitter bombs add.
                            if (tick == 30) {
                                leftGuardSlot = spawnEntity(typeBomb, slotX[slot] - 99, slotY[slot] + 12);
                                setPath(leftGuardSlot, pathBossFast, 999999);
                                initSprite(leftGuardSlot, null, 96, 8, 0, 0, 0, 0, 26);
                                if (leftGuardSlot != -1) {
                                    slotTick[leftGuardSlot] = tick;
                                }
                                rightGuardSlot = spawnEntity(typeBomb, slotX[slot] - 99, slotY[slot] + 41);
                                setPath(rightGuardSlot, pathBossFast, 999999);
                                initSprite(rightGuardSlot, null, 96, 8, 0, 0, 0, 0, 26);
                                if (rightGuardSlot != -1) {
                                    slotTick[rightGuardSlot] = tick;
                                }
                            }
                            // The beams are removed 30 ticks before the lap ends, so they never
                            // carry over into the next lap.
                            if (tick == slotPath[slot].length - 30) {
                                if (leftGuardSlot != -1) {
                                    slotHp[leftGuardSlot] = 0;
                                    leftGuardSlot = -1;
                                }
                                if (rightGuardSlot != -1) {
                                    slotHp[rightGuardSlot] = 0;
                                    rightGuardSlot = -1;
                                }
                            }
                        }
                    } else if (type == typeGuard) {
                        // Free-roaming guards fire a fan of three shots every 8 ticks, except in
                        // the first 20 and last 10 ticks of their path. The fan turns one table
                        // step every 4 ticks, and each shot starts two ticks of travel out from
                        // the centre.
                        if (slot != leftArmSlot && slot != rightArmSlot) {
                            if ((tick & 7) == 0) {
                                if (tick > 20 && tick < slotPath[slot].length - 10) {
                                    int speed = 64;
                                    int angle = tick / 4;
                                    int x1 = speed * sinTable[angle + 8 & 0x1f];
                                    int x2 = speed * sinTable[angle + 19 & 0x1f];
                                    int x3 = speed * sinTable[angle + 30 & 0x1f];
                                    int y1 = speed * sinTable[angle & 0x1f];
                                    int y2 = speed * sinTable[angle + 8 & 0x1f];
                                    int y3 = speed * sinTable[angle + 19 & 0x1f];
                                    int x = slotX8[slot] + (slotWidth[slot] << 7);
                                    int y = slotY8[slot] + (slotHeight[slot] << 7);
                                    addHazard(x + (x1 << 1), y + (y1 << 1), x1, y1);
                                    addHazard(x + (x2 << 1), y + (y2 << 1), x2, y2);
                                    addHazard(x + (x3 << 1), y + (y3 << 1), x3, y3);
                                }
                            }
                        } else if ((tick & 7) == 0) {
                            if (tick > 20 && tick < slotPath[slot].length - 10) {
                                if (slotPhase[slot] % 3 == 0) {
                                    int minAngle = 3;
                                    int maxAngle = 5;
                                    // Arms fire only on the slow laps (phase % 3 == 0), and their
                                    // aim sweeps back and forth between deviations 3 and 8. For
                                    // example tick 40 gives angle 8, and 8 / 5 is odd, so the
                                    // deviation is 3 + 5 - 3 = 5.
                                    int angle = tick / maxAngle;
                                    int deviation = minAngle + angle % maxAngle;
                                    if (angle / maxAngle % 2 == 1) {
                                        deviation = minAngle + maxAngle - angle % maxAngle;
                                    }
                                    // The right arm mirrors the sweep across the table, so 5
                                    // becomes 27, and each arm fires two of its three computed
                                    // directions.
                                    if (slot == rightArmSlot) {
                                        deviation = 32 - deviation;
                                    }
                                    int speed = 90;
                                    int x1 = speed * sinTable[deviation + 8 & 0x1f];
                                    int x2 = speed * sinTable[deviation + 19 & 0x1f];
                                    int x3 = speed * sinTable[deviation + 29 & 0x1f];
                                    int y1 = speed * sinTable[deviation & 0x1f];
                                    int y2 = speed * sinTable[deviation + 11 & 0x1f];
                                    int y3 = speed * sinTable[deviation + 21 & 0x1f];
                                    int x = slotX8[slot] + (slotWidth[slot] << 7);
                                    int y = slotY8[slot] + (slotHeight[slot] << 7);
                                    if (slot == leftArmSlot) {
                                        addHazard(x, y, x2, y2);
                                        addHazard(x, y, x1, y1);
                                    } else {
                                        addHazard(x, y, x3, y3);
                                        addHazard(x, y, x1, y1);
                                    }
                                }
                            }
                        }
                    } else if (type == typeSeeker) {
                        // The body fires on the phase % 3 == 2 laps, every 12 ticks, three shots
                        // leftward at 2 px a tick, one level and two at a diagonal. The launch
                        // height swings with the sine table.
                        if (slot == bossBodySlot) {
                            if (tick % 12 == 2) {
                                if (slotPhase[slot] % 3 == 2) {
                                    int x = slotX8[slot] + (slotWidth[slot] << 7);
                                    int y = slotY8[slot] + (slotHeight[slot] + sinTable[tick & 0x1f] << 7);
                                    addHazard(x, y, -512, 0);
                                    addHazard(x, y, -512, -256);
                                    addHazard(x, y, -512, 256);
                                }
                            }
                        } else if (tick % 25 == 1) {
                            int x = slotX8[slot] + (slotWidth[slot] << 7);
                            int y = slotY8[slot] + (slotHeight[slot] << 7);
                            addHazard(x, y, -512, 0);
                            addHazard(x, y, -512, -256);
                            addHazard(x, y, -512, 256);
                        }
                    }
                    // Position is the base point, plus the path's offset from its first entry,
                    // plus the scroll accumulated over tick + 1 steps. For example base x 300,
                    // path offset 5, tick 9 and speedX 1 give 300 + 5 + 10 = 315 px.
                    if (tick < slotPath[slot].length) {
                        slotX8[slot] = (scrollX8 * (tick + 1)) + ((slotX[slot] + slotPath[slot].highSeries[tick] - slotPath[slot].highSeries[0]) << 8);
                        slotY8[slot] = scrollY8 * (tick + 1) + ((slotY[slot] + slotPath[slot].lowSeries[tick] - slotPath[slot].lowSeries[0]) << 8);
                        // Horizontal chargers spawned below y 40 mirror their vertical path offset
                        // and move in the opposite vertical direction.
                        if (slotY[slot] > 40 && type == typeCharger && vertical == false) {
                            slotY8[slot] = slotY[slot] - (slotPath[slot].lowSeries[tick] - slotPath[slot].lowSeries[0]) << 8;
                        }
                    } else {
                        // When a boss part's path ends, its current position becomes the new base
                        // and the tick restarts. All parts share path lengths and start together,
                        // so they switch laps on the same frame and alternate slow and fast paths.
                        if (type == typeSpawner || type == typeGuard && slot == leftArmSlot || type == typeGuard && slot == rightArmSlot || type == typeSeeker && slot == bossBodySlot) {
                            slotX8[slot] += scrollX8;
                            slotTick[slot] = 0;
                            slotX[slot] = slotX8[slot] >> 8;
                            slotY[slot] = slotY8[slot] >> 8;
                            slotPhase[slot]++;
                            // Laps cycle through phase % 3: 0 slow with arm fire, 1 fast with
                            // beams, 2 slow with body fire.
                            if (slotPhase[slot] % 3 == 1) {
                                slotPath[slot] = pathBossFast;
                            } else {
                                slotPath[slot] = pathBoss;
                            }
                        } else {
                            slotHp[slot] = 0;
                        }
                    }
                    break;
                }
                case typeWall: {
                    // Tick 0 parks the wall 1000 px ahead, beyond the view, and shows a warning
                    // sprite.
                    if (tick == 0) {
                        slotX8[slot] = GameCore.scrollX + 1000 << 8;
                        GameCore.instance.addSprite(GameCore.blankA, 0, 1, 16, 20, 144, 46, 86, (slotY8[slot] >> 8) + (slotHeight[slot] >> 1) + (tick + 1) * speedY, 2, 5);
                    } else if (tick < 23) {
                        // Ticks 1 to 22 place the wall at the right view edge minus 30 px per tick
                        // past 20, so ticks below 20 keep it beyond the edge, 20 puts it at the
                        // edge, and 21 and 22 move it 30 and 60 px left of the edge.
                        slotX8[slot] = ((GameCore.scrollX + viewWidth) - (tick - 20) * 30) << 8;
                    } else if (tick < 40) {
                        // Ticks 23 to 39 pin it to the left view edge with a one-pixel shake; at
                        // tick 40 it is gone.
                        slotX8[slot] = (GameCore.scrollX + (tick & 1)) << 8;
                    } else {
                        slotHp[slot] = 0;
                    }
                    break;
                }
                case typeBomb: {
                    if (tick < slotPath[slot].length) {
                        // Bomb beams follow their path like other path followers, shifted 1 px
                        // right on odd ticks, and are freed when the path runs out.
                        slotX8[slot] = (scrollX8 * (tick + 1)) + ((slotX[slot] + slotPath[slot].highSeries[tick] - slotPath[slot].highSeries[0]) << 8) + (tick & 1) * (1 << 8);
                        slotY8[slot] = scrollY8 * (tick + 1) + ((slotY[slot] + slotPath[slot].lowSeries[tick] - slotPath[slot].lowSeries[0]) << 8);
                    } else {
                        slotHp[slot] = 0;
                    }
                    break;
                }
                case typeGate: {
                    if (vertical == false) {
                        // Consuming burstReady steps this gate's wave four ticks back, never below
                        // zero.
                        if (burstReady) {
                            slotTick[slot] -= 4;
                            if (slotTick[slot] < 0) {
                                slotTick[slot] = 0;
                            }
                            tick = slotTick[slot];
                            burstReady = false;
                        }
                        // wave is the sine table value minus 10, read at two thirds speed and
                        // offset by the gate's x so that neighbouring gates are out of step. Phase
                        // 0 gates swing half again as far.
                        int wave = sinTable[tick * 2 / 3 + slotX[slot] * 2 & 0x1f] - 10;
                        if (slotPhase[slot] != 1) {
                            wave = wave * 3 / 2;
                        }
                        slotY8[slot] = slotY[slot] + wave << 8;
                        // Gates set their own screen position and skip the shared tail, so they
                        // are removed only once they are wholly past the left or top edge.
                        slotScreenX[slot] = (slotX8[slot] >> 8) - GameCore.scrollX;
                        slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
                        if (slotScreenX[slot] < -slotWidth[slot]) {
                            slotHp[slot] = 0;
                        }
                        continue;
                    }
                    // On vertical stages the gate swings across instead, offset by +10 and phased
                    // by its y.
                    int wave = sinTable[tick + slotY[slot] * 2 & 0x1f] + 10;
                    if (slotPhase[slot] != 1) {
                        wave = wave * 3 / 2;
                    }
                    slotX8[slot] = slotX[slot] + wave << 8;
                    slotScreenX[slot] = (slotX8[slot] >> 8) - GameCore.scrollX;
                    slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
                    if (slotScreenY[slot] < -slotHeight[slot]) {
                        slotHp[slot] = 0;
                    }
                    continue;
                }
                case typeDart: {
                    if (vertical == false) {
                        // The dart applies the same sine value with the opposite sign, so the two
                        // halves of a phase 1 pair move in opposite directions.
                        if (slotPhase[slot] == 1) {
                            slotY8[slot] = slotY[slot] - sinTable[tick * 2 / 3 + slotX[slot] * 2 & 0x1f] + 9 << 8;
                        }
                        slotScreenX[slot] = (slotX8[slot] >> 8) - GameCore.scrollX;
                        slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
                        if (slotScreenX[slot] < -slotWidth[slot]) {
                            slotHp[slot] = 0;
                        }
                        continue;
                    }
                    if (slotPhase[slot] == 1) {
                        slotX8[slot] = slotX[slot] - sinTable[tick + slotY[slot] * 2 & 0x1f] - 9 << 8;
                    }
                    slotScreenX[slot] = (slotX8[slot] >> 8) - GameCore.scrollX;
                    slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
                    if (slotScreenY[slot] < -slotHeight[slot]) {
                        slotHp[slot] = 0;
                    }
                    continue;
                }
                case typeSwarm: {
                    // The swarm picks the frame facing the ship: 10 px either side counts as
                    // level. On vertical stages phase selects one of two three-frame sets.
                    if (vertical == false) {
                        if (core.shipScreenX > slotScreenX[slot] + 10) {
                            slotFrame[slot] = 2;
                        } else if (core.shipScreenX < slotScreenX[slot] - 10) {
                            slotFrame[slot] = 0;
                        } else {
                            slotFrame[slot] = 1;
                        }
                    } else if (core.shipScreenY > slotScreenY[slot] + 10) {
                        slotFrame[slot] = slotPhase[slot] == 1 ? (byte) 2 : (byte) 5;
                    } else if (core.shipScreenY < slotScreenY[slot] - 10) {
                        slotFrame[slot] = slotPhase[slot] == 1 ? (byte) 0 : (byte) 3;
                    } else {
                        slotFrame[slot] = slotPhase[slot] == 1 ? (byte) 1 : (byte) 4;
                    }
                    // Every 32 ticks a shot is aimed at the ship, at one twentieth of the offset
                    // in pixels per tick, starting three ticks of travel out.
                    if ((tick & 0x1f) == 0) {
                        int velX = (core.shipScreenX - slotScreenX[slot] << 8) / 20;
                        int velY = (core.shipScreenY - slotScreenY[slot] << 8) / 20;
                        // Each axis is clamped to 512..768 in magnitude, so an offset of 30 px
                        // (384) becomes 512 and 80 px (1024) becomes 768. A zero offset counts as
                        // negative, giving -512.
                        if (Math.abs(velX) < 512) {
                            velX = velX > 0 ? 512 : -512;
                        }
                        if (Math.abs(velY) < 512) {
                            velY = velY > 0 ? 512 : -512;
                        }
                        if (Math.abs(velX) > 768) {
                            velX = velX > 0 ? 768 : -768;
                        }
                        if (Math.abs(velY) > 768) {
                            velY = velY > 0 ? 768 : -768;
                        }
                        addHazard(slotX8[slot] + (slotWidth[slot] << 7) + velX * 3, slotY8[slot] + (slotHeight[slot] << 7) + velY * 3, velX, velY);
                    }
                    break;
                }
                case typeLancer: {
                    int phase = slotPhase[slot];
                    // Phases 0 and 4 bounce around the view; phase 1 swaps the sprite, phase 2
                    // fires rings, and phase 3 blinks and swaps back.
                    if (phase != 0 && phase != 4) {
                        if (phase == 1) {
                            slotX8[slot] += scrollX8;
                            slotY8[slot] += scrollY8;
                            // The larger 24 by 23 sprite is moved 4 px up and left (1024) so its
                            // centre stays put, and hidden for five ticks before phase 2.
                            if (tick == 10) {
                                slotX8[slot] -= 1024;
                                slotY8[slot] -= 1024;
                                initSprite(slot, GameCore.blankA, 24, 23, 0, 0, 0, 120, 46);
                                slotActive[slot] = false;
                                break;
                            }
                            if (tick == 15) {
                                slotActive[slot] = true;
                                slotTick[slot] = 0;
                                slotPhase[slot] = 2;
                            }
                            break;
                        }
                        if (phase == 2) {
                            slotX8[slot] += scrollX8;
                            slotY8[slot] += scrollY8;
                            // After 100 ticks of firing the lancer moves on to phase 3.
                            if (tick > 100) {
                                slotTick[slot] = 0;
                                slotPhase[slot] = 3;
                                break;
                            }
                            // Ticks 9, 25, 41 and so on fire a ring of eight shots a quarter turn
                            // of the table apart by eighths, offset by 0 or 2 steps depending on
                            // tick % 3 so that successive rings interleave.
                            if ((tick & 0xf) == 9) {
                                int angle = tick % 3 == 1 ? 0 : 2;
                                for (int i = 0; i < 8; i++) {
                                    int velX = sinTable[angle + 8 & 0x1f] << 6;
                                    int velY = sinTable[angle & 0x1f] << 6;
                                    addHazard(slotX8[slot] + (slotWidth[slot] << 7) + (velX << 2), slotY8[slot] + (slotHeight[slot] << 7) + (velY << 2), velX, velY);
                                    angle += 4;
                                }
                            }
                            break;
                        }
                        if (phase == 3) {
                            // Phase 3 toggles visibility every tick for 10 ticks, then restores
                            // the small sprite 4 px down and right.
                            if (tick < 10) {
                                slotActive[slot] = !slotActive[slot];
                            }
                            if (tick == 10) {
                                slotX8[slot] += 1024;
                                slotY8[slot] += 1024;
                                initSprite(slot, GameCore.blankA, 16, 14, 0, 1, 2, 120, 30);
                                slotActive[slot] = true;
                                slotPhase[slot] = 4;
                            }
                        }
                        break;
                    }
                    // The shift applies to velocity plus scroll, so a velocity of ±3 moves the
                    // lancer 3 px a tick relative to the view.
                    slotX8[slot] += slotVelX[slot] + speedX << 8;
                    slotY8[slot] += slotVelY[slot] + speedY << 8;
                    if (slotScreenY[slot] < 0) {
                        slotVelY[slot] = 3;
                    } else if (slotScreenY[slot] > viewHeight - slotHeight[slot]) {
                        slotVelY[slot] = -3;
                    }
                    // Phase 4 skips the left-edge bounce, so a lancer there can leave through the
                    // left edge and be removed.
                    if (slotScreenX[slot] < 0 && slotPhase[slot] != 4) {
                        slotVelX[slot] = 3;
                    } else if (slotScreenX[slot] > viewWidth - slotWidth[slot]) {
                        slotVelX[slot] = -3;
                    }
                    // From tick 60 on, the lancer stops to fire when its centre is within 2 px of
                    // the view's mid-height (scrollY + 28, half of 56).
                    if (tick >= 60 && Math.abs((slotY8[slot] >> 8) + (slotHeight[slot] >> 1) - (GameCore.scrollY + 28)) < 2) {
                        slotPhase[slot] = 1;
                        slotTick[slot] = 0;
                    }
                    break;
                }
                case typeCrawler:
                case typeBurrower: {
                    // After 100 ticks the slot takes 999999 damage each tick until it dies.
                    if (tick > 100) {
                        applyDamage(slot, -999999);
                        continue;
                    }
                    // Height is the base plus accumulated vertical scroll plus a sine wave read at
                    // half speed, all in whole pixels before the shift.
                    slotY8[slot] = slotY[slot] + speedY * tick + sinTable[tick >> 1 & 0x1f] << 8;
                    // At tick 20 a non-beam crawler or burrower adds a 96 by 8 beam, 97 px to the
                    // left for crawlers or 15 px to the right for burrowers, and links it as its
                    // child. The beam copies tick 20 and so expires on the same schedule.
                    if (tick == 20) {
                        if (slotPhase[slot] != 1) {
                            byte child = spawnEntity(type, (slotX8[slot] >> 8) + (type == typeCrawler ? -97 : 15), slotY[slot] + 1);
                            if (child != -1) {
                                setPath(child, null, 999999);
                                initSprite(child, null, 96, 8, 0, 0, 0, 0, 0);
                                slotTick[child] = tick;
                                slotPhase[child] = 1;
                                slotChild[slot] = child;
                            }
                        }
                    }
                    // For the first 20 ticks crawlers move 1 px a tick left and burrowers 1 px
                    // right relative to the view; at tick 20 they stand still, and afterwards they
                    // follow the scroll.
                    if (tick < 20) {
                        if (type == typeBurrower) {
                            slotX8[slot] += 256 + scrollX8;
                        } else {
                            slotX8[slot] += -256 + scrollX8;
                        }
                    } else if (tick > 20) {
                        slotX8[slot] += scrollX8;
                    }
                    // Beam children shake by one 256th of a pixel on alternate ticks.
                    if (slotPhase[slot] == 1) {
                        slotX8[slot] += (tick & 1) == 1 ? 1 : -1;
                    }
                    slotScreenX[slot] = (slotX8[slot] >> 8) - GameCore.scrollX;
                    slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
                    continue;
                }
                case typeTurret:
                case typeCannon: {
                    // Turrets and cannons follow the same 100-tick life and beam pattern as
                    // crawlers, vertically.
                    if (tick > 100) {
                        applyDamage(slot, -999999);
                        continue;
                    }
                    int half = tick / 2;
                    // x is rebuilt each tick from the base, a sine sway at half speed and the
                    // accumulated scroll.
                    slotX8[slot] = slotX[slot] + sinTable[half & 0x1f] + (tick + 1) * speedX << 8;
                    // At tick 20 a 8 by 64 beam is added 15 px below a turret or 65 px above a
                    // cannon.
                    if (tick == 20) {
                        if (slotPhase[slot] != 1) {
                            byte child = spawnEntity(type, slotX[slot] + 1, (slotY8[slot] >> 8) + (type == typeTurret ? 15 : -65));
                            if (child != -1) {
                                setPath(child, null, 999999);
                                initSprite(child, null, 8, 64, 0, 0, 0, 0, 0);
                                slotTick[child] = tick;
                                slotPhase[child] = 1;
                                slotChild[slot] = child;
                            }
                        }
                    }
                    // During the first 20 ticks turrets move down and cannons up, 1 px per tick.
                    if (tick < 20) {
                        slotY8[slot] += (type == typeTurret ? 1 : -1) << 8;
                    }
                    if (slotPhase[slot] == 1) {
                        slotY8[slot] += (tick & 1) == 1 ? 1 : -1;
                    }
                    slotY8[slot] += scrollY8;
                    slotScreenX[slot] = (slotX8[slot] >> 8) - GameCore.scrollX;
                    slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
                    continue;
                }
                case typeRocket: {
                    // The rocket runs a fixed timeline relative to the scroll: ticks 0 to 17 move
                    // left 4 px a tick, 18 to 43 move right 1 px and arc up until tick 35, 44 to
                    // 61 hold and fire, 62 to 78 arc again, 79 to 99 hold, 100 to 119 move left,
                    // and tick 120 frees the slot.
                    slotX8[slot] += scrollX8;
                    // Table indices here are tick - 18 and tick - 62, which stay within 0..16.
                    if (tick < 18) {
                        slotX8[slot] -= 1024;
                    } else if (tick < 44) {
                        slotX8[slot] += 256;
                        if (tick < 35) {
                            slotY8[slot] = slotY[slot] - sinTable[tick - 18] * 9 / 4 << 8;
                        }
                    } else if (tick < 62) {
                        // At ticks 48 and 56 three shots rise from 5 px right of the rocket:
                        // straight up and diagonally up to each side.
                        if (tick == 48 || tick == 56) {
                            addHazard(slotX8[slot] + 1280, slotY8[slot], 0, -512);
                            addHazard(slotX8[slot] + 1280, slotY8[slot], -256, -256);
                            addHazard(slotX8[slot] + 1280, slotY8[slot], 256, -256);
                        }
                    } else if (tick < 79) {
                        // The shift applies to the whole sum, so a table value of 8 lifts the
                        // rocket 18 px above its base.
                        slotY8[slot] = slotY[slot] - sinTable[tick - 62] * 9 / 4 << 8;
                        slotX8[slot] += 256;
                    } else if (tick < 100) {
                        // hold position
                    } else if (tick < 120) {
                        slotX8[slot] -= 1024;
                    } else {
                        slotHp[slot] = 0;
                    }
                    break;
                }
                case typeCore: {
                    // The core moves like other path followers, but its scroll term is added in
                    // whole pixels.
                    if (tick < slotPath[slot].length) {
                        slotX8[slot] = slotX[slot] + slotPath[slot].highSeries[tick] - slotPath[slot].highSeries[0] + speedX * (tick + 1) << 8;
                        slotY8[slot] = slotY[slot] + slotPath[slot].lowSeries[tick] - slotPath[slot].lowSeries[0] << 8;
                    } else {
                        // At each path end the core rebases and steps through six paths in a loop:
                        // return, retreat, swoop, spiral, retreat and hover.
                        slotTick[slot] = 0;
                        slotX[slot] = (slotX8[slot] >> 8) + speedX;
                        slotY[slot] = slotY8[slot] >> 8;
                        slotPhase[slot] = (1 + slotPhase[slot]) % 6;
                        if (slotPhase[slot] == 0) {
                            slotPath[slot] = pathReturn;
                        } else if (slotPhase[slot] == 1) {
                            slotPath[slot] = pathRetreat;
                        } else if (slotPhase[slot] == 2) {
                            slotPath[slot] = pathSwoop;
                        } else if (slotPhase[slot] == 3) {
                            slotPath[slot] = pathSpiral;
                        } else if (slotPhase[slot] == 4) {
                            slotPath[slot] = pathRetreat;
                        } else if (slotPhase[slot] == 5) {
                            slotPath[slot] = pathHover;
                        }
                    }
                    // During the retreat of phase 1 the core freezes its animation, restores it 10
                    // ticks before the path ends, and launches sparks.
                    if (slotPhase[slot] == 1) {
                        if (tick == 0) {
                            slotAnimEnd[slot] = 0;
                        } else if (tick == slotPath[slot].length - 10) {
                            slotAnimEnd[slot] = 1;
                        }
                        // Every 16 ticks two sparks leave from opposite points of orbitOffsets;
                        // for example tick 21 gives base 1, so indices 1 and 4 give offsets (24,
                        // 19) and (24, 40).
                        if ((tick & 0xf) == 5) {
                            int base = tick >> 4;
                            for (int i = 0; i < 2; i++) {
                                int index = (base + i * 3) % 6;
                                int offsetX = orbitOffsets[index * 2];
                                int offsetY = orbitOffsets[index * 2 + 1];
                                byte child = spawnEntity(typeSpark, (slotX8[slot] >> 8) + offsetX, (slotY8[slot] >> 8) + offsetY);
                                if (child != -1) {
                                    setPath(child, null, 30);
                                    initSprite(child, GameCore.introArt, 10, 4, 0, 0, 0, 13, 0);
                                }
                            }
                        }
                        break;
                    }
                    if (slotPhase[slot] == 2) {
                        // During the swoop, every 16 ticks three shots go right at 2 px a tick
                        // from 24 px across and 29 px down the core.
                        if ((tick & 0xf) == 10) {
                            int x = slotX8[slot] + 6144;
                            int y = slotY8[slot] + 7424;
                            addHazard(x, y, 512, 0);
                            addHazard(x, y, 512, -256);
                            addHazard(x, y, 512, 256);
                        }
                        break;
                    }
                    // During the spiral a drill drops from above the view every 8 ticks at an x
                    // taken from the dot table.
                    if (slotPhase[slot] == 4 && (tick & 7) == 0) {
                        byte child = spawnEntity(typeDrill, GameCore.scrollX + 4 * (GameCore.dotX[tick] + 23), -10);
                        if (child != -1) {
                            setPath(child, null, 30);
                            initSprite(child, GameCore.blankA, 11, 11, 0, 0, 0, 166, 0);
                        }
                    }
                    break;
                }
                case typeSpark: {
                    // Sparks move left 3 px a tick on fast stages or about 0.3 px on slow ones,
                    // plus an extra pixel for each tick lived, so they speed up as they go.
                    slotX8[slot] += (speedX > 1 ? -768 : -80) + scrollX8;
                    slotPhase[slot]++;
                    slotX8[slot] += -256 * slotPhase[slot];
                    slotY8[slot] += scrollY8;
                    // The spark's right edge, in screen pixels, and its fixed-point centre height
                    // are passed as spawnDebris expects.
                    spawnDebris(slotScreenX[slot] + slotWidth[slot] + 1, slotY8[slot] + (slotHeight[slot] << 7));
                    break;
                }
                case typeDrill: {
                    // Drills fall diagonally, 4 px left and 4 px down per tick relative to the
                    // view, leaving debris.
                    slotX8[slot] += -1024 + scrollX8;
                    slotY8[slot] += 1024;
                    slotScreenX[slot] = (slotX8[slot] >> 8) - GameCore.scrollX;
                    slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
                    spawnDebris(slotScreenX[slot] + slotWidth[slot] - 4, slotY8[slot]);
                    // A drill explodes through applyDamage once its top passes 70 minus its
                    // height, 59 for an 11 px drill, so it scores and can drop pickups.
                    if ((slotY8[slot] >> 8) > 80 - slotHeight[slot] - 10) {
                        applyDamage(slot, -999999);
                    }
                    continue;
                }
                case typeOrbiter: {
                    int phase = slotPhase[slot];
                    // During entry the upper turret holds at screen x 50 and slides down from -45
                    // to -25 over 20 ticks, in screen coordinates. It stays in this phase until it
                    // is first killed.
                    if (phase == -1) {
                        slotScreenX[slot] = 50;
                        if (tick < 20) {
                            slotScreenY[slot] = -45 + tick - GameCore.scrollY;
                        } else {
                            slotScreenY[slot] = -25 - GameCore.scrollY;
                        }
                        // It fires in alternating 64-tick windows: ticks 0..63 on, 64..127 off,
                        // and so on. From tick 31 on, a drill drops every 8 ticks inside each
                        // active window.
                        boolean shoot = (tick >> 6 & 1) == 0;
                        if (shoot && (tick & 7) == 1 && tick > 30) {
                            byte child = spawnEntity(typeDrill, GameCore.scrollX + 4 * (GameCore.dotX[tick & 255] + 23), -10);
                            if (child != -1) {
                                setPath(child, null, 30);
                                initSprite(child, GameCore.blankA, 11, 11, 0, 0, 0, 166, 0);
                            }
                        }
                        continue;
                    }
                    // After a kill the turret withdraws upward for 30 ticks and then begins the
                    // attack cycle in phase 0.
                    if (phase == -2) {
                        slotScreenX[slot] = 50;
                        if (tick < 30) {
                            slotScreenY[slot] = -45 + (20 - tick) - GameCore.scrollY;
                            continue;
                        }
                        slotTick[slot] = 0;
                        slotPhase[slot] = 0;
                        continue;
                    }
                    // The cycle waits 10 ticks, jumps above the ship, drops along a sine curve for
                    // 32 ticks, pauses 5 ticks, retracts for 36 ticks and starts again.
                    if (phase == 0) {
                        if (tick == 10) {
                            slotPhase[slot] = 1;
                        }
                    } else if (phase == 1) {
                        // Phase 1 lasts a single tick and only places the turret at the ship's x,
                        // just above the top of the world.
                        slotX8[slot] = core.shipX << 8;
                        slotY8[slot] = -slotHeight[slot] << 8;
                        slotPhase[slot] = 2;
                        slotTick[slot] = 0;
                    } else if (phase == 2) {
                        if (tick < 32) {
                            // The shift applies to the whole sum, so the turret reaches down 4 px
                            // per table unit below its hidden height.
                            slotY8[slot] = -slotHeight[slot] + 4 * sinTable[tick / 4] << 8;
                        } else {
                            slotPhase[slot] = 3;
                            slotTick[slot] = 0;
                        }
                    } else if (phase == 3) {
                        if (tick == 5) {
                            slotPhase[slot] = 4;
                            slotTick[slot] = 0;
                        }
                    } else if (phase == 4) {
                        if (tick < 36) {
                            slotY8[slot] = -slotHeight[slot] + 4 * sinTable[8 + tick / 4] << 8;
                        } else {
                            slotPhase[slot] = 0;
                            slotTick[slot] = 0;
                        }
                    }
                    slotX8[slot] += scrollX8;
                    slotY8[slot] += scrollY8;
                    slotScreenX[slot] = (slotX8[slot] >> 8) - GameCore.scrollX;
                    slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
                    continue;
                }
                case typeRinger: {
                    int phase = slotPhase[slot];
                    // The lower turret mirrors the upper one: it holds at screen x 50, rises from
                    // 70 to 50, and fires in the odd 64-tick windows instead.
                    if (phase == -1) {
                        slotScreenX[slot] = 50;
                        if (tick < 20) {
                            slotScreenY[slot] = 70 - tick - GameCore.scrollY;
                        } else {
                            slotScreenY[slot] = 50 - GameCore.scrollY;
                        }
                        // Its aim sweeps between deviations 7 and 12 and is mirrored to 20..25,
                        // with two shots every 8 ticks.
                        boolean shoot = (tick >> 6 & 1) == 1;
                        if (shoot && (tick & 7) == 4) {
                            int minAngle = 7;
                            int maxAngle = 5;
                            int angle = tick / maxAngle;
                            int deviation = minAngle + angle % maxAngle;
                            if (angle / maxAngle % 2 == 1) {
                                deviation = minAngle + maxAngle - angle % maxAngle;
                            }
                            deviation = 32 - deviation;
                            int speed = 90;
                            int x1 = speed * sinTable[deviation + 8 & 0x1f];
                            int x2 = speed * sinTable[deviation + 2 & 0x1f];
                            int x3 = speed * sinTable[deviation & 0x1f];
                            int y1 = speed * sinTable[deviation + 26 & 0x1f];
                            // Shots start from a fixed point 55 px right of the scroll edge and 55
                            // px down (14080 is 55 * 256).
                            int x = GameCore.scrollX + 55 << 8;
                            int y = 14080;
                            addHazard(x, y, x2, y1);
                            addHazard(x, y, x1, x3);
                        }
                        continue;
                    }
                    // After a kill it withdraws downward for 30 ticks, then starts the
                    // rise-and-retract cycle.
                    if (phase == -2) {
                        slotScreenX[slot] = 50;
                        if (tick < 30) {
                            slotScreenY[slot] = 70 - (20 - tick) - GameCore.scrollY;
                            continue;
                        }
                        slotTick[slot] = 0;
                        slotPhase[slot] = 0;
                        continue;
                    }
                    if (phase == 0) {
                        if (tick == 13) {
                            slotPhase[slot] = 1;
                        }
                    } else if (phase == 1) {
                        slotX8[slot] = core.shipX << 8;
                        // 20480 is 80 px in fixed point, below the 56 px view; phases 2 and 4
                        // raise the turret 5 px per table unit from there.
                        slotY8[slot] = 20480;
                        slotPhase[slot] = 2;
                        slotTick[slot] = 0;
                    } else if (phase == 2) {
                        if (tick < 32) {
                            slotY8[slot] = 80 - 5 * sinTable[tick / 4] << 8;
                        } else {
                            slotPhase[slot] = 3;
                            slotTick[slot] = 0;
                        }
                    } else if (phase == 3) {
                        if (tick == 5) {
                            slotPhase[slot] = 4;
                            slotTick[slot] = 0;
                        }
                    } else if (phase == 4) {
                        if (tick < 36) {
                            slotY8[slot] = 80 - 5 * sinTable[8 + tick / 4] << 8;
                        } else {
                            slotPhase[slot] = 0;
                            slotTick[slot] = 0;
                        }
                    }
                    slotX8[slot] += scrollX8;
                    slotY8[slot] += scrollY8;
                    slotScreenX[slot] = (slotX8[slot] >> 8) - GameCore.scrollX;
                    slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
                    continue;
                }
                case typeBoss: {
                    int phase = slotPhase[slot];
                    // The boss slides in from the right edge 1 px per tick until its screen x
                    // equals the first x of pathCircle, then starts phase 0 at tick 0.
                    if (phase == -1) {
                        slotScreenX[slot] = viewWidth - tick;
                        slotScreenY[slot] = 10;
                        if (slotScreenX[slot] == pathCircle.highSeries[0]) {
                            slotPhase[slot] = 0;
                            slotTick[slot] = 0;
                        }
                        continue;
                    }
                    // After entry the boss is placed straight from pathCircle in screen
                    // coordinates; each completed loop increments phase.
                    if (tick < pathCircle.length) {
                        slotScreenX[slot] = pathCircle.highSeries[tick];
                        slotScreenY[slot] = pathCircle.lowSeries[tick] - 10 - GameCore.scrollY;
                    } else {
                        slotPhase[slot]++;
                        slotTick[slot] = 0;
                    }
                    // The attack schedule repeats every 64 ticks measured across loops; for
                    // example, if the path had 100 entries, phase 1 at tick 28 gives 128 & 63 = 0,
                    // which opens the mouth frame.
                    int frame = (phase * pathCircle.length + tick) & 63;
                    if (frame == 0) {
                        slotFrame[slot] = 1;
                    } else if (frame == 3) {
                        // At step 3 three minions leave from 28 px below the boss's top, heading
                        // left, up-left and down-left at 2 px a tick; the continue skips this
                        // tick's scroll step.
                        byte child = spawnEntity(typeMinion, GameCore.scrollX + slotScreenX[slot], GameCore.scrollY + slotScreenY[slot] + 28);
                        if (child != -1) {
                            setPath(child, null, 40);
                            initSprite(child, GameCore.blankA, 12, 10, 0, 2, 2, 84, 60);
                            slotVelX[child] = -2;
                            slotVelY[child] = 0;
                        }
                        child = spawnEntity(typeMinion, GameCore.scrollX + slotScreenX[slot], GameCore.scrollY + slotScreenY[slot] + 28);
                        if (child != -1) {
                            setPath(child, null, 40);
                            initSprite(child, GameCore.blankA, 12, 10, 0, 2, 2, 84, 60);
                            slotVelX[child] = -2;
                            slotVelY[child] = -2;
                        }
                        child = spawnEntity(typeMinion, GameCore.scrollX + slotScreenX[slot], GameCore.scrollY + slotScreenY[slot] + 28);
                        if (child != -1) {
                            setPath(child, null, 40);
                            initSprite(child, GameCore.blankA, 12, 10, 0, 2, 2, 84, 60);
                            slotVelX[child] = -2;
                            slotVelY[child] = 2;
                        }
                        continue;
                    } else if (frame == 8) {
                        slotFrame[slot] = 0;
                    } else if (frame == 27) {
                        slotFrame[slot] = 1;
                    } else if (frame == 31) {
                        // The beam takes the boss's path and copies its tick; subtracting tick *
                        // speedX cancels the scroll the bomb update adds for the ticks it did not
                        // live, so at its first update it sits at scrollX - 33 + speedX plus the
                        // path offset.
                        byte child = spawnEntity(typeBomb, GameCore.scrollX - tick * speedX - 33, 30);
                        if (child != -1) {
                            setPath(child, slotPath[slot], 999999);
                            initSprite(child, null, 96, 8, 0, 0, 0, 0, 26);
                            slotTick[child] = tick;
                            slotChild[slot] = child;
                        }
                    } else if (frame == 45) {
                        // The beam is removed early only once both turrets have left their entry
                        // phase, that is after each has been killed at least once; otherwise it
                        // lives until the path ends.
                        if ((slotPhase[leftTurretSlot] != -1) && (slotPhase[rightTurretSlot] != -1) && (slotChild[slot] != -1)) {
                            slotHp[slotChild[slot]] = 0;
                        }
                    } else if (frame == 47) {
                        slotFrame[slot] = 0;
                    }
                    // The boss's fixed-point position only tracks the scroll, because collisions
                    // and drawing use the screen position set from the path.
                    slotX8[slot] += scrollX8;
                    slotY8[slot] += scrollY8;
                    continue;
                }
                // Minions fly in a straight line in whole pixels per tick and have no path, so the
                // shared tail frees them after they leave the left or top edge.
                case typeMinion:
                    slotX8[slot] += slotVelX[slot] << 8;
                    slotY8[slot] += slotVelY[slot] << 8;
                    break;
                case typeTrail: {
                    slotX8[slot] += scrollX8;
                    slotY8[slot] += scrollY8;
                    // The trail drifts with the view and every 16 ticks launches two sparks from
                    // its left edge, at heights taken from orbitOffsets minus 15.
                    if ((tick & 0xf) == 3) {
                        int base = tick >> 4;
                        for (int i = 0; i < 2; i++) {
                            int index = (base + i * 3) % 6;
                            int offsetY = orbitOffsets[index * 2 + 1] - 15;
                            byte child = spawnEntity(typeSpark, slotX8[slot] >> 8, (slotY8[slot] >> 8) + offsetY);
                            if (child != -1) {
                                setPath(child, null, 30);
                                initSprite(child, GameCore.introArt, 10, 4, 0, 0, 0, 13, 0);
                            }
                        }
                    }
                    break;
                }
                case typeLure: {
                    // Distance is the larger of the x and y gaps to the ship; coming within 50 px
                    // starts the countdown.
                    int distToPlayer = Math.max(Math.abs(core.shipX - (slotX8[slot] >> 8)), Math.abs(core.shipY - (slotY8[slot] >> 8)));
                    int phase = slotPhase[slot];
                    if (distToPlayer < 50) {
                        if (phase == 0) {
                            slotPhase[slot] = 1;
                        }
                    }
                    // Once started, the lure blinks on alternate ticks and counts up; at 10 it
                    // unlocks the burst and destroys itself, which fires the ring in applyDamage.
                    if (phase != 0) {
                        slotActive[slot] = (tick & 1) == 1;
                        slotPhase[slot]++;
                        if (slotPhase[slot] == 10) {
                            scriptLocked = false;
                            applyDamage(slot, -99999);
                            continue;
                        }
                    }
                    break;
                }
                case typeSaw: {
                    // On vertical stages saws move right 2 px a tick, bobbing by a full sine
                    // value.
                    if (vertical) {
                        slotY8[slot] = slotY[slot] + sinTable[tick & 0x1f] << 8;
                        slotX8[slot] += 512;
                        break;
                    }
                    slotX8[slot] -= -768 + scrollX8;
                    slotY8[slot] = (slotY[slot] + sinTable[tick & 0x1f] / 2 << 8) + scrollY8 * (tick + 1);
                    break;
                }
                case pickupHealth:
                case pickupAmmo:
                case pickupShield: {
                    // Pickups drift 2 px a tick against the scroll on horizontal stages, or 1 px
                    // up on vertical ones, and bob on the other axis by the sine table.
                    if (vertical) {
                        slotY8[slot] += -256 + scrollY8;
                        slotX8[slot] = (slotX[slot] + sinTable[tick & 0x1f] << 8) + scrollX8 * (tick + 1);
                        break;
                    }
                    slotX8[slot] += -512 + scrollX8;
                    slotY8[slot] = (slotY[slot] + sinTable[tick & 0x1f] << 8) + scrollY8 * (tick + 1);
                    break;
                }
                // The banner sits 12 px above the vertical centre: (56 - 17) / 2 - 12 = 7.
                case typeTimer: {
                    slotScreenY[slot] = (viewHeight - slotHeight[slot]) / 2 - 12;
                    // It enters at 9 px per tick and stops at the centred x of 12; at tick 10, 96
                    // - 90 = 6 is clamped to 12.
                    if (tick < 60) {
                        slotScreenX[slot] = viewWidth - tick * 9;
                        if (slotScreenX[slot] < (viewWidth - slotWidth[slot]) / 2) {
                            slotScreenX[slot] = (viewWidth - slotWidth[slot]) / 2;
                        }
                        continue;
                    }
                    // From tick 60 it leaves left at 13 px per tick, and at tick 100 the slot is
                    // freed.
                    if (tick < 100) {
                        slotScreenX[slot] -= 13;
                        continue;
                    }
                    slotHp[slot] = 0;
                    continue;
                }
            }
            // Shared tail for branches that end in break: screen position from the fixed-point
            // world position.
            slotScreenX[slot] = (slotX8[slot] >> 8) - GameCore.scrollX;
            slotScreenY[slot] = (slotY8[slot] >> 8) - GameCore.scrollY;
            // Only slots without a path are freed here, once wholly past the left edge or more
            // than 20 px above the top; path followers persist off view until their path ends.
            if ((slotScreenX[slot] < -slotWidth[slot] || slotScreenY[slot] < -slotHeight[slot] - 20) && slotPath[slot] == null) {
                slotHp[slot] = 0;
            }
        }
    }
}
