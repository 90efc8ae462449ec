/*
 * Runs a scrolling shooter on a 96×64 FullCanvas: run() requests repaints no faster than a minimum
 * frame period, and paint() both advances and draws whatever the current screen id selects, so
 * game speed follows the repaint rate. Key handlers only set keyBits, switch screens or drive
 * menus and dialogs; the play frame in paint then moves the ship, bullets and sprites, calls
 * EnemyManager for enemies and hazards, and composes an offscreen 96×57 frame plus an 8-row HUD
 * before blitting them. Most state is static and is shared with static helpers through the
 * instance reference set in the constructor. The first paint must be the STATE_LOADING screen,
 * which unpacks every bitmap and sound from packed resources, and a record store keeps progress,
 * three high scores and the sound and vibration switches.
 */
package ElreRix;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one live instance is expected: the constructor stores itself in the static instance field,
 * and static methods such as setScreen and activateMenu reach instance state through it.
 */
public class GameCore extends FullCanvas implements Runnable {
  private static boolean drawing;
  private int titleTicks = 0;
  /**
   * Holds one chunk of /a.bin only while the STATE_LOADING paint slices it; it is nulled after
   * each chunk so the bytes can be collected.
   */
  byte[] resourceBlob;
  Image stageBgA;
  Image stageBgB;
  Image stageBgC;
  Image bgBoss;

  /**
   * Filled from s0.nok through s14.nok during loading; playSound's index selects the entry, so
   * valid indices are 0 to 14.
   */
  private static final byte[][] soundData = new byte[15][];
  /**
   * One Sound object is reused for every effect, so starting a sound replaces the previous one.
   */
  static Sound activeSound;
  private byte[] blinkSprite;
  
  /**
   * Five bytes, one per row, drawn as a 1-bit 8×5 image in the title screen's bottom-right corner.
   */
  private byte[] titleIcon = new byte[] { -1, -1, -63, -29, -9};

  public static final int SCREEN_START = 0, SCREEN_MAIN = 1, SCREEN_STAGE_SELECT = 4, SCREEN_BRIEFING = 5, SCREEN_ACTION = 6, SCREEN_RESULT = 7, SCREEN_LEVEL_SELECT = 8, SCREEN_PAUSE = 9, SCREEN_HIGH_SCORES = 10, SCREEN_QUIT = 11, SCREEN_DIALOG_OVER = 12, SCREEN_DIALOG_NEXT = 13, SCREEN_DIALOG_END = 14;
  /**
   * Set to -1 by startStage; each STATE_LEVEL_END paint adds one: sound 14 plays at 20, the
   * cleared banner shows above 20, and above 50 the screen moves to STATE_OUTRO.
   */
  int levelEndTicks = -1;

  /**
   * The screen is 96 pixels wide and 64 tall: an 8-row HUD strip on top (TILE_HEIGHT) and a 56-row
   * play area below it.
   */
  public static final int ROW_WIDTH = 96,
                          ROW_HEIGHT_FULL = 64,
                          TILE_HEIGHT = 8,
                          PLAY_HEIGHT = 56;
  
  /**
   * paint redraws and blits the HUD strip only while this is set; paintHud clears it, so any
   * change to lives, bombs or score must set it again to be seen.
   */
  public static boolean redrawHud = true;
  /**
   * Offscreen target for the play area; paint composes each play frame here and blits its top 56
   * rows below the HUD.
   */
  Image frameImage;
  Image hudImage;
  static Graphics frameGfx;
  static Graphics hudGfx;
  static DirectGraphics frameDirect;
  static DirectGraphics hudDirect;
  /**
   * Wraps the canvas Graphics captured at the end of the STATE_LOADING paint; full-screen bitmaps
   * and the static paintMenu draw through it, so they depend on that paint having run first.
   */
  static DirectGraphics directGfx;
  long spareTime = 0;

  /**
   * Chooses the menu built by buildMenu: true for the title menu with New Game and Continue, false
   * for the in-game menu with Resume and Main Menu.
   */
  public static boolean menuFull = true;
  /**
   * soundOn and vibrateOn are saved and restored with the scores; playSound checks soundOn on
   * every call.
   */
  public static boolean soundOn = true;
  public static boolean vibrateOn = true;
  /**
   * While true, paint draws only the menu, UP and DOWN move the selection, and key codes -7 and -5
   * activate the chosen entry.
   */
  public static boolean menuOpen = false;
  public static Font fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * Label texts indexed by menuOrder entries 0 to 8; initMenuLabels fills it and must have run
   * before paintMenu reads it.
   */
  public static String[] menuLabels;
  /**
   * Position within menuOrder, not a label index; menuPrev and menuNext wrap it around the menu
   * length.
   */
  public static int menuIndex = 0;

  /**
   * The label indices of the menu currently shown, rebuilt by buildMenu each time the menu opens
   * or the sound entry toggles.
   */
  public static byte[] menuOrder = null;
  public static final byte SCREEN_LOGO = 0, SCREEN_STAGE_INTRO = 1, SCREEN_BRIEF = 2, SCREEN_PLAY_BRIEF = 3, SCREEN_CLEAR = 4, SCREEN_CREDITS = 5, SCREEN_MENU_BACK = 6, SCREEN_OPTIONS = 7, SCREEN_FADE = 8, SCREEN_SPECIAL = 9;
  private static final int spareFour = 4;
  private static final int spareTen = 10;
  private static final int spareTwelve = 12;
  private static final int spareThirteen = 13;
  private static final int spareFifteen = 15;
  private static final int spareSix = 6;
  private static final int spareTwo = 2;

  /**
   * Bomb effect state: effectStep counts tickEffect calls from 0, and effectX and effectY hold the
   * projectile's screen position.
   */
  private int effectStep;
  private boolean effectActive = false;
  private int effectX;
  private int effectY;
  
  /**
   * Record store name; freeSpace opens the same store by its literal name.
   */
  static final String SAVE_NAME = "SolarTarget";
  /**
   * Stage index one below the last stage started, written by startStage. Continue loads it into
   * stage and calls startStage(-1), which adds one, so play resumes at that stage: starting stage
   * 4 saves 3, and the default -1 resumes at stage 0.
   */
  int savedLevel = -1;
  /**
   * The modeFlag in force when that stage started, restored by Continue.
   */
  boolean savedFlag = true;
  /**
   * Three high-score names and values kept in descending order by recordScore and persisted by
   * saveScores.
   */
  String[] scoreNames = new String[]{"COM","COM","COM"};
  char[] nameChars = new char[]{'A','A','A'};
  /**
   * -1 when no name is being entered. recordScore moves it to the next letter; the first call,
   * made on entering name entry, sets it to 0, and the call that moves it past 2 files the score.
   */
  private int nameCursor = -1;
  int[] scoreValues = new int[]{40, 20, 10};
  public static boolean menuRequested = false;
  public int spareIndex = -1;
  
  static GameCore instance;
  /**
   * Shared counter: loseLife sets it to 0 when the last life goes, then play paints count it to
   * show the game-over bitmap from 20 to 44 and switch to STATE_GAME_OVER at 45; during name entry
   * it drives the cursor blink. setScreen resets it to -1 on every screen change.
   */
  int shutdownTicks = -1;
  boolean spareFlag = false;

  /**
   * screen holds the current screen id, one of the STATE_ values; 13 is the cleared or ending
   * dialog. The same numbers recur under other constant sets, and only the value matters.
   */
  static byte screen;
  static final byte STATE_TITLE = 0, STATE_INTRO = 1, STATE_PLAY = 2, STATE_OUTRO = 3, STATE_HIGH_SCORES = 10, STATE_DIALOG = 12, STATE_DIALOG_NEXT = 13, STATE_GAME_OVER = 14, STATE_NAME_ENTRY = 15, STATE_CONTROLS = 16, STATE_LEVEL_END = 17, STATE_LOADING = 20, STATE_NO_SPACE = 30;
  /**
   * Direction bits ORed into keyBits by keyPressed. updatePlayer compares keyBits for equality, so
   * with two directions held neither matches and the ship coasts.
   */
  public static final int FLAG_LEFT = 1, FLAG_RIGHT = 2, FLAG_UP = 4, FLAG_DOWN = 8, FLAG_FIRE = 16;
  static long lastFrameTime = 0L;
  /**
   * World coordinates of the view's top-left corner; play-frame drawing subtracts them to get
   * screen positions.
   */
  static int scrollX;
  static int scrollY;
  /**
   * Holds either direction bits or, for keys 1, 3, 7 and 9, the raw key code; keyReleased clears
   * it entirely.
   */
  static int keyBits = 0;
  EnemyManager enemies;

  static Image blankA;
  static Image shadowImage = null;
  static Image introArt;
  static Image enemySheet;
  static Image effectImage;
  static Image barImage;
  static Image titleBanner;
  static Image extraImage;
  static byte[] titleArt;
  static byte[] helpIcon;
  static byte[] gameOverPix;
  static byte[] endingPix;
  static byte[] fontPix;
  static byte[] bannerPix;
  static byte[] shadowPix;
  static byte[] shadowMask;
  static byte[] bannerMask;
  static byte[] mapArt;
  static byte[] modeSelectArt;
  static byte[] menuBg;
  static byte[] menuBanner;
  static byte[] blinkA;
  static byte[] blinkB;
  static byte[] ribbonSprite;
  static byte[] spriteSheet;
  static byte[] spriteMask;
  static byte[] introPix;
  static byte[] enemyPix;
  static byte[] effectPix;
  static byte[] effectMask;
  static byte[] barSprite;
  static byte[] digitsPix;
  static Image hudDigits;
  static Font smallFont;
  int frameLimit = 10;
  /**
   * Frame counter for the intro and outro wipes, started at 0 by setScreen on every screen change.
   */
  static int introFrame = -1;
  /**
   * Set for the duration of a paint; run skips repaint requests while it is set, and paint returns
   * at once if entered again. The menu path returns before touching it.
   */
  volatile boolean paintBusy = false;
  private int offX;
  private int offY;

