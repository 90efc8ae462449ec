/*
 * Runs the battle layer of a scrolling shooter: a pool of 25 unit slots kept in parallel static
 * arrays, a pool of 20 enemy bullets, scripted spawning, movement by unit kind, collisions with
 * the player's ship, shots and hooks, damage with score and item drops, and the boss ending
 * sequence. A slot is live while its unitTimers entry is positive, and that timer also serves as
 * hit points: damageUnit adds a negative amount to it, and a slot at zero or below is free again,
 * except for the -12222 marker that findFreeSlot skips. Positions are kept in 8.8 fixed point in
 * unitWorldX and unitWorldY. Each frame runSpawnScript advances them and rewrites unitX and unitY
 * as camera-relative pixels, which findUnitAt, the collision code and the paint methods read.
 * Spawning takes three steps: spawnUnit claims a slot and places it, setUnitAnimation sets its
 * timer and path, then spawnSpriteFromTable or setSpriteFrames binds the image and the default hit
 * box.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectGraphics;

import SL3510i_2.Screen;

/**
 * Almost all state is static, so the one object the constructor stores in instance shares its
 * arrays with everything else. Building a second object rebuilds spawnOffsets and clears the
 * effect slots and unit timers for the whole battle.
 */
public class BattleField
{
    //游戏主要逻辑和战斗管理类
    static int selectedX = -1;
    static int selectedY = -1;

    /**
     * Besides ship contact with kinds below 100, this flag gates checkEnemyBullets as a whole;
     * while it is false, enemy bullets pass through both the ship and the hooks.
     */
    static boolean allowNormalTargets = false;    // 普通(<100)
    /**
     * Only the ship-contact path of findUnitAt reads this flag, so it decides whether pickups of
     * kind 100 and above can be collected.
     */
    static boolean allowSpecialTargets   = false;    // 特殊(>=100)
    /**
     * update runs updateAttacks only while this is set, and the shot path of findUnitAt returns a
     * unit only while it is set.
     */
    static boolean allowPlayerTargets = false;    // 玩家子弹检测(<100)

    /**
     * Each offset is five times a sineTable entry, so no coordinate exceeds 50 pixels in size. The
     * constructor fills rows 0 to 4; row 5 is allocated but stays {0, 0}.
     */
    int[][] spawnOffsets = null;    //[index][0]=x offset, [index][1]=y offset

    static BattleField instance; //自身实例

    /**
     * 32 entries make one period running from 0 up to 9, down to -10 and back, so callers wrap an
     * index with & 0x1f or & 31. Adding 8 to an index moves it a quarter period, which turns a
     * sine lookup into a cosine.
     */
    static byte[] sineTable =
    {
            0, 1, 3, 5, 7, 8, 9, 9,
            9, 9, 9, 8, 7, 5, 3, 1,
            0, -1, -3, -5, -7, -8, -9, -9,
            -10, -9, -9, -8, -7, -5, -3, -1
    };//sine波表，用于生成正弦曲线

    /**
     * Holds the slot of the kind 105 warning unit while it is on screen; that unit's update resets
     * this to -1 when it expires after 100 frames.
     */
    static int pendingEffectSlot = -1;

    /**
     * Slot of the current boss of kind 10, 20 or 28; damageUnit clears it to -1 when the boss
     * dies.
     */
    static int selectedSlot = -1;

    /**
     * Set when a boss spawns: 1500 for kind 28, 1000 for kind 20, and 1000 or 750 for kind 10
     * depending on the stage. Each value equals that boss's starting timer.
     */
    static int waveTimer = -1;

    /**
     * damageUnit adds ten times the kind's unitValues entry for each kill, and collecting a kind
     * 104 medal adds 1000. unitValues has 36 entries, one for each kind 0 to 35, and two of them
     * are negative: killing kind 24 or 32 takes 1000 off the score.
     */
    public static int score = 0;
    // 按单位种类索引的得分
    byte[] unitValues =
    {
            10, 5, 10, 0, 15, 20, 0, 25, 0, 0,
            100, 0, 0, 5, 30, 0, 0, 0, 0, 20,
            120, 50, 0, 0, -100, 0, 60, 60, 120, 0,
            80, 10, -100, 0, 0, 10
    };

    final int leftBound = -20;
    /**
     * Set at event 27 of kind 28's cycle and cleared by event 45, by a kind 9 beam expiring, or by
     * spawnInitialUnits. While it is set, paintUnits draws sprite frame 75 under the kind 28 unit.
     */
    boolean showWarning = false;
    static boolean bossSpawnPending = false;//标记boss的召唤
    /**
     * The kind 20 boss reads this at phase 3. The first time it is false, so the boss repeats
     * attack phase 2 and sets the flag; the next time the death path plays. The flag is cleared
     * again at phase 5.
     */
    static boolean phaseTwo = false;
    /**
     * Cyclic cursor into scriptDelays, shared by kinds 20 and 30. Each kind 21 they spawn takes
     * the next entry, so consecutive spawns step through the eight offsets in order.
     */
    static int scriptIndex = 0;
    /**
     * Cursor into GameCanvas.dropTable. Each scoring kill other than a kind 33 carrier advances
     * it, and it stops at the last index, so the final entry repeats for every later kill.
     */
    public static int bufferIndex;

    /**
     * updateAttacks records these before damaging a unit, and damageUnit places its hit spark from
     * them. lastHitX is screen-relative, while lastHitY keeps the bullet's Y as stored.
     */
    static int lastHitX = 0;
    static int lastHitY = 0;
    /**
     * Kind 31 sets this to false just before it destroys itself. damageUnit then fires an
     * eight-bullet ring and sets it back to true, so only that self-destruct produces the ring.
     */
    boolean hasMoreMoves = true;
    /**
     * Set when a kind 11 unit is shot while aimDirection is 1. The next kind 11 update rewinds
     * that unit's frame counter by 4 and clears the flag.
     */
    boolean dodgeFlag = false;
    /**
     * Instance field initializers run in declaration order, so maxSlots must stay above the five
     * arrays it sizes; declared after them, it would still be 0 and every array would have length
     * 0.
     */
    byte maxSlots = 6;
    byte[] hitCounts = new byte[maxSlots];
    int[] targetX = new int[maxSlots];
    int[] targetY = new int[maxSlots];
    int[] spawnStartX = new int[maxSlots];
    int[] spawnStartY = new int[maxSlots];

    /**
     * Each hitbox array is a list of boxes: groups of four offsets (left, top, right, bottom)
     * relative to unitX and unitY. hitboxA holds three boxes, hitboxB four, and hitboxC, hitboxD
     * and hitboxE two each. Lengths must stay multiples of four, or collidesWithHitbox reads past
     * the end.
     */
    static final int[] hitboxA = {1, 7, 14, 21, 0, 34, 14, 47, 18, 0, 45, 56};
    static final int[] hitboxB = {15, 48, 48, 59, 30, 25, 46, 46, 18, 16, 42, 27, 3, 2, 39, 16};
    static final int[] hitboxC = {2, 30, 22, 48, 9, 0, 21, 31};
    static final int[] hitboxD = {3, 3, 20, 22, 7, 22, 22, 50};
    static final int[] hitboxE = {1, 0, 22, 13, 20, 7, 40, 19};
    /**
     * Offsets for kind 21 spawns. Kind 20 subtracts 25 from an entry, so 29, 59 and 89 give 4, 34
     * and 64; kind 30 subtracts 29, giving 0, 30 and 60.
     */
    static final int[] scriptDelays = {29, 59, 29, 59, 89, 59, 89, 59};

    //动画源
    static DeltaDataLoader imageFrames;
    /**
     * Each loader supplies xTrack and yTrack position tables and unitTimersCount, the length of
     * the path. The movement code adds track[fr] - track[0] to a fixed base, so a path is relative
     * to where its unit began. Path kinds 4, 5, 7, 9, 10 and 20 read their loader every frame, so
     * the loader given at spawn must not be null.
     */
    static DeltaDataLoader imageMarching;
    static DeltaDataLoader imageShield;
    static DeltaDataLoader imageFlag;
    static DeltaDataLoader imageWalk;
    static DeltaDataLoader imageWalk2;
    static DeltaDataLoader imageSpawn;
    static DeltaDataLoader imageTower;
    static DeltaDataLoader imageAttack;
    static DeltaDataLoader imageDeath;
    static DeltaDataLoader imageExit;
    static DeltaDataLoader imageCart;
    static DeltaDataLoader imageBanner;

    /**
     * Number of valid script entries. runSpawnScript reads scriptX, scriptY and scriptType up to
     * this count, and scriptPos only ever moves forward through them.
     */
    static int slotTotal;
    static short[] scriptX;
    static short[] scriptY;
    static byte[] scriptType;
    static byte tempByte1;
    static byte tempByte2;
    static int mapWidth;
    static int mapHeight;
    static int mapSeed;

    /**
     * The per-unit arrays below are sized from this value when the class initializes, so changing
     * it later would not resize them. Slot indexes are bytes, which holds while the pool stays
     * under 128 slots.
     */
    static byte maxUnits = 25;  //最大单位数量
    /**
     * Above zero means live. The value is both the unit's remaining time and its hit points.
     * setUnitAnimation sets it to five times the requested duration, and -12222 marks a dead boss
     * slot that must not be reused.
     */
    static int[] unitTimers = new int[maxUnits];   //单位计时器，存活时间
    static byte[] unitKinds = new byte[maxUnits];  //单位种类
    static int[] unitFrameCounts = new int[maxUnits];  //单位帧计数器，用于动画控制
    static DeltaDataLoader[] unitAnims = new DeltaDataLoader[maxUnits];  //单位动画数据，用于存储单位的动画序列DeltaDataLoader
    /**
     * Each kind uses its own states: for example -1 to 4 for kind 28, 0 to 4 for kinds 14, 26 and
     * 27, phases 0 to 5 for kind 20, and a growing counter for kinds 21 and 31.
     */
    static int[] unitStates = new int[maxUnits];  //单位状态标志，用于控制单位的行为状态
    /**
     * For a kind 33 carrier, this holds the item kind from 106 to 110 that the carrier drops when
     * it dies. A kind 109 pickup with sub-kind 0 releases a ring of medals instead of a power-up.
     */
    static byte[] unitSubKinds = new byte[maxUnits];
    static boolean[] unitVisible = new boolean[maxUnits];
    /**
     * Kinds 15 to 18 and kind 28 link a spawned partner here. damageUnit kills the linked unit
     * when its parent dies, and spawnUnit resets the link to -1.
     */
    static byte[] unitChildSlots = new byte[maxUnits];  //单位子单位槽位索引，-1表示无子单位
    /**
     * 8.8 fixed point: a pixel position of 50 is stored as 50 << 8 = 12800, so a movement step of
     * 256 is one pixel.
     */
    static int[] unitWorldX = new int[maxUnits];
    static int[] unitWorldY = new int[maxUnits];
    static int[] unitVelX = new int[maxUnits];  //单位X轴速度，正值向右，负值向左
    static int[] unitVelY = new int[maxUnits];  //单位Y轴速度，正值向下，负值向上
    /**
     * Path-following kinds rebuild their world position each frame as this base plus a track
     * delta, and reset the base to the current position when a path ends, so the next pass
     * continues from where the unit stopped.
     */
    static int[] unitScreenX = new int[maxUnits];   //单位移动的基准X坐标（世界坐标）
    static int[] unitScreenY = new int[maxUnits];   //单位移动的基准Y坐标（世界坐标）
    static int[][] unitHitboxes = new int[maxUnits][];  //单位多矩形碰撞框数据，每4个一组
    /**
     * Index into GameCanvas.parentLinks that damageUnit clears to -1 when this unit dies;
     * setUnitAnimation resets it to -1.
     */
    static byte[] unitParents = new byte[maxUnits];
    /**
     * Single hit box, as offsets from unitX and unitY, that setSpriteFrames sets according to
     * kind. findUnitAt ignores these four values whenever unitHitboxes holds a list of boxes for
     * the slot.
     */
    static int[] hitLeft = new int[maxUnits];
    static int[] hitTop = new int[maxUnits];
    static int[] hitRight = new int[maxUnits];
    static int[] hitBottom = new int[maxUnits];
    static byte[] unitFrames = new byte[maxUnits];  //单位当前动画帧索引
    static int[] unitX = new int[maxUnits];  //单位的屏幕X坐标（相对位置）
    static int[] unitY = new int[maxUnits];  //单位的屏幕Y坐标（相对位置）
    static ImagePair[] unitSprites = new ImagePair[maxUnits];  //单位精灵图像
    static int[] spriteOffsetX = new int[maxUnits];  //精灵图像在精灵表中的X偏移
    static int[] spriteOffsetY = new int[maxUnits];  //精灵图像在精灵表中的Y偏移
    static byte[] unitWidth = new byte[maxUnits];  //单位宽度（像素）
    static byte[] unitHeight = new byte[maxUnits];  //单位高度（像素）
    static byte[] frameStart = new byte[maxUnits];  //动画起始帧索引
    static byte[] frameEnd = new byte[maxUnits];  //动画结束帧索引
    static byte[] frameDelay = new byte[maxUnits];  //动画帧延迟（每隔多少帧切换一帧）

    /**
     * effectRadius is the side length of a bullet's square hit box in pixels. addEffect subtracts
     * half of it to turn a centre point into the top-left corner.
     */
    static int maxEffects = 20;                    // 敌方子弹容量
    static int effectRadius = 4;

    /**
     * 0 marks a free bullet slot and 1 a live one. addEffect takes the first free slot, and hits
     * or leaving the view reset the slot to 0.
     */
    static byte[] effectActive = new byte[maxEffects];
    /**
     * Top-left corner of each bullet in 8.8 world coordinates; shifting right by 8 gives world
     * pixels, and subtracting the camera gives screen pixels.
     */
    static int[] effectWorldX = new int[maxEffects];
    static int[] effectWorldY = new int[maxEffects];
    /**
     * Velocity per frame in 8.8: a value of 256 moves one pixel per frame. updateEffects also adds
     * the stage scroll every frame.
     */
    static int[] effectDX = new int[maxEffects];
    static int[] effectDY = new int[maxEffects];

    /**
     * Starting hit points of the tracked boss, copied from its timer at spawn. damageUnit
     * refreshes bossHp with the current value for kinds 10, 20 and 30.
     */
    static int bossMaxHp = 0;                    //boss初始生命值
    static int bossHp = 0;               //boss当前生命值
    static int targetSlot = -1;   //boss单位槽位
    /**
     * Slots of the bosses' parts: A and B are kind 7 gunners and C and D kind 5 turrets spawned
     * with kind 10, and E and F are kind 9 beams that kind 10 adds and removes. On a boss death,
     * damageUnit sets each of these slots' timers to 0 unless the index is -1.
     */
    static int childUnitA = -1;
    static int childUnitB = -1;
    static int childUnitC = -1;
    static int childUnitD = -1;
    static int childUnitE= -1;
    static int childUnitF = -1;
    static int speedLimit = 5;
    /**
     * Slots of the kind 26 and kind 27 units created by spawnInitialUnits. Kind 28 checks their
     * states before removing its beam, and its death frees both.
     */
    static int portalA;
    static int portalB;
    /**
     * Index of the next unread script entry; runSpawnScript advances it as entries trigger.
     */
    static short scriptPos;
    /**
     * Kind 28's update copies bossDefeated into this each frame, and damageUnit ignores all damage
     * to kind 28 while it is false.
     */
    static boolean shieldOn;
    /**
     * Set once two kills of kind 26 or 27 have been counted. After that, kinds 26 and 27 take
     * their X from the ship instead of the camera, and kind 28 can be damaged.
     */
    static boolean bossDefeated = false;
    static int deathCount = 0;              //26/27类单位的击败次数
    static int activeUnitCount;                  //当前活跃单位数
    /**
     * paintEffects flips animToggle on frames where this is a multiple of 5; that method does not
     * advance the counter itself.
     */
    static int paintTick = 0;                // 绘制帧计数器
    static int animToggle = 0;                   // 0/1交替的子弹动画帧
    static int endingTimer = -1;             // -1 表示未触发，>=0 表示结束演出进度

    // 终结效果的数据备份
    static int endX;
    static int endY;
    static int endSize;
    static int endHeight;
    static int endType;
    static int endFlag;
    static ImagePair endSprite;

    /**
     * Precomputes five spawnOffsets points, clears the hit counters, bullet slots and unit timers,
     * and publishes this object as instance, which damageUnit uses to reach spawnInitialUnits.
     */
    BattleField()
    {
        int i;
        spawnOffsets = new int[6][2];
        for (i = 0; i < 5; i++)
        {
            spawnOffsets[i] = new int[2];
            // The two indexes step through the table in strides of 6. The cosine index is 8
            // entries, a quarter period, ahead of the sine index.
            int sinIndex = GameCanvas.wrapMod(i * 6, sineTable.length, 0);
            int cosIndex = GameCanvas.wrapMod(i * 6 + 8, sineTable.length, 0);
            // Y is negated because screen Y grows downward, so a positive sine places the point
            // above the centre.
            spawnOffsets[i][0] = sineTable[cosIndex] * 5;
            spawnOffsets[i][1] = -sineTable[sinIndex] * 5;
        }
        for (i = 0; i < maxSlots; i++)
        {
            hitCounts[i] = 0;
        }

        instance = this;
        for (i = 0; i < maxEffects; i++)
        {
            effectActive[i] = 0;
        }
        for (byte j = 0; j < maxUnits; j++)
        {
            unitTimers[j] = 0;
        }
    }