  // byte length of each stage block in /all.lev
  static int[] stageSizes = new int[]{0, 336, 344, 244, 452, 344, 296, 600, 316, 244, 324, 256};
  /**
   * One byte per spawn-sequence entry, zeroed by loadStage and then marked with pickup kinds at
   * pseudo-random entries.
   */
  static byte[] stageFlags;
  /**
   * Stage indices run 0 to 10; startStage wraps past stageCount back to 0 and keyPressed wraps
   * past lastStage.
   */
  static byte lastStage = 10;
  static byte stageCount = 11;
  static byte stage = 0;
  static String[] levelFiles = new String[]{"/1", "/2", "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11"};
  static String[] levelNames = new String[]{"Level 1-A", "Level 1-B", "Level 2-A", "Level 2-B", "Level 3-A", "Level 3-B", "Level 4-A",
          "Level 5-A", "Level 5-B", "Level 6-A", "Level 6-B"};
  /**
   * Per-stage drift added to the view, the ship and the bullets each frame. scrollMode 0 scrolls
   * horizontally and follows the ship vertically, 1 scrolls vertically and follows horizontally,
   * and 2 would follow on both axes; stage 6 drifts 3 pixels per frame.
   */
  static byte[] scrollDx = new byte[]{1, 1, 1, 1, 0, 0, 3, 1, 1, 1, 1};
  static byte[] scrollDy = new byte[]{0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0};
  static byte[] scrollMode = new byte[]{0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0};
  /**
   * paintStage decrements it each paint and shakes the background while it is positive.
   */
  static int transitionFrames = 0;
  /**
   * Size of the current stage's background image, set by loadStage; scrolling wraps modulo these.
   */
  int stageWidth;
  int stageHeight;
  static Image stageImage;
  static Image bossImage;
  static Image spareImage;
  static byte[] tmpPixels;
  static byte[] tmpPixels2;
  static byte[] extraPixA;
  static byte[] extraPixB;
  static int killCount;
  /**
   * loadStage sets it to 999; paintStage treats stageWidth × bossSegment as the scroll position
   * where the last stage's boss background begins.
   */
  static int bossSegment;
  static int bombCount = 0;
  static boolean gameOver = false;
  int facingIndex = 0;
  /**
   * Ship sprite size in pixels; updatePlayer clamps shipX and shipY with these so the whole sprite
   * stays in view.
   */
  final int shipWidth = 20;
  final int shipHeight = 11;
  final int hitInsetX = 5;
  final int hitInsetY = 5;
  final int hitWidth = 12;
  final int hitHeight = 6;
  int shipX = 0;
  int shipY = 0;
  int shipScreenX = 0;
  int shipScreenY = 0;
  /**
   * Four bullet slots; a slot is live while its bulletLife is above 0. updateBullets sums slots 0
   * to 3 by index, so it assumes exactly four.
   */
  static byte bulletSlots = 4;
  int[] bulletX = new int[bulletSlots];
  int[] bulletY = new int[bulletSlots];
  byte[] bulletVx = new byte[bulletSlots];
  byte[] bulletVy = new byte[bulletSlots];
  byte[] bulletLife = new byte[bulletSlots];
  static int[] bulletTimers = new int[bulletSlots];
  int[] bulletAuxX = new int[bulletSlots];
  int[] bulletAuxY = new int[bulletSlots];
  byte[] bulletKind = new byte[bulletSlots];
  /**
   * Weapon kind 0 to 3, set through setWeapon, which also sets the hit size and damage.
   */
  static byte weapon;
  static final byte WEAPON_SINGLE = 0, WEAPON_DOUBLE = 1, WEAPON_LASER = 2, WEAPON_WIDE = 3;
  /**
   * Firing direction; setAimMode caps it by stage.
   */
  static byte aimSide;
  static final byte AIM_FORWARD = 0, AIM_VERTICAL = 1, AIM_BACK = 2;
  static byte spareByte;
  /**
   * Bullet hit box and damage, set by setWeapon.
   */
  static byte bulletHitWidth;
  static byte bulletHitHeight;
  /**
   * Frames between shots; updateBullets fires when frameTick is a multiple of it.
   */
  static byte burstGap = 9;
  /**
   * Ship life cycle: PHASE_ENTER assembles the ship and ignores input, PHASE_BLINK blinks it and
   * enables firing, PHASE_ACTIVE is normal play; -1 until the constructor's setPhase.
   */
  static byte launchPhase = -1;
  static final byte PHASE_ENTER = 0, PHASE_BLINK = 1, PHASE_ACTIVE = 2;
  static byte lives;
  /**
   * Largest speed, in pixels per frame, the ship reaches on either axis.
   */
  static int moveStep;
  static int velX = 0;
  static int velY = 0;
  /**
   * Reset by setPhase and advanced once per paintShip; it times the entry and blink phases and
   * sets the orbit angle.
   */
  static int phaseTick = 0;
  static int bulletDamage;
  /**
   * Satellites that orbit the ship and each absorb one hit; orbitCount is capped at 2 by setWeapon
   * and spent by loseLife.
   */
  byte orbitCapacity = 2;
  final int orbitW = 6;
  final int orbitH = 6;
  static byte orbitCount = 0;
  int[] orbitX = new int[orbitCapacity];
  int[] orbitY = new int[orbitCapacity];
  int[] orbitRelX = new int[orbitCapacity];
  int[] orbitRelY = new int[orbitCapacity];
  /**
   * Firing is allowed only while true: cleared on entry, set when the ship starts blinking.
   */
  boolean launching;
  final int launchStep = 8;
  static boolean flip = false;
  static byte frameTick = 0;
  static byte spareTick = 0;
  /**
   * Start points of the four pieces that fly in during entry: the corners of the 96×64 screen.
   */
  int launchCount = 4;
  int[] sideX = new int[]{0, 96, 96, 0};
  int[] sideY = new int[]{0, 0, 64, 64};
  final int spriteSlotCount = 8;
  static final int DOT_GRID = 16;
  /**
   * 256 scatter offsets per axis taken from EnemyManager.sinTable in the constructor; drawSprite
   * reads them in order to push each fragment of a shattering image outward.
   */
  static byte[] dotX = new byte[256];
  static byte[] dotY = new byte[256];
  static final byte SPRITE_SLOTS = 8;
  /**
   * Eight sprite slots shared by animations (addSprite) and timed effects (addEffect); a negative
   * timer marks a slot free.
   */
  byte[] spriteTimers = new byte[8];
  byte[] spriteFirstFrame = new byte[8];
  byte[] spriteFrames = new byte[8];
  byte[] spriteW = new byte[8];
  byte[] spriteH = new byte[8];
  byte[] spriteFrameTicks = new byte[8];
  byte[] spriteLoops = new byte[8];
  byte[] spriteMode = new byte[8];
  int[] spriteSrcX = new int[8];
  int[] spriteSrcY = new int[8];
  byte[] effectScale = new byte[8];
  int[] effectLength = new int[8];
  Image[] spriteImage = new Image[8];
  int[] spriteScreenX = new int[8];
  int[] spriteScreenY = new int[8];
  byte[] spriteFrameIdx = new byte[8];
  byte[] spriteTickCounter = new byte[8];
  static final int FX_ANIMATE = 0, FX_SPARKS = 1, FX_NONE = 2, FX_SHAKE = 3, FX_SHATTER = 4;
  /**
   * Dialog step: in the story path -1 is the intro text, 0 mode select or a controls hint, 1 the
   * map, 2 the date card; in the stage-clear path 1 is the results and 2 the ending and credits.
   * advanceDialog moves it forward.
   */
  public static int dialogState = -100;
  /**
   * True for the story path, false for the stage-clear path opened by the outro.
   */
  private static boolean dialogAuto = true;
  /**
   * 5×7 cell that drawGlyph fills with one character before drawText blits it.
   */
  private Image fontBuffer;
  private Graphics fontGfx;
  public static int dialogArg = -1;
  /**
   * Font strip built lazily from fontPix on the first drawText call.
   */
  private Image fontImage;
  private Image creditImage = null;
  public static int dialogTicks = -1;
  /**
   * Difficulty choice toggled by LEFT or RIGHT on the story dialog: true gives 3 lives and 5
   * bombs, false 5 lives and 3 bombs.
   */
  public static boolean modeFlag = true;
  private int spareCounter;
  /**
   * Date, time and location strings indexed by chapter 0 to 5 on the date card.
   */
  private final String[] dateLabels = new String[]{"APRIL 22ND", "MAY 13TH  ", "MAY 14TH ", "JUNE 17TH", "AUGUST 23RD", "AUGUST 24TH "};
  private final String[] timeLabels = new String[]{"10.53 PM", "8.00 PM", "0.18 AM", "9.15 AM", "1.03 PM", "7.20 PM"};
  private final String[] locationLabels = new String[]{"SPACE", "ALIEN BASE", "ENERGY PIPELINE", "RING OF SATURN", "POWER STATION", "MOTHER SHIP"};
  private final String endingText = "FINALLY, OUR BRAVE HERO\nDESTORIED ALIEN FORCE,\nAND CAME BACK TO  THE\nBEAUTIFUL EARTHTHE\nLIGHT OF PEACE STILL\nSHINING ON THE MANKING.\n\n        THE END\n";
  private final String introText = "2019 AD. AN ALIEN \nSPECIES DECIDES TO \nHIJACK EARTH'S ENERGY \nSOURCE, THE SUN, FOR \nITS OWN ENDS. \nMANKIND EMBARKS ON A \nSAVAGE STRUGGLE \nFOR SURVIVAL.";
  /**
   * Seven credit pages shown in turn as creditStage runs 0 to 6; a newline starts a new 7-pixel
   * text row.
   */
  private final String[] creditsText = new String[]{"PROJECT \n     MANAGER\n\nMARTIN \n     DUVAL\nAN LIWEN\n\n\n",
          "\nGAME DESIGN\n\nAN LIWEN\n\n\n", "\nGRAPHICS\n\nGU MING TAO",
          "PROGRAMME\n\nSHI PENG LU\nZHOU\n  YAN BO\nLUO JIN TAN\n\n\n",
          "TEST\n\nFANG MU LIN\nSUN WEI\nTHOMAS\n   GARNIER", "STUDIO \n     MANAGER\n\nCAO RUI\n\n\n",
          "PRODUCTION \n     MANAGER\n\nPIERRE \n   LEBRUN\n\n\n\n"};
  public final short creditCount = 7;
  /**
   * -1 shows the CREDIT heading, 0 to 6 scroll the pages, and 7 shows the final image and lets a
   * key return to the title.
   */
  public short creditStage = -1;
  /**
   * Map positions per chapter in 1/256-pixel units; paintDialog shifts them right by 8, so 7680 is
   * x 30 and 1024 is 4.
   */
  private final int[] mapX = new int[]{7680, 1024, 2048, 10752, 17152, 20224};
  private final int[] mapY = new int[]{256, 1024, 4352, 12544, 5120, 256};
  private int spareSelection = -1;
  private final int spareDelay = 20;
  /**
   * Counts ending-text paints; reset only when the title is painted.
   */
  private int endTicks = 0;
  
  /**
   * Builds the offscreen buffers and loads the save, then fills the scatter tables and leaves the
   * screen at STATE_LOADING for the first paint.
   */
  public GameCore() {
    // Set first: setScreen and the other static helpers called below reach the instance through
    // this field.
    instance = this;
    try {
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      enemies = new EnemyManager();
      createBuffers();
      // Reads the saved record over the field defaults; with no store the defaults stay.
      loadScores();
      shutdownTicks = 0;

      for(int i = 0; i < bulletSlots; ++i)
        bulletLife[i] = 0;

      // Reads stage, scrollX and scrollY, all 0 here, to place the ship.
      setPhase(PHASE_ENTER);
      // Both indices are masked to the 32-entry range of sinTable; i = 1 reads entries 7 and 1,
      // since 9 + 56 = 65 and 65 & 31 = 1.
      for(int i = 0; i < 256; ++i) {
          dotX[i] = EnemyManager.sinTable[i * 7 & 31];
          dotY[i] = EnemyManager.sinTable[i * 9 + 56 & 31];
      }

      clearSprites();
      fontBuffer = Image.createImage(5, 7);
      fontGfx = fontBuffer.getGraphics();
      spareCounter = 0;
      setScreen(STATE_LOADING);
    } catch(Exception exception) {
        return;
    }
  }
  
  void startStage(int param) {
      resetFlags();
      shutdownTicks = -1;
      levelEndTicks = -1;
      redrawHud = true;
      effectActive = false;
      // -1 means the stage after the current one, wrapping back to 0: with stage 10, 11 equals
      // stageCount and becomes 0.
      if (param == -1) {
          param = stage + 1;
          if (param == stageCount) {
              param = 0;
          }
      }
      // Must run before the resets below, because setPhase reads scrollMode[stage] and the fresh
      // scroll position to place the ship.
      loadStage(param);
      scrollX = 0;
      // The view starts 8 rows down, so setPhase places the ship at world y 8 + 23 = 31.
      scrollY = TILE_HEIGHT;
      EnemyManager.sequenceIndex = 0;
      clearSprites();
      enemies.reset();
      clearBullets();
      setPhase(PHASE_ENTER);
      // Bombs are refilled here only at stage 0; later stages keep the count they had.
      if (stage == 0) {
          resetAmmo();
      }
      gameOver = false;
      // Saves one below this stage so Continue, which starts stage savedLevel + 1, lands back
      // here.
      if (stage >= 0) {
          savedLevel = stage - 1;
          savedFlag = modeFlag;
      }
      setScreen(STATE_INTRO);
      return;
  }
  
  private void clampScroll(Graphics g) {
      int limit;
      // The drift applies first; a follow axis below then overwrites it.
      scrollX += scrollDx[stage];
      scrollY += scrollDy[stage];
      byte mode = scrollMode[stage];
      if (mode == 0 || mode == 2) {
          // Centres the ship's middle row (shipY + 5) in the 56-row view, clamped to the stage:
          // with stageHeight 80 and shipY 60, 37 becomes 24.
          scrollY = shipY + 5 - 28;
          if (scrollY < 0) {
              scrollY = 0;
          }
          limit = stageHeight - 56;
          if (scrollY > limit) {
              scrollY = limit;
          }
      }
      if (mode == 1 || mode == 2) {
          // Same on x around the ship's middle column (shipX + 10) in the 96-wide view, clamped to
          // stageWidth − 96.
          scrollX = shipX + 10 - 48;
          if (scrollX < 0) {
              scrollX = 0;
          }
          limit = stageWidth - 96;
          if (scrollX > limit) {
              scrollX = limit;
          }
      }
      return;
  }
  
  /**
   * Handles a press in three passes: screen-specific cases that react to any key, then game
   * actions for the arrows, then raw key codes. Movement keys only set keyBits; the ship moves
   * when paint calls updatePlayer.
   */
  protected void keyPressed(int keyCode) {
      // Any key leaves the low-storage warning for the title.
      if (screen == STATE_NO_SPACE) {
          setScreen(STATE_TITLE);
          return;
      }
      if (screen == STATE_HIGH_SCORES) {
          setScreen(STATE_TITLE);
      } else if (screen == STATE_CONTROLS) {
          setScreen(STATE_TITLE);
      } else if (screen == STATE_GAME_OVER) {
          // Drops stage data, then offers name entry only when the score at least ties the third
          // high score.
          releaseStage();
          if (EnemyManager.score >= scoreValues[2]) {
              setScreen(STATE_NAME_ENTRY);
              // Moves nameCursor from -1 to 0 so editing begins at the first letter.
              recordScore();
              return;
          }
          setScreen(STATE_TITLE);
      } else {
          // During the ending, keys are ignored until the credits reach stage 7.
          if (screen == STATE_DIALOG_NEXT && dialogState == 2) {
              if (creditStage == 7) {
                  setScreen(STATE_TITLE);
              }
              return;
          }
          if (screen == STATE_DIALOG_NEXT) {
              // advanceDialog returns false when the results screen is done; the next stage is
              // then chosen, wrapping from lastStage to 0. A chapter boundary shows the map,
              // stages 3 and 5 first show a controls hint, and any other stage starts directly.
              if (!advanceDialog()) {
                  int next = stage + 1;
                  if (next > lastStage) {
                      next = 0;
                  }
                  if (opensChapter(next)) {
                      setDialog(1, next, true);
                      setScreen(STATE_DIALOG);
                  } else if (next != 3 && next != 5) {
                      startStage(-1);
                  } else {
                      setDialog(0, next, true);
                      setScreen(STATE_DIALOG);
                  }
                  return;
              }
          } else if (screen == STATE_DIALOG && dialogState != 0) {
              if (!advanceDialog()) {
                  startStage(-1);
              }
              return;
          }
      }
      switch (getGameAction(keyCode)) {
      case UP:
          keyBits |= FLAG_UP;
          if (menuOpen) {
              menuPrev();
              return;
          }
          if (screen == STATE_NAME_ENTRY) {
              // UP moves the letter toward A and DOWN toward Z, each stopping at the end of the
              // alphabet.
              nameChars[nameCursor]--;
              if (nameChars[nameCursor] < 'A') {
                  nameChars[nameCursor] = 'A';
              }
              return;
          }
          break;
      case LEFT:
          keyBits |= FLAG_LEFT;
          // On the story dialog both LEFT and RIGHT flip modeFlag, the mode-select choice.
          if (screen == STATE_DIALOG) {
              modeFlag = !modeFlag;
              return;
          }
          if (screen == STATE_NAME_ENTRY) {
              nameCursor--;
              if (nameCursor < 0) {
                  nameCursor = 0;
              }
          }
          break;
      case RIGHT:
          keyBits |= FLAG_RIGHT;
          if (screen == STATE_DIALOG) {
              modeFlag = !modeFlag;
              return;
          }
          if (screen == STATE_NAME_ENTRY) {
              nameCursor++;
              if (nameCursor > 2) {
                  nameCursor = 2;
              }
          }
          break;
      case DOWN:
          keyBits |= FLAG_DOWN;
          if (menuOpen) {
              menuNext();
              return;
          }
          if (screen == STATE_NAME_ENTRY) {
              nameChars[nameCursor]++;
              if (nameChars[nameCursor] > 'Z') {
                  nameChars[nameCursor] = 'Z';
              }
              return;
          }
          break;
      default:
          break;
      }
      switch (keyCode) {
      // Key code -12 closes the application.
      case -12:
          SSMIDlet.instance.destroyApp(false);
          break;
      case -7:
      case -5:
          // With the menu closed these open the title menu on the title screen, the in-game menu
          // during a stage, or advance the dialog; with it open they activate the selected entry.
          if (!menuOpen) {
              switch (screen) {
              case STATE_TITLE:
                  menuFull = true;
                  buildMenu();
                  menuIndex = 0;
                  openMenu();
                  return;
              case STATE_INTRO:
              case STATE_PLAY:
              case STATE_OUTRO:
                  menuFull = false;
                  buildMenu();
                  menuIndex = 0;
                  openMenu();
                  return;
              case STATE_DIALOG:
                  if (!advanceDialog()) {
                      startStage(-1);
                  }
                  return;
              default:
                  return;
              }
          }
          activateMenu();
          break;
      case KEY_NUM0:
          // A bomb needs the play screen, a bomb left, no bomb already running and the ship past
          // its entry phase.
          if (screen == STATE_PLAY && bombCount > 0 && !effectActive && launchPhase != PHASE_ENTER) {
              startEffect(shipScreenX, shipScreenY);
              bombCount--;
              redrawHud = true;
              break;
          }
          return;
      case KEY_NUM1:
      case KEY_NUM3:
      case KEY_NUM7:
      case KEY_NUM9:
          // Replaces all direction bits with the key code, which updatePlayer turns into a 2-pixel
          // diagonal step per frame.
          keyBits = keyCode;
          return;
      case KEY_NUM5:
          if (screen == STATE_DIALOG) {
              if (!advanceDialog()) {
                  startStage(-1);
              }
              break;
          }
          if (screen == STATE_NAME_ENTRY) {
              recordScore();
              break;
          }
          // On other screens 5 cycles the firing direction.
          setAimMode(-1);
          break;
      default:
          break;
      }
  }
  
  private void resetFlags() {
  }
  
  /**
   * Opens, creating if needed, the save store and returns its free bytes, or 0 when that fails;
   * loading shows a warning when fewer than 150 remain.
   */
  public int freeSpace() {
      int availableSize = 0;
      RecordStore rs = null;
      try {
          rs = RecordStore.openRecordStore("SolarTarget", true);
          availableSize = rs.getSizeAvailable();
          rs.closeRecordStore();
          rs = null;
      } catch (Exception e) {
      }
      return availableSize;
  }

  /**
   * Every screen change restarts introFrame and shutdownTicks, so counters kept in them start
   * fresh on the new screen; entering the title plays sound 14.
   */
  static void setScreen(int param) {
      screen = (byte) param;
      introFrame = 0;
      instance.shutdownTicks = -1;
      if (param == STATE_TITLE) {
          playSound(14);
      }
  }

  /**
   * Draws the stage intro and outro overlays on the play frame, counting introFrame once per call.
   * The intro opens black bands, slides the stage banner down and back up and starts play at frame
   * 50; the outro closes the bands and hands over to the results dialog.
   */
  void paintIntro(Graphics g) {
      int band, rows;

        if (screen == STATE_INTRO) {
          int frame = introFrame++;
          setClip(g, 0, 0, 96, 64);

            // Each of the 8 bands covers 15 − frame − band rows, kept within 0 to 8: at frame 0
            // all are full, at frame 8 band 0 keeps 7 rows and band 7 none, and by frame 15 all
            // are open.
            if (frame < 16) {
              for (band = 0; band < 8; band++) {
                rows = 15 - frame - band;

                if (rows > 8) {
                    rows = 8;
                } else if (rows < 0) {
                    rows = 0;
                }
                g.fillRect(0, band * 8, 96, rows);
              }
            }

            int startX = 4;
            int drawY;

            // The banner drops 12 rows per frame from y −39 and stops at 15 by frame 5, waits,
            // then rises 12 per frame from frame 30 until it is off screen.
            if (frame < 30) {
              drawY = -35 + frame * 12 - 4;
                if (drawY > 15) {
                  drawY = 15;
                }
            } else {
              if (frame >= 50) {
                setScreen(STATE_PLAY);
                return;
              }
              drawY = 15 - (frame - 30) * 12;
            }

            g.setColor(0);

            int digitSrcX;
            int suffixSrcX;
            // The digit cell is 48 + 15 × chapter, with chapter = stage/2 up to stage 6 and
            // (stage+1)/2 beyond, the same as chapterOf. Parity picks between the two suffix
            // cells, matching levelNames: stage 3 gives 63 and 170.
            if (stage <= 6) {
              digitSrcX = 48 + stage / 2 * 15;
                if (stage % 2 == 0) {
                    suffixSrcX = 153;
                } else {
                    suffixSrcX = 170;
                }
            } else {
              int next = stage + 1;
              digitSrcX = 48 + next / 2 * 15;
                if (next % 2 == 0) {
                    suffixSrcX = 153;
                } else {
                    suffixSrcX = 170;
                }
            }

            // Banner parts come from the 192-pixel-wide strip: the 48-wide word, the chapter
            // digit, a 10-wide separator and the suffix, placed at x 4, 55, 68 and 79.
            drawPixelClip(g, startX, drawY, 48, 13, 0, 0, bannerPix, bannerMask, 192, 13);
            startX += 51;
            drawPixelClip(g, startX, drawY, 15, 13, digitSrcX, 0, bannerPix, bannerMask, 192, 13);
            startX += 13;
            drawPixelClip(g, startX, drawY, 10, 13, 142, 0, bannerPix, bannerMask, 192, 13);
            startX += 11;
            drawPixelClip(g, startX, drawY, 16, 13, suffixSrcX, 0, bannerPix, bannerMask, 192, 13);
        } else if (screen == STATE_OUTRO) {
          int frame = introFrame++;
          setClip(g, 0, 0, 96, 64);
          g.setColor(0);

          if (frame < 16) {
              for (band = 0; band < 8; band++) {
                // Reverse wipe: band b fills frame − b rows, so all eight are black at frame 15.
                rows = frame - band;

                if (rows > 8) {
                    rows = 8;
                } else if (rows < 0) {
                    rows = 0;
                }

                g.fillRect(0, band * 8, 96, rows);
              }

             if (frame == 15) {
               // Stage data is dropped once the screen is black, then the results dialog opens.
               releaseStage();
               setDialog(1, stage, false);
               setScreen(STATE_DIALOG_NEXT);
             }
          }
        }
    }