    // 子弹按飞行方向在单位边缘反弹
    void deflectBullet(int alienSlot, int bulletSlot)
    {
        // Finds where the bullet crossed the unit's box by following a 45-degree line back from
        // the bullet. The quadrant of its velocity decides which bullet corner is used (the +7
        // terms) and which edges are tested. A crossing inside the top or bottom edge flips the Y
        // velocity; a crossing inside a side edge flips X. For example, moving down-right from
        // (30, 10) toward a box with top 14 spanning x 20 to 50 gives hitUp = 14 - 10 + 30 = 34,
        // so Y flips and the spark appears at x 34.
        GameCanvas canvas = GameCanvas.cachedInstance;
        int leftSpri = unitX[alienSlot];
        int topSpri = unitY[alienSlot];
        int rightSpri = unitX[alienSlot] + unitWidth[alienSlot];
        int bottomSpri = unitY[alienSlot] + unitHeight[alienSlot];
        int bulletLeft = canvas.bulletX[bulletSlot] - GameCanvas.cameraX + 7;
        int bulletTop = canvas.bulletY[bulletSlot] - GameCanvas.cameraY + 7;
        // A velocity with a zero component gives -1, which matches no case, so a bullet moving
        // straight along one axis is not deflected.
        int bulletQuadrant = quadrantOf(canvas.bulletDx[bulletSlot], canvas.bulletDy[bulletSlot]);
        int sparkX = -1;
        int sparkY = -1;
        switch (bulletQuadrant)
        {
            case 0:
                int hitX = canvas.bulletX[bulletSlot] - GameCanvas.cameraX;
                int hitY = canvas.bulletY[bulletSlot] - GameCanvas.cameraY;
                int hitUp = topSpri - hitY + hitX;
                if (hitUp > leftSpri && hitUp < rightSpri)
                {
                    canvas.flipBulletY(bulletSlot);
                    sparkX = hitUp;
                    sparkY = topSpri + GameCanvas.cameraY;
                }
                else
                {
                    int hitLeftDiag = leftSpri - hitX + hitY;
                    if (hitLeftDiag > topSpri && hitLeftDiag < bottomSpri)
                    {
                        canvas.flipBulletX(bulletSlot);
                        sparkX = leftSpri;
                        sparkY = hitLeftDiag + GameCanvas.cameraY;
                    }
                }
                break;
            case 1:
                int hitXb = canvas.bulletX[bulletSlot] - GameCanvas.cameraX + 7;
                int hitYb = canvas.bulletY[bulletSlot] - GameCanvas.cameraY;
                int hitDownRight = -topSpri + hitXb + hitYb;
                if (hitDownRight > leftSpri && hitDownRight < rightSpri)
                {
                    canvas.flipBulletY(bulletSlot);
                    sparkX = hitDownRight;
                    sparkY = topSpri + GameCanvas.cameraY;
                }
                else
                {
                    int hitRightDiag = -rightSpri + hitXb + hitYb;
                    if (hitRightDiag > topSpri && hitRightDiag < bottomSpri)
                    {
                        canvas.flipBulletX(bulletSlot);
                        sparkX = rightSpri;
                        sparkY = hitRightDiag + GameCanvas.cameraY;
                    }
                }
                break;
            case 2:
                int hitXc = canvas.bulletX[bulletSlot] - GameCanvas.cameraX;
                int hitYc = canvas.bulletY[bulletSlot] - GameCanvas.cameraY;
                int hitDown = bottomSpri - hitYc + hitXc;
                if (hitDown > leftSpri && hitDown < rightSpri)
                {
                    canvas.flipBulletY(bulletSlot);
                    sparkX = hitDown;
                    sparkY = topSpri + GameCanvas.cameraY;
                }
                else
                {
                    int hitRightDiag2 = rightSpri - hitXc + hitYc;
                    if (hitRightDiag2 > topSpri && hitRightDiag2 < bottomSpri)
                    {
                        canvas.flipBulletX(bulletSlot);
                        sparkX = rightSpri;
                        sparkY = hitRightDiag2 + GameCanvas.cameraY;
                    }
                }
                break;
            case 3:
                int hitXd = canvas.bulletX[bulletSlot] - GameCanvas.cameraX + 7;
                int hitYd = canvas.bulletY[bulletSlot] - GameCanvas.cameraY;
                int hitUpRight = -bottomSpri + hitXd + hitYd;
                if (hitUpRight > leftSpri && hitUpRight < rightSpri)
                {
                    canvas.flipBulletY(bulletSlot);
                    sparkX = hitUpRight;
                    sparkY = topSpri + GameCanvas.cameraY;
                }
                else
                {
                    int hitLeftDiag2 = -leftSpri + hitXd + hitYd;
                    if (hitLeftDiag2 > topSpri && hitLeftDiag2 < bottomSpri)
                    {
                        canvas.flipBulletX(bulletSlot);
                        sparkX = leftSpri;
                        sparkY = hitLeftDiag2 + GameCanvas.cameraY;
                    }
                }
                break;
        }
        // sparkX stays -1 when no edge crossing fell inside the box, so no spark is made. Because
        // the test is > 0, a crossing exactly at screen x 0 also makes none.
        if (sparkX > 0)
        {
            EffectManager.instance.spawnPreset(47, 4, sparkX, sparkY, 1, 1, (short)0);
        }
    }

    // 配置战斗管理允许检测的目标层
    public static void setTargetFlags(boolean enableNormal, boolean enableSpecial, boolean enablePlayer)
    {
        // These three flags gate every collision test in update, findUnitAt and checkEnemyBullets.
        allowNormalTargets = enableNormal;
        allowSpecialTargets   = enableSpecial;
        allowPlayerTargets = enablePlayer;
    }

    // 敌方子弹与玩家及hook的碰撞检测
    public void checkEnemyBullets()
    {
        // This repeats the check that update makes before calling here, so a direct call obeys the
        // same flag.
        if (!allowNormalTargets)
        {
            return;
        }

        GameCanvas canvas = GameCanvas.cachedInstance;
        int playerScrX = GameCanvas.sequenceState > 1 ? 1 : 0;
        int magnetFlag = 0;
        if (canvas.powerType == 1)
        {
            magnetFlag = -1;
        }

        // Ship box in world pixels, built from ship position plus four offsets read from the
        // canvas. It is compared with bullet positions, which are world pixels after the >> 8
        // shift.
        int shipLeft = canvas.shipX + canvas.fireRateA;
        int shipTop = canvas.shipY + canvas.fireRateB;
        int shipRight = canvas.shipX + canvas.burstInterval;
        int shipBottom = canvas.shipY + canvas.burstCount;
        for (int index = 0; index < maxEffects; index++)
        {
            if (effectActive[index] > 0)
            {
                int blockLeft = effectWorldX[index] >> 8;
                int blockTop = effectWorldY[index] >> 8;
                int blockRight = blockLeft + effectRadius;
                int blockBottom = blockTop + effectRadius;
                // This condition is true when the ship and the bullet are apart. In that case the
                // bullet is tested against the hooks and the loop continues; a bullet that touches
                // the ship falls through to the hit code below.
                if (shipRight < blockLeft || shipBottom < blockTop || shipLeft > blockRight || shipTop > blockBottom)
                {
                    // Hooks are 6-pixel squares at hookX and hookY. The first hook a bullet
                    // touches absorbs it and lowers bombCharge by one. Since bombCharge is also
                    // the loop bound, later bullets in the same pass test one hook fewer.
                    for (int b = 0; b < GameCanvas.bombCharge; b++)
                    {
                        int bombX = canvas.hookX[b];
                        int bombY = canvas.hookY[b];
                        // The >= and <= tests count boxes that only touch at an edge as a hit.
                        if (bombX + 6>= blockLeft && bombY + 6 >= blockTop && bombX <= blockRight && bombY <= blockBottom)
                        {
                            effectActive[index] = 0;
                            if (GameCanvas.bombCharge > 0)
                            {
                                GameCanvas.bombCharge--;
                            }
                            break;
                        }
                    }
                    continue;
                }

                // The bullet is freed before onPlayerHit is called, so it cannot hit the ship
                // again in this pass.
                effectActive[index] = 0;
                canvas.onPlayerHit();
            }
        }
    }

    // 逆序遍历玩家子弹槽位，检测与单位的碰撞
    public void updateAttacks()
    {
        GameCanvas canvas = GameCanvas.cachedInstance;     // 与 GameCanvas 交互的上下文
        // Walks the bullet slots from the highest index down. Each live bullet hits at most one
        // unit: the first, in slot order, that findUnitAt returns.
        for (int i = GameCanvas.bulletCount - 1; i >= 0; i--)
        {
            if (canvas.bulletAlive[i] <= 0)
            {
                continue;
            }
            boolean hitAny = false; // 该子弹本帧是否命中任意战斗目标
            int bulletScreenX = canvas.bulletX[i] - GameCanvas.cameraX;
            int bulletScreenY = canvas.bulletY[i] - GameCanvas.cameraY;
            // The box is bulletLength wide and bulletWidth tall, in screen pixels. Passing true
            // limits results to kinds below 100 and requires allowPlayerTargets.
            int u = findUnitAt(bulletScreenX, bulletScreenY, bulletScreenX + canvas.bulletLength, bulletScreenY + canvas.bulletWidth, true);
            if (u!= -1)
            {
                // Bullet type 7 bounces off kinds 22, 25, 11 and 12. hitAny stays false in this
                // case, so the bounced bullet remains alive.
                if (canvas.bulletType[i] == 7 && (unitKinds[u] == 22 || unitKinds[u] == 25 || unitKinds[u] == 11 || unitKinds[u] == 12)) {
                    deflectBullet(u, i);
                } else if (unitKinds[u] < 100 && unitKinds[u] != 6 && unitKinds[u] != 9 && unitKinds[u] != 16 && unitKinds[u] != 15 && unitKinds[u] != 17 && unitKinds[u] != 18)
                {
                    // Kinds 6, 9, 15, 16, 17 and 18 are skipped, so shots fly through them and
                    // hitAny stays false. Other kinds take 20 damage from type 7 bullets and
                    // shotInterval from all other types.
                    lastHitX = canvas.bulletX[i] - GameCanvas.cameraX;
                    lastHitY = canvas.bulletY[i];
                    if (canvas.bulletType[i] == 7)
                    {
                        this.damageUnit(u, -20, true);
                    }
                    else
                    {
                        this.damageUnit(u, -GameCanvas.shotInterval, true);
                    }
                    // Shooting kind 11 while aimDirection is 1 makes its wave rewind on its next
                    // update.
                    if (unitKinds[u] == 11 && GameCanvas.aimDirection == 1)
                    {
                        dodgeFlag = true;
                    }
                    hitAny = true;
                }
                if (hitAny)
                {
                    canvas.bulletAlive[i] = 0;
                    if (canvas.bulletType[i] == 7)
                    {
                        canvas.removeBulletGroup(i);
                    }
                }
            }
        }
    }

    /**
     * Sorts a velocity into 0 for right-down, 1 for left-down, 2 for left-up or 3 for right-up,
     * with screen Y growing downward. It returns -1 when either component is zero; for example (3,
     * 0) gives -1.
     */
    int quadrantOf(int dx, int dy)
    {
        int res = -1;
        if (dx > 0 && dy > 0)
        {
            res = 0;
        }
        else if(dx < 0 && dy > 0)
        {
            res = 1;
        }
        else if(dx < 0 && dy < 0)
        {
            res = 2;
        }
        else if(dx > 0 && dy < 0)
        {
            res = 3;
        }
        return res;
    }

    // 每帧的碰撞处理：玩家子弹命中单位、玩家碰到单位、敌方子弹命中玩家
    public void update()
    {
        // Shots are handled first, so a unit killed by a shot this frame has a timer at or below
        // zero and no longer counts for ship contact.
        GameCanvas canvas = GameCanvas.cachedInstance;
        if (allowPlayerTargets)
        {
            this.updateAttacks();
        }
        // This box uses shipScreenX and shipScreenY, which are screen pixels like unitX and unitY;
        // checkEnemyBullets uses world shipX and shipY because bullets are kept in world
        // coordinates.
        int leftPoint = canvas.shipScreenX + canvas.fireRateA;
        int topPoint = canvas.shipScreenY + canvas.fireRateB;
        int rightPoint = canvas.shipScreenX + canvas.burstInterval;
        int bottomPoint = canvas.shipScreenY + canvas.burstCount;

        if (allowNormalTargets || allowSpecialTargets)
        {
            // Only the first touching unit found is handled, so when the ship overlaps two units
            // in one frame, only the lower slot reacts.
            int hitSlot = this.findUnitAt(leftPoint, topPoint, rightPoint, bottomPoint, false);
            if (hitSlot != -1)
            {
                // A target of -1 means the ship touched the unit; applyUnitEvent collects pickups
                // only for -1.
                this.applyUnitEvent(hitSlot, -1);
            }

            if (allowNormalTargets)
            {
                this.checkEnemyBullets();
            }
        }
    }