  /**
   * Draws the current screen and, for the play screens, also advances the game one step, so game
   * speed follows the repaint rate set by run.
   */
  protected void paint(Graphics g) {
      if (menuOpen) {
          paintMenu(g);
          return;
      }
      // A paint that arrives while one is running is dropped.
      if (paintBusy) {
          return;
      }
      paintBusy = true;
      switch (screen) {
      case STATE_TITLE:
          endTicks = 0;
          directGfx.drawPixels(titleArt, null, 0, 96, 0, 0, 96, 64, 0, 1);
          directGfx.drawPixels(titleIcon, null, 0, 8, 88, 59, 8, 5, 0, 1);
          titleTicks++;
          // Bit 3 of the tick count shows the blinking sprite for 8 paints and hides it for the
          // next 8.
          if ((titleTicks & 8) != 0) {
              directGfx.drawPixels(blinkSprite, null, 0, 24, 75, 53, 24, 8, 0, 1);
          }
          break;
      case STATE_INTRO:
      case STATE_PLAY:
      case STATE_OUTRO:
      case STATE_LEVEL_END:
          // Order matters: the view is clamped before the background is drawn, state is updated
          // before anything is drawn over it, and overlays such as the bomb flash and intro wipe
          // go on last.
          clampScroll(frameGfx);
          paintStage(frameGfx, scrollX, scrollY, 96, 56);
          updatePlayer();
          updateBullets();
          // Hits are skipped while the ship assembles and after game over.
          if (launchPhase != PHASE_ENTER && !gameOver) {
              enemies.checkHits();
          }
          enemies.tick();
          EnemyManager.updateHazards();
          tickEffect();
          enemies.paintEntities(frameGfx);
          paintShip(frameGfx);
          paintBullets(frameGfx);
          EnemyManager.paintHazards(frameGfx);
          paintSprites(frameGfx);
          paintEffect(frameGfx);
          EnemyManager.paintFlash(frameGfx);
          // The HUD is blitted only on frames that redraw it; otherwise the canvas keeps its last
          // copy.
          if (redrawHud) {
              paintHud(hudGfx);
              drawImageClip(g, 0, 0, 96, 8, hudImage, 0, 0);
          }
          paintIntro(frameGfx);
          // Counts up after the last life is lost: the game-over bitmap shows from 20 to 44 and
          // the game-over screen follows at 45.
          if (shutdownTicks >= 0) {
              shutdownTicks++;
              if (shutdownTicks >= 20) {
                  if (shutdownTicks < 45) {
                      frameDirect.drawPixels(gameOverPix, null, 0, 32, 30, 20, 32, 24, 0, 1);
                  } else {
                      setScreen(STATE_GAME_OVER);
                  }
              }
          }
          if (screen == STATE_LEVEL_END) {
              levelEndTicks++;
              if (levelEndTicks == 20) {
                  playSound(14);
              }
              if (levelEndTicks > 20) {
                  drawPixelClip(frameGfx, 22, 18, 62, 14, 114, 14, spriteSheet, spriteMask, 176, 82);
              }
              if (levelEndTicks > 50) {
                  setScreen(STATE_OUTRO);
              }
          }
          // Only the top 56 of the frame image's 57 rows are blitted, below the 8-row HUD.
          drawImageClip(g, 0, 8, 96, 56, frameImage, 0, 0);
          // Border lines along the bottom row and right column of the screen.
          g.setColor(0xFFFF);
          g.fillRect(0, 64, 96, 1);
          g.fillRect(95, 0, 1, 65);
          g.setColor(0);
          // The play path returns here with its own cleanup instead of the common tail below.
          paintBusy = false;
          return;
      case STATE_HIGH_SCORES:
          g.setColor(0);
          directGfx.drawPixels(menuBg, null, 0, 96, 0, 0, 96, 64, 0, 1);
          drawText("HIGH SCORES", 26, 15, false, g);
          drawText(scoreNames[0] + "  " + Integer.toString(scoreValues[0]), 24, 26, false, g);
          drawText(scoreNames[1] + "  " + Integer.toString(scoreValues[1]), 24, 34, false, g);
          drawText(scoreNames[2] + "  " + Integer.toString(scoreValues[2]), 24, 42, false, g);
          break;
      case STATE_DIALOG:
          paintDialog(g);
          break;
      case STATE_DIALOG_NEXT:
          paintDialog(g);
          break;
      case STATE_GAME_OVER:
          frameDirect.drawPixels(gameOverPix, null, 0, 32, 30, 20, 32, 24, 0, 1);
          drawImageClip(g, 0, 8, 96, 56, frameImage, 0, 0);
          g.setColor(0xFFFF);
          g.fillRect(0, 64, 96, 1);
          g.fillRect(95, 0, 1, 65);
          g.setColor(0);
          paintBusy = false;
          return;
      case STATE_NAME_ENTRY: {
          // The selected letter is replaced by '.' on every eighth paint, so it blinks.
          shutdownTicks++;
          char[] nameBuf = new char[3];
          for (int i = 0; i < 3; i++) {
              nameBuf[i] = nameChars[i];
          }
          if (shutdownTicks % 8 == 0) {
              nameBuf[nameCursor] = '.';
          }
          String nameText = new String(nameBuf) + "  " + EnemyManager.score;
          directGfx.drawPixels(menuBg, null, 0, 96, 0, 0, 96, 64, 0, 1);
          drawText("PLEASE ENTER\n        YOUR NAME", 12, 15, false, g);
          drawText(nameText, 24, 32, false, g);
          break;
      }
      case STATE_CONTROLS:
          g.setColor(0);
          directGfx.drawPixels(menuBg, null, 0, 96, 0, 0, 96, 64, 0, 1);
          drawText("CONTROL", 35, 12, false, g);
          drawText("2,4,6,8  MOVE", 15, 22, false, g);
          drawText("1,3,7,9  MOVE", 15, 30, false, g);
          drawText("5        DIRECTION", 15, 38, false, g);
          drawText("0        BOMB", 15, 46, false, g);
          break;
      case STATE_LOADING:
          // Unpacks resources in one paint. The first 12686 bytes of a.bin are sliced at fixed
          // offsets that follow one another without gaps from 0 to 12686; slices needed as Images
          // are drawn into them and released with gc to keep peak memory low. A second chunk of
          // 8954 bytes is handled the same way, then the 15 sounds are read.
          resourceBlob = readResource("a.bin", 0, 12686);
          blankA = Image.createImage(1, 1);
          introArt = Image.createImage(96, 57);
          enemySheet = Image.createImage(84, 70);
          effectImage = Image.createImage(1, 1);
          spriteSheet = new byte[1826];
          System.arraycopy(resourceBlob, 0, spriteSheet, 0, 1826);
          spriteMask = new byte[1826];
          System.arraycopy(resourceBlob, 3838, spriteMask, 0, 1826);
          introPix = new byte[684];
          System.arraycopy(resourceBlob, 1826, introPix, 0, 684);
          DirectUtils.getDirectGraphics(introArt.getGraphics()).drawPixels(introPix, null, 0, 96, 0, 0, 96, 57, 0, 1);
          introPix = null;
          System.gc();
          enemyPix = new byte[770];
          System.arraycopy(resourceBlob, 2510, enemyPix, 0, 770);
          DirectUtils.getDirectGraphics(enemySheet.getGraphics()).drawPixels(enemyPix, null, 0, 88, 0, 0, 88, 70, 0, 1);
          enemyPix = null;
          System.gc();
          effectPix = new byte[279];
          System.arraycopy(resourceBlob, 3280, effectPix, 0, 279);
          effectMask = new byte[279];
          System.arraycopy(resourceBlob, 3559, effectMask, 0, 279);
          stageBgB = Image.createImage(200, 80);
          stageBgC = Image.createImage(112, 68);
          bgBoss = Image.createImage(200, 80);
          tmpPixels = new byte[2000];
          System.arraycopy(resourceBlob, 5664, tmpPixels, 0, 2000);
          DirectUtils.getDirectGraphics(stageBgB.getGraphics()).drawPixels(tmpPixels, null, 0, 200, 0, 0, 200, 80, 0, 1);
          tmpPixels = null;
          System.gc();
          tmpPixels = new byte[952];
          System.arraycopy(resourceBlob, 9664, tmpPixels, 0, 952);
          DirectUtils.getDirectGraphics(stageBgC.getGraphics()).drawPixels(tmpPixels, null, 0, 112, 0, 0, 112, 68, 0, 1);
          tmpPixels = null;
          System.gc();
          tmpPixels2 = new byte[2000];
          System.arraycopy(resourceBlob, 7664, tmpPixels2, 0, 2000);
          DirectUtils.getDirectGraphics(bgBoss.getGraphics()).drawPixels(tmpPixels2, null, 0, 200, 0, 0, 200, 80, 0, 1);
          tmpPixels2 = null;
          System.gc();
          shadowPix = new byte[1035];
          System.arraycopy(resourceBlob, 10616, shadowPix, 0, 1035);
          shadowMask = new byte[1035];
          System.arraycopy(resourceBlob, 11651, shadowMask, 0, 1035);
          resourceBlob = null;
          System.gc();
          // Second chunk: its slices run in order from 0 to 8954, again without gaps.
          resourceBlob = readResource("a.bin", 12686, 8954);
          hudDigits = Image.createImage(56, 7);
          stageBgA = Image.createImage(150, 80);
          titleBanner = Image.createImage(144, 17);
          shadowImage = Image.createImage(1, 1);
          spareImage = Image.createImage(1, 1);
          endingPix = new byte[320];
          System.arraycopy(resourceBlob, 0, endingPix, 0, 320);
          fontPix = new byte[168];
          System.arraycopy(resourceBlob, 320, fontPix, 0, 168);
          menuBg = new byte[768];
          System.arraycopy(resourceBlob, 488, menuBg, 0, 768);
          gameOverPix = new byte[96];
          System.arraycopy(resourceBlob, 1256, gameOverPix, 0, 96);
          digitsPix = new byte[49];
          System.arraycopy(resourceBlob, 1352, digitsPix, 0, 49);
          DirectUtils.getDirectGraphics(hudDigits.getGraphics()).drawPixels(digitsPix, null, 0, 56, 0, 0, 56, 7, 0, 1);
          digitsPix = null;
          System.gc();
          extraPixA = new byte[1092];
          System.arraycopy(resourceBlob, 1401, extraPixA, 0, 1092);
          extraPixB = new byte[1092];
          System.arraycopy(resourceBlob, 2493, extraPixB, 0, 1092);
          titleArt = new byte[768];
          System.arraycopy(resourceBlob, 3585, titleArt, 0, 768);
          helpIcon = new byte[90];
          System.arraycopy(resourceBlob, 4353, helpIcon, 0, 90);
          mapArt = new byte[768];
          System.arraycopy(resourceBlob, 4443, mapArt, 0, 768);
          menuBanner = new byte[143];
          System.arraycopy(resourceBlob, 5211, menuBanner, 0, 143);
          modeSelectArt = new byte[768];
          System.arraycopy(resourceBlob, 5354, modeSelectArt, 0, 768);
          blinkA = new byte[35];
          System.arraycopy(resourceBlob, 6122, blinkA, 0, 35);
          blinkB = new byte[35];
          System.arraycopy(resourceBlob, 6157, blinkB, 0, 35);
          tmpPixels = new byte[1520];
          System.arraycopy(resourceBlob, 6192, tmpPixels, 0, 1520);
          DirectUtils.getDirectGraphics(stageBgA.getGraphics()).drawPixels(tmpPixels, null, 0, 152, 0, 0, 152, 80, 0, 1);
          tmpPixels = null;
          System.gc();
          bannerPix = new byte[336];
          System.arraycopy(resourceBlob, 7712, bannerPix, 0, 336);
          bannerMask = new byte[336];
          System.arraycopy(resourceBlob, 8048, bannerMask, 0, 336);
          ribbonSprite = new byte[306];
          System.arraycopy(resourceBlob, 8384, ribbonSprite, 0, 306);
          DirectUtils.getDirectGraphics(titleBanner.getGraphics()).drawPixels(ribbonSprite, null, 0, 144, 0, 0, 144, 17, 0, 1);
          ribbonSprite = null;
          System.gc();
          barSprite = new byte[240];
          System.arraycopy(resourceBlob, 8690, barSprite, 0, 240);
          barImage = Image.createImage(96, 20);
          DirectUtils.getDirectGraphics(barImage.getGraphics()).drawPixels(barSprite, null, 0, 96, 0, 0, 96, 20, 0, 1);
          barSprite = null;
          System.gc();
          blinkSprite = new byte[24];
          System.arraycopy(resourceBlob, 8930, blinkSprite, 0, 24);
          resourceBlob = null;
          System.gc();
          for (int i = 0; i < 15; i++) {
              soundData[i] = readHeaderResource("s" + i + ".nok");
          }
          System.gc();
          // Captured only now, so any screen drawn through directGfx must come after loading.
          directGfx = DirectUtils.getDirectGraphics(g);
          shutdownTicks = 0;
          // Under 150 free bytes shows the warning screen, which any key leaves for the title.
          if (freeSpace() < 150) {
              setScreen(STATE_NO_SPACE);
              break;
          }
          setScreen(STATE_TITLE);
          break;
      case STATE_NO_SPACE:
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, 96, 64);
          g.setFont(fontSmall);
          g.setColor(255, 255, 255);
          g.drawString("Not Enough Space", 4, 6, Graphics.TOP | Graphics.LEFT);
          g.drawString("For Save Game.  ", 4, 16, Graphics.TOP | Graphics.LEFT);
          g.drawString("Pls Delete Some ", 4, 26, Graphics.TOP | Graphics.LEFT);
          g.drawString("Applicateion to ", 4, 36, Graphics.TOP | Graphics.LEFT);
          g.drawString("Free Space!     ", 4, 46, Graphics.TOP | Graphics.LEFT);
          break;
      default:
          break;
      }
      g.setColor(0xFFFF);
      g.fillRect(0, 64, 96, 1);
      g.setColor(0);
      paintBusy = false;
  }

  /**
   * Redraws the HUD strip: icons and digits come from the 56×7 hudDigits image, where digit d
   * starts at x 4 × d. The background fill uses the graphics' current colour.
   */
  void paintHud(Graphics g) {
      g.fillRect(0, 0, 96, 8);
      drawImageClip(g, 3, 0, 9, 6, hudDigits, 41, 0);
      // Lives and bombs are single digits, so each shows one cell.
      drawImageClip(g, 13, 0, 4, 7, hudDigits, lives * 4, 0);
      drawImageClip(g, 29, 0, 4, 7, hudDigits, bombCount * 4, 0);
      drawImageClip(g, 22, 0, 5, 6, hudDigits, 51, 0);
      int value = EnemyManager.score;
      int digitX = 89;
      // Score digits go right to left from x 89 with 5-pixel spacing: 340 puts 0 at 89, 4 at 84
      // and 3 at 79. The do-while draws a single 0 for a zero score.
      do {
          drawImageClip(g, digitX, 0, 4, 7, hudDigits, value % 10 * 4, 0);
          digitX -= 5;
          value /= 10;
      } while (value != 0);
      redrawHud = false;
  }
  
  /**
   * Deletes the store and writes one record to a new one, so it becomes record 1, which loadScores
   * reads. Field order must match loadScores exactly.
   */
  public void saveScores() {
      RecordStore rs = null;
      try {
          // A failure here, such as no existing store, is ignored.
          RecordStore.deleteRecordStore(SAVE_NAME);
      } catch (Exception exception) {
      }
      try {
          rs = RecordStore.openRecordStore(SAVE_NAME, true);
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);

          dos.writeInt(savedLevel);
          dos.writeBoolean(savedFlag);
          for (int i = 0; i < 3; i++) {
              dos.writeUTF(scoreNames[i]);
              dos.writeInt(scoreValues[i]);
          }
          dos.writeBoolean(soundOn);
          dos.writeBoolean(vibrateOn);

          byte[] bb = baos.toByteArray();
          rs.addRecord(bb, 0, bb.length);
          rs.closeRecordStore();
          rs = null;
      } catch (Exception exception) {
          closeStore(rs);
      }
  }
  
  // A failed write or read still closes the store it opened.
  private static void closeStore(RecordStore rs) {
      if (rs != null) {
          try {
              rs.closeRecordStore();
          } catch (Exception e) {
          }
      }
  }

  /**
   * Reads record 1 in the order saveScores wrote it. Opening with create set to false throws when
   * there is no store, which keeps the field defaults.
   */
  public void loadScores() {
      RecordStore rs = null;
      try {
          rs = RecordStore.openRecordStore(SAVE_NAME, false);
          byte[] bb = new byte[rs.getRecordSize(1)];
          rs.getRecord(1, bb, 0);
          ByteArrayInputStream bais = new ByteArrayInputStream(bb);
          DataInputStream dis = new DataInputStream(bais);
          savedLevel = dis.readInt();
          savedFlag = dis.readBoolean();
          scoreNames = new String[3];
          scoreValues = new int[3];
          for (int i = 0; i < 3; i++) {
              scoreNames[i] = dis.readUTF();
              scoreValues[i] = dis.readInt();
          }
          soundOn = dis.readBoolean();
          vibrateOn = dis.readBoolean();
          rs.closeRecordStore();
          rs = null;
      } catch (Exception exception) {
          closeStore(rs);
      }
      return;
  }
      
  /**
   * Starts a bomb at the given screen point; a call while one is running is ignored.
   */
  public void startEffect(int x, int y) {
      if (effectActive) {
          return;
      }
      effectX = x;
      effectY = y;
      effectStep = 0;
      effectActive = true;
      playSound(1);
  }

  public void stopEffect() {
      effectActive = false;
  }

  /**
   * Advances the bomb once per play paint: steps 1 to 3 move the projectile 6 right and 2 down
   * each, steps 4 to 9 add an explosion sprite there, steps 10 and 11 pause, step 12 adds four
   * bursts and clears enemies and hazards, steps 13 and 14 add two more, and step 15 ends it.
   */
  public void tickEffect() {
      if (!effectActive) {
          return;
      }
      effectStep++;
      if (effectStep < 4) {
          effectX += 6;
          effectY += 2;
      } else if (effectStep < 10) {
          // Sprite y is in world rows because paintSprites subtracts scrollY when drawing.
          int sy = effectY + 8 + scrollY;
          addSprite(effectImage, 0, 2, 18, 16, 0, 14, effectX + 8, sy, 1, 1);
          // Origin of the burst pattern used from step 12: 38 columns left of the projectile and
          // 32 rows above the blast row.
          offX = effectX - 38;
          offY = sy - 32;
      } else if (effectStep >= 12) {
          if (effectStep < 13) {
              addSprite(effectImage, 0, 4, 14, 13, 0, 0, 29 + offX, 0 + offY, 2, 2);
              addSprite(effectImage, 0, 4, 14, 13, 0, 0, 42 + offX, 21 + offY, 1, 1);
              addSprite(effectImage, 0, 4, 14, 13, 0, 0, 56 + offX, 35 + offY, 3, 1);
              addSprite(effectImage, 0, 4, 14, 13, 0, 0, 18 + offX, 47 + offY, 3, 1);
              enemies.killOffscreen();
              EnemyManager.clearHazards();
          } else if (effectStep < 15) {
              addSprite(effectImage, 0, 4, 14, 13, 0, 0, 64 + offX, offY + 10, 3, 1);
              addSprite(effectImage, 0, 4, 14, 13, 0, 0, 18 + offX, offY + 9, 3, 1);
          } else {
              stopEffect();
          }
      }
      return;
  }
  
  protected void keyReleased(int keyCode) {
      super.keyReleased(keyCode);
      // Any release clears every bit, so letting go of one of two held keys stops both.
      keyBits = 0;
      return;
  }

  /**
   * Draws the projectile for steps below 4 and fills the screen white for steps 12 to 14; in
   * between only the sprites added by tickEffect show.
   */
  public void paintEffect(Graphics g) {
      if (!effectActive) {
          return;
      }
      if (effectStep < 4) {
          drawPixelClip(g, effectX, effectY, 18, 16, 0, 14, effectPix, effectMask, 72, 30);
      } else if (effectStep >= 12) {
        if (effectStep < 15) {
            setClip(g, 0, 0, 96, 64);
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 96, 64);
        }
      }
      return;
  }

  public static void initMenuLabels() {
      menuLabels = new String[9];
      menuLabels[0] = "New Game";
      menuLabels[1] = "Continue";
      menuLabels[2] = "Sound is On";
      menuLabels[3] = "Sound is Off";
      menuLabels[4] = "High Scores";
      menuLabels[5] = "Exit";
      menuLabels[6] = "Main Menu";
      menuLabels[7] = "Resume";
      menuLabels[8] = "Controls";
  }

  /**
   * Title menu: New Game, Continue, the sound label matching soundOn, High Scores, Controls and
   * Exit.
   */
  private static void buildFullMenu() {

      menuOrder = new byte[6];

      menuOrder[0] = 0;
      menuOrder[1] = 1;

      if (soundOn) {
          menuOrder[2] = 2;
      } else {
          menuOrder[2] = 3;
      }
      menuOrder[3] = 4;
      menuOrder[4] = 8;
      menuOrder[5] = 5;
  }

  /**
   * In-game menu: Resume, Main Menu, the sound label and Exit.
   */
  private static void buildShortMenu() {
      menuOrder = new byte[4];
      menuOrder[0] = 7;
      menuOrder[1] = 6;
      if (soundOn) {
          menuOrder[2] = 2;
      } else {
          menuOrder[2] = 3;
      }
      menuOrder[3] = 5;
  }

  public static void buildMenu() {
      if (menuFull) {
          buildFullMenu();
      } else {
          buildShortMenu();
      }
  }

  /**
   * Shows three rows: the previous entry, the selected entry in white on a black bar, and the next
   * entry, wrapping around. With four entries and menuIndex 0 the rows are entries 3, 0 and 1.
   */
  public static void paintMenu(Graphics g) {
      if (!menuOpen) {
          return;
      }
      g.setFont(fontBold);
      g.setColor(0);
      g.drawRect(5, 7, 89, 55);
      g.drawRect(6, 8, 89, 55);
      g.setColor(0xFFFFFF);
      g.fillRect(6, 8, 88, 54);
      g.setColor(0);
      g.drawLine(5, 21, 94, 21);
      directGfx.drawPixels(menuBanner, null, 0, 88, 6, 8, 88, 13, 0, 1);
      int index1 = -1 + menuIndex;
      // Adding the length keeps the remainder non-negative when menuIndex is 0.
      index1 = ((index1 + menuOrder.length) % menuOrder.length);

      int index2 = menuIndex;
      int index3 = (menuIndex + 1) % menuOrder.length;

      g.setFont(fontPlain);
      setClip(g, 0, 0, 96, 64);
      // neighbours are only shown when the menu has more than one entry
      if (index1 != index2) {
          g.drawString(menuLabels[menuOrder[index1]], 8, 23, Graphics.TOP | Graphics.LEFT);
      }
      if (index3 != index2) {
          g.drawString(menuLabels[menuOrder[index3]], 8, 49, Graphics.TOP | Graphics.LEFT);
      }
      g.fillRect(6, 35, 88, 13);
      g.setColor(0xFFFFFF);
      g.setFont(fontBold);
      g.drawString(menuLabels[menuOrder[index2]], 8, 36, Graphics.TOP | Graphics.LEFT);

      g.drawString("Select", 63, 68, Graphics.TOP | Graphics.LEFT);
      g.setColor(0);
  }

  public static void menuPrev() {
      menuIndex = (menuIndex - 1 + menuOrder.length) % menuOrder.length;
  }

  public static void menuNext() {
      menuIndex = (menuIndex + 1) % menuOrder.length;
  }

  /**
   * Acts on the label index under the cursor, not on the cursor position.
   */
  public static void activateMenu() {
      switch (menuOrder[menuIndex]) {
      case 0:
          // New game: stage −1 makes the next stage 0, and the story dialog opens at the intro
          // text.
          setDialog(-1, 0, true);
          stage = -1;
          setScreen(STATE_DIALOG);
          closeMenu();
          orbitCount = 0;
          break;
      case 1:
          closeMenu();
          // Continue resumes the saved stage with a zero score; modeFlag is restored before
          // resetLives and resetAmmo so they use the saved mode.
          stage = (byte)instance.savedLevel;
          modeFlag = instance.savedFlag;
          resetLives();
          resetAmmo();
          EnemyManager.score = 0;
          instance.startStage(-1);
          orbitCount = 0;
          break;
      case 2:
      case 3:
          // The menu stays open and is rebuilt so the label flips; menuIndex is unchanged, so the
          // sound entry stays selected.
          soundOn = !soundOn;
          buildMenu();
          break;
      case 4:
          setScreen(STATE_HIGH_SCORES);
          closeMenu();
          break;
      case 5:
          SSMIDlet.instance.destroyApp(false);
          break;
      case 6:
          instance.shutdownTicks = 0;
          setScreen(STATE_TITLE);
          closeMenu();
          break;
      case 7:
          closeMenu();
          break;
      case 8:
          setScreen(STATE_CONTROLS);
          closeMenu();
          break;
      default:
          break;
      }
  }

  public static void openMenu() {
      menuRequested = true;
      menuOpen = true;
  }

  public static void closeMenu() {
      menuOpen = false;
  }

  private void createBuffers() {
      frameImage = Image.createImage(96, 57);
      hudImage = Image.createImage(96, 8);
      frameGfx = frameImage.getGraphics();
      hudGfx = hudImage.getGraphics();
      frameDirect = DirectUtils.getDirectGraphics(frameGfx);
      hudDirect = DirectUtils.getDirectGraphics(hudGfx);
  }

  /**
   * Called once per confirmed letter; when the third is confirmed it inserts the score into the
   * sorted table. With 40, 20, 10 and a score of 25, 20 shifts to slot 2, 40 stays and 25 lands in
   * slot 1; the old third entry drops out. A tie goes above the equal entry because the shift test
   * uses <=.
   */
  public void recordScore() {
      nameCursor++;
      if (nameCursor > 2) {
          int lo = EnemyManager.score;

          int i = 1;
          while (i >= 0 && scoreValues[i] <= lo) {
              scoreValues[i + 1] = scoreValues[i];
              scoreNames[i + 1] = scoreNames[i];
              i--;
          }
          scoreValues[1 + i] = lo;
          scoreNames[i + 1] = new String(nameChars);
          setScreen(STATE_HIGH_SCORES);
          nameCursor = -1;
      }
      return;
  }

  /**
   * Builds a number from the digit characters alone, skipping any others: "a1b2" gives 12, and
   * null gives 0.
   */
  long parseDigits(String s) {
      long result = 0L;
      if (s == null) return 0L;
      for (int i = 0; i < s.length(); i++) {
          if ((s.charAt(i) < '0') || (s.charAt(i) > '9')) continue;
          result = result * 10L + (s.charAt(i) - '0');
      }
      return result;
  }

  public void run() {
      while (true) {
          long time = System.currentTimeMillis();
          if (!paintBusy) {
              repaint();
              // Any running vibration is stopped on every frame.
              DeviceControl.stopVibra();
              // Each frame lasts at least SSMIDlet.frameMillis milliseconds of busy-waiting with
              // yield. While paintBusy is set, the loop retries at once without waiting.
              while (System.currentTimeMillis() - time < SSMIDlet.frameMillis) {
                  Thread.yield();
              }
          }
      }
  }

  /**
   * Reads length bytes starting offset bytes into a resource; exceptions are swallowed, and
   * callers slice the result without checking it.
   */
  public byte[] readResource(String name, int offset, int length) {
      byte[] data = null;
      try {
          DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/".concat(name)));
          data = new byte[length];
          if (offset > 0) {
              in.skipBytes(offset);
          }
          in.readFully(data);
          in.close();
      } catch (Exception exception) {
      }
      return data;
  }
  
  /**
   * Drops references to the stage background and spawn tables so gc can reclaim them; loadStage
   * calls it before loading, and the outro and game-over paths call it when a stage ends.
   */
  void releaseStage() {
      stageImage = null;
      EnemyManager.spawnKinds = null;
      EnemyManager.spawnTriggers = null;
      EnemyManager.spawnOffsets = null;
      System.gc();
  }
  
  /**
   * Loads stage i: picks its background, reads its block from /all.lev into the EnemyManager spawn
   * tables, and scatters pickups over the sequence.
   */
  void loadStage(int i) {
      System.gc();
      EnemyManager.soundVolume = 0;
      EnemyManager.musicVolume = 0;
      EnemyManager.vibrateLevel = 0;
      // The score resets only when stage 0 is loaded.
      if (i == 0) {
        EnemyManager.score = 0;
      }
      stage = (byte)i;
      bossSegment = 999;
      killCount = 0;
      // Any read failure is swallowed. The spawn arrays then stay null from releaseStage, and
      // sequenceLength keeps whatever value it last had, or the block's count when the entries
      // run short.
      try {
          releaseStage();
          switch (i) {
          case 0:
          case 1:
          case 6:
            stageImage = stageBgA;
            stageWidth = stageImage.getWidth();
            stageHeight = stageImage.getHeight();
            break;
          case 2:
          case 3:
          case 7:
          case 8:
          case 9:
          case 10:
            stageImage = stageBgB;
            stageWidth = stageImage.getWidth();
            stageHeight = stageImage.getHeight();
            break;
          case 4:
          case 5:
            stageImage = stageBgC;
            stageWidth = stageImage.getWidth();
            stageHeight = stageImage.getHeight();
            break;
          default:
            break;
          }
          System.gc();
          // Only the last stage also gets the boss background.
          if (i == lastStage) {
              bossImage = bgBoss;
              System.gc();
          }
          DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/all.lev"));
          int idx = 0;
          // The offset of block i is stageSizes[0] through stageSizes[i], whose first entry is 0:
          // stage 2 starts at 0 + 336 + 344 = 680.
          for (int j = 0; j < i + 1; j++) {
              idx += stageSizes[j];
          }
          in.skipBytes(idx);
          // Block layout: top limit, bottom limit, a little-endian 16-bit entry count, then count
          // entries of 4 bytes each.
          EnemyManager.topLimit = (byte)in.read();
          EnemyManager.bottomLimit = (byte)in.read();
          byte b0 = (byte)in.read();
          // Low byte first: bytes 44 and 1 give 44 + 256 = 300.
          short count = (short)((((byte)in.read() & 255) << 8) + (b0 & 255));
          EnemyManager.sequenceLength = count;
          byte[] aLevelData = new byte[count * 4];
          in.readFully(aLevelData);
          EnemyManager.spawnKinds = new byte[count];
          EnemyManager.spawnTriggers = new short[count];
          EnemyManager.spawnOffsets = new short[count];
          for (int j = 0; j < count; j++) {
              // Each entry is a kind byte, a little-endian 16-bit trigger and a signed offset
              // byte.
              EnemyManager.spawnKinds[j] = aLevelData[j * 4];
              EnemyManager.spawnTriggers[j] = (short)(((aLevelData[j * 4 + 2] & 255) << 8) + (aLevelData[j * 4 + 1] & 255));
              EnemyManager.spawnOffsets[j] = (short)aLevelData[j * 4 + 3];
          }
          in.close();
      } catch (Exception e) {
      }
      stageFlags = new byte[EnemyManager.sequenceLength];
      for (int i1 = 0; i1 < EnemyManager.sequenceLength; i1++) {
          stageFlags[i1] = 0;
      }
      // scatter bonus markers over the spawn sequence
      long ms = System.currentTimeMillis();
      // Offsets fall in 0 to sequenceLength − 3, so the last two entries never carry a pickup. The
      // divisor is 0 when sequenceLength is 2, and % then throws.
      long len = (long) EnemyManager.sequenceLength - 2;
      // Nine shields, then two ammo and two health pickups, each 5 ms further on the clock; a
      // later placement overwrites an earlier one at the same entry.
      for (int j1 = 0; j1 < 9; j1++) {
          ms += 5L;
          int offset = (int)(ms % len);
          stageFlags[offset] = EnemyManager.pickupShield;
      }
      for (int j1 = 0; j1 < 2; j1++) {
          ms += 5L;
          int offset = (int)(ms % len);
          stageFlags[offset] = EnemyManager.pickupAmmo;
          ms += 5L;
          offset = (int)(ms % len);
          stageFlags[offset] = EnemyManager.pickupHealth;
      }
      EnemyManager.spawnIndex = 0;
      return;
  }

  /**
   * Draws the view of the stage background into g, wrapping the image so scrolling continues past
   * its edge.
   */
  void paintStage(Graphics g, int scrollX, int scrollY, int vw, int vh) {
      drawing = true;
      Image neighborA = stageImage;
      Image neighborB = stageImage;
      // In the last stage, views wholly before stageWidth × bossSegment use the stage image, views
      // from that point on use the boss image and stop at its far edge, and views between show
      // stage on the left and boss on the right. With width 200 and segment 3: below 504 stage,
      // 504 to 599 mixed, 600 and up boss, capped at 704.
      if (stage == lastStage) {
          if (scrollX < stageWidth * bossSegment - vw) {
              neighborA = stageImage;
              neighborB = stageImage;
          } else if (scrollX >= stageWidth * bossSegment) {
              neighborA = bossImage;
              neighborB = bossImage;
              int maxX = stageWidth * (1 + bossSegment) - vw;
              if (scrollX > maxX) {
                  scrollX = maxX;
              }
          } else {
              neighborA = stageImage;
              neighborB = bossImage;
          }
      }
      // Wrapped source position: with stageWidth 200 and scrollX 730, mx is 130.
      int mx = scrollX % stageWidth;
      int my = scrollY % stageHeight;
      // transitionFrames drops on every stage paint and keeps falling below zero after a
      // transition ends. While it is positive, the background shakes by phaseTick & 1 and the rest
      // of this method is skipped; spawnBossParts runs once, on the frame the count reaches 30.
      if (--transitionFrames > 0) {
          // shaking background while a transition is running
          if (stageWidth >= mx + vw) {
              drawImageClip(g, phaseTick & 1, phaseTick & 1, vw, vh, neighborA, mx, my);
          } else {
              drawImageClip(g, 0, 0, stageWidth - mx, vh, neighborA, mx, my);
              drawImageClip(g, stageWidth - mx, 0, vw + mx - stageWidth, vh, neighborB, 0, my);
          }
          if (transitionFrames == 30) {
              EnemyManager.instance.spawnBossParts();
          }
          return;
      }
      // Vertical scrolling: when the view runs off the bottom of the image, the rest comes from
      // the top.
      if (scrollMode[stage] != 0 && scrollMode[stage] != 2) {
          if (stageHeight >= my + vh) {
              drawImageClip(g, 0, 0, vw, vh, stageImage, mx, my);
          } else {
              drawImageClip(g, 0, 0, vw, stageHeight - my, neighborA, mx, my);
              drawImageClip(g, 0, stageHeight - my, vw, vh + my - stageHeight, neighborB, mx, 0);
          }
      } else if (stageWidth >= mx + vw) {
          drawImageClip(g, 0, 0, vw, vh, neighborA, mx, my);
      } else {
          drawImageClip(g, 0, 0, stageWidth - mx, vh, neighborA, mx, my);
          drawImageClip(g, stageWidth - mx, 0, vw + mx - stageWidth, vh, neighborB, 0, my);
      }
      drawing = false;
  }

  public static void resetLives() {
      if (modeFlag) {
        lives = 3;
      }
      else {
        lives = 5;
      }
      gameOver = false;
      setWeapon(WEAPON_SINGLE);
  }

  /**
   * Enters a ship phase and restarts phaseTick. Entry places the ship 8 columns and 23 rows into
   * the view (both branches are the same), faces it forward, sets a top speed of 3, stops it and
   * disables firing; blink enables firing.
   */
  void setPhase(byte param) {
      int phase = scrollMode[stage] == 1 ? 1 : 0;
      launchPhase = param;
      phaseTick = 0;
      if (param == PHASE_ENTER) {
          if (phase == 0) {
              shipX = 8 + scrollX;
              shipY = 28 + scrollY - 5;
          } else {
              shipX = 8 + scrollX;
              shipY = 28 + scrollY - 5;
          }
          setAimMode(AIM_FORWARD);
          setMoveStep(3);
          velX = 0;
          velY = 0;
          phaseTick = 0;
          launching = false;
      } else if (param == PHASE_BLINK) {
          launching = true;
      }
  }

  /**
   * A satellite, while any remain, absorbs the hit instead of a life. Otherwise the weapon drops
   * to single, an explosion plays, a life is spent, and either game over begins (lives below 0) or
   * the ship re-enters with bombs refilled.
   */
  void loseLife(int causeX) {
      if (orbitCount > 0) {
          orbitCount--;
          return;
      }
      setWeapon(WEAPON_SINGLE);
      playSound(5);
      // x is in screen columns and y in world rows, matching how paintSprites draws.
      addSprite(blankA, 0, 2, 23, 24, 0, 32, shipScreenX + 10, shipY + 5, 3, 1);
      redrawHud = true;
      lives--;
      if (lives < 0) {
          // Starts the game-over countdown that paint advances.
          instance.shutdownTicks = 0;
          gameOver = true;
      } else {
          setAimMode(AIM_FORWARD);
          setWeapon(WEAPON_SINGLE);
          setPhase(PHASE_ENTER);
          resetAmmo();
      }
      return;
  }

  void setMoveStep(int step) {
      moveStep = step;
  }
  
  /**
   * -1 cycles the firing direction within what the stage allows: stages 0 to 2 forward only, 3 and
   * 4 forward and vertical, 5 on all three. At stage 4 from vertical, the next press returns to
   * forward. Any other value is stored as given.
   */
  static void setAimMode(int i) {
      int maxAim = AIM_BACK;
      if (stage < 3) {
          maxAim = AIM_FORWARD;
      } else if (stage < 5) {
          maxAim = AIM_VERTICAL;
      }
      if (i == -1) {
          aimSide++;
          if (aimSide > maxAim) {
              aimSide = AIM_FORWARD;
          }
      } else {
          aimSide = (byte)i;
      }
      return;
  }
  
  /**
   * Values above 3 become 3. Any weapon but single also adds a satellite, up to 2, so weapon
   * pickups build shields.
   */
  static void setWeapon(int i) {
      if (i > 3) {
          i = 3;
      }
      if (i > 0) {
          orbitCount++;
          if (orbitCount > 2) {
              orbitCount = 2;
          }
      }
      weapon = (byte)i;
      // Single and double share a 3×1 hit box and damage 9; laser and wide use 5×8 and 15.
      if (weapon == WEAPON_SINGLE || weapon == WEAPON_DOUBLE) {
          bulletHitWidth = 3;
          bulletHitHeight = 1;
          burstGap = 9;
          bulletDamage = 9;
      } else if (weapon == WEAPON_LASER || weapon == WEAPON_WIDE) {
          bulletHitWidth = 5;
          bulletHitHeight = 8;
          burstGap = 9;
          bulletDamage = 15;
      }
      return;
  }
  
  /**
   * Moves live bullets, then fires a new volley every burstGap frames while launching is set.
   */
  void updateBullets() {
      frameTick++;
      int left = scrollX - 4;
      int right = scrollX + 96;
      int top = scrollY - 2;
      int bottom = scrollY + 56 + 2;
      byte dx = scrollDx[stage];
      byte dy = scrollDy[stage];
      for (int i = 0; i < bulletSlots; i++) {
          if (bulletLife[i] > 0) {
              // Each bullet also takes the stage drift so it keeps pace with the view; one leaving
              // the view plus a small margin frees its slot.
              bulletX[i] += bulletVx[i] + dx;
              bulletY[i] += bulletVy[i] + dy;
              if (bulletX[i] > right
                  || bulletY[i] < top || bulletY[i] > bottom
                  || bulletX[i] < left) {
                  bulletLife[i] = 0;
              }
          }
      }
      if (!launching) {
          return;
      }
      // frameTick is a byte and wraps from 127 to −128; multiples of 9 still give 0, but the gap
      // from 126 to −126 is 4 frames.
      if (frameTick % burstGap == 0) {
          // The muzzle sits 2 pixels inside the ship's right edge; the laser fires from row 1
          // instead of 6.
          int muzzleX = shipX + 20 - 2;
          int muzzleY = shipY + (weapon == WEAPON_LASER ? 1 : 6);
          // flip shifts alternate shots by one pixel.
          flip = !flip;

          if (weapon == WEAPON_SINGLE || weapon == WEAPON_LASER) {
              if (aimSide == AIM_FORWARD) {
                  spawnBullet(muzzleX + (flip ? 1 : 0), muzzleY + 1, 5, 0);
              } else if (aimSide == AIM_BACK) {
                  spawnBullet(muzzleX + (flip ? 1 : 0) - 20, muzzleY + 1, -5, 0);
              } else {
                  spawnBullet(muzzleX - 12, muzzleY - 3, 0, -5);
                  spawnBullet(muzzleX - 12, muzzleY + 6, 0, 5);
              }
          } else if (bulletLife[0] + bulletLife[1] + bulletLife[2] + bulletLife[3] > 2) {
              return;
          } else if (weapon == WEAPON_WIDE) {
              if (aimSide == AIM_FORWARD) {
                  spawnBullet(muzzleX, muzzleY - 5, 4, 0);
                  spawnBullet(muzzleX + 5, muzzleY - 5, 4, 0);
              } else if (aimSide == AIM_BACK) {
                  spawnBullet(muzzleX - 20, muzzleY - 5, -4, 0);
                  spawnBullet(muzzleX - 20 - 5, muzzleY - 5, -4, 0);
              } else if (aimSide == AIM_VERTICAL) {
                  // Four bullets are requested, but spawnBullet drops any that find no free slot.
                  spawnBullet(muzzleX - 10, muzzleY - 3, 0, -4);
                  spawnBullet(muzzleX - 10, muzzleY - 8, 0, -4);
                  spawnBullet(muzzleX - 10, muzzleY + 6, 0, 4);
                  spawnBullet(muzzleX - 10, muzzleY + 11, 0, 4);
              }
          } else if (weapon == WEAPON_DOUBLE) {
              if (aimSide == AIM_FORWARD) {
                  spawnBullet(muzzleX + (flip ? 1 : 0), muzzleY + 2, 5, 0);
                  spawnBullet(muzzleX + (flip ? 1 : 0), muzzleY - 2, 5, 0);
              } else if (aimSide == AIM_BACK) {
                  spawnBullet(muzzleX + (flip ? 1 : 0) - 20, muzzleY + 2, -5, 0);
                  spawnBullet(muzzleX + (flip ? 1 : 0) - 20, muzzleY - 2, -5, 0);
              } else {
                  spawnBullet(muzzleX - 14, muzzleY - 3, 0, -4);
                  spawnBullet(muzzleX - 8, muzzleY - 3, 0, -4);
                  spawnBullet(muzzleX - 14, muzzleY + 6, 0, 4);
                  spawnBullet(muzzleX - 8, muzzleY + 6, 0, 4);
              }
          }
      }
      return;
  }

  /**
   * Fills the first free slot with a bullet of the current weapon; when all four are live the shot
   * is dropped.
   */
  void spawnBullet(int x, int y, int vx, int vy) {
      for (int i = 0; i < bulletSlots; i++) {
          if (bulletLife[i] <= 0) {
              bulletKind[i] = weapon;
              bulletLife[i] = 1;
              bulletX[i] = x;
              bulletY[i] = y;
              bulletVx[i] = (byte)vx;
              bulletVy[i] = (byte)vy;
              return;
          }
      }
      return;
  }

  /**
   * Single and double bullets are small black bars, 4×2 when moving sideways and 2×4 vertically;
   * laser and wide bullets use enemySheet cells chosen by direction.
   */
  void paintBullets(Graphics g) {
      if (gameOver) {
          return;
      }

      int viewLeft = scrollX;
      int viewTop = scrollY;
      for (int i = 0; i < bulletSlots; i++) {
          if (bulletLife[i] > 0) {
              int x = bulletX[i] - viewLeft;
              int y = bulletY[i] - viewTop;
              if (bulletKind[i] <= WEAPON_DOUBLE) {
                  g.setColor(0);
                  setClip(g, 0, 0, 96, 56);
                  if (bulletVx[i] > 0) {
                      g.fillRect(x + 1, y - 1, 4, 2);
                  } else if (bulletVx[i] < 0) {
                      g.fillRect(x + 1, y - 1, 4, 2);
                  } else {
                      g.fillRect(x + 1, y - 1, 2, 4);
                  }
              } else if (bulletKind[i] == WEAPON_LASER || bulletKind[i] == WEAPON_WIDE) {
                  if (bulletVx[i] > 0) {
                      drawImageClip(g, x, y, 5, 8, enemySheet, 59, 0);
                  } else if (bulletVx[i] == 0) {
                      if (bulletVy[i] > 0) {
                          drawImageClip(g, x, y, 8, 5, enemySheet, 74, 9);
                      } else {
                          drawImageClip(g, x, y, 8, 5, enemySheet, 59, 9);
                      }
                  } else {
                      drawImageClip(g, x, y, 5, 8, enemySheet, 68, 9);
                  }
              }
          }
      }
      return;
  }

  /**
   * Moves the ship one frame and places its satellites. During entry only the drift applies; at
   * level end and outro it flies on its own; otherwise keys steer it with acceleration and it is
   * kept inside the view.
   */
  public void updatePlayer() {
      shipX += scrollDx[stage];
      shipY += scrollDy[stage];
      int shipLeft = scrollX;
      int shipTop = scrollY;
      if (launchPhase == PHASE_ENTER) {
          return;
      }
      // On top of the drift, the ship exits 1 row per frame downward in stages that scroll
      // vertically and 3 columns per frame rightward otherwise; satellites move to −100 so they
      // draw off screen.
      if (screen == STATE_LEVEL_END || screen == STATE_OUTRO) {
          // ship leaves the screen on its own
          if (scrollDy[stage] == 1) {
              shipY = shipY + 1;
          } else {
              shipX = shipX + 3;
          }
          shipScreenX = shipX - shipLeft;
          shipScreenY = shipY - shipTop;

          for (int i = 0; i < orbitCount; i++) {
              orbitRelX[i] = -100;
              orbitRelY[i] = -100;
          }
          return;
      }

      int keyState = keyBits;

      // Speed changes by 1 per frame toward ±moveStep while a key is held and back toward 0
      // otherwise: holding RIGHT from rest with moveStep 3 gives 1, 2, 3, 3.
      if (keyState == FLAG_LEFT) {
          if (velX > -moveStep) {
              --velX;
          }
      } else if (keyState == FLAG_RIGHT) {
          if (velX < moveStep) {
              ++velX;
          }
      } else if (velX != 0) {
          if (velX > 0) {
              --velX;
          } else {
              ++velX;
          }
      }
      shipX += velX;
      // Sprite column: 0 level, 1 climbing, 2 diving; paintShip multiplies it by shipWidth.
      facingIndex = 0;
      if (keyState == FLAG_UP) {
          facingIndex = 1;
          if (velY > -moveStep) {
              --velY;
          }
      } else if (keyState == FLAG_DOWN) {
          facingIndex = 2;
          if (velY < moveStep) {
              ++velY;
          }
      } else if (velY != 0) {
          if (velY > 0) {
              --velY;
          } else {
              ++velY;
          }
      }
      shipY += velY;

      // Diagonal keys move 2 pixels on each axis with no acceleration.
      if (keyState == KEY_NUM1) {
          shipX -= 2;
          shipY -= 2;
      } else if (keyState == KEY_NUM3) {
          shipX += 2;
          shipY -= 2;
      } else if (keyState == KEY_NUM7) {
          shipX -= 2;
          shipY += 2;
      } else if (keyState == KEY_NUM9) {
          shipX += 2;
          shipY += 2;
      }
      { // keep the ship inside the view
          // x stays between scrollX + 1 and scrollX + 76, and y below between scrollY + 1 and
          // scrollY + 45.
          if (shipX < shipLeft + 1) {
              shipX = shipLeft + 1;
          } else if (shipX > shipLeft + ROW_WIDTH - shipWidth) {
              shipX = shipLeft + ROW_WIDTH - shipWidth;
          }
      }
      {
          if (shipY < shipTop + 1) {
              shipY = shipTop + 1;
          } else if (shipY > shipTop + PLAY_HEIGHT - shipHeight) {
              shipY = shipTop + PLAY_HEIGHT - shipHeight;
          }
      }
      shipScreenX = shipX - shipLeft;
      shipScreenY = shipY - shipTop;

      // orbiting satellites around the ship
      for (int i = 0; i < orbitCount; i++) {
          // One satellite has angle offset 0; two sit 16 apart, opposite each other on the 32-step
          // table.
          int i2 = i * (orbitCount == 1 ? 0 : orbitCount == 2 ? 16 : 10);
          int i3 = shipX + 10;

          int i4 = shipY + 5;
          int phase = phaseTick;
          // Offset 8, a quarter of the table, pairs with the plain lookup for y, tracing an
          // ellipse around the ship's centre 13/8 as wide as tall; −3 centres the 6×6 sprite.
          orbitX[i] = i3 + (EnemyManager.sinTable[phase + 8 + i2 & 31] * 13 >> 3)
                  - 3;
          orbitY[i] = i4 + (EnemyManager.sinTable[phase + i2 & 31] * 8 >> 3)
                  - 3;
          orbitRelX[i] = orbitX[i] - shipLeft;
          orbitRelY[i] = orbitY[i] - shipTop;
      }

      if (gameOver) {
          return;
      }

      // touching the stage's top or bottom limit costs a life
      byte top = EnemyManager.topLimit;
      byte bottom = EnemyManager.bottomLimit;
      // A limit of 0 disables that side. The bottom test measures from 80 rather than stageHeight:
      // with a bottom limit of 10, a life is lost once shipY + 11 exceeds 70.
      if (top != 0 && shipY < top) {
          loseLife(-1);
      } else if (bottom != 0 && shipY + shipHeight > 80 - bottom) {
          loseLife(-1);
      }
      return;
  }

  /**
   * Draws the ship according to its phase and advances phaseTick, so phase timing follows paint
   * calls.
   */
  public void paintShip(Graphics g) {
      if (gameOver) {
          return;
      }

      phaseTick++;

      switch (launchPhase) {
      case PHASE_ENTER: { // ship parts fly in from the corners
          if (phaseTick < 15) {
          }
          // Each piece moves from its corner toward (8, 23) by (target − corner) × (phaseTick −
          // 15) / 8. Before tick 15 the factor is negative and places pieces beyond their corners,
          // out of view; at 23 they meet where setPhase put the ship. The corner (96, 64) at tick
          // 19 is at (52, 43).
          if (phaseTick < 23) {
              int i = 23;
              for (int i1 = 0; i1 < launchCount; i1++) {
                  drawPixelClip(g, sideX[i1] + ((8 - sideX[i1]) * (phaseTick - 15) >> 3), sideY[i1] + ((i - sideY[i1]) * (phaseTick - 15) >> 3), 4, 4, 160 + 1, 7, spriteSheet, spriteMask, 176, 82);
              }
          } else {
              setPhase(PHASE_BLINK);
          }
          return;
      }
      case PHASE_BLINK: {
          // Blink: hidden on even ticks until 30, then active.
          if (phaseTick < 30) {
              if ((phaseTick & 1) == 0) {
                  return;
              }
          } else {
              setPhase(PHASE_ACTIVE);
          }
          break;
      }
      default:
          break;
      }

      drawPixelClip(g, shipScreenX, shipScreenY, shipWidth, shipHeight, shipWidth * this.facingIndex, 0, spriteSheet, spriteMask, 176, 82);

      for (int i = 0; i < orbitCount; i++) {
          drawPixelClip(g, orbitRelX[i], orbitRelY[i], 6, 6, 160, 0, spriteSheet, spriteMask, 176, 82);
      }
  }

  void clearBullets() {
      for (int i = 0; i < bulletSlots; i++) {
          bulletLife[i] = 0;
      }
      return;
  }

  static void resetAmmo() {
      if (modeFlag) {
          bombCount = 5;
      } else {
          bombCount = 3;
      }
      return;
  }

  /**
   * Starts a frame animation in the first free slot, drawn centred on (destX, destY) with destY in
   * world rows; with all eight slots busy the request is dropped.
   */
  public void addSprite(Image image, int firstFrame, int lastFrame, int w,
      int h, int srcX, int srcY, int destX, int destY, int ticks,
      int loops) {
  for (byte i = 0; i < spriteSlotCount; i++) {
      if (spriteTimers[i] < 0) {
          // Lifetime in paints is (lastFrame − firstFrame + 1) × ticks × loops, stored in a byte,
          // so the product must stay at or below 127. With frames 0..2, ticks 3 and loops 1 the
          // sprite lives 9 paints and shows frames 0, 1, 2 for 3, 4 and 2 paints.
          spriteTimers[i] = (byte) ((lastFrame - firstFrame + 1) * ticks * loops);
          spriteImage[i] = image;
          spriteFirstFrame[i] = (byte) firstFrame;
          spriteFrames[i] = (byte) (lastFrame - firstFrame);
          spriteFrameTicks[i] = (byte) ticks;
          spriteLoops[i] = (byte) loops;
          spriteW[i] = (byte) w;
          spriteH[i] = (byte) h;
          spriteSrcX[i] = srcX;
          spriteSrcY[i] = srcY;
          spriteScreenX[i] = destX - (w >> 1);
          spriteScreenY[i] = destY - (h >> 1);
          spriteFrameIdx[i] = 0;
          spriteTickCounter[i] = 0;
          spriteMode[i] = FX_ANIMATE;
          return;
      }
  }
  return;
}

  /**
   * Draws and ages each occupied slot: animations here, timed effects through drawSprite. The 1×1
   * images blankA and effectImage act as tags that select the spriteSheet or effect pixel arrays;
   * any other image is drawn directly.
   */
  public void paintSprites(Graphics g) {
      for (int i = 0; i < spriteSlotCount; i++) {
          if (spriteTimers[i] >= 0) {
              if (spriteMode[i] == FX_ANIMATE) {
                  // The frame index advances once every spriteFrameTicks + 1 paints and wraps
                  // after spriteFrames.
                  if (spriteTickCounter[i]++ == spriteFrameTicks[i]) {
                      spriteTickCounter[i] = 0;
                      if (spriteFrameIdx[i]++ == spriteFrames[i]) {
                          spriteFrameIdx[i] = 0;
                      }
                  }

                  if (spriteImage[i] == blankA) {
                      drawPixelClip(g, spriteScreenX[i], spriteScreenY[i] - scrollY, spriteW[i],
                              spriteH[i],
                              spriteSrcX[i] + spriteFrameIdx[i] * spriteW[i], spriteSrcY[i],
                              spriteSheet, spriteMask, 176, 82);
                  } else if (spriteImage[i] == effectImage) {
                      drawPixelClip(g, spriteScreenX[i], spriteScreenY[i] - scrollY, spriteW[i],
                              spriteH[i],
                              spriteSrcX[i] + spriteFrameIdx[i] * spriteW[i], spriteSrcY[i],
                              effectPix, effectMask, 72, 30);
                  } else {
                      drawImageClip(g, spriteScreenX[i], spriteScreenY[i] - scrollY, spriteW[i],
                              spriteH[i], spriteImage[i],
                              spriteSrcX[i] + spriteFrameIdx[i] * spriteW[i], spriteSrcY[i]);
                  }
                  // Reaching −1 frees the slot.
                  spriteTimers[i]--;
              } else {
                  drawSprite(g, i);
              }
          }
      }
      return;
  }

  void clearSprites() {
      for (int i = 0; i < spriteSlotCount; i++) {
          spriteTimers[i] = -1;
      }
  }

  /**
   * Starts a timed effect in the first slot whose timer is 0 or below; its timer then counts up in
   * drawSprite until effectLength. x and y are the top-left, not the centre, and scale must be
   * non-zero since drawSprite divides by it.
   */
  void addEffect(Image image, int x, int y, int w, int h, int srcX, int srcY,
      int scale, int len, int mode) {
  for (byte i = 0; i < spriteSlotCount; i++) {
      if (spriteTimers[i] <= 0) {
          if (i != -1) {
              spriteImage[i] = image;
              spriteScreenX[i] = x;
              spriteScreenY[i] = y;
              spriteW[i] = (byte) w;
              spriteH[i] = (byte) h;
              spriteSrcX[i] = srcX;
              spriteSrcY[i] = srcY;
              effectScale[i] = (byte) scale;
              spriteTimers[i] = 0;
              effectLength[i] = len;
              spriteMode[i] = (byte) mode;
          }
          return;
      }
  }
  return;
}

/**
 * Draws one timed effect, either a scattered grid of pieces or a shaking image, then ages it.
 */
void drawSprite(Graphics g, int i) {
    setClip(g, 0, 0, 96, 56);
    byte timer = spriteTimers[i];
    byte spriteWidth = spriteW[i];
    byte spriteHeight = spriteH[i];
    switch (spriteMode[i]) {

        case FX_SPARKS:
        case FX_SHATTER: { // image broken into flying pieces
            // The image splits into a scale × scale grid: width 20 with scale 2 gives 10-pixel
            // pieces.
            int segW = spriteWidth / effectScale[i];
            int segH = spriteHeight / effectScale[i];

            int scale = timer;
            int useBlast = (spriteMode[i] == FX_SPARKS) ? 1 : 0;
            int shift = (spriteMode[i] == FX_SPARKS) ? 2 : 0;

            int dotIndex = 0;
            for (int row = 0; row < effectScale[i]; row++) {
                for (int col = 0; col < effectScale[i]; col++) {
                    int posX = spriteScreenX[i] + segW * col;
                    int posY = spriteScreenY[i] + segH * row;
                    // Each piece drifts by its dot offset times the timer, so pieces fly out in
                    // straight lines; sparks divide the drift by 4 and draw 2×1 dots instead of
                    // image pieces.
                    posX = posX + (dotX[dotIndex] * scale >> shift);
                    posY = posY + (dotY[dotIndex] * scale >> shift);
                    dotIndex++;

                    if (useBlast != 0) {
                        g.fillRect(posX, posY - scrollY, 2, 1);
                    } else if (spriteImage[i] == shadowImage) {
                        drawPixelClip(g, posX, posY - scrollY, segW, segH,
                                segW * col + this.spriteSrcX[i],
                                segH * row + spriteSrcY[i],
                                shadowPix, shadowMask, 120, 68);
                    } else {
                        drawImageClip(g, posX, posY - scrollY, segW, segH,
                                spriteImage[i], segW * col + this.spriteSrcX[i],
                                segH * row + spriteSrcY[i]);
                    }
                }
            }
            break;
        }

        case FX_SHAKE: {
            // Shakes by one pixel on odd timer values.
            int drawX = spriteScreenX[i] + (timer & 1);
            int drawY = spriteScreenY[i] + (timer & 1);
            if (spriteImage[i] == shadowImage) {
                drawPixelClip(g, drawX, drawY - scrollY, spriteWidth,
                        spriteHeight, spriteSrcX[i], spriteSrcY[i],
                        shadowPix, shadowMask, 120, 68);
            }

            drawImageClip(g, drawX, drawY - scrollY, spriteWidth,
                    spriteHeight, spriteImage[i], this.spriteSrcX[i],
                    spriteSrcY[i]);
            break;
        }

        default:
            break;
    }

    // Frees the slot once the timer reaches effectLength.
    if (++spriteTimers[i] >= effectLength[i]) {
        spriteTimers[i] = -1;
    }
    return;
}