    // 返回第一个与矩形相交且允许检测的单位槽，没有则返回 -1
    public int findUnitAt(int left, int top, int right, int bottom, boolean checkPlayerState)
    {
        // Slots are scanned in ascending order and the first match returns, so the lower slot wins
        // when several overlap.
        for (int i = 0; i < maxUnits; i++)
        {
            boolean overlaps = false;
            if (unitTimers[i] <= 0) continue;
            // A non-null unitHitboxes entry replaces the single box from hitLeft..hitBottom.
            // setUnitAnimation resets it to null, so it has to be assigned after that call.
            boolean useHitbox = unitHitboxes[i] != null;
            if (useHitbox)
            {
                if (collidesWithHitbox(left, top, right, bottom, i, unitHitboxes[i]))
                {
                    overlaps = true;
                }
            }
            else
            {
                int unitLeft = unitX[i] + hitLeft[i];
                int unitTop = unitY[i] + hitTop[i];
                int unitRight = unitX[i] + hitRight[i];
                int unitBottom = unitY[i] + hitBottom[i];
                // Boxes are separated only if one lies fully to one side of the other; boxes that
                // share an edge count as overlapping.
                if (unitRight < left || unitBottom < top || unitLeft > right || unitTop > bottom) continue;
                overlaps = true;
            }
            if (overlaps)
            {
                // With checkPlayerState true, only kinds below 100 count, and only while
                // allowPlayerTargets is set. With false, pickups and other units are each filtered
                // by their own flag. An overlap that fails its filter does not stop the scan.
                if (checkPlayerState)
                {
                    if (unitKinds[i] < 100 && allowPlayerTargets)
                    {
                        return i;
                    }
                }
                else if (unitKinds[i] >= 100 && allowSpecialTargets)
                {
                    return i;
                }
                else if (unitKinds[i] < 100 && allowNormalTargets)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    // 玩家碰到单位：拾取道具，或撞到敌方单位受伤
    public void applyUnitEvent(int slot, int target) {
        // For a pickup (kind 100 or above) touched by the ship, this frees the slot by zeroing its
        // timer, plays a sound and applies the effect for its kind. Kind 105, the sliding warning,
        // cannot be collected. For any other kind, the unit loses 30 timer points and the ship
        // takes a hit.
        GameCanvas canvas = GameCanvas.cachedInstance;
        byte type = this.unitKinds[slot];
        if (type >= 100)//item
        {
            if (target == -1 && type != 105)
            {
                GameCanvas.playSound(3);
                unitTimers[slot] = 0;
                switch (type)
                {
                    default:
                        break;
                    case 106:
                        canvas.startPowerup(1);
                        break;
                    case 108:
                        canvas.startPowerup(2);
                        break;
                    case 109:
                        // Sub-kind 0 turns this pickup into ten medals instead of a power-up; any
                        // other sub-kind falls through to startPowerup(3).
                        if (unitSubKinds[slot] == 0) {
                            for (int i = 0; i < 5; ++i) {
                                // Inner ring of five medals (kind 104) around the ship at 3/8 of
                                // spawnOffsets, for example an offset of 40 becomes 40 * 3 / 8 =
                                // 15. It sits 25 px ahead, or 5 px lower instead when worldIndex
                                // is 2.
                                byte spawned = this.spawnUnit((byte) 104, canvas.shipX + this.spawnOffsets[i][0] * 3 / 8 + 25 * (GameCanvas.worldIndex == 2 ? 0 : 1), canvas.shipY + this.spawnOffsets[i][1] * 3 / 8 + 5 * (GameCanvas.worldIndex == 2 ? 1 : 0));
                                // When the pool is full, spawned is -1 and both calls return
                                // early, so that medal is simply not created.
                                this.setUnitAnimation(spawned, null, 30);
                                this.spawnSpriteFromTable(spawned, 43, 1, 0, 0, 8);
                            }
                            // Outer ring at half of spawnOffsets, for example 40 * 3 / 6 = 20. It
                            // is centred 75 px ahead of the ship, or 50 px below it when
                            // worldIndex is 2.
                            for (int i = 0; i < 5; ++i) {
                                int posX = 0;
                                int posY = 0;
                                if (GameCanvas.worldIndex != 2) {
                                    posX = canvas.shipX + this.spawnOffsets[i][0] * 3 / 6 + 50 + 25;
                                    posY = canvas.shipY + this.spawnOffsets[i][1] * 3 / 6;
                                } else {
                                    posX = canvas.shipX + this.spawnOffsets[i][0] * 3 / 6;
                                    posY = canvas.shipY + this.spawnOffsets[i][1] * 3 / 6 + 50;
                                }

                                byte spawned = this.spawnUnit((byte) 104, posX, posY);
                                this.setUnitAnimation(spawned, null, 30);
                                this.spawnSpriteFromTable(spawned, 43, 1, 0, 0, 8);
                            }

                            break;
                        }

                        canvas.startPowerup(3);
                        break;
                    case 110:
                        canvas.startPowerup(4);
                        break;
                    case 100:
                        GameCanvas.playSound(1);
                        GameCanvas.lives++;
                        // Lives are capped at 9, and the bomb count below is capped the same way.
                        if (GameCanvas.lives > 9)
                        {
                            GameCanvas.lives = 9;
                        }
                        break;
                    case 101:
                        canvas.bombs++;
                        if (GameCanvas.cachedInstance.bombs > 9)
                        {
                            GameCanvas.cachedInstance.bombs = 9;
                        }
                        break;
                    case 102:

                        canvas.setWeaponLevel(-1);
                        break;
                    case 103:

                        GameCanvas.cachedInstance.addBombCharge();
                        break;
                    case 104:
                        GameCanvas.instance.medalCount++;
                        score += 1000;
                        break;
                }
            }
        }
        else
        {
            // Ship contact takes 30 timer points from the unit without a spark. lastHitX and
            // lastHitY are not updated on this path.
            this.damageUnit(slot, -30, false);
            canvas.onPlayerHit();
        }

    }

    //通过精灵表和动画参数生成一个单位
    void spawnSpriteFromTable(int slot, int i, int cols, int startX, int startY, int blockFrames)
    {
        // A spriteTable row gives an image id, sheet x, sheet y, sheet width and height. The width
        // divided by cols gives one frame, so a width of 48 with 3 columns gives 16-pixel frames.
        // startX and startY become the first and last animation frames, and blockFrames becomes
        // the frame delay.
        int pixId = GameCanvas.spriteTable[i][0];
        int offsetX = GameCanvas.spriteTable[i][1];
        int offsetY = GameCanvas.spriteTable[i][2];
        int sheetWidth = GameCanvas.spriteTable[i][3];
        int sheetHeight = GameCanvas.spriteTable[i][4];
        ImagePair pair = GameCanvas.spriteCache[pixId];
        int frameWidth = sheetWidth / cols;  //分割为多个帧
        int frameHeight = sheetHeight ;
        // Rows 9, 25, 40 and 28 tag the pair with a marker image that paintUnit recognises, so it
        // draws whole images with flips or rotations instead of sheet cells; every other row
        // clears the tag. The pair comes from spriteCache by image id, so the tag applies to every
        // unit that uses that id.
        if (i == 9)
        {
            pair.maskImage = GameCanvas.wideShip;
        } else if (i == 25)
        {
            pair.maskImage = GameCanvas.bombA;
        } else if (i == 40)
        {
            pair.maskImage = GameCanvas.bombB;
        } else if (i == 28)
        {
            pair.maskImage = GameCanvas.enemyShip;
        } else {
            pair.maskImage = null;
        }
        this.setSpriteFrames(slot, pair, frameWidth, frameHeight, startX, startY, blockFrames, offsetX, offsetY);
    }

    // 将精灵绑定到单位槽：
// 1. 保存图像、偏移与尺寸
// 2. 记录动画帧区间以及刷新速度
// 3. 按单位种类设置碰撞框
    void setSpriteFrames(int slot, ImagePair sprite, int frameWidth, int frameHeight, int startFrame, int endFrame, int frameSpeed, int pixX, int pixY)
    {
        // A -1 slot comes from a spawnUnit call that found no room; returning here lets callers
        // chain setup calls without checking the slot first.
        if (slot == -1) return;

        unitSprites[slot] = sprite;
        spriteOffsetX[slot] = pixX;
        spriteOffsetY[slot] = pixY;
        // Sizes are stored as bytes, so they must stay below 128 pixels; the widest frames used
        // here are 96.
        unitWidth[slot] = (byte) frameWidth;
        unitHeight[slot] = (byte) frameHeight;
        frameStart[slot] = (byte) startFrame;
        frameEnd[slot] = (byte) endFrame;
        frameDelay[slot] = (byte) frameSpeed;  // 动画帧切换速度
        unitFrames[slot] = (byte) startFrame;
        // Hit boxes are inset by kind. For kind 3, a 20x12 frame gets a box from (6, 5) to (14,
        // 7).
        if (unitKinds[slot] == 3)
        {
            hitLeft[slot] = 6;
            hitTop[slot] = 5;
            hitRight[slot] = unitWidth[slot] - 4 - 2;
            hitBottom[slot] = unitHeight[slot] - 4 - 1;
        }
        else if (unitKinds[slot] == 3)
        {
            hitLeft[slot] = 5;
            hitTop[slot] = 5;
            hitRight[slot] = unitWidth[slot] - 5;
            hitBottom[slot] = unitHeight[slot] - 5;
        }
        else if (unitKinds[slot] == 23)
        {
            hitLeft[slot] = 2;
            hitTop[slot] = 8;
            hitRight[slot] = unitWidth[slot] - 13;
            hitBottom[slot] = unitHeight[slot] - 1;
        }
        else if (unitKinds[slot] == 25)
        {
            hitLeft[slot] = 4;
            hitTop[slot] = 2;
            hitRight[slot] = unitWidth[slot] - 4;
            hitBottom[slot] = unitHeight[slot] - 2;
        }
        else if (unitKinds[slot] == 102)
        {
            hitLeft[slot] = -2;
            hitTop[slot] = -2;
            hitRight[slot] = unitWidth[slot] + 2;
            hitBottom[slot] = unitHeight[slot] + 2;
        }
        else if (unitKinds[slot] == 100 || unitKinds[slot] == 103 || unitKinds[slot] == 101 || unitKinds[slot] == 102 || unitKinds[slot] == 104)
        {
            hitLeft[slot] = -1;
            hitTop[slot] = -1;
            hitRight[slot] = unitWidth[slot] + 1;
            hitBottom[slot] = unitHeight[slot] + 1;
        }
        else
        {
            // Any other kind gets a box inset 1 pixel on every side.
            hitLeft[slot] = 1;
            hitTop[slot] = 1;
            hitRight[slot] = unitWidth[slot] - 1;
            hitBottom[slot] = unitHeight[slot] - 1;
        }

    }

    // 统一为某个槽设置动画数据、生命周期，并处理特殊类型默认值。
    // 供生成脚本、boss 等系统调用。
    void setUnitAnimation(int slot, DeltaDataLoader anim, int duration)
    {
        if (slot == -1)
        {
            return;
        }

        unitAnims[slot] = anim;
        // The timer is five times the duration, so a duration of 300 gives 1500 hit points.
        // Durations such as 99999 make a unit outlast normal damage amounts.
        unitTimers[slot] = duration * 5;
        // This resets the parent link and the multi-box hit data, so a caller that needs
        // unitHitboxes must set it after this call.
        unitParents[slot] = -1;
        unitHitboxes[slot] = null;

        // Kinds 21 and 23 get a timer of 1 whatever duration is passed, so a single point of
        // damage kills them.
        if (unitKinds[slot] == 21 || unitKinds[slot] == 23)
        {
            unitTimers[slot] = 1;
        }
    }

    // 竖向卷轴时把脚本坐标换算为屏幕右侧的起始位置
    void initUnitPosition(int slot)
    {
        // Rebuilds the unit's Y for a vertical stage from the X it was given: for example, a world
        // X of 40 << 8 with cameraY 0 gives a base Y of 112 - 40 = 72. The X set below is
        // provisional, because the next update rewrites unitX from unitWorldX.
        unitScreenY[slot] = GameCanvas.cameraY + 112 - (unitWorldX[slot] >> 8);
        unitWorldY[slot] = unitScreenY[slot] << 8;
        unitY[slot] = (unitWorldY[slot] >> 8) - GameCanvas.cameraY;
        boolean verticalMode = GameCanvas.stageVertical[GameCanvas.stageIndex] == 1;
        // Kind 35 starts at the camera's left edge on vertical stages; every other kind starts 96
        // px to the right of it.
        if (verticalMode && unitKinds[slot] == 35)
        {
            unitScreenX[slot] = GameCanvas.cameraX;
            unitWorldX[slot] = unitScreenX[slot] << 8;
            unitX[slot] = (unitWorldX[slot] >> 8) - 96;
        }
        else
        {
            unitScreenX[slot] = GameCanvas.cameraX + 96;
            unitWorldX[slot] = unitScreenX[slot] << 8;
            unitX[slot] = (unitWorldX[slot] >> 8) - 96;
        }
    }

    // 竖向卷轴时将单位向左平移一个单位宽度
    void shiftUnitBack(int slot)
    {
        // Moves the unit left by its own width in all three coordinate forms. It must run after
        // the sprite is bound, because the width comes from setSpriteFrames.
        unitWorldX[slot] -= unitWidth[slot] << 8;
        unitScreenX[slot] -= unitWidth[slot];
        unitX[slot] -= unitWidth[slot];
    }

    // 从单位槽中寻找第一个空位
    byte findFreeSlot()
    {
        // Returns the first slot with a timer at or below zero, skipping -12222, the marker
        // damageUnit leaves on dead bosses of kinds 10, 20 and 28, so those slots are not reused
        // while the marker stays. Returns -1 when all 25 are taken.
        for (byte i = 0; i < maxUnits; i++)
        {
            if (unitTimers[i] <= 0 && unitTimers[i] != -12222)
            {
                return i;
            }
        }
        return -1;
    }

    // 在空槽中生成指定种类的单位并初始化位置与状态，返回槽索引
    byte spawnUnit(byte kind, int startX, int startY)
    {
        // Sets the kind, position in all three forms, frame count, state, velocity, visibility and
        // child link. The timer, animation, sprite, parent and sub-kind keep whatever the previous
        // occupant left, so setUnitAnimation must follow before the slot becomes live.
        byte slot = findFreeSlot();

        if (slot == -1)
        {
            return -1;
        }

        unitKinds[slot] = kind;
        // For example, startX 50 gives unitWorldX 12800 and, with cameraX 20, a screen unitX of
        // 30.
        unitWorldX[slot] = startX << 8;
        unitWorldY[slot] = startY << 8;
        unitX[slot] = startX - GameCanvas.cameraX;
        unitY[slot] = startY - GameCanvas.cameraY;
        unitScreenX[slot] = startX;
        unitScreenY[slot] = startY;
        unitFrameCounts[slot] = 0;
        unitStates[slot] = 0;
        unitVelX[slot] = 0;
        unitVelY[slot] = 0;
        unitVisible[slot] = true;
        unitChildSlots[slot] = -1;

        return slot;
    }

    void clearAllUnits()
    {
        // Frees every slot, including -12222 markers, drops the sprite references, frees all
        // bullets and clears the boss target.
        for (int i = 0; i < maxUnits; i++)
        {
            unitTimers[i] = 0;  //0计时时无效
            unitSprites[i] = null;
        }
        for (int i = 0; i < maxEffects; i++)
        {
            effectActive[i] = 0;
        }
        targetSlot = -1;
    }

    // 生成boss（尚未进入第二阶段时）及两个传送门单位
    void spawnInitialUnits()
    {
        // Runs when the boss fight starts, after kind 30 dies, and again after the second kill of
        // kind 26 or 27. bossDefeated decides whether a kind 28 boss is created; each call also
        // adds a new pair of kinds 26 and 27 and overwrites portalA and portalB.
        byte unitIndex;
        if (!bossDefeated)
        {
            showWarning = false;
            // First deals 90 damage to every on-screen unit that is not a pickup.
            killWeakUnits(false);
            GameCanvas gameInstance = GameCanvas.instance;
            // Boss X is (level + 1) * 96 + 70 in world pixels, so level 1 gives 262, at Y 10.
            byte bossSlot = spawnUnit((byte) 28, ((GameCanvas.level + 1) * 96) + 70, 10);
            if (bossSlot != -1)
            {
                this.setUnitAnimation(bossSlot, imageBanner, 300);
                this.spawnSpriteFromTable(bossSlot, 35, 1, 0, 0, 0);
                // State -1 is the entry slide that kind 28's update plays before the boss settles.
                unitStates[bossSlot] = -1;
                targetSlot = bossSlot;
                // The starting hit points are read back from the timer just set, 300 * 5 = 1500.
                bossMaxHp = unitTimers[bossSlot];
                bossHp = bossMaxHp;
                selectedSlot = bossSlot;
                waveTimer = 1500;
            }
        }
        // Placed off screen at (-100, -100); their own state 1 moves them into position on the
        // next update.
        unitIndex = spawnUnit((byte) 26, -100, -100);
        if (unitIndex != -1)
        {
            setUnitAnimation(unitIndex, null, 100);
            spawnSpriteFromTable(unitIndex, 36, 2, 0, 0, 0);
            unitStates[unitIndex] = 0;
            // The hit box list is set after setUnitAnimation, which would otherwise reset it to
            // null.
            unitHitboxes[unitIndex] = hitboxC;
            portalA = unitIndex;
        }
        unitIndex = spawnUnit((byte) 27, -100, -100);
        if (unitIndex != -1)
        {
            setUnitAnimation(unitIndex, null, 100);
            spawnSpriteFromTable(unitIndex, 36, 2, 1, 0, 0);
            unitStates[unitIndex] = 0;
            unitHitboxes[unitIndex] = hitboxD;
            portalB = unitIndex;
        }
    }

    // 对单位造成伤害；死亡时加分、掉落道具并处理boss等特殊单位
    void damageUnit(int slot, int amount, boolean showSpark)
    {
        // Adds amount, which is negative for damage, to the slot's timer; a free or dead slot is
        // ignored, so repeated kills of the same slot do nothing.
        if (unitTimers[slot] <= 0)
        {
            return;
        }
        byte kind = unitKinds[slot];
        // Kind 28 ignores damage until shieldOn is set, which its update does once bossDefeated is
        // true.
        if (kind == 28 && !shieldOn)
        {
            return;
        }
        unitTimers[slot] += amount;
        // 死亡的boss类单位保留槽位，不被重新分配
        if (unitTimers[slot] <= 0 && (unitKinds[slot] == 10 || unitKinds[slot] == 20 || unitKinds[slot] == 28))
        {
            // The marker is below zero, so the rest of this call still handles the unit as dead.
            unitTimers[slot] = -12222;
        }
        // The listed kinds take damage silently: no spark, sound, score or drop follows, even when
        // their timer reaches zero.
        if (kind != 3 && kind != 6 && kind != 9 && kind != 11 && kind != 12 && kind != 22 && kind != 25 && kind != 16 && kind != 15
                && kind != 17 && kind != 18)
        {
            if (unitTimers[slot] > 0)
            {
                // The spark is placed 4 px left of the hit point, and moved right by bulletLength
                // for kinds 5, 7 and 14.
                int sparkX = lastHitX - 4;
                if (unitKinds[slot] == 5 || unitKinds[slot] == 7 || unitKinds[slot] == 14)
                {
                    sparkX += GameCanvas.cachedInstance.bulletLength;
                }
                if (showSpark)
                {
                    EffectManager.instance.spawnPreset(51, 4, sparkX, lastHitY, 1, 1, (short) 0);
                }
                GameCanvas.playSound(10);
                if (kind == 10 || kind == 20 || kind == 30)
                {
                    bossHp = unitTimers[slot];
                }
            }
            else
            {
                // Score comes from unitValues indexed by kind: a kind 4 kill adds 15 * 10 = 150.
                score += unitValues[kind] * 10;
                // Kinds 21 and 23 add to the score but not to killCount.
                if (kind != 23 && kind != 21)
                {
                    GameCanvas.killCount++;
                }
                // With powerType 2, the current drop entry is overwritten by slot % 5 + 100, with
                // 100 raised to 101: slot 7 gives 102, and slot 5 gives 100, which becomes 101.
                if (GameCanvas.cachedInstance.powerType == 2)
                {
                    GameCanvas.dropTable[bufferIndex] = (byte) (slot % 5 + 100);
                    if (GameCanvas.dropTable[bufferIndex] == 100)
                    {
                        GameCanvas.dropTable[bufferIndex]++;
                    }
                }
                // A kind 33 carrier drops the item kind stored in its sub-kind and returns here,
                // skipping the drop table, child and parent links and the death effect below.
                if (kind == 33)
                {
                    byte drop = spawnUnit(unitSubKinds[slot], unitWorldX[slot] >> 8, unitWorldY[slot] >> 8);
                    setUnitAnimation(drop, null, 30);
                    switch (unitSubKinds[slot])
                    {
                        case 106:
                            spawnSpriteFromTable(drop, 81, 2, 0, 1, 2);
                            break;
                        case 108:
                            spawnSpriteFromTable(drop, 48, 2, 0, 1, 2);
                            break;
                        case 109:
                            setUnitAnimation(drop, null, 30);
                            spawnSpriteFromTable(drop, 45, 2, 0, 1, 8);
                            break;
                        case 110:
                            setUnitAnimation(drop, null, 30);
                            spawnSpriteFromTable(drop, 82, 2, 0, 1, 2);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Otherwise the current dropTable entry picks the item: 100 a life, 101 a bomb,
                // 102 a weapon upgrade while weaponLevel is below 4, 103 a hook charge while not
                // full, and 104 a medal. Each capped case falls back to a medal, and any other
                // value drops nothing.
                switch (GameCanvas.dropTable[bufferIndex])
                {
                    case 100:
                    {
                        byte drop = spawnUnit((byte) 100, unitWorldX[slot] >> 8, unitWorldY[slot] >> 8);
                        if (drop != -1)
                        {
                            setUnitAnimation(drop, null, 99999);
                            spawnSpriteFromTable(drop, 5, 1, 0, 0, 8);
                        }
                        break;
                    }
                    case 101:
                    {
                        byte drop = spawnUnit((byte) 101, unitWorldX[slot] >> 8, unitWorldY[slot] >> 8);
                        if (drop != -1)
                        {
                            setUnitAnimation(drop, null, 99999);
                            spawnSpriteFromTable(drop, 4, 2, 0, 1, 8);
                        }
                        break;
                    }
                    case 102:
                    {
                        if (GameCanvas.weaponLevel < 4)
                        {
                            byte drop = spawnUnit((byte) 102, unitWorldX[slot] >> 8, unitWorldY[slot] >> 8);
                            if (drop != -1)
                            {
                                setUnitAnimation(drop, null, 99999);
                                spawnSpriteFromTable(drop, 6, 2, 0, 1, 8);
                            }
                            break;
                        }
                        byte drop = spawnUnit((byte) 104, unitWorldX[slot] >> 8, unitWorldY[slot] >> 8);
                        if (drop != -1)
                        {
                            setUnitAnimation(drop, null, 99999);
                            spawnSpriteFromTable(drop, 43, 1, 0, 0, 8);
                        }
                        break;
                    }
                    case 103:
                    {
                        if (GameCanvas.bombCharge < GameCanvas.maxBombCharge)
                        {
                            byte drop = spawnUnit((byte) 103, unitWorldX[slot] >> 8, unitWorldY[slot] >> 8);
                            if (drop != -1)
                            {
                                setUnitAnimation(drop, null, 99999);
                                spawnSpriteFromTable(drop, 79, 2, 0, 1, 8);
                            }
                            break;
                        }
                        byte drop = spawnUnit((byte) 104, unitWorldX[slot] >> 8, unitWorldY[slot] >> 8);
                        if (drop != -1)
                        {
                            setUnitAnimation(drop, null, 99999);
                            spawnSpriteFromTable(drop, 43, 1, 0, 0, 8);
                        }
                        break;
                    }
                    case 104:
                    {
                        byte drop = spawnUnit((byte) 104, unitWorldX[slot] >> 8, unitWorldY[slot] >> 8);
                        if (drop != -1)
                        {
                            setUnitAnimation(drop, null, 99999);
                            spawnSpriteFromTable(drop, 43, 1, 0, 0, 8);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Once the table is exhausted, bufferIndex stays on the last entry.
                bufferIndex++;
                if (bufferIndex >= GameCanvas.dropTable.length)
                {
                    bufferIndex = GameCanvas.dropTable.length - 1;
                }
                // A linked child dies with its parent through a recursive call that deals 9999
                // damage.
                if (unitChildSlots[slot] != -1)
                {
                    damageUnit(unitChildSlots[slot], -9999, false);
                }
                // Clears the canvas link that referred to this unit.
                if (unitParents[slot] != -1)
                {
                    GameCanvas.parentLinks[unitParents[slot]] = -1;
                }
                // Kinds other than 10, 20 and 28 explode with a centred preset and a sound; those
                // three boss kinds go to the ending branch instead.
                if (kind != 10 && kind != 20 && kind != 28)
                {
                    EffectManager.instance.spawnPreset(7, 5, unitX[slot] + (unitWidth[slot] >> 1) - 4, (unitWorldY[slot] >> 8) + (unitHeight[slot] >> 1), 1, 1, (short) 1);
                    GameCanvas.playSound(7);
                    // Kind 30's death starts the next boss stage: bossDelay is set to 100 and
                    // spawnInitialUnits runs, which adds kind 28 unless bossDefeated is already
                    // true.
                    if (kind == 30)
                    {
                        targetSlot = -1;
                        GameCanvas.bossDelay = 100;
                        instance.spawnInitialUnits();
                    }
                    else if (kind != 26 && kind != 27)
                    {
                        // Only the self-destruct path, which first sets hasMoreMoves to false,
                        // fires the ring; a kind 31 that is shot down leaves the flag true and
                        // does not.
                        if (kind == 31 && !hasMoreMoves)
                        {
                            for (int n = 0; n < 8; n++)
                            {
                                // n * 4 steps through the table in eighths, giving eight
                                // directions. The << 6 turns a peak of 9 into 576, 2.25 px per
                                // frame, before addEffect's 5/6 scaling. Each bullet starts four
                                // velocity steps out from the unit's centre.
                                int vx = sineTable[n * 4 + 8 & 0x1f] << 6;
                                int vy = sineTable[n * 4 & 0x1f] << 6;
                                addEffect(unitWorldX[slot] + (unitWidth[slot] << 7) + (vx << 2), unitWorldY[slot] + (unitHeight[slot] << 7) + (vy << 2), vx, vy);
                            }
                            hasMoreMoves = true;
                            return;
                        }
                    }
                    else
                    {
                        // Kinds 26 and 27 are removed at once with a break-up effect. Two such
                        // kills while bossDefeated is false set it, and spawnInitialUnits then
                        // brings back both units without a new kind 28.
                        unitTimers[slot] = 0;
                        unitFrameCounts[slot] = 0;
                        EffectManager.instance.spawnEffect(unitSprites[slot], unitX[slot], unitWorldY[slot] >> 8, unitWidth[slot], unitHeight[slot], spriteOffsetX[slot], spriteOffsetY[slot], 8, 10, 4);
                        if (!bossDefeated)
                        {
                            deathCount++;
                        }
                        if (deathCount == 2)
                        {
                            bossDefeated = true;
                            spawnInitialUnits();
                            deathCount = 0;
                        }
                    }
                }
                else
                {
                    // Boss death: kind 28 also takes both portals down, every tracked part slot is
                    // freed, and the boss target is cleared.
                    if (kind == 28)
                    {
                        if (portalA >= 0)
                        {
                            unitTimers[portalA] = 0;
                        }
                        if (portalB >= 0)
                        {
                            unitTimers[portalB] = 0;
                        }
                    }
                    if (childUnitA != -1)
                    {
                        unitTimers[childUnitA] = 0;
                    }
                    if (childUnitB != -1)
                    {
                        unitTimers[childUnitB] = 0;
                    }
                    if (childUnitC != -1)
                    {
                        unitTimers[childUnitC] = 0;
                    }
                    if (childUnitD != -1)
                    {
                        unitTimers[childUnitD] = 0;
                    }
                    if (childUnitE != -1)
                    {
                        unitTimers[childUnitE] = 0;
                    }
                    if (childUnitF != -1)
                    {
                        unitTimers[childUnitF] = 0;
                    }
                    targetSlot = -1;
                    selectedSlot = -1;
                    // The boss's box and image are copied into the end fields, and endingTimer set
                    // to 0 starts updateEndingScreen's sequence on its next call.
                    endX = unitX[slot];
                    endY = unitWorldY[slot] >> 8;
                    endSize = unitWidth[slot];
                    endHeight = unitHeight[slot];
                    endType = spriteOffsetX[slot];
                    endFlag = spriteOffsetY[slot];
                    endSprite = unitSprites[slot];
                    endingTimer = 0;
                    selectedX = unitX[slot];
                    selectedY = unitY[slot];
                }
            }
        }
    }

    // 对屏幕内的非道具单位造成伤害，instantKill 时直接击杀
    void killWeakUnits(boolean instantKill)
    {
        // A unit counts as on screen if any part of it lies inside the 96x65 view; pickups and
        // dead slots are skipped.
        for (int i = 0; i < maxUnits; i++)
        {
            if (unitTimers[i] <= 0 || unitKinds[i] >= 100 || unitX[i] <= -unitWidth[i] || unitX[i] >= 96 || unitY[i] <= -unitHeight[i] || unitY[i] >= 65)
            {
                continue;
            }
            // 90 damage kills any unit spawned with a duration of 18 or less (18 * 5 = 90);
            // instant mode deals 10000.
            if (!instantKill)
            {
                this.damageUnit(i, -90, false);
            }
            else
            {
                this.damageUnit(i, -10000, false);
            }
        }
    }

    // 多矩形碰撞框检测，数据每4个一组(左,上,右,下)
    boolean collidesWithHitbox(int left, int top, int right, int bottom, int slot, int[] hitboxData)
    {
        // Boxes are tested in order and the first overlap returns true; edges that touch count.
        // Offsets are relative to unitX and unitY, so hitboxC's first box {2, 30, 22, 48} on a
        // unit at (10, 5) covers x 12 to 32 and y 35 to 53.
        int total = hitboxData.length;
        for (int i = 0; i < total; i += 4)
        {
            int hitLeft = unitX[slot] + hitboxData[i];
            int hitTop = unitY[slot] + hitboxData[i + 1];
            int hitRight = unitX[slot] + hitboxData[i + 2];
            int hitBottom = unitY[slot] + hitboxData[i + 3];
            if (hitRight >= left && hitBottom >= top && hitLeft <= right && hitTop <= bottom)
            {
                return true;
            }
        }
        return false;
    }

    // 绘制所有存活且可见的单位，并统计活跃单位数
    void paintUnits(Graphics g)
    {
        // activeUnitCount includes hidden units, because the count is taken before the visibility
        // check.
        activeUnitCount = 0;
        for (int i = 0; i < maxUnits; i++)
        {
            if (unitTimers[i] <= 0)
            {
                continue;
            }
            activeUnitCount++;
            if (!unitVisible[i])
            {
                continue;
            }
            byte kind = unitKinds[i];
            // Units with no sprite are drawn from tiles according to kind: rows of six frame-21
            // tiles 16 px apart for kinds 15, 9 and 16, columns of six frame-41 tiles for kinds 17
            // and 18, and five frame-15 tiles 24 px apart for kind 6.
            if (unitSprites[i] != null)
            {
                paintUnit(i, g);
                // The warning marker is drawn 18 px below the kind 28 unit while showWarning is
                // set.
                if (kind == 28 && showWarning)
                {
                    GameCanvas.drawSpriteFrame(g, 75, unitX[i] - 1, unitY[i] + 18, 0, 1);
                }
            }
            else if (kind == 15)
            {
                for (int n = 0; n < 6; n++)
                {
                    // Tiles run leftward from the unit's right edge. For a 96-wide kind 15 unit,
                    // the first tile sits at unitX + 96 - 9 + 5 - 8 = unitX + 84; kinds 9 and 16
                    // use slightly different constants.
                    GameCanvas.drawSpriteFrame(g, 21, unitX[i] + unitWidth[i] - (n << 4) - 9 + 5 - 8, unitY[i], 0, 1);
                }
            }
            else if (kind == 9)
            {
                for (int n = 0; n < 6; n++)
                {
                    GameCanvas.drawSpriteFrame(g, 21, unitX[i] + unitWidth[i] - (n << 4) - 9 + 4 - 8, unitY[i], 0, 1);
                }
            }
            else if (kind == 16)
            {
                for (int n = 0; n < 6; n++)
                {
                    GameCanvas.drawSpriteFrame(g, 21, unitX[i] + unitWidth[i] - (n << 4) - 9 - 8, unitY[i], 0, 1);
                }
            }
            else if (kind == 17)
            {
                for (int n = 0; n < 6; n++)
                {
                    // Kind 17 stacks its tiles downward from unitY in 16-pixel steps.
                    GameCanvas.drawSpriteFrame(g, 41, unitX[i] + unitWidth[i] - 9 + 5, unitY[i] + (n << 4), 0, 1);
                }
            }
            else if (kind == 18)
            {
                for (int n = 0; n < 6; n++)
                {
                    // Kind 18 uses the same column shifted 32 px up.
                    GameCanvas.drawSpriteFrame(g, 41, unitX[i] + unitWidth[i] - 9 + 5, unitY[i] + (n << 4) - 32, 0, 1);
                }
            }
            else if (kind == 6)
            {
                for (int n = 0; n < 5; n++)
                {
                    // Kind 6's tiles span 5 * 24 = 120 px from unitX.
                    GameCanvas.drawSpriteFrame(g, 15, unitX[i] + 24 * n, unitY[i], 0, 1);
                }
            }
        }
    }

    // 动画前进一帧，超过结束帧时回到起始帧
    void advanceFrame(int slot)
    {
        // Frames wrap inclusively, so with start 0 and end 2 the frame cycles 0, 1, 2, 0.
        if (++unitFrames[slot] > frameEnd[slot])
        {
            unitFrames[slot] = frameStart[slot];
        }
    }

    // 绘制单个单位
    void paintUnit(int slot, Graphics g)
    {
        int frame = unitFrameCounts[slot];

        // The frame advances when the unit's frame count is a multiple of frameDelay: with delay
        // 3, at counts 0, 3, 6 and so on. A delay of 0 holds the frame still. runSpawnScript
        // advances the count, not this method.
        if (frameDelay[slot] != 0 && frame % frameDelay[slot] == 0)
        {
            advanceFrame(slot);
        }

        // Source cell in the sheet: frame index times width plus the sheet offset, so frame 2 of
        // 16-wide cells at offset 104 reads from x 136.
        int srcX = unitFrames[slot] * unitWidth[slot] + spriteOffsetX[slot];
        int srcY = spriteOffsetY[slot];

        // A pair whose base image is blankImage is drawn as the word WARNING, red on frame 0 and
        // white otherwise, centred on unitX.
        if (unitSprites[slot].baseImage == GameCanvas.blankImage)
        {
            if (unitFrames[slot] == 0)
            {
                g.setColor(255, 100, 100);
            }
            else
            {
                g.setColor(255, 255, 255);
            }
            g.setFont(GameCanvas.smallFont);
            g.drawString("WARNING", unitX[slot], unitY[slot], Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Tagged pairs draw the whole marker image through DirectGraphics, with the frame index
        // choosing the flip or rotation. A frame index outside the listed cases draws nothing.
        if (unitSprites[slot].maskImage == GameCanvas.wideShip)
        {
            if (unitFrames[slot] == 0)
            {
                g.drawImage(GameCanvas.wideShip, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP);
            }
            else if (unitFrames[slot] == 1)
            {
                GameCanvas.directGraphics.drawImage(GameCanvas.wideShip, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            }
            return;
        }

        // Six orientations built from two images, by plain drawing, horizontal and vertical flips,
        // and both flips together.
        if (unitSprites[slot].maskImage == GameCanvas.bombA)
        {
            switch (unitFrames[slot])
            {
                case 0:
                    g.drawImage(GameCanvas.bombA, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP);
                    break;
                case 1:
                    g.drawImage(GameCanvas.bombB, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP);
                    break;
                case 2:
                    GameCanvas.directGraphics.drawImage(GameCanvas.bombA, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                    break;
                case 3:
                    GameCanvas.directGraphics.drawImage(GameCanvas.bombA, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
                    break;
                case 4:
                    GameCanvas.directGraphics.drawImage(GameCanvas.bombB, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
                    break;
                case 5:
                    GameCanvas.directGraphics.drawImage(GameCanvas.bombA, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
                    break;
            }
            return;
        }

        if (unitSprites[slot].maskImage == GameCanvas.bombB)
        {
            switch (unitFrames[slot])
            {
                case 0:
                    GameCanvas.directGraphics.drawImage(GameCanvas.bombA, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                    break;
                case 1:
                    GameCanvas.directGraphics.drawImage(GameCanvas.bombB, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                    break;
                case 2:
                    GameCanvas.directGraphics.drawImage(GameCanvas.bombA, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
                    break;
                case 3:
                    GameCanvas.directGraphics.drawImage(GameCanvas.bombA, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
                    break;
                case 4:
                    GameCanvas.directGraphics.drawImage(GameCanvas.bombB, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                    break;
                case 5:
                    GameCanvas.directGraphics.drawImage(GameCanvas.bombA, unitX[slot], unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                    break;
            }
            return;
        }

        // Rotations shift the image by a pixel or two so it stays aligned as it turns.
        if (unitSprites[slot].maskImage == GameCanvas.enemyShip)
        {
            switch (unitFrames[slot])
            {
                case 0:
                    g.drawImage(GameCanvas.enemyShip, unitX[slot], unitY[slot] - 1, Graphics.LEFT | Graphics.TOP);
                    break;
                case 1:
                    GameCanvas.directGraphics.drawImage(GameCanvas.enemyShip, unitX[slot] - 1, unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                    break;
                case 2:
                    GameCanvas.directGraphics.drawImage(GameCanvas.enemyShip, unitX[slot], unitY[slot] - 2, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                    break;
                case 3:
                    GameCanvas.directGraphics.drawImage(GameCanvas.enemyShip, unitX[slot] + 2, unitY[slot], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                    break;
            }
            return;
        }
        // Untagged sprites draw one sheet cell, clipped to the unit's frame size.
        GameCanvas.drawSpriteClipped(g, unitX[slot], unitY[slot], unitWidth[slot], unitHeight[slot], unitSprites[slot], srcX, srcY, -1);
    }

    // 生成一颗敌方子弹，离玩家较近时减速
    static void addEffect(int sx, int sy, int vx, int vy)
    {
        // Speeds are scaled to 5/6, with integer division truncating toward zero, so 768 becomes
        // 640.
        vx = (vx / 6) * 5;
        vy = (vy / 6) * 5;

        // Manhattan distance in world pixels between the bullet centre and the ship; within 40 px
        // the speed drops to a further 3/4, so 640 becomes 480.
        int dist = Math.abs((sx >> 8) - GameCanvas.cachedInstance.shipX) + Math.abs((sy >> 8) - GameCanvas.cachedInstance.shipY);
        if (dist < 40)
        {
            vx = (vx / 4) * 3;
            vy = (vy / 4) * 3;
        }

        // Takes the first free bullet slot; when all 20 are in use, the bullet is not created.
        for (int i = 0; i < maxEffects; i++)
        {
            if (effectActive[i] != 0)
            {
                continue;
            }
            effectActive[i] = 1;
            // sx and sy give the centre; subtracting effectRadius << 7, half the box in 8.8,
            // stores the top-left corner.
            effectWorldX[i] = sx - (effectRadius << 7);
            effectWorldY[i] = sy - (effectRadius << 7);
            effectDX[i] = vx;
            effectDY[i] = vy;
            break;
        }
    }

    // 移动敌方子弹，回收离开屏幕范围的子弹
    static void updateEffects()
    {
        GameCanvas canvas = GameCanvas.cachedInstance;     // 与 GameCanvas 交互的上下文
        int unitSpeedX = GameCanvas.stageScrollX[GameCanvas.stageIndex] << 8;  //背景卷轴顺带也让子弹移动了
        int unitSpeedY = GameCanvas.stageScrollY[GameCanvas.stageIndex] << 8;  //背景卷轴顺带也让子弹移动了
        for (int i = 0; i < maxEffects; i++)
        {
            if (effectActive[i] <= 0)
            {
                continue;
            }
            // Each frame a bullet moves by its own velocity plus the stage scroll.
            effectWorldX[i] += effectDX[i] + unitSpeedX;
            effectWorldY[i] += effectDY[i] + unitSpeedY;
            int left = effectWorldX[i] >> 8;
            int top = effectWorldY[i] >> 8;
            int right = left + effectRadius;
            int bottom = top + effectRadius;
            // Bullets are freed once past the view's left edge, more than 5 px beyond its right
            // edge, or more than 30 px above or below the 65-pixel view.
            if (right < GameCanvas.cameraX || left > 96 + GameCanvas.cameraX + 5 || top < GameCanvas.cameraY - 30 || bottom > 65 + GameCanvas.cameraY + 30)
            {
                effectActive[i] = 0;
            }
        }
    }

    // 绘制敌方子弹
    static void paintEffects(Graphics g)
    {
        // Both animation frames of the bullet sprite alternate every fifth paintTick.
        if (paintTick % 5 == 0)
        {
            animToggle = (animToggle + 1) % 2;
        }
        for (int i = 0; i < maxEffects; i++)
        {
            if (effectActive[i] <= 0)
            {
                continue;
            }
            int x = (effectWorldX[i] >> 8) - GameCanvas.cameraX;
            int y = (effectWorldY[i] >> 8) - GameCanvas.cameraY;
            GameCanvas.drawSpriteFrame(g, 8, x, y, animToggle, 2);
        }
    }

    // 清空所有敌方子弹
    static void clearEffects()
    {
        for (int i = 0; i < maxEffects; i++)
        {
            effectActive[i] = 0;
        }
    }

    // boss击破后的结束演出
    static void updateEndingScreen(Graphics g)
    {
        // Once endingTimer leaves -1, this plays a sequence of about 100 frames: frame 1 clears
        // the bullets, plays a sound and starts the first break-up effect, frame 60 starts a
        // second one, and at 100 the timer returns to -1, firing is disabled and the screen
        // switches to state 3. The sequence pauses while the player is dead.
        if (GameCanvas.cachedInstance.playerDead)
        {
            return;
        }
        if (endingTimer != -1)
        {
            endingTimer++;
            if (endingTimer < 60)
            {
                if (endingTimer == 1)
                {
                    clearEffects();
                    GameCanvas.playSound(7);
                    EffectManager.instance.spawnEffect(endSprite, endX, endY, endSize, endHeight, endType, endFlag, 4, 58, 3);
                }
            }
            else if (endingTimer < 100)
            {
                if (endingTimer == 60)
                {
                    EffectManager.instance.spawnEffect(endSprite, endX, endY, endSize, endHeight, endType, endFlag, 8, 10, 4);
                }
            }
            else
            {
                endingTimer = -1;
                GameCanvas.cachedInstance.canFire = false;
                Screen.setState(3);

            }
        }
    }

    // 按卷轴位置执行关卡脚本生成单位，然后逐个更新存活单位
    public void runSpawnScript()
    {
        // Each frame has two phases: first, every script entry whose trigger coordinate is now
        // inside the view is spawned and set up by kind; then each live slot moves according to
        // its kind, ending in a shared conversion to screen coordinates and an off-screen check.
        GameCanvas canvas = GameCanvas.cachedInstance;     // 与 GameCanvas 交互的上下文
        byte unitIndex;

        GameCanvas gameInstance = GameCanvas.instance;
        byte stageIndexArray = GameCanvas.stageScrollX[GameCanvas.stageIndex];
        byte stageIndexArray2 = GameCanvas.stageScrollY[GameCanvas.stageIndex];
        // Stage scroll in 8.8 fixed point: one pixel per frame becomes 256.
        int unitSpeedX = stageIndexArray << 8;
        int unitSpeedY = stageIndexArray2 << 8;
        boolean useVertical = GameCanvas.stageVertical[GameCanvas.stageIndex] == 1;
        int viewportRight = GameCanvas.cameraX + 96;
        int viewportBottom = GameCanvas.cameraY + 65;
        int currentStage = GameCanvas.stageIndex;

        // A pending boss on the final stage appears before any script entries: weak units take 90
        // damage, and kind 30 enters 20 px inside the right edge with 30 * 5 = 150 hit points.
        if (currentStage == GameCanvas.finalStage && bossSpawnPending)
        {
            // BOSS开场生成
            bossSpawnPending = false;
            killWeakUnits(false);
            byte bossUnit = spawnUnit((byte) 30, viewportRight - 20, 20);
            if (bossUnit != -1)
            {
                setUnitAnimation(bossUnit, null, 30);
                spawnSpriteFromTable(bossUnit, 50, 2, 0, 0, 0);
                targetSlot = bossUnit;
                bossMaxHp = unitTimers[bossUnit];
                bossHp = bossMaxHp;
            }
        }

        // Entries must be sorted by trigger coordinate, because the loop stops at the first one
        // the view has not reached. Horizontal stages compare the view's right edge with scriptX,
        // and vertical stages compare its bottom edge.
        while (scriptPos < slotTotal)
        {
            int triggerPos;

            if (!useVertical)
            {
                triggerPos = viewportRight >= scriptX[scriptPos] ? 1 : 0;
            }
            else
            {
                triggerPos = viewportBottom >= scriptX[scriptPos] ? 1 : 0;
            }
            if (triggerPos == 0)
            {
                break;
            }
            int spawnX = scriptX[scriptPos];
            int spawnY = scriptY[scriptPos];
            byte unitTypeA = scriptType[scriptPos];
            byte unitType = scriptType[scriptPos];

            scriptPos++;
            // Vertical stages swap the script coordinates and mirror X around 112: the entry (200,
            // 30) spawns at x 82, y 200.
            if (useVertical)
            {
                int tmp = spawnY;
                spawnY = spawnX;
                spawnX = 112 - tmp;
            }

            // 生成玩法区边缘的提示单位
            if (unitTypeA == 35)
            {
                // On horizontal stages kind 35 ignores the script X and starts 10 px left of the
                // camera.
                if (!useVertical)
                {
                    unitIndex = spawnUnit(unitType, GameCanvas.cameraX - 10, spawnY);
                }
                else
                {
                    unitIndex = spawnUnit(unitType, spawnX - 10, spawnY);
                }
            }
            else if (unitType == 106 || unitType == 107 || unitType == 108 || unitType == 109 || unitType == 110)//跟道具相关
            {
                // Script item kinds 106 to 110 spawn a kind 33 carrier that stores the item kind
                // in unitSubKinds; unitType becomes 33 so the carrier's setup case runs below.
                unitIndex = spawnUnit((byte) 33, spawnX, spawnY);
                if (unitIndex != -1)
                {
                    unitSubKinds[unitIndex] = unitType;
                }
                unitType = 33;
            }
            else if (unitType == 8)
            {
                // Script kind 8 spawns a kind 103 unit but runs case 8's setup, which binds the
                // same sprite row 79 as case 103.
                unitIndex = spawnUnit((byte) 103, spawnX, spawnY);
            }
            else
            {
                unitIndex = spawnUnit(unitType, spawnX, spawnY);
            }

            // When the pool is full the entry is skipped, except kind 34, the stage-end marker,
            // which still runs without a slot.
            if (unitIndex == -1 && unitType != 34)
            {
                continue;
            }
            switch (unitType)
            {
                case 0:
                    setUnitAnimation(unitIndex, null, 1);
                    spawnSpriteFromTable(unitIndex, 9, 2, 1, 1, 0);
                    if (useVertical)
                    {
                        initUnitPosition(unitIndex);
                    }
                    break;
                case 1:
                    setUnitAnimation(unitIndex, null, 1);
                    spawnSpriteFromTable(unitIndex, 10, 3, 0, 2, 3);
                    // Velocities here are whole pixels per frame; kinds 1 to 3 add them to the
                    // scroll every frame.
                    unitVelX[unitIndex] = -3;
                    break;
                case 2:
                    setUnitAnimation(unitIndex, null, 3);
                    spawnSpriteFromTable(unitIndex, 11, 1, 0, 0, 3);
                    unitVelX[unitIndex] = -2;
                    break;
                case 3:
                    setUnitAnimation(unitIndex, null, 99999);
                    spawnSpriteFromTable(unitIndex, 12, 1, 0, 0, 0);
                    unitVelX[unitIndex] = -2;
                    break;
                case 4:
                    if (!useVertical)
                    {
                        setUnitAnimation(unitIndex, imageFrames, 1);
                        spawnSpriteFromTable(unitIndex, 9, 2, 1, 1, 0);
                    }
                    else
                    {
                        setUnitAnimation(unitIndex, imageCart, 5);
                        spawnSpriteFromTable(unitIndex, 9, 2, 1, 1, 0);
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 5:
                    setUnitAnimation(unitIndex, imageMarching, 20);
                    spawnSpriteFromTable(unitIndex, 13, 1, 0, 0, 0);
                    if (useVertical)
                    {
                        initUnitPosition(unitIndex);
                    }
                    break;
                case 6:
                    setUnitAnimation(unitIndex, null, 99999);
                    // Kind 6 has no image: a 96x20 box that paintUnits draws from tiles.
                    setSpriteFrames(unitIndex, null, 96, 20, 0, 0, 0, 0, 0);
                    if (useVertical)
                    {
                        initUnitPosition(unitIndex);
                    }
                    break;
                case 7:
                    setUnitAnimation(unitIndex, imageShield, 20);
                    spawnSpriteFromTable(unitIndex, 16, 2, 0, 1, 2);
                    if (useVertical)
                    {
                        initUnitPosition(unitIndex);
                    }
                    break;
                case 8:
                    setUnitAnimation(unitIndex, null, 99999);
                    spawnSpriteFromTable(unitIndex, 79, 2, 0, 1, 8);
                    if (useVertical)
                    {
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 10:
                    // On the last two stages kind 10 gets 200 * 5 = 1000 hit points instead of 150
                    // * 5 = 750, and waveTimer matches the value.
                    if (currentStage == GameCanvas.finalStage || currentStage == GameCanvas.finalStage - 1)
                    {
                        setUnitAnimation(unitIndex, imageWalk, 200);
                        waveTimer = 1000;
                    }
                    else
                    {
                        setUnitAnimation(unitIndex, imageWalk, 150);
                        waveTimer = 750;
                    }
                    spawnSpriteFromTable(unitIndex, 20, 1, 0, 0, 0);
                    unitHitboxes[unitIndex] = hitboxA;
                    selectedSlot = unitIndex;
                    targetSlot = unitIndex;
                    bossMaxHp = unitTimers[unitIndex];
                    bossHp = bossMaxHp;
                    // Four hidden parts come with kind 10: two kind 7 gunners 36 px apart
                    // vertically and two kind 5 turrets 20 px apart, all using bossSprite cells.
                    // They are not drawn, but they still collide and fire. setUnitAnimation and
                    // setSpriteFrames return early when a spawn gave -1.
                    childUnitA = spawnUnit((byte) 7, spawnX + 3, spawnY + 5);
                    setUnitAnimation(childUnitA, imageWalk, 99999);
                    setSpriteFrames(childUnitA, GameCanvas.bossSprite, 16, 14, 0, 1, 2, 144, 67);
                    if (childUnitA != -1)
                    {
                        unitVisible[childUnitA] = false;
                    }
                    childUnitB = spawnUnit((byte) 7, spawnX + 3, spawnY + 41);
                    setUnitAnimation(childUnitB, imageWalk, 99999);
                    setSpriteFrames(childUnitB, GameCanvas.bossSprite, 16, 14, 0, 1, 2, 144, 67);
                    if (childUnitB != -1)
                    {
                        unitVisible[childUnitB] = false;
                    }
                    childUnitC = spawnUnit((byte) 5, spawnX + 34, spawnY + 22 - 10);
                    setUnitAnimation(childUnitC, imageWalk, 99999);
                    setSpriteFrames(childUnitC, GameCanvas.bossSprite, 16, 20, 0, 0, 0, 104, 29);
                    if (childUnitC != -1)
                    {
                        unitVisible[childUnitC] = false;
                    }
                    childUnitD = spawnUnit((byte) 5, spawnX + 34, spawnY + 22 + 10);
                    setUnitAnimation(childUnitD, imageWalk, 99999);
                    setSpriteFrames(childUnitD, GameCanvas.bossSprite, 16, 20, 0, 0, 0, 104, 29);
                    if (childUnitD != -1)
                    {
                        unitVisible[childUnitD] = false;
                    }
                    break;
                case 11:
                {
                    if (!useVertical)
                    {
                        setUnitAnimation(unitIndex, null, 999999);
                        spawnSpriteFromTable(unitIndex, 24, 1, 0, 0, 0);
                        // Kind 11 and the kind 12 placed 85 px away form a pair. State 1 here
                        // gives kind 11 its normal wave amplitude and lets kind 12 move; a kind 12
                        // created from its own script entry stays in state 0 and does not move.
                        unitStates[unitIndex] = 1;
                        byte spikeDown = spawnUnit((byte) 12, spawnX, spawnY + 85);
                        if (spikeDown != -1)
                        {
                            setUnitAnimation(spikeDown, null, 999999);
                            spawnSpriteFromTable(spikeDown, 24, 1, 0, 0, 0);
                            unitStates[spikeDown] = 1;

                        }

                    }
                    else
                    {
                        setUnitAnimation(unitIndex, null, 999999);
                        spawnSpriteFromTable(unitIndex, 71, 1, 0, 0, 0);
                        shiftUnitBack(unitIndex);
                        unitStates[unitIndex] = 1;
                        byte spikeDown = spawnUnit((byte) 12, spawnX - 85, spawnY);
                        if (spikeDown != -1)
                        {
                            setUnitAnimation(spikeDown, null, 999999);
                            spawnSpriteFromTable(spikeDown, 71, 1, 0, 0, 0);
                            shiftUnitBack(spikeDown);
                            unitStates[spikeDown] = 1;
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (!useVertical)
                    {
                        setUnitAnimation(unitIndex, null, 999999);
                        spawnSpriteFromTable(unitIndex, 24, 1, 0, 0, 0);
                        int g = -85;
                        byte spikeUp = spawnUnit((byte) 11, spawnX, spawnY + g);
                        if (spikeUp != -1)
                        {
                            setUnitAnimation(spikeUp, null, 999999);
                            spawnSpriteFromTable(spikeUp, 24, 1, 0, 0, 0);
                        }

                    }
                    else
                    {
                        setUnitAnimation(unitIndex, null, 999999);
                        spawnSpriteFromTable(unitIndex, 71, 1, 0, 0, 0);
                        shiftUnitBack(unitIndex);
                        byte spikeUp = spawnUnit((byte) 11, spawnX + 85, spawnY);
                        if (spikeUp != -1)
                        {
                            setUnitAnimation(spikeUp, null, 999999);
                            spawnSpriteFromTable(spikeUp, 71, 1, 0, 0, 0);
                            shiftUnitBack(spikeUp);
                        }
                    }
                    break;
                }
                case 13:
                    setUnitAnimation(unitIndex, null, 2);
                    if (!useVertical)
                    {
                        // State 0 when spawned above y 40, otherwise 1; the update uses frames 3
                        // to 5 for state 0 and frames 0 to 2 for state 1.
                        unitStates[unitIndex] = unitScreenY[unitIndex] < 40 ? 0 : 1;
                        spawnSpriteFromTable(unitIndex, 25, 6, 0, 0, 0);
                        break;
                    }
                    spawnSpriteFromTable(unitIndex, 40, 6, 0, 0, 0);
                    shiftUnitBack(unitIndex);
                    // On vertical stages the same choice uses X: state 0 when the base X is right
                    // of 56.
                    unitStates[unitIndex] = unitScreenX[unitIndex] > 56 ? 0 : 1;
                    break;
                case 14:
                    setUnitAnimation(unitIndex, null, 25);
                    spawnSpriteFromTable(unitIndex, 34, 3, 0, 1, 4);
                    // Kind 14 starts 4 px down and right of its script point and moves diagonally
                    // up-left at 3 px per frame.
                    unitScreenX[unitIndex] += 4;
                    unitScreenY[unitIndex] += 4;
                    unitVelX[unitIndex] = -3;
                    unitVelY[unitIndex] = -3;
                    if (useVertical)
                    {
                        initUnitPosition(unitIndex);
                    }
                    break;
                case 15:
                    setUnitAnimation(unitIndex, null, 500);
                    spawnSpriteFromTable(unitIndex, 28, 4, 2, 0, 0);
                    if (useVertical)
                    {
                        initUnitPosition(unitIndex);
                    }
                    // The base X is moved after initUnitPosition, so the 4-pixel shift applies in
                    // both layouts; unitWorldX is updated to match.
                    unitScreenX[unitIndex] += 4;
                    unitWorldX[unitIndex] = unitScreenX[unitIndex] << 8;
                    break;
                case 16:
                    setUnitAnimation(unitIndex, null, 500);
                    spawnSpriteFromTable(unitIndex, 28, 4, 0, 0, 0);
                    if (useVertical)
                    {
                        initUnitPosition(unitIndex);
                    }
                    // Kind 16 moves left by a full view width plus its own width plus 4, so it
                    // starts just past the left edge.
                    unitScreenX[unitIndex] -= 96 + unitWidth[unitIndex] + 4;
                    unitWorldX[unitIndex] = unitScreenX[unitIndex] << 8;
                    break;
                case 17:
                    setUnitAnimation(unitIndex, null, 500);
                    spawnSpriteFromTable(unitIndex, 28, 4, 1, 0, 0);
                    // Kinds 17 and 18 are vertical bars fixed at view columns 17 and 62, starting
                    // just above the view and just below it.
                    unitScreenX[unitIndex] = GameCanvas.cameraX + 17;
                    unitScreenY[unitIndex] = -unitHeight[unitIndex] + 4;
                    unitWorldX[unitIndex] = unitScreenX[unitIndex] << 8;
                    unitWorldY[unitIndex] = unitScreenY[unitIndex] << 8;
                    break;
                case 18:
                    setUnitAnimation(unitIndex, null, 500);
                    spawnSpriteFromTable(unitIndex, 28, 4, 3, 0, 0);
                    unitScreenX[unitIndex] = GameCanvas.cameraX + 62;
                    unitScreenY[unitIndex] = 65 + unitHeight[unitIndex] - 6;
                    unitWorldX[unitIndex] = unitScreenX[unitIndex] << 8;
                    unitWorldY[unitIndex] = unitScreenY[unitIndex] << 8;
                    break;
                case 19:
                    // Kind 19 has 12 * 5 = 60 hit points; its update removes it after 160 frames
                    // even if it survives.
                    setUnitAnimation(unitIndex, null, 12);
                    spawnSpriteFromTable(unitIndex, 23, 4, 0, 3, 2);
                    break;
                case 20:
                    setUnitAnimation(unitIndex, imageSpawn, 200);
                    spawnSpriteFromTable(unitIndex, 29, 1, 0, 0, 0);
                    // Kind 20 gets 200 * 5 = 1000 hit points, equal to waveTimer, and uses the
                    // four-box hitboxB.
                    unitHitboxes[unitIndex] = hitboxB;
                    selectedSlot = unitIndex;
                    waveTimer = 1000;
                    targetSlot = unitIndex;
                    bossMaxHp = unitTimers[unitIndex];
                    bossHp = bossMaxHp;
                    break;
                case 21:
                    unitStates[unitIndex] = 0;
                    setUnitAnimation(unitIndex, null, 1);
                    spawnSpriteFromTable(unitIndex, 27, 4, 0, 1, 2);
                    if (useVertical)
                    {
                        initUnitPosition(unitIndex);
                    }
                    break;
                case 22:
                    setUnitAnimation(unitIndex, null, 99999);
                    spawnSpriteFromTable(unitIndex, 22, 1, 0, 0, 0);
                    if (useVertical)
                    {
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 23:
                    setUnitAnimation(unitIndex, null, 1);
                    spawnSpriteFromTable(unitIndex, 27, 4, 2, 3, 2);
                    break;
                case 25:
                    setUnitAnimation(unitIndex, null, 99999);
                    spawnSpriteFromTable(unitIndex, 37, 1, 0, 0, 0);
                    if (useVertical)
                    {
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 31:
                    setUnitAnimation(unitIndex, null, 5);
                    spawnSpriteFromTable(unitIndex, 30, 1, 0, 0, 0);
                    if (useVertical)
                    {
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 32:
                    setUnitAnimation(unitIndex, null, 99999);
                    spawnSpriteFromTable(unitIndex, 31, 1, 0, 0, 0);
                    unitHitboxes[unitIndex] = hitboxE;
                    if (useVertical)
                    {
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 33://道具
                    setUnitAnimation(unitIndex, null, 3);
                    spawnSpriteFromTable(unitIndex, 65, 1, 0, 0, 0);
                    if (useVertical)
                    {
                        this.initUnitPosition(unitIndex);
                    }
                    break;
                case 34://终结脚本
                    // Kind 34 ends the stage. On the final stage it sets level from the view
                    // position, viewportRight / 200 + 1, so 450 gives 3, and sets stageEnded.
                    // Otherwise it stops firing, switches to screen state 3 and returns before any
                    // unit moves this frame.
                    if (unitIndex != -1)
                    {
                        unitTimers[unitIndex] = 0;
                    }
                    if (currentStage == GameCanvas.finalStage)
                    {
                        GameCanvas.level  = viewportRight / 200 + 1;
                        GameCanvas.stageEnded = true;
                    }
                    else
                    {
                        GameCanvas.cachedInstance.canFire = false;
                        Screen.setState(3);
                        return;
                    }
                    break;
                case 35:
                    setUnitAnimation(unitIndex, null, 1);
                    spawnSpriteFromTable(unitIndex, 9, 2, 0, 0, 0);
                    if (useVertical)
                    {
                        this.initUnitPosition(unitIndex);
                    }
                    break;
                case 100:
                    setUnitAnimation(unitIndex, null, 99999);
                    spawnSpriteFromTable(unitIndex, 5, 1, 0, 0, 0);
                    if (useVertical)
                    {
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 101:
                    setUnitAnimation(unitIndex, null, 99999);
                    spawnSpriteFromTable(unitIndex, 4, 2, 0, 1, 8);
                    if (useVertical)
                    {
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 102:
                    setUnitAnimation(unitIndex, null, 99999);
                    spawnSpriteFromTable(unitIndex, 6, 2, 0, 1, 8);
                    if (useVertical)
                    {
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 103:
                    setUnitAnimation(unitIndex, null, 99999);
                    spawnSpriteFromTable(unitIndex, 79, 2, 0, 1, 8);
                    if (useVertical)
                    {
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 104:
                    setUnitAnimation(unitIndex, null, 99999);
                    spawnSpriteFromTable(unitIndex, 43, 1, 0, 0, 8);
                    if (useVertical)
                    {
                        shiftUnitBack(unitIndex);
                    }
                    break;
                case 105:
                    // Kind 105 is the sliding WARNING banner with a 2x1 frame; its own update
                    // removes it after 100 frames.
                    setUnitAnimation(unitIndex, null, 999999);
                    setSpriteFrames(unitIndex, GameCanvas.warningSprite, 2, 1, 0, 1, 3, 0, 0);
                    GameCanvas.playSound(8);
                    pendingEffectSlot = unitIndex;
                    break;
            }
        }

        int k = 0;
        for (; k < maxUnits; k++)
        {
            if (unitTimers[k] <= 0)//快速略过未使用的槽
            {
                continue;
            }

            // fr is the count before this frame's increment, so a newly spawned unit sees 0 on its
            // first update.
            int fr = unitFrameCounts[k];
            unitFrameCounts[k]++;
            switch (unitKinds[k])
            {
                case 0:
                    if (!useVertical)
                    {
                        // Kind 0 drifts 3 px left per frame (768 / 256) plus the scroll.
                        unitWorldX[k] += -768 + unitSpeedX;
                        unitWorldY[k] = unitScreenY[k] + sineTable[fr & 0x1f] / 2 << 8 + unitSpeedY * (fr + 1);
                    }
                    else
                    {
                        unitWorldY[k] = unitScreenY[k] + sineTable[fr & 0x1f] / 2 << 8;
                        unitWorldX[k] -= 512;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    // The addition binds before the shift, so velocity and scroll are summed in
                    // pixels and then converted: velocity -3 with scroll 1 moves 2 px left, -512
                    // in 8.8.
                    unitWorldX[k] += unitVelX[k] + stageIndexArray << 8;
                    break;
                case 4:
                case 5:
                case 7:
                case 10:
                    // Kinds 4, 5, 7 and 10 follow their DeltaDataLoader path. Before the shared
                    // path code below, kind 10 also manages its beams, and kinds 5 and 7 fire
                    // their patterns.
                    if (unitKinds[k] == 10)
                    {
                        // In kind 10's beam phase (state % 3 == 1, when its path is imageWalk2),
                        // two kind 9 beams appear at frame 10, 99 px to its left, and are removed
                        // 10 frames before the path ends.
                        if (unitStates[k] % 3 == 1)
                        {
                            if (fr == 10)
                            {
                                childUnitE = spawnUnit((byte) 9, unitScreenX[k] - 99, unitScreenY[k] + 12 - 4);
                                setUnitAnimation(childUnitE, imageWalk2, 999999);
                                setSpriteFrames(childUnitE, null, 96, 8, 0, 0, 0, 0, 26);
                                // The beams copy the boss's frame count, so their own paths run in
                                // step with it.
                                unitFrameCounts[childUnitE] = fr;
                                childUnitF = spawnUnit((byte) 9, unitScreenX[k] - 99, unitScreenY[k] + 38);
                                setUnitAnimation(childUnitF, imageWalk2, 999999);
                                setSpriteFrames(childUnitF, null, 96, 8, 0, 0, 0, 0, 26);
                                unitFrameCounts[childUnitF] = fr;
                            }
                            if (fr == unitAnims[k].unitTimersCount - 10)
                            {
                                if (childUnitE != -1)
                                {
                                    unitTimers[childUnitE] = 0;
                                    childUnitE = -1;
                                }
                                if (childUnitF != -1)
                                {
                                    unitTimers[childUnitF] = 0;
                                    childUnitF = -1;
                                }
                            }
                        }
                    }
                    else if (unitKinds[k] != 4)
                    {
                        if (unitKinds[k] == 5)
                        {
                            // Kind 5 units that are not boss parts fire a leftward three-way
                            // spread every 25 frames, at fr 1, 26, 51 and so on. The part turrets
                            // fire every 9 frames, and only while their own state % 3 is 2.
                            if (k != childUnitC && k != childUnitD)
                            {
                                if (fr % 25 == 1)
                                {
                                    int x = unitWorldX[k] + (unitWidth[k] << 7);
                                    int y = unitWorldY[k] + (unitHeight[k] << 7);
                                    // Each shot moves 2 px left, with a vertical speed of 0, -1 or
                                    // +1 px, so the fan opens leftward.
                                    addEffect(x, y, -2 * 256, 0);
                                    addEffect(x, y, -2 * 256, -256);
                                    addEffect(x, y, -2 * 256, 256);
                                }
                            }
                            else if (fr % 9 == 2 && unitStates[k] % 3 == 2)
                            {
                                int x = unitWorldX[k] + (unitWidth[k] << 7);
                                int y = unitWorldY[k] + (unitHeight[k] + sineTable[fr & 0x1f] << 7);
                                addEffect(x, y, -2 * 256, 0);
                                addEffect(x, y, -2 * 256, -256);
                                addEffect(x, y, -2 * 256, 256);
                            }
                        }
                        else if (unitKinds[k] == 7)
                        {
                            if (k != childUnitA && k != childUnitB)
                            {
                                // Kind 7 units that are not boss parts fire every 8 frames from
                                // frame 21 until 10 frames before the path ends: three bullets
                                // whose table indexes move with fr / 4, so the spread turns over
                                // time.
                                if ((fr & 7) == 0 && fr > 20 && fr < unitAnims[k].unitTimersCount - 10)
                                {
                                    int m = fr / 4;
                                    int n = 64;
                                    int p = sineTable[m + 8 & 31] * n;
                                    int q = sineTable[m + 19 & 31] * n;
                                    int r = sineTable[m + 30 & 31] * n;
                                    int unitWidthS = sineTable[m & 31] * n;
                                    int unitHeightS = sineTable[m + 8 & 31] * n;
                                    int xx = sineTable[m + 19 & 31] * n;
                                    int x = unitWorldX[k] + (unitWidth[k] << 7);
                                    int y = unitWorldY[k] + (unitHeight[k] << 7);
                                    addEffect(x + (p << 1), y + (unitWidthS << 1), p, unitWidthS);
                                    addEffect(x + (q << 1), y + (unitHeightS << 1), q, unitHeightS);
                                    addEffect(x + (r << 1), y + (xx << 1), r, xx);
                                }
                            }
                            else if ((fr & 7) == 0 && fr > 20 && fr < unitAnims[k].unitTimersCount - 10 && unitStates[k] % 3 == 0)
                            {
                                // Gunner parts sweep an index between 3 and 8 that changes every 5
                                // frames and reverses on every other block of five; for fr 40, p
                                // is 8, p / 5 is 1 (odd), so pos3 = 3 + 5 - 3 = 5. Part B mirrors
                                // the index as 32 - pos3.
                                int m = 3;
                                int n = 5;
                                int p = fr / 5;
                                int pos3 = m + p % n;
                                if (p / n % 2 == 1)
                                {
                                    pos3 = m + n - p % n;
                                }
                                if (k == childUnitB)
                                {
                                    pos3 = 32 - pos3;
                                }

                                // A peak table value of 9 gives 810, about 3.2 px per frame before
                                // addEffect scales it.
                                int multiplier = 90;
                                int dx1 = sineTable[pos3 + 8 & 31] * multiplier;
                                int dx2 = sineTable[pos3 + 19 & 31] * multiplier;
                                int dx3 = sineTable[pos3 + 29 & 31] * multiplier;
                                int dy1 = sineTable[pos3 & 31] * multiplier;
                                int dy2 = sineTable[pos3 + 11 & 31] * multiplier;
                                int dy3 = sineTable[pos3 + 21 & 31] * multiplier;
                                int x = unitWorldX[k] + (unitWidth[k] << 7);
                                int y = unitWorldY[k] + (unitHeight[k] << 7);

                                if (k == childUnitA)
                                {
                                    addEffect(x, y, dx2, dy2);
                                    addEffect(x, y, dx1, dy1);
                                }
                                else
                                {
                                    addEffect(x, y, dx3, dy3);
                                    addEffect(x, y, dx1, dy1);
                                }
                            }
                        }
                    }
                    // While fr is inside the path, position = base + (track[fr] - track[0]) +
                    // scroll * (fr + 1), then shifted left by 8. The scroll term grows with fr
                    // because the base stays fixed from the start of the path.
                    if (fr < unitAnims[k].unitTimersCount)
                    {
                        int xx;
                        // Only the free kind 7 branch uses xx, scaling its X path by xx / 5:
                        // worlds 0 and 1 use 3/5, worlds 2 and 3 use 4/5, later worlds the full
                        // path. A 50-px track change becomes 30 px in world 1.
                        if (GameCanvas.worldIndex <= 1)
                        {
                            xx = 3;
                        }
                        else if (GameCanvas.worldIndex <= 3)
                        {
                            xx = 4;
                        }
                        else
                        {
                            xx = 5;
                        }
                        if (unitKinds[k] == 7 && k != childUnitA && k != childUnitB)
                        {
                            unitWorldX[k] = unitScreenX[k] + (unitAnims[k].xTrack[fr] - unitAnims[k].xTrack[0]) * xx / 5 + stageIndexArray * (fr + 1);
                            unitWorldX[k] = unitWorldX[k] << 8;
                            if (fr < unitAnims[k].unitTimersCount - 10)
                            {
                                unitWorldY[k] = unitScreenY[k] + unitAnims[k].yTrack[fr] - unitAnims[k].yTrack[0] + stageIndexArray2 * (fr + 1);
                                unitWorldY[k] = unitWorldY[k] << 8;
                            }
                            else
                            {
                                // In the last 10 frames of the path, the Y change is doubled.
                                unitWorldY[k] = unitScreenY[k] + (unitAnims[k].yTrack[fr] - unitAnims[k].yTrack[0]) * 2 + stageIndexArray2 * (fr + 1);
                                unitWorldY[k] = unitWorldY[k] << 8;
                            }
                        }
                        else
                        {
                            unitWorldX[k] = unitScreenX[k] + unitAnims[k].xTrack[fr] - unitAnims[k].xTrack[0] + stageIndexArray * (fr + 1);
                            unitWorldX[k] = unitWorldX[k] << 8;
                            unitWorldY[k] = unitScreenY[k] + unitAnims[k].yTrack[fr] - unitAnims[k].yTrack[0] + stageIndexArray2 * (fr + 1);
                            unitWorldY[k] = unitWorldY[k] << 8;
                        }
                        // On horizontal stages, a kind 4 unit based below y 40 follows its Y path
                        // upside down.
                        if (unitScreenY[k] > 40 && unitKinds[k] == 4 && !useVertical)
                        {
                            unitWorldY[k] = unitScreenY[k] - (unitAnims[k].yTrack[fr] - unitAnims[k].yTrack[0]) << 8;
                        }
                        break;
                    }
                    // The path has ended. Kinds 4, 5 and 7 that are not boss parts take their
                    // current position as the new base, restart fr and advance their state, so the
                    // path repeats from where they stopped. The boss and its parts do the same and
                    // also switch between imageWalk2 (state % 3 == 1) and imageWalk.
                    if (unitKinds[k] != 10 && (unitKinds[k] != 7 || k != childUnitA) && (unitKinds[k] != 7 || k != childUnitB) && (unitKinds[k] != 5 || k != childUnitC) && (unitKinds[k] != 5 || k != childUnitD))
                    {
                        if (unitKinds[k] != 5 && unitKinds[k] != 7 && unitKinds[k] != 4)
                        {
                            unitTimers[k] = 0;
                            break;
                        }
                        unitWorldX[k] += unitSpeedX;
                        unitFrameCounts[k] = 0;
                        unitScreenX[k] = unitWorldX[k] >> 8;
                        unitScreenY[k] = unitWorldY[k] >> 8;
                        unitStates[k]++;
                        break;
                    }
                    unitWorldX[k] += unitSpeedX;
                    unitFrameCounts[k] = 0;
                    unitScreenX[k] = unitWorldX[k] >> 8;
                    unitScreenY[k] = unitWorldY[k] >> 8;
                    unitStates[k]++;
                    if (unitStates[k] % 3 == 1)
                    {
                        unitAnims[k] = imageWalk2;
                    }
                    else
                    {
                        unitAnims[k] = imageWalk;
                    }
                    break;
                case 6:
                    // Kind 6 is a timed sweep. Frame 0 parks it 1000 px away and plays a sound and
                    // a marker at the right edge. Frames 1 to 22 slide it in: frame 1 puts it at
                    // 96 + 19 * 30 = 666, frame 22 at 36. Frames 23 to 39 hold it at the left edge
                    // with a 1-pixel jitter, and it is removed at 40.
                    if (fr == 0)
                    {
                        unitWorldX[k] = GameCanvas.cameraX + 1000 << 8;
                        GameCanvas.playSound(12);
                        EffectManager.instance.spawnPreset(14, 2, (96 - 8), (unitWorldY[k] >> 8) + (unitHeight[k] >> 1) + ((fr + 1) * stageIndexArray2), 2, 5, (short)0);
                    }
                    else if (fr < 3 + 20)
                    {
                        unitWorldX[k] = GameCanvas.cameraX + 96 - ((fr - 20) * 30) << 8;
                    }
                    else if (fr < 20 + 20)
                    {
                        unitWorldX[k] = GameCanvas.cameraX + (fr & 1) << 8;
                    }
                    else
                    {
                        unitTimers[k] = 0;

                    }
                    break;
                case 9:
                    // Beams follow their path with a 1-pixel jitter on odd frames; at the end of
                    // the path they are removed and the boss warning is cleared.
                    if (fr < unitAnims[k].unitTimersCount)
                    {
                        unitWorldX[k] = unitScreenX[k] + (unitAnims[k].xTrack[fr] - unitAnims[k].xTrack[0]) + (stageIndexArray * (fr + 1));
                        unitWorldX[k] = unitWorldX[k] << 8;
                        unitWorldY[k] = unitScreenY[k] + (unitAnims[k].yTrack[fr] - unitAnims[k].yTrack[0]) + (stageIndexArray2 * (fr + 1));
                        unitWorldY[k] = unitWorldY[k] << 8;
                        unitWorldX[k] += (fr & 1) << 8;
                    }
                    else
                    {
                        unitTimers[k] = 0;
                        this.showWarning = false;
                    }
                    break;
                case 11:
                    if (!useVertical)
                    {
                        // A dodge rewinds the wave by 4 frames once, but not below 0.
                        if (dodgeFlag)
                        {
                            unitFrameCounts[k] -= 4;
                            if (unitFrameCounts[k] < 0)
                            {
                                unitFrameCounts[k] = 0;
                            }
                            fr = unitFrameCounts[k];
                            dodgeFlag = false;
                        }
                        // The wave phase mixes in the base X so that neighbouring units move out
                        // of step: (2 * base + 2 * fr / 3) & 31. A base of 40 at fr 30 gives 100 &
                        // 31 = 4, entry 7, an offset of 9, or 13 when the state is not 1.
                        int dwjx1 = unitScreenX[k] * 2;
                        int dwjx2 = fr * 2 / 3;
                        int dwjx3 = (dwjx1 + dwjx2) & 0x1f;
                        int dwjx4 = ((sineTable[dwjx3] + 2 + 0));
                        if (unitStates[k] != 1)
                        {
                            dwjx4 = dwjx4 * 3 / 2;
                        }
                        unitWorldY[k] = unitScreenY[k] + dwjx4 << 8;
                        unitX[k] = (unitWorldX[k] >> 8) - GameCanvas.cameraX;
                        unitY[k] = (unitWorldY[k] >> 8) - GameCanvas.cameraY;
                        if (unitX[k] < -unitWidth[k])
                        {
                            unitTimers[k] = 0;
                        }
                        // Kinds 11 and 12 skip the shared tail: they compute unitX, unitY and the
                        // off-screen check themselves, and never change their position along the
                        // scroll axis, so they leave only as the camera passes them.
                        continue;
                    }
                    else
                    {
                        int dwjy1 = sineTable[fr + unitScreenY[k] * 2 & 0x1f];
                        int dwjy2 = ((dwjy1 - -5));
                        if (unitStates[k] != 1)
                        {
                            dwjy2 = dwjy2 * 3 / 2;
                        }
                        unitWorldX[k] = unitScreenX[k] + dwjy2 << 8;
                        unitX[k] = (unitWorldX[k] >> 8) - GameCanvas.cameraX;
                        unitY[k] = (unitWorldY[k] >> 8) - GameCanvas.cameraY;
                        if (unitY[k] < -unitHeight[k])
                        {
                            unitTimers[k] = 0;
                        }
                        continue;
                    }
                case 12:
                    if (!useVertical)
                    {
                        // Kind 12 subtracts the same wave that kind 11 adds, moving the opposite
                        // way, but only in state 1.
                        if (unitStates[k] == 1)
                        {
                            int dwjx1 = unitScreenX[k] * 2;
                            int dwjx2 = fr * 2 / 3;
                            int dwjx3 = (dwjx1 + dwjx2) & 0x1f;
                            int dwjx4 = ((sineTable[dwjx3] + 2 + 0));
                            unitWorldY[k] = unitScreenY[k] - dwjx4 << 8;
                            if (dwjx3 == 8)
                            {

                            }
                        }
                        unitX[k] = (unitWorldX[k] >> 8) - GameCanvas.cameraX;
                        unitY[k] = (unitWorldY[k] >> 8) - GameCanvas.cameraY;
                        if (unitX[k] < -unitWidth[k])
                        {
                            unitTimers[k] = 0;
                        }
                    }
                    else
                    {
                        // On vertical stages the wave moves X instead, with a phase of (2 * base Y
                        // + fr) & 31.
                        if (unitStates[k] == 1)
                        {
                            int dwjy1 = unitScreenY[k] * 2;
                            int dwjy2 = (dwjy1 + fr) & 0x1f;
                            int dwjy3 = sineTable[dwjy2];
                            int dwjy4 = ((dwjy3 + 5));
                            unitWorldX[k] = unitScreenX[k] - dwjy4 << 8;
                            if (dwjy2 == 8)
                            {

                            }
                        }
                        unitX[k] = (unitWorldX[k] >> 8) - GameCanvas.cameraX;
                        unitY[k] = (unitWorldY[k] >> 8) - GameCanvas.cameraY;
                        if (unitY[k] < -unitHeight[k])
                        {
                            unitTimers[k] = 0;
                        }
                    }
                    continue;
                case 13:
                    if (!useVertical)
                    {
                        // Kind 13 picks its frame from where the ship is: to the right of its x +
                        // 10, to the left of x - 10, or inside that 20-pixel band. Frames 0 to 2
                        // or 3 to 5 are used depending on its state.
                        if (canvas.shipScreenX > unitX[k] + 10)
                        {
                            unitFrames[k] = unitStates[k] == 1 ? (byte) 2 : (byte) 5;
                        }
                        else if (canvas.shipScreenX < unitX[k] - 10)
                        {
                            unitFrames[k] = unitStates[k] == 1 ? (byte) 0 : (byte) 3;
                        }
                        else
                        {
                            unitFrames[k] = unitStates[k] == 1 ? (byte) 1 : (byte) 4;
                        }
                    }
                    else
                    {
                        if (canvas.shipScreenY > unitY[k] + 10)
                        {
                            unitFrames[k] = unitStates[k] == 1 ? (byte) 2 : (byte) 5;
                        }
                        else if (canvas.shipScreenY < unitY[k] - 10)
                        {
                            unitFrames[k] = unitStates[k] == 1 ? (byte) 0 : (byte) 3;
                        }
                        else
                        {
                            unitFrames[k] = unitStates[k] == 1 ? (byte) 1 : (byte) 4;
                        }
                    }
                    // Every 60 frames it aims at the ship: the offset in 8.8 is divided by 20, and
                    // each axis is held between 512 and 768 in size. A ship 40 px to the right
                    // gives 40 * 256 / 20 = 512 and a velocity of 512 * 2 / 3 = 341. An offset of
                    // exactly 0 becomes -512.
                    if (fr % 60 == 0)
                    {
                        int dwjx1 = canvas.shipScreenX - unitX[k] << 8;
                        int dwjy1 = canvas.shipScreenY - unitY[k] << 8;
                        int dwjx = dwjx1 / 20;
                        int dwjy = dwjy1 / 20;
                        if (Math.abs(dwjx) < 512)
                        {
                            dwjx = (dwjx > 0 ? 512 : -512);
                        }
                        if (Math.abs(dwjy) < 512)
                        {
                            dwjy = (dwjy > 0 ? 512 : -512);
                        }
                        if (Math.abs(dwjx) > 768)
                        {
                            dwjx = (dwjx > 0 ? 768 : -768);
                        }
                        if (Math.abs(dwjy) > 768)
                        {
                            dwjy = (dwjy > 0 ? 768 : -768);
                        }

                        // The shot starts three steps ahead of the unit's centre, along its own
                        // direction.
                        addEffect(
                                unitWorldX[k] + (unitWidth[k] << 7) + (dwjx * 3),
                                unitWorldY[k] + (unitHeight[k] << 7) + (dwjy * 3),
                                dwjx * 2 / 3, dwjy * 2 / 3);
                    }
                    break;
                case 14:
                    // States 0 and 4 bounce around inside the view at 2 px per frame. State 4 is
                    // not bounced back at the left edge, so it can leave the view there.
                    if (unitStates[k] == 0 || unitStates[k] == 4)
                    {
                        unitWorldX[k] += unitVelX[k] + stageIndexArray << 8;
                        unitWorldY[k] += unitVelY[k] + stageIndexArray2 << 8;
                        if (unitY[k] < 0)
                        {
                            unitVelY[k] = 2;
                        }
                        else if (unitY[k] > 65 - unitHeight[k])
                        {
                            unitVelY[k] = -2;
                        }
                        if (unitX[k] < 0 && unitStates[k] != 4)
                        {
                            unitVelX[k] = 2;
                        }
                        else if (unitX[k] > 96 - unitWidth[k])
                        {
                            unitVelX[k] = -2;
                        }
                        // After frame 55, once the unit is away from the top and bottom and to the
                        // right of 64 - 3 * (worldIndex - 1), state 0 turns into 1. The frame
                        // count is reset whenever the unit is in that area.
                        if (fr >= 55 && unitY[k] > 4 && unitY[k] < 65 - unitHeight[k] - 4 && unitX[k] > 64 - ((GameCanvas.worldIndex - 1) * 3))
                        {
                            if (unitStates[k] == 0)
                            {
                                unitStates[k] = 1;
                            }

                            unitFrameCounts[k] = 0;

                        }
                    }
                    else if (unitStates[k] == 1)
                    {
                        // State 1 hides the unit at frame 10 and switches its sprite cells, then
                        // shows it again at frame 15 and moves to state 2.
                        unitWorldX[k] += unitSpeedX;
                        unitWorldY[k] += unitSpeedY;
                        if (fr == 10)
                        {
                            unitWorldX[k] -= 4 * 256;
                            unitWorldY[k] -= 4 * 256;
                            this.spawnSpriteFromTable(k, 34, 3, 2, 0, 0);
                            unitVisible[k] = false;
                        }
                        else if (fr == 15)
                        {
                            unitVisible[k] = true;
                            unitFrameCounts[k] = 0;
                            unitStates[k] = 2;
                        }
                    }
                    else if (unitStates[k] == 2)
                    {
                        unitWorldX[k] += unitSpeedX;
                        unitWorldY[k] += unitSpeedY;
                        if (fr > 100)
                        {
                            unitFrameCounts[k] = 0;
                            unitStates[k] = 3;
                        }
                        else if ((fr & 0xf) == 9)
                        {
                            // State 2 fires eight-way bursts every 16 frames until frame 100. The
                            // ring starts at table entry 0 or 2, depending on fr % 3, and steps 4
                            // entries per bullet.
                            int pos = fr % 3 == 1 ? 0 : 2;
                            for (int l = 0; l < 8; l++)
                            {
                                int dwjx = (sineTable[pos + 8 & 0x1f] << 6);
                                int dwjy = (sineTable[pos & 0x1f] << 6);
                                int sx = unitWorldX[k] + (unitWidth[k] << 7) + (dwjx << 2);
                                int sy = unitWorldY[k] + (unitHeight[k] << 7) + (dwjy << 2);
                                addEffect(sx, sy, dwjx, dwjy);
                                pos += 4;
                            }
                        }

                    }
                    else if (unitStates[k] == 3)
                    {
                        // State 3 blinks for 10 frames, then restores the moving sprite and enters
                        // state 4.
                        if (fr < 10)
                        {
                            unitVisible[k] = !unitVisible[k];
                        }
                        if (fr == 10)
                        {
                            unitWorldX[k] += 4 * 256;
                            unitWorldY[k] += 4 * 256;
                            this.spawnSpriteFromTable(k, 34, 3, 0, 1, 4);
                            unitVisible[k] = true;
                            unitStates[k] = 4;
                        }
                    }
                    break;
                case 15:
                case 16:
                    // Horizontal bars: during the first 20 frames kind 16 slides right and kind 15
                    // left at 1 px per frame, while both bob on a half-speed sine. From frame 99
                    // the linked copy is destroyed, and after frame 100 the bar itself.
                    if (fr > 98)
                    {
                        if (unitChildSlots[k] != -1)
                        {
                            this.damageUnit(unitChildSlots[k], -999999, false);
                        }
                    }
                    if (fr > 100)
                    {
                        this.damageUnit(k, -999999, false);
                        if (unitChildSlots[k] != -1)
                        {
                            this.damageUnit(unitChildSlots[k], -999999, false);
                        }
                        continue;
                    }
                    // Y is base plus accumulated scroll plus half the sine, converted to 8.8 with
                    // one shift.
                    unitWorldY[k] = unitScreenY[k] + stageIndexArray2 * fr + ((sineTable[fr >> 1 & 0x1f] / 2)) << 8;
                    if (fr == 20 && unitStates[k] != 1)
                    {
                        // At frame 20, the copy is placed 97 px to the left for kind 15 or 15 px
                        // to the right for kind 16, and 1 px lower. It is given state 1, so it
                        // does not make copies of its own.
                        byte lo1 = this.spawnUnit(unitKinds[k], (unitWorldX[k] >> 8) + (unitKinds[k] == 15 ? -97 : 15), unitScreenY[k] + 1);
                        if (lo1 != -1)
                        {
                            this.setUnitAnimation(lo1, null, 999999);
                            this.setSpriteFrames(lo1, null, 96, 8, 0, 0, 0, 0, 0);
                            unitFrameCounts[lo1] = fr;
                            unitStates[lo1] = 1;
                            unitChildSlots[k] = lo1;
                        }
                    }
                    if (fr < 20)
                    {
                        if (unitKinds[k] == 16)
                        {
                            unitWorldX[k] += 256 + unitSpeedX;
                        }
                        else
                        {
                            unitWorldX[k] += -256 + unitSpeedX;
                        }
                    }
                    else if (fr > 20)
                    {
                        unitWorldX[k] += unitSpeedX;
                    }
                    if (unitStates[k] == 1)
                    {
                        // State 1 copies jitter by ±1 in 8.8, that is 1/256 px, on alternate
                        // frames.
                        unitWorldX[k] += (((fr & 1) == 1) ? 1 : -1);
                    }
                    unitX[k] = ((unitWorldX[k] >> 8) - GameCanvas.cameraX);
                    unitY[k] = ((unitWorldY[k] >> 8) - GameCanvas.cameraY);
                    continue;
                case 17:
                case 18:
                    if (fr > 98)
                    {
                        if (unitChildSlots[k] != -1)
                        {
                            this.damageUnit(unitChildSlots[k], -999999, false);
                        }
                    }
                    if (fr > 100)
                    {
                        this.damageUnit(k, -999999, false);
                        if (unitChildSlots[k] != -1)
                        {
                            this.damageUnit(unitChildSlots[k], -999999, false);
                        }
                        continue;
                    }
                    // Kinds 17 and 18 are the vertical counterpart: X bobs on the sine around the
                    // base plus accumulated scroll, and the first 10 frames move 1 px per frame
                    // down for kind 17 or up for kind 18.
                    int cx = fr / 2;
                    unitWorldX[k] = unitScreenX[k] + sineTable[cx & 0x1f] + (fr + 1) * stageIndexArray << 8;
                    if (fr == 20 && unitStates[k] != 1)
                    {
                        // The copy goes 15 px below kind 17 or 60 px above kind 18.
                        byte lo1 = this.spawnUnit(unitKinds[k], unitScreenX[k] + 1, (unitWorldY[k] >> 8) + (unitKinds[k] == 17 ? 15 : -60));
                        if (lo1 != -1)
                        {
                            this.setUnitAnimation(lo1, null, 999999);
                            this.setSpriteFrames(lo1, null, 8, 64, 0, 0, 0, 0, 0);
                            unitFrameCounts[lo1] = fr;
                            unitStates[lo1] = 1;
                            unitChildSlots[k] = lo1;
                        }
                    }
                    if (fr < 10)
                    {
                        unitWorldY[k] += (unitKinds[k] == 17 ? 1 : -1) << 8;
                    }
                    if (unitStates[k] == 1)
                    {
                        unitWorldY[k] += (((fr & 1) == 1) ? 1 : -1);
                    }
                    unitWorldY[k] += unitSpeedY;

                    unitX[k] = ((unitWorldX[k] >> 8) - GameCanvas.cameraX);
                    unitY[k] = ((unitWorldY[k] >> 8) - GameCanvas.cameraY);
                    continue;
                case 19:
                    unitWorldX[k] += unitSpeedX;
                    // Kind 19 follows a timed hop, with seed 10 shifting every step. Frames 0 to
                    // 27 move left by 592 / 256, about 2.3 px per frame. Frames 28 to 53 move
                    // right 1 px per frame, arcing up by up to 9 * 9 / 4 = 20 px until frame 44.
                    // Frames 72 to 88 arc again. Frames 110 to 159 move left 3 px per frame, and
                    // the unit is removed at 160.
                    int seed = 10;
                    if (fr < 18 + seed)
                    {
                        unitWorldX[k] -= 592;
                    }
                    else if (fr < 44 + seed)
                    {
                        unitWorldX[k] += 256;
                        if (fr < 35 + seed)
                        {
                            unitWorldY[k] = unitScreenY[k] - sineTable[fr - (18 + seed)] * 9 / 4 << 8;
                        }
                    }
                    else if (fr < 62 + seed)
                    {
                        if (fr == 48 + seed || fr == 56 + seed)
                        {
                            // At frames 58 and 66, three bullets leave 5 px to the right of its
                            // left edge: straight up at 2 px per frame and diagonally up in both
                            // directions.
                            addEffect(unitWorldX[k] + 256 * 5, unitWorldY[k], 0, -2 * 256);
                            addEffect(unitWorldX[k] + 256 * 5, unitWorldY[k], -1 * 256, -1 * 256);
                            addEffect(unitWorldX[k] + 256 * 5, unitWorldY[k], 1 * 256, -1 * 256);
                        }
                    }
                    else if (fr < 79 + seed)
                    {
                        unitWorldY[k] = unitScreenY[k] - sineTable[fr - (62 + seed)] * 9 / 4 << 8;
                        unitWorldX[k] += 256;
                    }
                    else if (fr < 100 + seed)
                    {
                    }
                    else if (fr < 150 + seed)
                    {
                        unitWorldX[k] -= 256 * 3;
                    }
                    else
                    {
                        unitTimers[k] = 0;
                    }
                    break;
                case 20:
                    // Kind 20 cycles through six path phases: 0 imageSpawn, 1 imageTower, 2
                    // imageAttack, 3 imageDeath, 4 imageTower and 5 imageExit. The first arrival
                    // at phase 3 repeats phase 2 instead and sets phaseTwo, so each cycle attacks
                    // twice. Its Y path does not include the scroll.
                    if (fr < unitAnims[k].unitTimersCount)
                    {
                        unitWorldX[k] = unitScreenX[k] + unitAnims[k].xTrack[fr] - unitAnims[k].xTrack[0] + stageIndexArray * (fr + 1);
                        unitWorldX[k] = unitWorldX[k] << 8;
                        unitWorldY[k] = unitScreenY[k] + unitAnims[k].yTrack[fr] - unitAnims[k].yTrack[0];
                        unitWorldY[k] = unitWorldY[k] << 8;
                    }
                    else
                    {
                        unitFrameCounts[k] = 0;
                        unitScreenX[k] = (unitWorldX[k] >> 8) + stageIndexArray;
                        unitScreenY[k] = unitWorldY[k] >> 8;
                        unitStates[k] = (1 + unitStates[k]) % 6;
                        if (unitStates[k] == 0)
                        {
                            unitAnims[k] = imageSpawn;
                        }
                        else if (unitStates[k] == 1)
                        {
                            unitAnims[k] = imageTower;
                        }
                        else if (unitStates[k] == 2)
                        {
                            unitAnims[k] = imageAttack;
                        }
                        else if (unitStates[k] == 3)
                        {
                            if (phaseTwo)
                            {
                                unitAnims[k] = imageDeath;
                            }
                            else
                            {
                                phaseTwo = true;
                                unitAnims[k] = imageAttack;
                                unitStates[k] = 2;
                            }
                        }
                        else if (unitStates[k] == 4)
                        {
                            unitAnims[k] = imageTower;
                        }
                        else if (unitStates[k] == 5)
                        {
                            unitAnims[k] = imageExit;
                            phaseTwo = false;
                        }
                    }
                    // In phase 1 the last sprite frame is held at 0 from the start and raised to 1
                    // ten frames before the end, so the second frame shows only near the end.
                    if (unitStates[k] == 1)
                    {
                        if (fr == 0)
                        {
                            frameEnd[k] = 0;
                        }
                        else if (fr == unitAnims[k].unitTimersCount - 10)
                        {
                            frameEnd[k] = 1;
                        }
                        // Every 16 frames (fr 5, 21, 37 and so on) it spawns two kind 21 units at
                        // offsets taken from scriptDelays: entries 29 and then 59 give ofs 4 and
                        // 34, placed at +24, +4 and +54, +34 from its corner.
                        if ((fr & 0xf) == 5)
                        {
                            int pos = fr >> 4;
                            for (int l = 0; l < 2; l++)
                            {
                                int or = scriptIndex;
                                scriptIndex++;
                                scriptIndex %= scriptDelays.length;
                                int ofs = scriptDelays[or] - 5 - 20;
                                byte lo1 = this.spawnUnit((byte) 21, ((unitWorldX[k] >> 8) + (ofs + 20)), (unitWorldY[k] >> 8) + ofs);
                                if (lo1 != -1)
                                {
                                    this.setUnitAnimation(lo1, null, 30);
                                    this.spawnSpriteFromTable(lo1, 27, 4, 0, 1, 2);
                                }
                            }
                        }
                    }
                    else if (unitStates[k] == 2)
                    {
                        // Phase 2 fires a rightward three-way fan every 16 frames from 24 px right
                        // (4 * 1536 = 6144) and 29 px down (116 * 64 = 7424) of its corner.
                        if ((fr & 0xf) == 10)
                        {
                            int sx = unitWorldX[k] + 4 * 1536;
                            int sy = unitWorldY[k] + 116 * 64;
                            addEffect(sx, sy, 2 * 256, 0);
                            addEffect(sx, sy, 2 * 256, -256);
                            addEffect(sx, sy, 2 * 256, +256);
                        }
                    }
                    else if (unitStates[k] == 4)
                    {
                        // Phase 4 drops a kind 23 unit every 8 frames from above the view, at
                        // cameraX + 5 * EffectManager.xTable[fr] + 100.
                        if ((fr & 7) == 0)
                        {
                            byte lo1 = this.spawnUnit((byte) 23, GameCanvas.cameraX + 5 * (EffectManager.xTable[fr] + 20), -10);
                            if (lo1 != -1)
                            {
                                this.setUnitAnimation(lo1, null, 1);
                                this.spawnSpriteFromTable(lo1, 27, 4, 2, 3, 2);
                            }
                        }
                    }
                    break;
                case 21:
                    // Kind 21 speeds up to the left: the growing state counter adds one more pixel
                    // of leftward speed each frame, on top of a base step of 1/8 px, or 1 px on
                    // stages with a scroll above 10. After four frames that is 1 + 2 + 3 + 4 = 10
                    // px plus the base.
                    int dwj23 = stageIndexArray > 10 ? (-1 * 256) : (-256 / 8);
                    unitWorldX[k] += dwj23 + unitSpeedX;
                    unitStates[k]++;
                    unitWorldX[k] += -256 * unitStates[k];
                    unitWorldY[k] += unitSpeedY;
                    break;
                case 23:
                    // Kind 23 falls 1.5 px left and 1.5 px down per frame, plus the scroll. Once
                    // its world Y passes 79 minus its height it is killed through damageUnit, so
                    // it goes through the normal death handling, including a drop from dropTable.
                    unitWorldX[k] += (-256 * 3 / 2) + unitSpeedX;
                    unitWorldY[k] += (256 * 3 / 2);
                    unitX[k] = (unitWorldX[k] >> 8) - GameCanvas.cameraX;
                    unitY[k] = (unitWorldY[k] >> 8) - GameCanvas.cameraY;
                    if ((unitWorldY[k] >> 8) > 65 + 24 - unitHeight[k] - 10)
                    {
                        this.damageUnit(k, -999999, false);
                    }
                    continue;
                case 26:
                    // Kind 26 loops through states. 0 waits, for 5 frames once the boss is
                    // defeated. 1 places it above the view at cameraX + 48, or over the ship once
                    // the boss is defeated. 2 dips down along the sine for 32 frames. 3 drops kind
                    // 23 units every 40 frames while the boss stands, or moves on after 5 frames
                    // once it is defeated. 4 rises for 63 frames and returns to 0.
                    int sponsorState = unitStates[k];
                    if (sponsorState == 0)
                    {
                        if (!bossDefeated)
                        {
                            unitStates[k] = 1;
                        }
                        else if (fr == 5)
                        {
                            unitStates[k] = 1;
                        }
                    }
                    else if (sponsorState == 1)
                    {
                        if (bossDefeated)
                            unitWorldX[k] = GameCanvas.cachedInstance.shipX << 8;
                        else
                            unitWorldX[k] = (GameCanvas.cameraX + (1 * 48)) << 8;
                        unitWorldY[k] = (-unitHeight[k]) << 8;
                        unitStates[k] = 2;
                        unitFrameCounts[k] = 0;
                    }
                    else if (sponsorState == 2)
                    {
                        if (fr < 32)
                        {
                            unitWorldY[k] = (-unitHeight[k] + (5 * sineTable[fr / 4])) << 8;
                        }
                        else
                        {
                            unitStates[k] = 3;
                            unitFrameCounts[k] = 0;
                        }
                    }
                    else if (sponsorState == 3)
                    {
                        if (!bossDefeated)
                        {
                            int k3 = 40;
                            if (fr % k3 == 0)
                            {
                                byte lo1 = this.spawnUnit((byte) 23, GameCanvas.cameraX + (5 * (EffectManager.xTable[fr & 0xff] + 13)), -10);
                                if (lo1 != -1)
                                {
                                    this.setUnitAnimation(lo1, null, 1);
                                    this.spawnSpriteFromTable(lo1, 27, 4, 2, 3, 2);
                                }
                            }
                        }
                        else if (fr == 5)
                        {
                            unitStates[k] = 4;
                            unitFrameCounts[k] = 0;
                        }
                    }
                    else if (sponsorState == 4)
                    {
                        if (fr < 63)
                        {
                            unitWorldY[k] = (-unitHeight[k] + (5 * sineTable[8 + (fr / 4)])) << 8;
                        }
                        else
                        {
                            unitStates[k] = 0;
                            unitFrameCounts[k] = 0;
                        }
                    }
                    unitWorldX[k] += unitSpeedX;
                    unitWorldY[k] += unitSpeedY;
                    unitX[k] = (unitWorldX[k] >> 8) - GameCanvas.cameraX;
                    unitY[k] = (unitWorldY[k] >> 8) - GameCanvas.cameraY;
                    continue;
                case 27:
                    sponsorState = unitStates[k];
                    // Kind 27 mirrors kind 26 from below, around y 84, with a 10-frame wait once
                    // the boss is defeated and a 90-frame return.
                    int sponsorY = 36 + 48;
                    if (sponsorState == 0)
                    {
                        if (!bossDefeated)
                        {
                            unitStates[k] = 1;
                        }
                        else if (fr == 10)
                        {
                            unitStates[k] = 1;
                        }
                    }
                    else if (sponsorState == 1)
                    {
                        if (bossDefeated)
                            unitWorldX[k] = GameCanvas.cachedInstance.shipX << 8;
                        else
                            unitWorldX[k] = (GameCanvas.cameraX + (1 * 48)) << 8;
                        unitWorldY[k] = sponsorY << 8;
                        unitStates[k] = 2;
                        unitFrameCounts[k] = 0;
                    }
                    else if (sponsorState == 2)
                    {
                        if (fr < 32)
                        {
                            unitWorldY[k] = (sponsorY - ((5 * sineTable[fr / 4]))) << 8;
                        }
                        else
                        {
                            unitStates[k] = 3;
                            unitFrameCounts[k] = 0;
                        }
                    }
                    else if (sponsorState == 3)
                    {
                        if (!bossDefeated)
                        {
                            int k3 = 80;
                            if (fr % k3 == 0)
                            {
                                int upPos = 16;
                                int n1 = 5;
                                int sq = fr / 5;
                                int pos1 = upPos + sq % n1;
                                if (sq / n1 % 2 == 1)
                                {
                                    pos1 = upPos + n1 - sq % n1;
                                }
                                int pos2 = 32 - pos1;

                                // 19456 is y 76 in 8.8. Every 80 frames, while the boss stands,
                                // three bullets leave upward, straight and diagonally, at 900 per
                                // axis, about 3.5 px before scaling.
                                int sy = 19456;
                                addEffect(unitWorldX[k], sy, 10 * 90, -10 * 90);
                                addEffect(unitWorldX[k], sy, 0, -10 * 90);
                                addEffect(unitWorldX[k], sy, -10 * 90, -10 * 90);
                            }
                        }
                        else if (fr == 10)
                        {
                            unitStates[k] = 4;
                            unitFrameCounts[k] = 0;
                        }
                    }
                    else if (sponsorState == 4)
                    {
                        if (fr < 90)
                        {

                            unitWorldY[k] = (sponsorY + 10 - ((5 * sineTable[8 + ((fr) / 4)]))) << 8;
                        }
                        else
                        {
                            unitStates[k] = 0;
                            unitFrameCounts[k] = 0;
                        }
                    }
                    unitWorldX[k] += unitSpeedX;
                    unitWorldY[k] += unitSpeedY;
                    unitX[k] = (unitWorldX[k] >> 8) - GameCanvas.cameraX;
                    unitY[k] = (unitWorldY[k] >> 8) - GameCanvas.cameraY;
                    continue;
                case 28:
                    // shieldOn follows bossDefeated, so kind 28 can be damaged only after two
                    // kills among kinds 26 and 27. Kind 28 skips the shared tail and sets its
                    // screen position itself.
                    if (bossDefeated)
                    {
                        this.shieldOn = true;
                    }
                    else
                    {
                        this.shieldOn = false;
                    }
                    sponsorState = unitStates[k];
                    // State -1 slides in from the right by 1 px per frame in screen space until
                    // unitX equals imageBanner.xTrack[0]; state 0 then holds it in place until
                    // bossDefeated is set.
                    if (sponsorState == -1)
                    {
                        unitX[k] = 96 - fr;
                        unitY[k] = 18 - GameCanvas.cameraY;
                        if (unitX[k] == imageBanner.xTrack[0])
                        {
                            unitStates[k] = 0;
                            unitFrameCounts[k] = 0;
                        }
                        continue;
                    }
                    if (sponsorState == 0)
                    {
                        if (!bossDefeated)
                        {
                            unitY[k] = 18 - GameCanvas.cameraY;
                        }
                        else
                        {
                            unitStates[k] = 1;
                        }
                    }
                    else
                    {
                        // Later states play imageBanner in screen space, at x = track + 20 and y =
                        // track - 10 - cameraY; each finished pass increases the state and
                        // restarts fr.
                        if (fr < imageBanner.unitTimersCount)
                        {
                            unitX[k] = imageBanner.xTrack[fr] + 20;
                            unitY[k] = imageBanner.yTrack[fr] - 10 - GameCanvas.cameraY;
                        }
                        else
                        {
                            unitStates[k]++;
                            unitFrameCounts[k] = 0;
                        }
                        // k1 is the position in a 64-frame cycle that continues across passes:
                        // state 2 with a 40-frame banner at fr 5 gives 85 & 63 = 21. At 3 the
                        // world update is skipped for that frame, 8 and 47 reset the sprite frame,
                        // 27 shows the warning, 31 spawns a kind 9 beam on the boss's path, and 45
                        // may remove the beam.
                        int k1 = sponsorState * imageBanner.unitTimersCount + fr;
                        k1 = k1 & 0x3f;
                        if (k1 != 0)
                        {
                            if (k1 == 3)
                            {
                                continue;
                            }
                            if (k1 == 8)
                            {
                                unitFrames[k] = 0;
                            }
                            else if (k1 == 27)
                            {
                                showWarning = true;
                            }
                            else if (k1 == 31)
                            {
                                byte lo1 = this.spawnUnit((byte) 9, GameCanvas.cameraX - fr * stageIndexArray - 20 + 5 + 4, 34);
                                if (lo1 != -1)
                                {
                                    this.setUnitAnimation(lo1, unitAnims[k], 999999);
                                    this.setSpriteFrames(lo1, null, 96, 8, 0, 0, 0, 0, 26);
                                    unitFrameCounts[lo1] = fr;
                                    unitChildSlots[k] = (byte) lo1;
                                }
                            }
                            else if (k1 == 45)
                            {
                                // The beam is removed only when neither portal's state is -1 and a
                                // beam is linked in unitChildSlots.
                                if (unitStates[portalA] != -1 && unitStates[portalB] != -1 && unitChildSlots[k] != -1)
                                {
                                    unitTimers[unitChildSlots[k]] = 0;
                                    showWarning = false;
                                }
                            }
                            else if (k1 == 47)
                            {
                                unitFrames[k] = 0;
                            }
                        }
                    }
                    unitWorldX[k] += unitSpeedX;
                    unitWorldY[k] += unitSpeedY;
                    continue;
                case 29:
                    // Kind 29 moves by its velocity in whole pixels, without the scroll.
                    unitWorldX[k] += unitVelX[k] << 8;
                    unitWorldY[k] += unitVelY[k] << 8;
                    break;
                case 30:
                    unitWorldX[k] += unitSpeedX;
                    unitWorldY[k] += unitSpeedY;
                    // Every 16 frames (fr 3, 19 and so on) it emits two kind 21 units at its X,
                    // placed below it by a scriptDelays entry minus 29: 0, 30 or 60 px.
                    if ((fr & 0xf) == 3)
                    {
                        int pos = fr >> 4;
                        for (int l = 0; l < 2; l++)
                        {
                            int or = scriptIndex;
                            scriptIndex++;
                            scriptIndex %= scriptDelays.length;
                            int ofs = scriptDelays[or] - 5 - 24;
                            byte lo1 = this.spawnUnit((byte) 21, unitWorldX[k] >> 8, (unitWorldY[k] >> 8) + ofs);
                            if (lo1 != -1)
                            {
                                this.setUnitAnimation(lo1, null, 30);
                                this.spawnSpriteFromTable(lo1, 27, 4, 0, 1, 2);
                            }
                        }
                    }
                    break;
                case 31:
                    // Proximity mine: once the ship is within 50 px on both axes, the unit blinks
                    // for nine frames as its state counts from 1 to 10. It then sets hasMoreMoves
                    // to false and kills itself, so damageUnit fires its eight-bullet ring.
                    int vx = GameCanvas.cachedInstance.shipX - (unitWorldX[k] >> 8);
                    int vy = GameCanvas.cachedInstance.shipY - (unitWorldY[k] >> 8);
                    int dist = Math.max(Math.abs(vx), Math.abs(vy));
                    int stateIdx = unitStates[k];
                    if (dist < 50)
                    {
                        if (stateIdx == 0)
                        {
                            unitStates[k] = 1;
                        }
                    }
                    // stateIdx was read before the trigger above, so blinking starts on the frame
                    // after the ship comes close.
                    if (stateIdx != 0)
                    {
                        unitVisible[k] = (fr & 1) == 1;
                        unitStates[k]++;
                        if (unitStates[k] == 10)
                        {
                            this.hasMoreMoves = false;
                            this.damageUnit(k, -99999, false);
                            continue;
                        }
                    }
                    break;
                case 33:
                    if (!useVertical)
                    {
                        // Kind 33 carriers drift left by 304 / 256, about 1.2 px per frame, plus
                        // the scroll.
                        int dwj23a = (-38 * 8) + unitSpeedX;
                        unitWorldX[k] += dwj23a;
                        unitWorldY[k] = unitScreenY[k] + sineTable[fr & 0x1f] / 2 << 8 + unitSpeedY * (fr + 1);
                    }
                    else
                    {
                        unitWorldY[k] = unitScreenY[k] + sineTable[fr & 0x1f] / 2 << 8;
                        unitWorldX[k] += -256;
                    }
                    break;
                case 35:
                    if (!useVertical)
                    {
                        // Subtracting the step moves kind 35 right: the change is 768 minus the
                        // scroll, 3 px per frame against the scroll.
                        int dwj23a = (-1 * 256 * 3) + unitSpeedX;
                        unitWorldX[k] -= dwj23a;
                        unitWorldY[k] = (unitScreenY[k] + sineTable[fr & 0x1f] / 2 << 8) + unitSpeedY * (fr + 1);
                    }
                    else
                    {
                        unitWorldY[k] = unitScreenY[k] + sineTable[fr & 0x1f] << 8;
                        unitWorldX[k] += 2 * 256;
                    }
                    break;
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                    // Pickups drift 2 px per frame across the view on horizontal stages, or 1 px
                    // per frame on vertical stages. They bob by the full sine around their base on
                    // the other axis.
                    if (!useVertical)
                    {
                        unitWorldX[k] += (-2 * 256) + unitSpeedX;
                        unitWorldY[k] = (unitScreenY[k] + sineTable[fr & 0x1f] << 8) + unitSpeedY * (fr + 1);
                    }
                    else
                    {
                        unitWorldY[k] += (-256) + unitSpeedY;
                        unitWorldX[k] = (unitScreenX[k] + sineTable[fr & 0x1f] << 8) + unitSpeedX * (fr + 1);
                    }
                    break;
                case 105:
                    // Screen-space banner. With its 2x1 frame, y = 64 / 2 - 12 = 20. For 50 frames
                    // it slides in 9 px per frame and stops at x (96 - 2) / 2 = 47. It then exits
                    // at 13 px per frame and is removed at frame 100, when pendingEffectSlot is
                    // cleared.
                    unitY[k] = (65 - unitHeight[k]) / 2 - 12;
                    if (fr < 50)
                    {
                        unitX[k] = (96 - fr * 9);
                        if (unitX[k] < (96 - unitWidth[k]) / 2)
                        {
                            unitX[k] = (96 - unitWidth[k]) / 2;
                        }
                    }
                    else if (fr < 100)
                    {
                        unitX[k] -= 13;
                    }
                    else
                    {
                        pendingEffectSlot = -1;
                        unitTimers[k] = 0;
                    }
                    continue;
                default:
                    break;
            }
            // Shared tail for kinds that use break: converts world position to screen, then frees
            // the slot once it is left of the view by its own width, beyond x 1096, more than its
            // height plus 20 above the view, or below y 85. Kind 20 is exempt and is never freed
            // here.
            unitX[k] = (unitWorldX[k] >> 8) - GameCanvas.cameraX;
            unitY[k] = (unitWorldY[k] >> 8) - GameCanvas.cameraY;
            if ((unitX[k] < -unitWidth[k] || unitX[k] > 1096 || unitY[k] < -unitHeight[k] - 20 || unitY[k] > 85) && unitKinds[k] != 20)
            {
                unitTimers[k] = 0;
            }
        }
    }
}