/**
 * Starts a dialog at the given step; arg is the stage it concerns, and auto picks the story path
 * (true) or the stage-clear path (false).
 */
public static void setDialog(int state, int arg, boolean auto) {
    dialogState = state;
    dialogArg = arg;
    dialogAuto = auto;
    dialogTicks = 0;
    return;
}

/**
 * Moves to the next step and reports whether the dialog continues. Story path: controls hints (arg
 * 3 or 5) end after their first step, others end past step 2. Stage-clear path: the results end it
 * unless the cleared stage is the last, whose step 2 is the ending.
 */
public boolean advanceDialog() {
    dialogState++;
    dialogTicks = 0;
    onDialogTick();

    boolean result;
    if (dialogAuto) {
        if (dialogState > 0 && (dialogArg == 5 || dialogArg == 3)) {
            result = false;
        } else if (dialogState > 2) {
            result = false;
        } else {
            result = true;
        }
    } else {
        if (dialogState < 1) {
            result = true;
        } else if (dialogState <= 2 && dialogArg == lastStage) {
            result = true;
        } else {
            result = false;
        }
    }
    return result;
}

/**
 * Draws the current dialog step. Story steps advance on key presses, except the date card, which
 * starts the next stage by itself after 30 paints.
 */
public void paintDialog(Graphics g) {
    if (dialogAuto) {
        // Story screens concern the stage after the current one, wrapping to 0; a new game sets
        // stage to −1 so this is 0.
        int i = stage + 1;
        if (i > lastStage) {
            i = 0;
        }
        int chapter = chapterOf(i);

        switch (dialogState) {
            case -1: {
                g.setColor(0);
                setClip(g, 0, 0, 96, 64);
                g.fillRect(0, 0, 96, 64);
                drawText(introText, 2, 5, false, g);
                break;
            }
            case 0: {
                if (dialogArg == 3) {
                    g.setColor(0xFF);
                    directGfx.drawPixels(menuBg, null, 0, 96, 0, 0, 96, 64, 0, 1);
                    drawPixelClip(g, 43, 12, 4, 8, 61 - 6, 17 + 4, effectPix, effectMask, 72, 30);
                    drawPixelClip(g, 43, 34, 4, 8, 61 - 6, 17 + 4, effectPix, effectMask, 72, 30);
                    drawPixelClip(g, 40, 20, 20, 11, 0, 0, spriteSheet, spriteMask, 176, 82);
                    drawText("PRESS 5 TO SHOOT", 15, 40, false, g);
                    drawText("UP AND DOWN.", 15, 48, false, g);
                } else if (dialogArg == 5) {
                    g.setColor(0);
                    directGfx.drawPixels(menuBg, null, 0, 96, 0, 0, 96, 64, 0, 1);
                    drawPixelClip(g, 15, 22, 8, 4, 61 - 6, 17, effectPix, effectMask, 72, 30);
                    drawPixelClip(g, 30, 22, 8, 4, 61 - 6, 17, effectPix, effectMask, 72, 30);
                    drawPixelClip(g, 45, 20, 20, 11, 0, 0, spriteSheet, spriteMask, 176, 82);
                    drawText("PRESS 5 TO ", 15, 40, false, g);
                    drawText("SHOOT BACK.", 15, 48, false, g);
                } else {
                    directGfx.drawPixels(modeSelectArt, null, 0, 96, 0, 0, 96, 64, 0, 1);
                    dialogTicks++;
                    if (modeFlag) {
                        if (dialogTicks % 7 < 3) {
                            directGfx.drawPixels(blinkA, null, 0, 40, 1, 56, 40, 7, 0, 1);
                        }
                    } else {
                        if (dialogTicks % 7 < 3) {
                            directGfx.drawPixels(blinkB, null, 0, 40, 58, 56, 40, 7, 0, 1);
                        }
                    }
                    // Called on every paint so lives match the mode shown when the stage starts.
                    resetLives();
                }
                break;
            }
            case 1: {
                dialogTicks++;
                if (dialogTicks < 15) {
                    // Chapter 0 has no earlier position: the counter jumps to 35 and the next
                    // paints show only the end point.
                    if (chapter == 0) {
                        dialogTicks = 35;
                        return;
                    }
                    directGfx.drawPixels(mapArt, null, 0, 96, 0, 0, 96, 64, 0, 1);
                    int x = mapX[chapter - 1] >> 8;
                    int y = mapY[chapter - 1] >> 8;
                    // The marker shows on 7 of every 10 paints.
                    if (dialogTicks % 10 > 2) {
                        drawPixelClip(g, x, y, 20, 11, 0, 0, spriteSheet, spriteMask, 176, 82);
                    }
                } else if (dialogTicks < 35) {
                    directGfx.drawPixels(mapArt, null, 0, 96, 0, 0, 96, 64, 0, 1);
                    // Moves in 20 steps from the previous chapter's point to this one: for chapter
                    // 1 at tick 25, x is (7680 − 3328) >> 8 = 17 and y (256 + 384) >> 8 = 2.
                    drawPixelClip(g,
                            ((mapX[chapter - 1] + (((dialogTicks - 15) * (mapX[chapter] - mapX[chapter - 1])) / 20)) >> 8),
                            ((mapY[chapter - 1] + (((dialogTicks - 15) * (mapY[chapter] - mapY[chapter - 1])) / 20)) >> 8),
                            20, 11, 0, 0, spriteSheet, spriteMask, 176, 82);
                } else {
                    directGfx.drawPixels(mapArt, null, 0, 96, 0, 0, 96, 64, 0, 1);
                    int x = mapX[chapter] >> 8;
                    int y = mapY[chapter] >> 8;
                    if (dialogTicks % 10 > 2) {
                        drawPixelClip(g, x, y, 20, 11, 0, 0, spriteSheet, spriteMask, 176, 82);
                    }
                }
                break;
            }
            case 2: {
                setClip(g, 0, 0, 96, 64);
                g.setColor(0);
                g.fillRect(0, 0, 96, 64);
                dialogTicks++;
                g.setFont(smallFont);
                g.setColor(255, 255, 255);
                // The date appears first, the time from tick 9 and the location from 15; at 30 the
                // stage starts.
                if (dialogTicks < 9) {
                    g.drawString(dateLabels[chapter], 6, 10, Graphics.TOP | Graphics.LEFT);
                } else if (dialogTicks < 15) {
                    g.drawString(dateLabels[chapter], 6, 10, Graphics.TOP | Graphics.LEFT);
                    g.drawString(timeLabels[chapter], 80, 20, Graphics.TOP | Graphics.RIGHT);
                } else if (dialogTicks < 30) {
                    g.drawString(dateLabels[chapter], 6, 10, Graphics.TOP | Graphics.LEFT);
                    g.drawString(timeLabels[chapter], 80, 20, Graphics.TOP | Graphics.RIGHT);
                    g.drawString(locationLabels[chapter], 6, 40, Graphics.TOP | Graphics.LEFT);
                } else {
                    instance.startStage(-1);
                }
                break;
            }
            default:
                break;
        }
    } else {
        switch (dialogState) {
            case 1: {
                int i = dialogTicks++;
                if (i < 16) {
                    for (int i1 = 0; i1 < 8; i1++) {
                        // Same opening wipe as the stage intro.
                        int i2 = 15 - i - i1;
                        if (i2 > 8) {
                            i2 = 8;
                        } else if (i2 < 0) {
                            i2 = 0;
                        }
                        g.fillRect(0, i1 * 8, 96, i2);
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 96, 64);
                    directGfx.drawPixels(menuBg, null, 0, 96, 0, 0, 96, 64, 0, 1);
                    drawText("LEVEL CLEARED", 22, 12, false, g);
                    g.setColor(0, 0, 0);
                    setClip(g, 0, 0, 96, 64);
                    g.setFont(smallFont);
                    // lives + 1 counts the ship in play. DESTROY is kills as a whole percent of
                    // spawn entries, so 12 of 40 gives 30; it needs a non-zero sequenceLength.
                    drawText("LIFE     ." + (lives + 1), 22, 26, false, g);
                    drawText("SHOTDOWN." + killCount, 22, 34, false, g);
                    drawText("DESTROY  ." + killCount * 100 / EnemyManager.sequenceLength + "%", 22, 42, false, g);
                }
                break;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, 96, 64);
                int i = endTicks++;
                // The ending text shows for the first 30 paints, then the credits run beside the
                // ending image.
                if (i < 30) {
                    drawText(endingText, 2, 5, false, g);
                    return;
                }

                g.setColor(0);
                g.fillRect(0, 0, 96, 64);
                directGfx.drawPixels(endingPix, null, 0, 40, 0, 0, 40, 64, 0, 1);

                if (creditStage == -1) {
                    // The CREDIT heading shows until tick 30.
                    dialogTicks++;
                    if (dialogTicks < 30) {
                        drawText("CREDIT", 55, 25, false, g);
                    } else {
                        creditStage++;
                        dialogTicks = 0;
                        creditImage = null;
                    }
                } else if (creditStage < 7) {
                    dialogTicks++;
                    // Each page is rendered once into a 60×64 image and reused while it scrolls.
                    if (creditImage == null) {
                        creditImage = Image.createImage(60, 64);
                        Graphics g2 = creditImage.getGraphics();
                        g2.fillRect(0, 0, 64, 300);
                        drawText(creditsText[creditStage], 0, 10, false, g2);
                    }
                    // A page rises from the bottom over 64 ticks, holds for 36, and leaves the top
                    // over 64 more, its y going from 0 to −64.
                    if (dialogTicks < 64) {
                        drawImageClip(g, 40, 64 - dialogTicks, 60, 64, creditImage, 0, 0);
                    } else if (dialogTicks < 100) {
                        drawImageClip(g, 40, 0, 60, 64, creditImage, 0, 0);
                    } else if (dialogTicks < 164) {
                        drawImageClip(g, 40, 100 - dialogTicks, 60, 64, creditImage, 0, 0);
                    } else {
                        creditStage++;
                        dialogTicks = 0;
                        creditImage = null;
                    }
                } else {
                    // After the seventh page the final image stays, and keyPressed then allows a
                    // return to the title.
                    directGfx.drawPixels(helpIcon, null, 0, 40, 48, 20, 40, 18, 0, 1);
                }

                break;
            }
            default:
                break;
        }
    }
}

/**
 * Picks the font cell for one character: digits are cells 0 to 9, uppercase letters 10 to 35, and
 * a few punctuation marks have fixed cells. The strip is drawn shifted left by 4 × cell into the
 * 5×7 buffer, so only that cell lands in it. Other characters get cells from the same arithmetic,
 * which need not hold a glyph.
 */
private void drawGlyph(byte ch) {
    int i;
    if (ch == 32) {
        i = 36;
    } else if (ch == 46) {
        i = 37;
    } else if (ch == 37) {
        i = 38;
    } else if (ch == 44) {
        i = 41;
    } else if (ch == 39) {
        i = 42;
    } else if (ch == 34) {
        i = 44;
    } else if (ch <= 57) {
        i = ch - 48;
    } else {
        i = 10 + (ch - 65);
    }

    fontGfx.drawImage(fontImage, -4 * i, 0, Graphics.LEFT | Graphics.TOP);
    return;
}

/**
 * Draws text in the 4-pixel-wide bitmap font, one glyph at a time through fontBuffer. A newline
 * (byte 10) returns to the starting x seven rows down.
 */
public void drawText(String text, int x, int y, boolean centered, Graphics g) {
    if (fontImage == null) {
        fontImage = Image.createImage(192, 7);
        DirectUtils.getDirectGraphics(fontImage.getGraphics()).drawPixels(fontPix, null, 0, 192, 0, 0, 192, 7, 0, 1);
    }

    int padTo = 0;
    int lineHeight = 7;
    byte[] chars = text.getBytes();
    if (centered) {
        // Moves left by the full width of the text, so a one-line text ends at x.
        x -= 4 * chars.length;
    }

    if (padTo != 0) {
        for (int i = 0; i < padTo - chars.length; i++) {
            drawGlyph((byte) 48);
            g.drawImage(fontBuffer, x, y, Graphics.LEFT | Graphics.TOP);
            x += 4;
        }
    }

    int startX = x;
    int lineCount = 0;

    for (int i = 0; i < chars.length; i++) {
        if (chars[i] == 10) {
            y += lineHeight;
            x = startX;
            lineCount++;
            continue;
        }
        drawGlyph(chars[i]);
        g.drawImage(fontBuffer, x, y, Graphics.LEFT | Graphics.TOP);
        x += 4;
    }
    return;
}

/**
 * Returns true when stage is 1, 3, 5, 6, 8 or 10, the same boundaries chapterOf draws.
 */
public boolean opensChapter(int index) {
    boolean result;
    // True when the stage just cleared ends its chapter, so index, the stage after it, opens one.
    if (stage <= 5 && stage % 2 == 1) {
        result = true;
    } else if (stage > 5 && stage % 2 == 0) {
        result = true;
    } else {
        result = false;
    }
    return result;
}

/**
 * Stages 0 to 5 pair up into chapters 0 to 2, stage 6 alone is chapter 3, and 7–8 and 9–10 are
 * chapters 4 and 5: (9 + 1) / 2 = 5.
 */
public int chapterOf(int index) {
    int chapter = 0;
    if (index <= 5) {
        chapter = index / 2;
    } else if (index > 5) {
        chapter = (index + 1) / 2;
    }
    return chapter;
}

public void onDialogTick() {
    return;
}

/**
 * Draws the w×h region of img at source (dx, dy) to (x, y). A negative x or y is trimmed by
 * shrinking the region and moving the source, so x −3, w 10, dx 5 becomes x 0, w 7, dx 8; nothing
 * is drawn when nothing is left. The right and bottom are left to the clip, which is reset to the
 * full screen afterwards.
 */
static void drawImageClip(Graphics g, int x, int y, int w, int h, Image img,
        int dx, int dy) {
    if (x < 0) {
        w += x;
        dx -= x;
        x = 0;
        if (w <= 0) {
            return;
        }
    }
    if (y < 0) {
        h += y;
        dy -= y;
        y = 0;
        if (h <= 0) {
            return;
        }
    }
    setClip(g, x, y, w, h);

    g.drawImage(img, x - dx, y - dy, Graphics.LEFT | Graphics.TOP);
    setClip(g, 0, 0, 96, 64);
    return;
}

/**
 * Same as drawImageClip for a packed pixel array with its alpha mask, scanLength wide and height
 * tall.
 */
static void drawPixelClip(Graphics g, int x, int y, int w, int h, int dx,
        int dy, byte[] pixels, byte[] alpha, int scanLength, int height) {
    if (x < 0) {
        w += x;
        dx -= x;
        x = 0;
        if (w <= 0) {
            return;
        }
    }
    if (y < 0) {
        h += y;
        dy -= y;
        y = 0;
        if (h <= 0) {
            return;
        }
    }
    int xOffset = x - dx;
    int yOffset = y - dy;
    setClip(g, x, y, w, h);

    // a negative origin is handled by skipping into the pixel data
    if (xOffset >= 0 && yOffset >= 0) {
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, alpha, 0,
                scanLength, xOffset, yOffset, scanLength, height, 0, 1);
    } else if (xOffset < 0 && yOffset >= 0) {
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, alpha, -xOffset,
                scanLength, 0, yOffset, scanLength, height, 0, 1);
    } else if (xOffset >= 0 && yOffset < 0) {
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, alpha,
                -yOffset * scanLength, scanLength, xOffset, 0, scanLength, height + yOffset, 0, 1);
    } else {
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, alpha,
                -xOffset + -yOffset * scanLength, scanLength, 0, 0, scanLength, height + yOffset, 0, 1);
    }

    setClip(g, 0, 0, 96, 64);
    return;
}

// reads a resource prefixed with its two-byte little-endian length
private static byte[] readHeaderResource(String s) {
    byte[] blob = null;
    byte[] hdr = new byte[]{0, 0};
    try {
        DataInputStream fs = new DataInputStream(s.getClass().getResourceAsStream("/".concat(s)));
        fs.readFully(hdr);
        // Low byte read as unsigned plus high byte times 256: bytes 52 and 2 give 564.
        int length = hdr[0];
        if (length < 0) {
            length += 256;
        }
        length += hdr[1] * 256;
        blob = new byte[length];
        fs.readFully(blob);
        fs.close();
    } catch (Exception exception) {
    }
    return blob;
}

/**
 * Plays entry index of soundData once when sound is on, reusing one Sound object; a sound
 * reporting state 0 is stopped first, and any failure is ignored.
 */
public static void playSound(int index) {
    if (soundOn) {
        try {
            if (activeSound == null) {
                activeSound = new Sound(soundData[index], 1);
                activeSound.play(1);
                DeviceControl.stopVibra();
            } else {
                if (activeSound.getState() == 0) {
                    activeSound.stop();
                }
                activeSound.init(soundData[index], 1);
                activeSound.play(1);
                DeviceControl.stopVibra();
            }
        } catch (Exception exception) {
        }
    }
}

  /**
   * Adds one to width and height, so a 96×64 request clips 97×65.
   */
  public static void setClip(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w + 1, h + 1);
  }

}
