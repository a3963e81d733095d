/*
 * Runs a side-scrolling platform game on a full-screen MIDP canvas, together with its title,
 * pause, high-score and paged-text screens. The constructor loads texts and MIDI players and
 * starts a thread whose loop, every 50 ms, calls updateGame for input, physics, objects and
 * enemies while screenState is below 20, then repaint and serviceRepaints so paint draws the frame
 * and also advances animations and screen transitions. loadLevel reads a binary map into TILE_IDS
 * and TILE_FLAGS, and two passes over the flag layer build parallel arrays for lifts, falling
 * platforms, boxes, doors, warps, objects and enemies, which updateGame and paint then share.
 * screenState picks what runs each tick, and returnState names the state to enter when a fade or
 * message ends. The view is a 192 by 192 tile buffer that renderTiles rebuilds and scrollView
 * shifts as the player moves; playerY and velocities are 20.12 fixed point, while most other
 * positions are whole pixels.
 */
package game.screens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import nk2.nk2_2;
import nk2.utils.SaveStore;
import nk2.utils.SpriteSheet;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Cap on velocityY, in 20.12 fixed point like every value built with a 12-bit shift: 16<<12 =
     * 65536 is 16 pixels per tick, so gravity alone never adds more than 16 px to playerY in one
     * update.
     */
    private static final int MAX_VELOCITY = 16<<12;
    /**
     * The player sprite is 30 px tall; subtracting this fixed-point height from a surface's y
     * places playerY so the feet rest on that surface, as in toFixed(1, row * 16, 0) -
     * PLAYER_HEIGHT.
     */
    private static final int PLAYER_HEIGHT = 30<<12;

    /**
     * Speed constants in 20.12 fixed point, where 1<<12 = 4096 is one pixel; SPEED_4 = 16384
     * scales the sine table to a swing of four pixels for the boss bob and the star sway.
     */
    public static final int SPEED_1 = 1<<12;

    public static final int SPEED_2 = 2<<12;

    public static final int SPEED_4 = 4<<12;

    public static final int SPEED_10 = 10<<12;

    public static final int SPEED_20 = 20<<12;

    public static final int SPEED_30 = 30<<12;

    public static final int SPEED_40 = 40<<12;

    /**
     * toFixed(1, 0, 7200) = 2948, about 0.72 px. updateGame adds it to velocityY each tick as
     * gravity, steps knockbackVelX back toward zero by it, and pickups popped out of broken walls
     * use it as their gravity too.
     */
    public static final int FRICTION_STEP = toFixed(1, 0, 7200);

    /**
     * Map size in tiles: the width is the first byte of the map file and the height its second
     * byte minus one, since one row's worth of the file is the decoder row rather than map rows.
     */
    private byte MAP_WIDTH, MAP_HEIGHT; // in blocks
    /**
     * Level size in pixels, MAP_WIDTH * 16 and MAP_HEIGHT * 16; camera clamping, the right-edge
     * clamp of playerX and the falling-platform exit test read these.
     */
    private int LEVEL_WIDTH_PX, LEVEL_HEIGHT_PX;
    /**
     * One byte per cell, indexed row * MAP_WIDTH + col. TILE_IDS holds the zero-based icon to
     * draw; TILE_FLAGS holds the tile kind in its low seven bits, read through tileAt (1 to 3 are
     * solid, 2 also breakable, higher values mark lifts, doors, enemies and other elements), and
     * its sign bit makes the drawing code take the icon from the end of the icons array instead,
     * ICON_COUNT - 1 - id.
     */
    private byte[] TILE_IDS;
    private byte[] TILE_FLAGS;

    /**
     * Index of the map resource /map<n>.nok. loadLevel saves it to store slot 1 for the continue
     * entry, paint increments it after a level exit, and reaching 13 ends the game with the
     * closing text.
     */
    private byte LEVEL_NUMBER;
    /**
     * WORLD_TYPE is the low seven bits of the first decoder flag byte minus 30; it chooses the
     * icon sheet, the row of ENEMY_LEVELS and whether stars are shown. ICON_SET equals it except
     * that world 3 reuses sheet 2, and it indexes doorIcons.
     */
    private byte WORLD_TYPE, ICON_SET;

    // tiles used when a switch or a breakable block is toggled
    private byte[] SAVED_TILES;

    /**
     * Consecutive ticks in which the player, pressed against a box, still changed x; above 10 the
     * box is pushed 2 px per tick. It drops to 0 when the player stands still at the box or moves
     * freely.
     */
    private byte IDLE_TICKS;

    /**
     * Set only for world 0; paint then draws and moves the 80 star particles.
     */
    private boolean STARS_ENABLED;
    /**
     * Time a wall switch was used. In state 10, updateGame brings the player back 5000 ms after
     * it, and the warp animation in paint waits 1000 ms from it before sliding.
     */
    private long PAUSE_START_TIME;
    /**
     * Player position from before a wall switch moved the view to its target, playerY's copy in
     * fixed point like playerY; restored when the 5000 ms switch view ends.
     */
    private int SAVED_PLAYER_X;
    private int SAVED_PLAYER_Y;
    /**
     * WARP_STATE is 1 while the used switch targets a warp (kind 23 beside the switch) and 0
     * otherwise; WARP_INDEX is that warp's number, the key into warpTable.
     */
    private byte WARP_STATE;
    private byte WARP_INDEX;

    //-- Icons
    private int ICON_COUNT;
    private int ICON_HALF_COUNT;
    private Image[] icons;
    /**
     * Off-screen map image of 12 by 12 tiles (192 px), one tile more than the 176-px play area, so
     * any sub-tile offset from 0 to 15 still fills the view; tileGraphics draws into it.
     */
    private Image tileBuffer;
    /**
     * One 32 by 16 image shared by every lift, built in loadLevel from decoder entries 0 and 1.
     */
    private Image liftImage;
    private Graphics tileGraphics;

    //--- Player's state
    private boolean playerActive;
    /**
     * invulnerable makes applyDamage ignore hits and, with playerActive false, makes the sprite
     * blink. jumpBoosted allows one ground-pound break per fall. blockedByWall refuses further
     * mid-air jump boosts; a head bump, a jump key pressed in the air or reaching the boost limit
     * sets it, and falling or landing clears it.
     */
    private boolean invulnerable;
    private boolean jumpBoosted;
    private boolean blockedByWall;

    /**
     * playerX is in whole pixels and playerY in 20.12 fixed point; both give the top-left of the
     * 30 by 30 sprite. checkpointX/Y use the same units and hold the last ordinary ground
     * position, where resetPlayer respawns the player.
     */
    private int playerX, playerY;
    private int checkpointX, checkpointY;

    private int liftIndex; // lift the player stands on, -1 if none
    /**
     * Map tile shown at the top-left of tileBuffer; renderTiles and scrollView derive it from the
     * player position.
     */
    private int scrollTileX, scrollTileY;
    private byte scrollOffsetX, scrollOffsetY; // pixel offset inside the tile (0..15)
    /**
     * Extra view shift in pixels for the look keys, changed by 8 per tick up to 32; DOWN only
     * raises lookOffsetY, while keys 9 and 7 move lookOffsetX right and left.
     */
    private int lookOffsetY, lookOffsetX;

    /**
     * health runs 0 to 100 and is drawn as a 51-px bar; powerLevel runs 1 to 5, is raised by
     * pickup type 3, and sets hammer damage to powerLevel + 1.
     */
    private byte lives, health, powerLevel;
    private int score;
    /**
     * Coins collected; a coin door consumes one, and the count is shown in the bottom bar.
     */
    private byte coinCount;
    /**
     * Horizontal push from a hit, 20.12 fixed point, added to playerX each tick and stepped back
     * toward zero by FRICTION_STEP; touching a wall, box or level edge zeroes it.
     */
    private int knockbackVelX;
    /**
     * Vertical speed, 20.12 fixed point, negative upward.
     */
    private int velocityY;
    /**
     * 0 draws the sprite unmirrored and 10 mirrored; left keys set 10, right keys 0, and the value
     * also picks the front probe edge, the box push side and the hammer reach side.
     */
    private int facing;

    /**
     * Player animation: paint advances frameIndex by one every fourth paint until it equals
     * nextFrame, then returns it to idleFrame. pendingFrame and pendingNextFrame hold the walk or
     * stand loop (4..7 or 0..1) to resume after a jump or hammer swing. actionState is 0 on the
     * ground, 1 airborne, 2 swinging the hammer and 3 ducking.
     */
    private byte frameIndex;
    private byte idleFrame;
    private byte nextFrame;
    private byte pendingFrame;
    private byte pendingNextFrame;
    private byte actionState;
    /**
     * Damage just taken, drawn as an orange segment beside the health bar for 250 ms; -1 is set
     * when the death explosion ends and, 2000 ms later, triggers respawn or game over.
     */
    private byte healthDelta;
    /**
     * lastHitTime times the orange segment and the wait after death; invulnerableStart starts the
     * 1500 ms blink.
     */
    private long lastHitTime;
    private long invulnerableStart;
    /**
     * Player pixel position captured at the start of updateGame; its difference to the new
     * position drives scrollView, wall snapping, box pushing and star parallax.
     */
    private int lastPlayerX, lastPlayerY;
    private Sprite playerSprite;

    /**
     * Star particles for world 0, 80 of each: size 1 or 2 px, a base position, and an age that
     * grows by the size every paint and drives the drift.
     */
    private int[] starSizes, starX, starY, starAge;

    /**
     * Per lift: top-left in pixels, velocity in pixels per tick (0 or ±2, set by direction
     * markers), and whether a switch holds it still.
     */
    private int[] liftX, liftY, liftVelX, liftVelY;
    private boolean[] liftStopped;

    /**
     * Per falling platform, 32 by 16 px: fallingDir is the ±1 px shake offset while waiting and 0
     * once it falls. fallingTimer is 0 until first stood on and then the touch time; 800 ms later
     * the platform drops.
     */
    private int[] fallingX, fallingY, fallingDir;
    private long[] fallingTimer; // time when the platform was touched, -1 = gone
    private Image fallingImage;
    /**
     * Top-left of each 24 by 24 pushable box; the box top is a floor for the player.
     */
    private int[] boxX, boxY;
    private Image boxImage;
    /**
     * Map indices of doors in pairs: slots 2k and 2k+1 hold the two doors numbered k, and the last
     * pair holds the single exit door twice. Its size is one more than the number of real doors,
     * which makes room for the exit's second slot.
     */
    private int[] doorTable;
    /**
     * doorDest is the door being entered, drawn opening in state 13; doorSrc is its partner, where
     * the player reappears, or -1 for the exit door.
     */
    private int doorDest;
    private int doorSrc;
    /**
     * Map index of each warp tile, keyed by the two-digit number written beside it; a wall switch
     * with kind 23 next to it shows that place.
     */
    private int[] warpTable;
    /**
     * Number of live slots in the object arrays. The arrays hold 20 more slots than the map's
     * objects for explosions, shots and drops spawned later; removeObject refills a freed slot
     * from the last one.
     */
    private int objCount;
    /**
     * objType selects behaviour and image; objState is an animation frame, a stored pickup type
     * for walls, or a phase for type 11. objLimit and objTimer change meaning by type: fall speed
     * and spawn time for pickups, horizontal speed for shots, right and left bounds for types 10,
     * 14 and 15, lowest and resting y for type 11, and an enemy index or marker for explosion 13.
     */
    private byte[] objType, objState;
    private int[] objX, objY, objLimit;
    private long[] objTimer;

    /**
     * Per enemy: enemyType indexes the ENEMY_ tables, enemySpriteIndex the world's enemySprites,
     * enemyDrop is the object type left on death or -1. enemyFrame is the sprite frame, -1 while a
     * cannon hides, -11 while an explosion brings it back, -12 while dead. enemyTimer holds the
     * last action time; a negative value, minus the hit time, freezes the enemy for 500 ms.
     */
    private byte[] enemyType, enemySpriteIndex, enemyHp, enemyDrop;
    private int[] enemyX, enemyY, enemyDir, enemyVelY;
    private long[] enemyTimer;
    private byte[] enemyFrame;
    /**
     * bossDir is the ±1 px horizontal step shared by the boss group; bossLimitY is the lowest y of
     * its vertical bounce, whose velocity is kept in enemy slot 4.
     */
    private byte bossDir;
    private int bossLimitY;

    /**
     * One Sprite per enemy kind of the current world, in ENEMY_LEVELS order, each with its
     * reference pixel at the centre.
     */
    private Sprite[] enemySprites;

    /**
     * objImages[t] is the image of object type t for types 0 to 11, null where the file failed to
     * load; blockImage and blockAltImage are the alternates drawn for types 7 and 6.
     */
    private Image[] objImages;
    private Image blockImage, blockAltImage;
    /**
     * Frames of the small explosion (type 12, three frames), the large one (type 13, four frames)
     * and the burning hazard (types 14 and 15, three frames).
     */
    private Image[] explosionImages, explosion2Images, burnImages;
    /**
     * Visible width in tiles, 176 / 16 = 11, used to clamp scrolling at the right map edge.
     */
    private byte VIEW_WIDTH_TILES;
    private byte spareCount;
    //--- Text
    private Sprite fontSprite;

    //--- Sound
    private Player[] musicPlayers;
    /**
     * Index of the player started last, which stopMusic stops.
     */
    private byte currentMusic;
    /**
     * Set whenever health, score, coins, lives or power change; paint redraws both status bars
     * only then and clears it, and the death check runs inside that redraw.
     */
    private boolean statusDirty;
    private boolean sfxEnabled;
    private boolean musicEnabled;
    /**
     * Line height for text layout, read from t.txt or taken from the bold small system font when
     * the file gives 0.
     */
    public byte fontHeight;
    /**
     * Shared counter whose meaning follows screenState: bar height in fades, grey level in logo
     * fades, door and warp slide distance, the page shown in scrolling text, and the entry count
     * while setScreen builds a menu.
     */
    private int counter;
    /**
     * Updates since run started; modulo tests on it blink the invulnerable player, old pickups,
     * shaking platforms and the menu arrows.
     */
    private int frameCounter;
    /**
     * Start time of timed screens: the coin and exit messages (3000 ms), the logo hold, and the
     * pause, whose length activateMenuItem adds to enemy timers on resume.
     */
    private long screenTimer;

    /**
     * keyAction is the held key as a game action (UP, LEFT and so on) or, for keys without one,
     * the raw key code; keyHeld stays true while it is down, so updateGame repeats its effect
     * every tick.
     */
    private int keyAction;
    private int prevKeyAction;
    /**
     * Time of the last press; look keys act only after being held 500 ms.
     */
    private long lastKeyTime;
    private boolean keyHeld;
    public nk2_2 midlet = null;
    /**
     * Cleared by the exit menu entry to end the run loop.
     */
    private boolean running;
    private Thread gameThread;
    /**
     * Current screen: 1 play, 10 switch view, 11 game over, 13 door opening, 21 and 22 play-area
     * fade in and out, 23 and 24 level load, 25 and 26 messages, 27 full-screen fade; 105 menu,
     * 107 fade into play, 108 exiting, 110 to 112 score check, table and name entry, 113 to 115
     * logo and start fades, 117 paged text. returnState is the state taken when a fade or message
     * ends.
     */
    private byte screenState;
    private byte returnState;

    /**
     * Seeds star positions and sizes.
     */
    private Random rng;
    /**
     * Paints since the last animation step; when it reaches 4 the enemy, object and player
     * animations advance and it goes back to 0. The hammer strike is tested when it equals 1, once
     * per step.
     */
    private byte animTick;

    //--- menu screen
    private byte menuIndex;
    /**
     * textIndex picks the texts entry shown in state 117; maxScroll is the next page index
     * drawWrapped returned, 0 on the last page.
     */
    private byte textIndex;
    private byte maxScroll;
    /**
     * Start offset into the text for each of up to 30 pages; -1 means not yet laid out, and
     * another negative value -s means the page starts at s in grey.
     */
    private int[] textScroll;
    /**
     * Labels and action codes of the current menu; activateMenuItem switches on menuTypes, and
     * handleInput steps past entries of type 3 when moving.
     */
    private String[] menuLabels;
    private byte[] menuTypes;
    /**
     * The six letters of the name being entered, started as AAAAAA.
     */
    private StringBuffer nameBuffer;
    /**
     * Menu screens are redrawn only while set; screens drawn once clear it.
     */
    private boolean repaintNeeded;

    /**
     * True when the menu is the pause menu over a running level rather than the title menu; it
     * changes which entries setScreen builds and lets paint draw the game under the menu.
     */
    private boolean pauseMenu;

    /**
     * Title or logo image, loaded on first use by drawScreen and dropped when leaving those
     * screens.
     */
    private Image logoImage;
    /**
     * All interface strings from t.txt, by index.
     */
    private String[] texts;
    /**
     * animAccum grows by 2 each paint and is the phase of the boss bob; animStep cycles from 0 to
     * 23.
     */
    private int animStep, animAccum;
    private int startingCount, extraCount;

    /**
     * Raw code of the last key pressed.
     */
    private int lastKeyCode;

    /**
     * First quarter of a 128-step sine in 20.12 fixed point (4096 is 1.0): entry i is about 4096
     * sin(i·π/64), for example entry 16 is 2896, about 0.707. sine() mirrors it into the other
     * three quarters.
     */
    private static final int[] SINE_TABLE = {
        0, 201, 401, 600, 799, 995, 1189,
        1379, 1567, 1751, 1930, 2105, 2275, 2439, 2598, 2750, 2896, 3034,
        3165, 3289, 3405, 3512, 3611, 3702, 3783, 3856, 3919, 3972,
        4016, 4051, 4075, 4090};

    // enemy types available in each world
    private static final byte[][] ENEMY_LEVELS = {
        {0, 1, 3, 6},
        {0, 1, 4, 7},
        {2, 1, 5, 8, 11},
        {9, 10}
    };

    /**
     * Sprite frame size of each enemy type in pixels, indexed by enemyType; also the size of its
     * hit area and the basis for placing it on the map.
     */
    private static final byte[] ENEMY_WIDTHS = {14, 16, 16, 40, 22, 30, 32, 36, 30, 50, 32, 28};
    private static final byte[] ENEMY_HEIGHTS = {16, 12, 9, 21, 25, 30, 32, 32, 30, 50, 32, 12};
    /**
     * Last frame of each type's walk loop: paint cycles frames 0..ENEMY_FRAMES, and a frame set
     * above it plays on to the sprite's last frame as an attack or shot.
     */
    private static final byte[] ENEMY_FRAMES = {2, 1, 1, 2, 3, 2, 2, 0, 2, 0, 0, 0};
    /**
     * Frame of the attack sequence on which melee types 5, 6 and 8 test for a hit.
     */
    private static final byte[] ENEMY_ATTACK_FRAMES = {1, 2, 2, 2, 2, 3, 4, 0, 4, 0, 0, 0};
    /**
     * Hit points, restored when an enemy dies so it can come back, and the score for each kill.
     */
    private static final byte[] ENEMY_HP = {1, 5, 5, 1, 5, 5, 5, 5, 5, 50, 5, 0};
    private static final int[] ENEMY_SCORES = {200, 200, 200, 300, 500, 500, 500, 500, 500, 1000, 1000, 0};

    // Object types:
    // 0-1   => breakable walls
    // 3-4-5 => pickups
    // 6-9   => projectiles
    // 12    => explosion 1
    // 13    => explosion 2
    private static final byte[] OBJ_WIDTHS = {16, 16, 16, 16, 16, 12, 16, 18, 8, 8, 7, 16, 30, 30, 12, 12};
    /**
     * Heights of the object types, paired with OBJ_WIDTHS; both feed culling, centre-based
     * collisions and placement on floors. Types 10, 14 and 15 are moving hazards and 11 a dropping
     * one; all four hurt on touch and stay.
     */
    private static final byte[] OBJ_HEIGHTS = {16, 24, 16, 16, 16, 13, 16, 5, 8, 8, 8, 16, 20, 30, 31, 31};

    /**
     * Icon index of the top-left door tile for each ICON_SET; the door animation draws it, the
     * next icon below it, and their counterparts from the end of the icons array on the right.
     */
    private static final byte[] doorIcons = {40, 38, 33};

    // draw offsets of the explosion 2 frames
    private static final byte[] EXPLOSION_OFFSETS = {2, 5, 27, 25, 4, 0, 25, 30, 12, 0, 16, 30, 15, 0, 13, 24};

    private static final byte[] LEVEL_DATA = {
        6, 4, 21, 26, 6, 5, 20, 25,
        6, 8, 20, 22, 1, 0, 26, 30,
        0, 5, 28, 25, 0, 6, 29, 24,
        0, 5, 30, 25, 0, 6, 30, 24,
        0, 0, 1, 1, 0, 5, 28, 25,
        9, 6, 22, 24, 0, 12, 29, 13
    };

    /**
     * Reads the music and sound flags from store slots 2 and 3, loads the texts before setScreen
     * needs them, creates one MIDI player per track, starts on screen 115 and launches the game
     * thread last, after every field it reads has been set.
     */
    public GameCanvas(nk2_2 midlet) {
        this.midlet = midlet;
        textScroll = null;
        animStep = 0;
        animAccum = 0;
        startingCount = 10;
        extraCount = 0;

        SaveStore musicStore = new SaveStore();
        this.musicEnabled = musicStore.readFlag((byte) 2);
        this.sfxEnabled = musicStore.readFlag((byte) 3);
        musicStore.close();

        musicStore = null;
        System.gc();
        rng = new Random();
        VIEW_WIDTH_TILES = 11;
        spareCount = 13;

        loadTexts();
        musicPlayers = new Player[5];
        // Any failure skips the remaining tracks and leaves their players null; playMusic and
        // stopMusic catch the exceptions this causes.
        try {
            InputStream is = this.getClass().getResourceAsStream("/01.mid");
            musicPlayers[0] = Manager.createPlayer(is, "audio/midi");
            is = this.getClass().getResourceAsStream("/02.mid");
            musicPlayers[1] = Manager.createPlayer(is, "audio/midi");
            is = this.getClass().getResourceAsStream("/03.mid");
            musicPlayers[2] = Manager.createPlayer(is, "audio/midi");
            is = this.getClass().getResourceAsStream("/04.mid");
            musicPlayers[3] = Manager.createPlayer(is, "audio/midi");
            is = this.getClass().getResourceAsStream("/05.mid");
            musicPlayers[4] = Manager.createPlayer(is, "audio/midi");
            is = null;
            System.gc();
        } catch (Exception pe) {
            System.out.println("Error loading midi file " + pe.toString());
        }
        // Nine tile bytes: 0 to 3 replace a 2 by 2 block in toggleTiles, 4 replaces a used wall
        // switch, 5 to 8 keep the tiles toggleTiles removed, for the warp animation.
        SAVED_TILES = new byte[9];

        LEVEL_NUMBER = 4;
        lives = 3;

        repaintNeeded = true;
        pauseMenu = false;

        // Starts the start-up fade; setScreen also builds the title menu from texts, so loadTexts
        // must already have run.
        setScreen((byte) 115);
        setFullScreenMode(true);

        startThread();
    }

    /**
     * Loads the level LEVEL_NUMBER.
     */
    private void loadLevel() {
        // Drops menu data and the previous level's icons and enemy sprites before the new ones are
        // created, calling System.gc between steps, and records the level number in store slot 1
        // for the continue entry.
        clearMenuData();

        byte[] decoderRow = null;
        byte[] decoderRowFlags = null;
        icons = null;
        liftImage = null;
        if (enemySprites != null) {
            for (int i = 0; i < enemySprites.length; i++) {
                enemySprites[i] = null;
            }
            enemySprites = null;
        }
        System.gc();
        SaveStore levelStore = new SaveStore();
        levelStore.writeByte((byte) 1, LEVEL_NUMBER);
        levelStore.close();
        levelStore = null;
        System.gc();

        // Map file layout as read here: width byte, height byte (rows plus one), a decoder row of
        // MAP_WIDTH icon bytes, MAP_WIDTH * MAP_HEIGHT icon bytes, then the decoder flag row and
        // the flag layer of the same sizes. A missing resource returns with screenState unchanged.
        try {
            byte[] bfile = new byte[1];
            InputStream is = bfile.getClass().getResourceAsStream("/map" + LEVEL_NUMBER + ".nok");
            if (is == null) {
                return;
            }

            // width
            for (int i = 0; i < 1; i = is.read(bfile, 0, 1)) {}
            // bfile[0] holds the width once the read loop has delivered one byte.
            MAP_WIDTH = bfile[0];
            // height
            for (int i = 0; i < 1; i = is.read(bfile, 0, 1)) {}
            MAP_HEIGHT = (byte) (bfile[0] - 1);
            LEVEL_WIDTH_PX = MAP_WIDTH * 16;
            LEVEL_HEIGHT_PX = MAP_HEIGHT * 16;

            TILE_IDS = null;
            TILE_FLAGS = null;
            System.gc();
            decoderRow = new byte[MAP_WIDTH];
            decoderRowFlags = new byte[MAP_WIDTH];
            TILE_IDS = new byte[MAP_WIDTH * MAP_HEIGHT];

            // InputStream.read may return fewer bytes than asked, so each loop adds what arrived
            // until its block is full.
            for (int i = 0; i < MAP_WIDTH; i += is.read(decoderRow, i, MAP_WIDTH - i)) {}
            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i += is.read(TILE_IDS, i, MAP_WIDTH * MAP_HEIGHT - i)) {}

            // Icon ids are stored one-based; after this they index icons directly.
            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i++) {
                TILE_IDS[i]--;
            }
            TILE_FLAGS = new byte[MAP_WIDTH * MAP_HEIGHT];
            for (int i = 0; i < MAP_WIDTH; i += is.read(decoderRowFlags, i, MAP_WIDTH - i)) {}
            for (int i = 0; i < MAP_WIDTH * MAP_HEIGHT; i += is.read(TILE_FLAGS, i, MAP_WIDTH * MAP_HEIGHT - i)) {}

            is.close();
            is = null;
            bfile = null;
            System.gc();
        } catch (Exception e) {}

        try {
            // The decoder row carries level settings: flag byte 0 gives the world (31 gives world
            // 1), icons 0 and 1 draw lifts and falling platforms, and entries 2 to 6 give the
            // switch tiles.
            WORLD_TYPE = (byte) ((decoderRowFlags[0] & 0x7f) - 30);

            SpriteSheet sheet;
            // World 3 has no sheet of its own and uses sheet 2.
            if (WORLD_TYPE == 3) {
                sheet = new SpriteSheet("/icons2.png", (byte) 16, (byte) 16);
                ICON_SET = 2;
            } else {
                sheet = new SpriteSheet("/icons" + WORLD_TYPE + ".png", (byte) 16, (byte) 16);
                ICON_SET = WORLD_TYPE;
            }

            icons = sheet.getFrames();
            ICON_COUNT = icons.length;
            ICON_HALF_COUNT = ICON_COUNT / 2;
            sheet = null;
            System.gc();
            explosionImages = new Image[3];
            for (int p = 0; p < 3; p++) {
                explosionImages[p] = Image.createImage("/explo1-" + (p + 1) + ".png");
            }
            explosion2Images = new Image[4];
            for (int p = 0; p < 4; p++) {
                explosion2Images[p] = Image.createImage("/explo2-" + (p + 1) + ".png");
            }
            burnImages = new Image[3];
            for (int p = 0; p < 3; p++) {
                burnImages[p] = Image.createImage("/burn-" + (p + 1) + ".png");
            }
            // Lift and falling platform images are built the same way from decoder icons 0 and 1;
            // a negative flag takes the icon from the end of the sheet, ICON_COUNT - id for the
            // one-based stored id.
            liftImage = Image.createImage(32, 16);

            Graphics g = liftImage.getGraphics();
            for (int p = 0; p < 2; p++) {
                if (decoderRowFlags[p] >= 0) {
                    g.drawImage(icons[decoderRow[p] - 1], p * 16, 0, 0);
                } else {
                    g.drawImage(icons[ICON_COUNT - decoderRow[p]], p * 16, 0, 0);
                }
            }
            fallingImage = Image.createImage(32, 16);
            g = fallingImage.getGraphics();
            for (int p = 0; p < 2; p++) {
                if (decoderRowFlags[p] >= 0) {
                    g.drawImage(icons[decoderRow[p] - 1], p * 16, 0, 0);
                } else {
                    g.drawImage(icons[ICON_COUNT - decoderRow[p]], p * 16, 0, 0);
                }
            }

            // Decoder entries 2 to 6 become SAVED_TILES 0 to 4 as zero-based ids, with bit 7
            // carrying the sign of their flag so toggleTiles and enterDoor can restore both.
            for (int p = 0; p < 5; p++) {
                SAVED_TILES[p] = (byte) (decoderRow[p + 2] - 1);
                if (decoderRowFlags[p + 2] < 0) {
                    SAVED_TILES[p] |= 0x80;
                }
            }

            // Loads only the sprites of this world's enemy kinds, in ENEMY_LEVELS order, which is
            // the index enemyIndex returns.
            int count = ENEMY_LEVELS[WORLD_TYPE].length;
            enemySprites = new Sprite[count];
            for (int i = 0; i < count; i++) {
                byte idx = ENEMY_LEVELS[WORLD_TYPE][i];
                enemySprites[i] = new Sprite(Image.createImage("/e" + idx + ".png"), ENEMY_WIDTHS[idx],
                        ENEMY_HEIGHTS[idx]);
                enemySprites[i].defineReferencePixel(ENEMY_WIDTHS[idx] / 2, ENEMY_HEIGHTS[idx] / 2);
            }
            // Player frames are 30 by 30; font frames are 5 by 5 digits that drawNumber selects by
            // digit value.
            playerSprite = new Sprite(Image.createImage("/player.png"), 30, 30);
            playerSprite.defineReferencePixel(15, 15);
            fontSprite = new Sprite(Image.createImage("/font.png"), 5, 5);
            fontSprite.defineReferencePixel(0, 0);
            System.gc();
            boxImage = Image.createImage("/box.png");
        } catch (Exception e) {
            System.out.println("error loadlevel 3: " + e.toString());
        }

        decoderRow = null;
        decoderRowFlags = null;
        System.gc();

        try {
            // tileBuffer must exist before resetPlayer calls renderTiles further down.
            tileBuffer = Image.createImage(192, 192);
            tileGraphics = tileBuffer.getGraphics();

            // An image that fails to load stays null; the other types still load.
            objImages = new Image[12];
            for (int p = 0; p < 12; p++) {
                try {
                    objImages[p] = Image.createImage("/o" + p + ".png");
                } catch (Exception e) {}
            }
            blockImage = Image.createImage("/bo7.png");
            blockAltImage = Image.createImage("/bo6.png");
        } catch (Exception e) {}

        // The first pass over the flag layer only counts, so each array is allocated at its exact
        // size; the second pass fills them. A wall switch (kind 12) followed by a lift or door
        // marker adds no lift or door, so the count from that marker is taken back here, and the
        // second pass skips markers preceded by kind 12.
        int nbLift = 0;
        int nbFall = 0;
        int nbDoors = 1;
        int nbEnemies = 0;
        int nbBoxes = 0;
        int nbWarp = 0;
        objCount = 0;
        int rowPos = 0;
        // count elements
        for (int row = 0; row < MAP_HEIGHT; row++) {
            for (int col = 0; col < MAP_WIDTH; col++) {
                switch (TILE_FLAGS[rowPos + col] & 0x7f) {
                    case 3: // warp
                        nbWarp++;
                        break;
                    case 7: // lift
                        nbLift++;
                        break;
                    case 12: // wall switch
                        switch (tileAt(rowPos + col + 1)) {
                            case 7:
                                nbLift--;
                                break;
                            case 13:
                                nbDoors--;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13: // door
                        nbDoors++;
                        break;
                    case 17:
                    case 18:
                    case 26:
                    case 27:
                    case 28:
                        objCount++;
                        break;
                    case 20: // box
                        nbBoxes++;
                        break;
                    case 21: // falling platform
                        nbFall++;
                        break;
                    case 24: // enemy
                        nbEnemies++;
                        break;
                    case 25: // boss and its guards
                        // The boss marker creates the boss and its four guards.
                        nbEnemies += 5;
                        break;
                    default:
                        break;
                }
            }
            rowPos += MAP_WIDTH;
        }
        liftX = new int[nbLift];
        liftY = new int[nbLift];
        liftVelX = new int[nbLift];
        liftVelY = new int[nbLift];
        liftStopped = new boolean[nbLift];

        fallingX = new int[nbFall];
        fallingY = new int[nbFall];
        fallingDir = new int[nbFall];
        fallingTimer = new long[nbFall];
        int fallIdx = 0;

        doorTable = new int[nbDoors];
        for (int i = 0; i < nbDoors; i++) {
            doorTable[i] = -1;
        }
        boxX = new int[nbBoxes];
        boxY = new int[nbBoxes];
        int boxIdx = 0;

        warpTable = new int[nbWarp];
        for (int i = 0; i < nbWarp; i++) {
            warpTable[i] = -1;
        }

        // Map objects plus 20 spare slots; objCount goes back to 0 after sizing and is reused as
        // the fill index.
        objType = new byte[objCount + 20];
        objState = new byte[objCount + 20];
        objX = new int[objCount + 20];
        objY = new int[objCount + 20];
        objLimit = new int[objCount + 20];
        objTimer = new long[objCount + 20];
        objCount = 0;

        enemyType = new byte[nbEnemies];
        enemySpriteIndex = new byte[nbEnemies];
        enemyHp = new byte[nbEnemies];
        enemyFrame = new byte[nbEnemies];
        enemyDrop = new byte[nbEnemies];
        enemyX = new int[nbEnemies];
        enemyY = new int[nbEnemies];
        enemyDir = new int[nbEnemies];
        enemyVelY = new int[nbEnemies];
        enemyTimer = new long[nbEnemies];
        int ennIdx = 0;
        rowPos = 0;

        // Second pass: place each element. Numbers written in the map are tiles whose kinds minus
        // 30 are decimal digits.
        for (int row = 0; row < MAP_HEIGHT; row++) {
            for (int col = 0; col < MAP_WIDTH; col++) {
                switch (tileAt(rowPos + col)) {
                    case 3: { // warp
                        // Warp number from the tile to the left (tens) and the one below it
                        // (units): kinds 31 and 32 give (31 - 30) * 10 + (32 - 30) = 12.
                        int tileIdx = (tileAt(rowPos + col - 1) - 30) * 10 + (tileAt(rowPos + col - 1 + MAP_WIDTH) - 30);
                        warpTable[tileIdx] = rowPos + col;
                        break;
                    }
                    case 5:
                        // Start tile: the 30-px sprite stands on the bottom of this row, e.g. row
                        // 5 gives y = 96 - 30 = 66 px, stored in fixed point.
                        playerX = col * 16;
                        playerY = toFixed(1, (row + 1) * 16 - 30, 0);
                        break;
                    case 7: { // lift
                        // A lift marker right after a wall switch is the switch's target, not a
                        // lift.
                        if (tileAt(rowPos + col - 1) == 12) {
                            break;
                        }
                        // Lift number from the two digit tiles above it; slots are written by
                        // number, so lift numbers need to run from 0 without gaps.
                        int tileIdx = decodeTarget(rowPos + col);
                        liftX[tileIdx] = col * 16;
                        liftY[tileIdx] = row * 16;
                        liftVelY[tileIdx] = 0;
                        liftVelX[tileIdx] = 0;
                        // Kind 6 two columns right, one row up, marks a lift that waits for its
                        // switch.
                        if (tileAt(rowPos + col + 2 - MAP_WIDTH) == 6) { // not started
                            liftStopped[tileIdx] = true;
                            break;
                        }
                        liftStopped[tileIdx] = false;
                        break;
                    }
                    case 13: { // door
                        if (tileAt(rowPos + col - 1) == 12) {
                            break;
                        }
                        // Doors numbered k take slot 2k, and the second one found takes 2k + 1. A
                        // slot in the last pair means the exit, and both slots get this door; e.g.
                        // with three real doors numbered 0, 0 and 1 the table has 4 slots and door
                        // 1 fills slots 2 and 3.
                        int tileIdx = decodeTarget(rowPos + col) << 1;
                        if (doorTable[tileIdx] != -1) {
                            tileIdx++;
                        }
                        doorTable[tileIdx] = rowPos + col;
                        if (tileIdx >= nbDoors - 2) {
                            doorTable[tileIdx + 1] = rowPos + col;
                        }
                        break;
                    }
                    case 17:
                        objType[objCount] = 0;
                        // Breakable wall; the marker above names the pickup it leaves, kind - 14 +
                        // 3, so kind 14 gives pickup type 3. Its bottom sits on the floor of this
                        // row.
                        objState[objCount] = (byte) (tileAt(rowPos + col - MAP_WIDTH) - 14 + 3);
                        objX[objCount] = col * 16;
                        objY[objCount] = (row + 1) * 16 - OBJ_HEIGHTS[0];
                        objLimit[objCount] = 0;
                        objCount++;
                        break;
                    case 18:
                        objType[objCount] = 1;
                        objState[objCount] = (byte) (tileAt(rowPos + col - MAP_WIDTH) - 14 + 3);
                        objX[objCount] = col * 16;
                        objY[objCount] = (row + 1) * 16 - OBJ_HEIGHTS[1];
                        objLimit[objCount] = 0;
                        objCount++;
                        break;
                    case 20:
                        boxX[boxIdx] = col * 16;
                        // Boxes are 24 px tall, so the top is 24 px above the floor of this row.
                        boxY[boxIdx] = (row + 1) * 16 - 24;
                        boxIdx++;
                        break;
                    case 21: // falling platform
                        fallingX[fallIdx] = col * 16;
                        // The platform image sits one row above its marker; timer 0 means
                        // untouched.
                        fallingY[fallIdx] = (row - 1) * 16;
                        fallingDir[fallIdx] = 1;
                        fallingTimer[fallIdx] = 0L;
                        fallIdx++;
                        break;
                    case 24: {
                        // Enemy type from the digit tiles one row down at columns +1 and +2, e.g.
                        // kinds 30 and 34 give type 4.
                        int type = (tileAt(rowPos + MAP_WIDTH + col + 1) - 30) * 10 + tileAt(rowPos + MAP_WIDTH + col + 2) - 30;
                        enemyType[ennIdx] = (byte) type;
                        enemySpriteIndex[ennIdx] = enemyIndex(type, WORLD_TYPE);

                        // The tile kind right of the marker names the drop, 0 for none, converted
                        // like wall pickups.
                        byte dropItem = tileAt(rowPos + col + 1);
                        if (dropItem == 0) {
                            enemyDrop[ennIdx] = -1;
                        } else {
                            enemyDrop[ennIdx] = (byte) (dropItem - 14 + 3);
                        }
                        enemyHp[ennIdx] = ENEMY_HP[type];
                        enemyFrame[ennIdx] = 0;
                        enemyX[ennIdx] = col * 16;
                        // The enemy's bottom sits on the floor of the row below the marker.
                        enemyY[ennIdx] = (row + 2) * 16 - ENEMY_HEIGHTS[type];
                        enemyVelY[ennIdx] = 0;
                        enemyDir[ennIdx] = 0;
                        // Type 3 flies across the level: with kind 10 below the marker it enters
                        // at the right edge moving 2 px left per tick, otherwise just left of the
                        // level moving right.
                        switch (type) {
                            case 3:
                                if (tileAt(rowPos + MAP_WIDTH + col) == 10) {
                                    enemyX[ennIdx] = LEVEL_WIDTH_PX;
                                    enemyDir[ennIdx] = -2;
                                    break;
                                }
                                enemyX[ennIdx] = -ENEMY_WIDTHS[type];
                                enemyDir[ennIdx] = 2;
                                break;
                            case 7:
                                // Cannons begin hidden (frame -1) until the player comes near.
                                enemyFrame[ennIdx] = -1;
                                break;
                            default:
                                break;
                        }
                        ennIdx++;
                        break;
                    }
                    case 25: {
                        // four guards around the boss
                        for (int i3 = 3; i3 >= 0; i3--) {
                            // Four guards (type 10) take the slots before the boss, 25 px apart
                            // from 118 down to 43 px right of the boss's x, all with vertical
                            // speed -1.
                            enemyType[ennIdx] = 10;
                            enemySpriteIndex[ennIdx] = enemyIndex(10, WORLD_TYPE);
                            enemyDrop[ennIdx] = -1;
                            enemyHp[ennIdx] = ENEMY_HP[10];
                            enemyFrame[ennIdx] = 0;
                            enemyX[ennIdx] = col * 16 - 96 + 43 + i3 * 25;
                            enemyY[ennIdx] = (row + 2) * 16 - ENEMY_HEIGHTS[9] + 10;
                            enemyVelY[ennIdx] = -1;
                            enemyDir[ennIdx] = -1;
                            ennIdx++;
                        }
                        // The boss goes in the slot after its guards, and its drop is read as for
                        // an ordinary enemy.
                        enemyType[ennIdx] = 9;
                        enemySpriteIndex[ennIdx] = enemyIndex(9, WORLD_TYPE);
                        byte dropItem = tileAt(rowPos + col + 1);
                        if (dropItem == 0) {
                            enemyDrop[ennIdx] = -1;
                        } else {
                            enemyDrop[ennIdx] = (byte) (dropItem - 14 + 3);
                        }
                        enemyHp[ennIdx] = ENEMY_HP[9];
                        enemyFrame[ennIdx] = 0;
                        enemyX[ennIdx] = col * 16 - 96;
                        enemyY[ennIdx] = (row + 2) * 16 - ENEMY_HEIGHTS[9];
                        enemyVelY[ennIdx] = -1;
                        enemyDir[ennIdx] = -1;
                        // The group starts moving right and bounces vertically no lower than the
                        // floor of the row below.
                        bossDir = 1;
                        bossLimitY = (row + 2) * 16;
                        break;
                    }
                    case 26: {
                        // Moving hazard: scan left to kind 11 and right to kind 10; objTimer keeps
                        // the left bound and objLimit the right bound, in pixels, and updateGame
                        // moves it 1 px per tick between them, jumping back at the end. Both
                        // markers need to be on this row.
                        objType[objCount] = 10;
                        objX[objCount] = col * 16;
                        objY[objCount] = (row + 1) * 16 - OBJ_HEIGHTS[10];
                        // look for limits
                        int left;
                        for (left = -1; tileAt(rowPos + col + left) != 11; left--) {}
                        objTimer[objCount] = (col + left) * 16;
                        int right;
                        for (right = 1; tileAt(rowPos + col + right) != 10; right++) {}
                        objLimit[objCount] = (col + right) * 16;
                        objCount++;
                        break;
                    }
                    case 27: {
                        // Dropping hazard: objTimer keeps the resting y and objLimit the lowest y,
                        // just above the first kind-1 tile straight below.
                        objType[objCount] = 11;
                        objX[objCount] = col * 16;
                        objY[objCount] = (row + 1) * 16 - OBJ_HEIGHTS[11];
                        objTimer[objCount] = objY[objCount];
                        int down;
                        for (down = 1; tileAt(rowPos + col + down * MAP_WIDTH) != 1; down++) {}
                        objLimit[objCount] = (row + down) * 16 - OBJ_HEIGHTS[11];
                        objState[objCount] = 0;
                        objCount++;
                        break;
                    }
                    case 28: {
                        // Burning hazard: the kind above, minus 30, picks type 14 or 15; bounds
                        // are found as for type 10.
                        objType[objCount] = (byte) (14 + tileAt(rowPos + col - MAP_WIDTH) - 30);
                        objX[objCount] = col * 16;
                        objY[objCount] = (row + 1) * 16 - OBJ_HEIGHTS[14];
                        int left;
                        for (left = -1; tileAt(rowPos + col + left) != 11; left--) {}
                        objTimer[objCount] = (col + left) * 16;
                        int right;
                        for (right = 1; tileAt(rowPos + col + right) != 10; right++) {}
                        objLimit[objCount] = (col + right) * 16;
                        objState[objCount] = 0;
                        objCount++;
                        break;
                    }
                    default:
                        break;
                }
            }
            rowPos += MAP_WIDTH;
        }
        // Per-level state reset; resetPlayer also rebuilds the tile buffer, so the map and
        // tileBuffer have to be ready.
        liftIndex = -1;
        coinCount = 0;
        scrollOffsetY = 0;
        scrollOffsetX = 0;

        resetPlayer(playerX, playerY);
        // Stars spread over 352 px, two screens wide, and the 176-px play band starting at y 22.
        if (WORLD_TYPE == 0) {
            starSizes = new int[80];
            starY = new int[80];
            starX = new int[80];
            starAge = new int[80];
            for (int i = 0; i < 80; i++) {
                starX[i] = Math.abs(rng.nextInt() % 352);
                starY[i] = 22 + Math.abs(rng.nextInt() % 176);
                starAge[i] = 0;
                starSizes[i] = Math.abs(rng.nextInt() % 2) + 1;
            }
            STARS_ENABLED = true;
        } else {
            STARS_ENABLED = false;
        }

        // Enters play with track 4 looping; a loop count of -1 repeats without end.
        screenState = 1;
        playMusic((byte) 4, -1);
    }

    /**
     * Refreshes the complete tile buffer around the player.
     */
    private void renderTiles() {
        // Camera rule shared with scrollView: the player stays 4 tiles from the left and 5 from
        // the top, clamped at the map edges. E.g. playerX 200 gives tile 200 / 16 - 4 = 8 and
        // offset 8. At the right clamp, tile MAP_WIDTH - 12 with offset 15 makes the last visible
        // pixel MAP_WIDTH * 16 - 1.
        int playerPixelY = fixedToInt(playerY);

        if (playerX <= 64) {
            scrollTileX = 0;
            scrollOffsetX = 0;
        } else if (playerX >= LEVEL_WIDTH_PX - 112) {
            scrollTileX = MAP_WIDTH - VIEW_WIDTH_TILES - 1;
            scrollOffsetX = 15;
        } else {
            scrollTileX = playerX / 16 - 4;
            scrollOffsetX = (byte) (playerX % 16);
        }

        // The vertical clamp uses MAP_HEIGHT - 12 with offset 15, the same arithmetic as
        // horizontally.
        if (playerPixelY <= 80) {
            scrollTileY = 0;
            scrollOffsetY = 0;
        } else if (playerPixelY >= LEVEL_HEIGHT_PX - 96) {
            scrollTileY = MAP_HEIGHT - 11 - 1;
            scrollOffsetY = 15;
        } else {
            scrollTileY = playerPixelY / 16 - 5;
            scrollOffsetY = (byte) (playerPixelY % 16);
        }

        try {
            // Draws the 12 by 12 block from the scroll tile; rows and columns beyond the map are
            // skipped and keep the buffer's earlier pixels.
            int pos = scrollTileY * MAP_WIDTH + scrollTileX;
            int y = 0;
            for (int row = 0; row < 12; row++) {
                if (scrollTileY + row < MAP_HEIGHT) {
                    int x = 0;
                    for (int col = 0; col < 12; col++) {
                        if (scrollTileX + col < MAP_WIDTH) {
                            // A negative flag takes the icon from the end of the sheet.
                            if (TILE_FLAGS[pos + col] >= 0) {
                                tileGraphics.drawImage(icons[TILE_IDS[pos + col]], x, y, 0);
                            } else {
                                tileGraphics.drawImage(icons[ICON_COUNT - TILE_IDS[pos + col] - 1], x, y, 0);
                            }
                            x += 16;
                        }
                    }
                    pos += MAP_WIDTH;
                    y += 16;
                }
            }
        } catch (Exception exp) {
            System.out.println("draw map error: " + exp.toString() + " l= " + icons.length);
        }
    }

    /**
     * Keeps tileBuffer in step with the camera without a full redraw. The offsets are first
     * advanced by the deltas only to find whether a tile boundary was crossed and which edge
     * column or row is new; the scroll is then recomputed from the player position exactly as in
     * renderTiles. If the camera was already clamped at that edge nothing shifts; otherwise the
     * buffer is copied onto itself 16 px over and the new column or row is painted.
     */
    private void scrollView(int deltaX, int deltaY) {
        int shiftX = 0, shiftY = 0, mapColToPaint = 0, mapRowToPaint = 0;

        int playerPixelY = fixedToInt(playerY);
        scrollOffsetX += deltaX;
        scrollOffsetY += deltaY;

        // E.g. offset 14 plus delta 4 gives 18: the view crossed into the next tile, the image
        // moves 16 px left and column 11 is new.
        if (scrollOffsetX < 0) {
            shiftX = 16;
            mapColToPaint = 0;
        } else if (scrollOffsetX >= 16) {
            shiftX = -16;
            mapColToPaint = 11;
        }
        if (scrollOffsetY < 0) {
            shiftY = 16;
            mapRowToPaint = 0;
        } else if (scrollOffsetY >= 16) {
            shiftY = -16;
            mapRowToPaint = 11;
        }

        // Recompute the camera; at a clamp the shift is cancelled if the camera was already there.
        if (playerX <= 64) {
            if (scrollTileX == 0) {
                shiftX = 0;
            }
            scrollTileX = 0;
            scrollOffsetX = 0;
        } else if (playerX >= LEVEL_WIDTH_PX - 112) {
            if (scrollTileX == MAP_WIDTH - VIEW_WIDTH_TILES - 1) {
                shiftX = 0;
            }
            scrollTileX = MAP_WIDTH - VIEW_WIDTH_TILES - 1;
            scrollOffsetX = 15;
        } else {
            scrollTileX = playerX / 16 - 4;
            scrollOffsetX = (byte) (playerX % 16);
        }

        if (playerPixelY <= 80) {
            if (scrollTileY == 0) {
                shiftY = 0;
            }
            scrollTileY = 0;
            scrollOffsetY = 0;
        } else if (playerPixelY >= LEVEL_HEIGHT_PX - 96) {
            if (scrollTileY == MAP_HEIGHT - 11 - 1) {
                shiftY = 0;
            }
            scrollTileY = MAP_HEIGHT - 11 - 1;
            scrollOffsetY = 15;
        } else {
            scrollTileY = playerPixelY / 16 - 5;
            scrollOffsetY = (byte) (playerPixelY % 16);
        }

        if (shiftX == 0 && shiftY == 0) {
            return;
        }

        // shifting right or down has to be done slice by slice
        int method = 0;
        // Copying an image onto itself toward the right or down would read pixels already
        // overwritten, so those cases copy one 16-px strip at a time from the far edge; each strip
        // reads the strip before it, still untouched. Leftward or upward shifts, and right with
        // up, use a single copy.
        if (shiftX > 0) {
            if (shiftY >= 0) {
                method = 1;
            }
        } else if (shiftY > 0) {
            method = 2;
        }

        switch (method) {
            case 0:
                tileGraphics.setClip(0, 0, 192, 192);
                tileGraphics.drawImage(tileBuffer, shiftX, shiftY, 0);
                break;
            case 1:
                for (int x = 176; x >= 0; x -= 16) {
                    tileGraphics.setClip(x, 0, 16, 192);
                    tileGraphics.drawImage(tileBuffer, 16, shiftY, 0);
                }
                break;
            case 2:
                for (int y = 176; y >= 0; y -= 16) {
                    tileGraphics.setClip(0, y, 192, 16);
                    tileGraphics.drawImage(tileBuffer, shiftX, 16, 0);
                }
                break;
            default:
                break;
        }
        tileGraphics.setClip(0, 0, 192, 192);
        // Paint the new tiles.
        try {
            // Fill the newly exposed column (0 or 11) with 12 tiles from the map.
            if (shiftX != 0) {
                int pos = scrollTileY * MAP_WIDTH + scrollTileX + mapColToPaint;
                int x = mapColToPaint * 16;
                int y = 0;
                for (int row = 0; row < 12; row++) {
                    if (TILE_FLAGS[pos] >= 0) {
                        tileGraphics.drawImage(icons[TILE_IDS[pos]], x, y, 0);
                    } else {
                        tileGraphics.drawImage(icons[ICON_COUNT - 1 - TILE_IDS[pos]], x, y, 0);
                    }
                    pos += MAP_WIDTH;
                    y += 16;
                }
            }
            if (shiftY != 0) {
                int pos = (scrollTileY + mapRowToPaint) * MAP_WIDTH + scrollTileX;
                int y = mapRowToPaint * 16;
                int x = 0;
                for (int col = 0; col < 12; col++) {
                    if (TILE_FLAGS[pos] >= 0) {
                        tileGraphics.drawImage(icons[TILE_IDS[pos]], x, y, 0);
                    } else {
                        tileGraphics.drawImage(icons[ICON_COUNT - 1 - TILE_IDS[pos]], x, y, 0);
                    }
                    pos++;
                    x += 16;
                }
            }
        } catch (Exception exp) {
            System.out.println("draw map error: " + exp.toString() + " l= " + icons.length);
        }
    }

    /**
     * Places the player at x, y (pixels, fixed point) with full health, standing frames and no
     * motion, then rebuilds the whole tile buffer because the camera may jump. Used at level
     * start, after a fall and after a death.
     */
    private void resetPlayer(int x, int y) {
        this.playerX = x;
        this.playerY = y;
        idleFrame = 0;
        frameIndex = 0;
        playerSprite.setFrame(frameIndex);
        nextFrame = 1;
        keyHeld = false;
        actionState = 0;
        healthDelta = 0;
        health = 100;
        facing = 0;
        velocityY = 0;
        knockbackVelX = 0;
        lookOffsetX = 0;
        lookOffsetY = 0;
        playerActive = true;
        blockedByWall = false;
        jumpBoosted = false;
        invulnerable = false;
        statusDirty = true;
        renderTiles();
    }

    /**
     * Draws one frame and also advances most animations and screen transitions, so it acts once
     * per game tick through serviceRepaints. Menu and transition states return early; during play
     * it draws, in order, the status bars, the tile buffer, lifts, falling platforms, boxes,
     * breakable walls, enemies, the player, the other objects, stars and state overlays, and last
     * a menu shown over the paused game.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);

        try {
            // Menu states: keys are handled here and the menu is redrawn over black only when
            // something changed. The pause menu and state 107 go on below, so the game and the
            // fade bars are drawn as well.
            if (screenState >= 101) {
                if (screenState == 108) {
                    return;
                }
                handleInput();
                animTick = 0;

                if (!repaintNeeded) {
                    return;
                }

                if (!pauseMenu) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 220);
                    drawScreen(g);
                    if (screenState != 107) {
                        return;
                    }
                }
                statusDirty = true;
            }
        } catch (Exception e) {
            System.out.println("extends 1");
        }

        try {
            Font tf = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

            switch (screenState) {
                case 11: // game over
                    g.setColor(0x00FFFFFF);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(texts[8], 88, 110, Graphics.HCENTER | Graphics.TOP);
                    drawArrow(g, 83, 211, true);
                    return;

                case 22:
                case 27:
                case 107: {
                    g.setColor(0x00000000);
                    int animCount;
                    // State 22 closes two black bars over the 176-px play area, 5 px per frame,
                    // until each passes 93; states 27 and 107 cover the whole 220-px screen, up to
                    // 115.
                    if (screenState == 22) {
                        animCount = 93;
                        g.fillRect(0, 22, 176, counter);
                        g.fillRect(0, 198 - counter, 176, counter);
                    } else {
                        animCount = 115;
                        g.fillRect(0, 0, 176, counter);
                        g.fillRect(0, 220 - counter, 176, counter);
                    }
                    counter += 5;
                    if (counter > animCount) {
                        // Once closed: for a return that is not a level load, state 21 reopens the
                        // bars, unless no lives remain, which shows game over with track 3 played
                        // once.
                        if (returnState != 24 && returnState != 23) {
                            if (lives == 0) {
                                playMusic((byte) 3, 1);
                                screenState = 11;
                                return;
                            }
                            screenState = 21;
                            return;
                        }
                        // Return state 24 moves on to the next level; when the index reaches 13
                        // the level is freed and texts[10] is shown as paged text, leading to the
                        // score check.
                        if (returnState == 24) {
                            LEVEL_NUMBER++;
                            if (LEVEL_NUMBER == 13) {
                                clearLevel();
                                returnState = 110;
                                pauseMenu = false;
                                textIndex = 10;
                                setScreen((byte) 117);
                                menuIndex = 0;
                                counter = 0;
                                return;
                            }
                        }
                        g.setColor(0);
                        g.fillRect(162, 211, 20, 20);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.setColor(0x00FFFFFF);
                        // The level title stays on screen while screenState becomes 23 or 24,
                        // whose next paint loads the map.
                        g.drawString(texts[21] + (LEVEL_NUMBER + 1) + texts[22], 88, 110, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(texts[17], 171, 215, Graphics.BOTTOM | Graphics.RIGHT);
                        screenState = returnState;
                    }
                    return;
                }

                case 23:
                    loadLevel();
                    return;
                case 24: // restart level
                    clearLevel();
                    loadLevel();
                    return;
                case 25: // door needs a coin
                    g.setColor(0x00000000);
                    // Coin-needed box sized around its text, shown for 3000 ms before returning.
                    g.fillRect(88 - tf.stringWidth(texts[20]) / 2 - 5, 105, tf.stringWidth(texts[20]) + 10, fontHeight + 10);
                    g.setColor(0x00FFFFFF);
                    g.drawRect(88 - tf.stringWidth(texts[20]) / 2 - 5, 105, tf.stringWidth(texts[20]) + 10, fontHeight + 10);
                    g.setFont(tf);
                    g.drawString(texts[20], 88, 110, Graphics.HCENTER | Graphics.TOP);
                    if (System.currentTimeMillis() - screenTimer > 3000L) {
                        screenState = returnState;
                    }
                    return;
                case 26: // level exit message
                    g.setColor(0x00000000);
                    // Two-line exit message for 3000 ms, then a fade with return state 24, which
                    // advances the level.
                    g.fillRect(88 - tf.stringWidth(texts[24]) / 2 - 5, 110 - fontHeight - 7, tf.stringWidth(texts[24]) + 10, 2 * fontHeight + 15);
                    g.setColor(0x00FFFFFF);
                    g.drawRect(88 - tf.stringWidth(texts[24]) / 2 - 5, 110 - fontHeight - 7, tf.stringWidth(texts[24]) + 10, 2 * fontHeight + 15);
                    g.setFont(tf);
                    g.drawString(texts[23], 88, 110 - fontHeight - 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(texts[24], 88, 112, Graphics.HCENTER | Graphics.TOP);
                    if (System.currentTimeMillis() - screenTimer > 3000L) {
                        screenState = 22;
                        returnState = 24;
                    }
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("extends 2");
        }

        // No level has been loaded yet.
        if (playerSprite == null) {
            return;
        }

        try {
            // status bar
            if (statusDirty) {
                // Status bars sit above (y 0 to 21) and below (y 198 to 219) the 176-px play area
                // and are redrawn only when statusDirty.
                statusDirty = false;

                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 22);
                g.fillRect(0, 198, 176, 22);

                // Frame 0 of the player sprite, clipped to 14 by 14, serves as the lives icon;
                // frame and transform are restored afterwards.
                g.setClip(2, 1, 14, 14);

                playerSprite.setFrame(0);
                playerSprite.setPosition(-7, -4);
                playerSprite.paint(g);
                playerSprite.setFrame(frameIndex);
                playerSprite.setTransform(Sprite.TRANS_NONE);

                g.setClip(0, 0, 176, 220);
                // The coin counter uses the coin object's image (type 5).
                g.drawImage(objImages[5], 3, 206, 0);

                g.setColor(0, 81, 2);
                g.fillRect(18, 2, 51, 4);

                g.setColor(0, 196, 5);
                // Bars are 51 px wide: health 60 draws 51 * 60 / 100 = 30 px of green, and a fresh
                // hit of 20 adds 10 px of orange after it.
                g.fillRect(18, 2, 51 * health / 100, 4);

                g.setColor(255, 76, 0);
                g.fillRect(18 + 51 * health / 100, 2, 51 * healthDelta / 100, 4);

                // power bar
                g.setColor(152, 149, 108);
                g.fillRect(18, 7, 51, 2);

                g.setColor(255, 247, 35);
                // Power 1 to 5 maps to 0 to 51 px, e.g. power 3 gives 51 * 2 / 4 = 25 px.
                g.fillRect(18, 7, 51 * (powerLevel - 1) / 4, 2);

                drawArrow(g, 162, 211, true);

                // A small cross between the lives icon and its count; the same is drawn before the
                // coin count.
                g.setColor(255, 255, 255);
                g.drawLine(18, 12, 20, 14);
                g.drawLine(18, 14, 20, 12);

                drawNumber(g, 21, 10, lives, 0);

                g.setColor(255, 255, 255);
                g.drawLine(12, 214, 14, 216);
                g.drawLine(12, 216, 14, 214);
                drawNumber(g, 15, 212, coinCount, 0);

                // Score right-aligned at x 173.
                drawNumber(g, 173, 10, score, 8);
                // Death is handled once the orange flash has gone (healthDelta back to 0): a life
                // is taken, the player hidden and a large explosion with marker -2 spawned; its
                // end sets healthDelta to -1.
                if (health <= 0 && healthDelta == 0) {
                    statusDirty = false;
                    counter = 0;
                    lives--;
                    playerActive = false;
                    spawnObject((byte) 13, (byte) 0, playerX, fixedToInt(playerY), -2);
                    return;
                }
            }

            // The orange damage segment lasts 250 ms.
            if (healthDelta > 0 && System.currentTimeMillis() - lastHitTime > 250L) {
                healthDelta = 0;
                statusDirty = true;
            }

            // 2000 ms after the death explosion: game over through a full-screen fade, or respawn
            // at the checkpoint with an explosion whose marker 99 starts the invulnerable blink.
            if (healthDelta < 0 && System.currentTimeMillis() - lastHitTime > 2000L) {
                if (lives == 0) {
                    screenState = 27;
                    returnState = 11;
                } else {
                    resetPlayer(checkpointX, checkpointY);
                    spawnObject((byte) 13, (byte) 0, playerX, fixedToInt(playerY), 99);
                }
            }
        } catch (Exception e) {
            System.out.println("status bar paint error " + e.toString());
        }

        try {
            g.setClip(0, 22, 176, 176);
            // The buffer is drawn back by the sub-tile offsets, so its first tile may start up to
            // 15 px above and left of the play area.
            g.drawImage(tileBuffer, -scrollOffsetX, 22 - scrollOffsetY, 0);
        } catch (Exception e) {
            System.out.println("tileBuffer paint error");
        }

        // scroll in pixels
        int scrollXpixel = scrollTileX * 16 + scrollOffsetX;
        // World to screen: screen = world - scroll; the -22 puts world rows below the top status
        // bar.
        int scrollYpixel = scrollTileY * 16 + scrollOffsetY - 22;

        // player position on screen
        int playerXpixel = playerX - scrollXpixel;
        int playerYpixel = fixedToInt(playerY) - scrollYpixel;

        int paintX, paintY;

        animTick++;
        try {
            g.setClip(0, 22, 176, 176);
            int length = liftX.length;
            for (int p = 0; p < length; p++) {
                paintX = liftX[p] - scrollXpixel;
                paintY = liftY[p] - scrollYpixel;
                // Each world element is culled against the play area, x 0 to 176 and y 22 to 198,
                // before drawing.
                if (paintX + 32 > 0 && paintX < 176 && paintY + 16 > 22 && paintY < 198) {
                    g.drawImage(liftImage, paintX, paintY, 0);
                }
            }
        } catch (Exception e) {
            System.out.println("lift paint error");
        }

        try {
            for (int p3 = fallingX.length - 1; p3 >= 0; p3--) {
                if (fallingTimer[p3] >= 0L) {
                    paintX = fallingX[p3] - scrollXpixel;
                    paintY = fallingY[p3] - scrollYpixel;
                    if (paintX + 32 > 0 && paintX < 176 && paintY + 16 > 22 && paintY < 198) {
                        // shake before falling
                        if (fallingTimer[p3] > 0L && frameCounter % 3 == 0) {
                            // A touched platform shakes by flipping its ±1 offset every third
                            // update.
                            fallingDir[p3] = -fallingDir[p3];
                        }
                        g.drawImage(fallingImage, paintX, paintY + fallingDir[p3], 0);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("falling platforms paint error");
        }

        try {
            int length = boxX.length;
            for (int p = 0; p < length; p++) {
                paintX = boxX[p] - scrollXpixel;
                paintY = boxY[p] - scrollYpixel;
                if (paintX + 24 > 0 && paintX < 176 && paintY + 24 > 22 && paintY < 198) {
                    g.drawImage(boxImage, paintX, paintY, 0);
                }
            }
        } catch (Exception e) {
            System.out.println("box paint error");
        }

        try {
            for (int p5 = 0; p5 < objCount; p5++) {
                byte type = objType[p5];
                // This pass draws only breakable walls (types 0 and 1), so enemies and the player
                // appear in front of them; all other types are drawn later.
                if (type <= 1 && (type < 3 || type > 5 || System.currentTimeMillis() - objTimer[p5] <= 5000L || frameCounter % 6 >= 3)) {
                    paintX = objX[p5] - scrollXpixel;
                    paintY = objY[p5] - scrollYpixel;
                    if (paintX + OBJ_WIDTHS[type] > 0 && paintX < 176 && paintY + OBJ_HEIGHTS[type] > 22 && paintY < 198) {
                        g.drawImage(objImages[type], paintX, paintY, 0);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("objects 1 paint error " + e.toString() + " nbObjects = " + objCount);
        }
        int[] offset = {
            0, -1, -2, -3, -4, -5, -6, -5, -4, -3, -2, -1,
            0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1
        };

        int p5 = 0;
        int enemyCount = enemyX.length;
        // enemies
        try {
            g.setClip(0, 22, 176, 176);
            for (p5 = 0; p5 < enemyCount; p5++) {
                byte frame = enemyFrame[p5];
                if (frame >= 0) {
                    paintX = enemyX[p5] - scrollXpixel;
                    paintY = enemyY[p5] - scrollYpixel;
                    // Boss and guards bob by up to 4 px: SPEED_4 times a sine of 4096 is 16384,
                    // i.e. 4 px. Neighbouring slots are 32 steps, a quarter turn, apart in phase.
                    if (enemyType[p5] >= 9) {
                        // boss and guards float up and down
                        paintY += fixedToInt(fixedMul(SPEED_4, sine(((enemyCount - p5) * 32 + animAccum) % 128)));
                    }
                    byte ennIdx = enemySpriteIndex[p5];
                    byte ennType = enemyType[p5];
                    byte enemyWidth = ENEMY_WIDTHS[ennType];
                    byte enemyHeight = ENEMY_HEIGHTS[ennType];
                    if (paintX + enemyWidth > 0 && paintX < 176 && paintY + enemyHeight > 22 && paintY < 198) {
                        enemySprites[ennIdx].setPosition(paintX, paintY);
                        enemySprites[ennIdx].setFrame(enemyFrame[p5]);
                        // A negative direction draws the sprite as stored; any other draws it
                        // mirrored.
                        if (enemyDir[p5] < 0) {
                            enemySprites[ennIdx].setTransform(Sprite.TRANS_NONE);
                            enemySprites[ennIdx].paint(g);
                        } else {
                            enemySprites[ennIdx].setTransform(Sprite.TRANS_MIRROR);
                            enemySprites[ennIdx].paint(g);
                        }

                        // Type 8 on frame 4 also draws frame 0 of sprite index 4 beside it, 12 px
                        // to the left.
                        if (ennType == 8 && frame == 4) {
                            if (enemyDir[p5] < 0) {
                                enemySprites[4].setPosition(paintX - 12, paintY + 7);
                                enemySprites[4].setFrame(0);
                                enemySprites[4].setTransform(Sprite.TRANS_NONE);
                                enemySprites[4].paint(g);
                            } else {
                                enemySprites[4].setPosition(paintX - 12, paintY + 7);
                                enemySprites[4].setFrame(0);
                                enemySprites[4].setTransform(Sprite.TRANS_MIRROR);
                                enemySprites[4].paint(g);
                            }
                        }
                    }
                }
            }
        } catch (Exception s) {
            System.out.println("draw enemy sprite exception " + s.toString() + " frame = " + enemyFrame[p5]);
        }
        try {
            // Enemy animation steps every fourth paint. A frame equal to ENEMY_FRAMES wraps to 0;
            // others count up, and a sequence passing the sprite's last raw frame restarts at 0
            // and may shoot: type 4 holds its last frame and fires one type-8 shot while enemyVelY
            // is 0, then sets it to 1 so it fires once per aim; type 7 fires a type-7 shot each
            // time. Shots move 4 px per tick toward the facing side.
            if (animTick >= 4) {
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyFrame[i] >= 0) {
                        if (enemyFrame[i] == ENEMY_FRAMES[enemyType[i]]) {
                            enemyFrame[i] = 0;
                        } else {
                            enemyFrame[i]++;
                            if (enemyFrame[i] >= enemySprites[enemySpriteIndex[i]].getRawFrameCount()) {
                                enemyFrame[i] = 0;
                                switch (enemyType[i]) {
                                    case 4:
                                        enemyFrame[i] = (byte) (enemySprites[enemySpriteIndex[i]].getRawFrameCount() - 1);
                                        if (enemyVelY[i] == 0) {
                                            enemyVelY[i] = 1;
                                            if (enemyDir[i] < 0) {
                                                spawnObject((byte) 8, (byte) 0, enemyX[i] + 2, enemyY[i] + 13, -4);
                                                break;
                                            }
                                            spawnObject((byte) 8, (byte) 0, enemyX[i] + 18, enemyY[i] + 13, 4);
                                        }
                                        break;
                                    case 7:
                                        if (enemyDir[i] < 0) {
                                            spawnObject((byte) 7, (byte) 0, enemyX[i] + 2, enemyY[i] + 13, -4);
                                            break;
                                        }
                                        spawnObject((byte) 7, (byte) 0, enemyX[i] + 18, enemyY[i] + 13, 4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ev) {
            System.out.println("extends 6");
        }

        try {
            // player sprite, blinking while invulnerable
            if (playerActive || invulnerable && frameCounter % 6 < 3) {
                // The player shows while active, and while invulnerable on 3 of every 6 updates,
                // which makes it blink; the blink ends 1500 ms after invulnerableStart.
                if (invulnerable && System.currentTimeMillis() - invulnerableStart > 1500L) {
                    playerActive = true;
                    invulnerable = false;
                }
                if (facing == 0) {
                    playerSprite.setPosition(playerXpixel, playerYpixel);
                    playerSprite.setTransform(Sprite.TRANS_NONE);
                    playerSprite.paint(g);
                    // Frame 10, the hammer strike, continues in frame 11 drawn one sprite width
                    // (30 px) further on the facing side.
                    if (frameIndex == 10) {
                        playerSprite.setFrame(frameIndex + 1);
                        playerSprite.setPosition(playerXpixel + 30, playerYpixel);
                        playerSprite.paint(g);
                        playerSprite.setFrame(frameIndex);
                    }
                } else {
                    playerSprite.setPosition(playerXpixel, playerYpixel);
                    playerSprite.setTransform(Sprite.TRANS_MIRROR);
                    playerSprite.paint(g);
                    if (frameIndex == 10) {
                        playerSprite.setFrame(frameIndex + 1);
                        playerSprite.setPosition(playerXpixel - 30, playerYpixel);
                        playerSprite.paint(g);
                        playerSprite.setFrame(frameIndex);
                    }
                }
            }
        } catch (Exception s) {
            System.out.println("extends 7");
        }
        try {
            for (int p = 0; p < objCount; p++) {
                byte type = objType[p];
                // Pickups (types 3 to 5) older than 5000 ms blink; updateGame removes types 3 and
                // 4 at 8000 ms.
                if (type < 3 || type > 5 || System.currentTimeMillis() - objTimer[p] <= 5000L || frameCounter % 6 >= 3) {
                    paintX = objX[p] - scrollXpixel;
                    paintY = objY[p] - scrollYpixel;
                    switch (type) {
                        case 6:
                            if (paintX + 16 > 0 && paintX < 176 && paintY + 16 > 22 && paintY < 198) {
                                // The boss shot alternates between its image and blockAltImage
                                // every animation step.
                                if (objState[p] == 0) {
                                    g.drawImage(objImages[type], paintX, paintY, 0);
                                } else {
                                    g.drawImage(blockAltImage, paintX, paintY, 0);
                                }
                                if (animTick >= 4) {
                                    objState[p] = (byte) ((objState[p] + 1) % 2);
                                }
                            }
                            continue;
                        case 7:
                            if (paintX + 18 > 0 && paintX < 176 && paintY + 5 > 22 && paintY < 198) {
                                // Type 7 shots moving left (negative speed) use their own image,
                                // others blockImage.
                                if (objLimit[p] < 0) {
                                    g.drawImage(objImages[type], paintX, paintY, 0);
                                    continue;
                                }
                                g.drawImage(blockImage, paintX, paintY, 0);
                            }
                            continue;
                        case 8:
                        case 9:
                            // Types 8 and 9 swap into each other every step, giving a two-frame
                            // shot, then share the generic draw below.
                            if (animTick >= 4) {
                                if (type == 8) {
                                    objType[p] = 9;
                                    type = 9;
                                    break;
                                }
                                objType[p] = 8;
                                type = 8;
                            }
                            break;
                        case 10:
                            if (paintX + 7 > 0 && paintX < 176 && paintY + 8 > 22 && paintY < 198) {
                                g.drawImage(objImages[type], paintX, paintY, 0);
                            }
                            continue;
                        case 12:
                            if (paintX + 20 > 0 && paintX < 176 && paintY + 20 > 22 && paintY < 198) {
                                // Small explosion: three frames, then removed; p-- revisits the
                                // slot the last object was moved into.
                                g.drawImage(explosionImages[objState[p]], paintX, paintY, 0);
                            }
                            if (animTick >= 4) {
                                objState[p]++;
                                if (objState[p] == 3) {
                                    removeObject(p);
                                    p--;
                                }
                            }
                            continue;
                        case 13:
                            if (paintX + 30 > 0 && paintX < 176 && paintY + 30 > 22 && paintY < 198) {
                                // Large explosion: on reaching frame 2 it acts on objLimit: an
                                // enemy index makes that enemy visible again and 99 turns the
                                // respawned player into a blinking one, after which the marker
                                // becomes -1; -2 hides the dying player. After the fourth frame it
                                // is removed, and a -2 explosion sets healthDelta to -1 to start
                                // the 2000 ms wait.
                                g.drawImage(explosion2Images[objState[p]], paintX + EXPLOSION_OFFSETS[objState[p] * 4],
                                        paintY + EXPLOSION_OFFSETS[objState[p] * 4 + 1], 0);
                            }
                            if (animTick >= 4) {
                                objState[p]++;
                                if (objState[p] == 2) {
                                    if (objLimit[p] >= 0) {
                                        if (objLimit[p] == 99) { // player respawn
                                            playerActive = false;
                                            invulnerable = true;
                                            invulnerableStart = System.currentTimeMillis();
                                        } else {
                                            enemyFrame[objLimit[p]] = 0;
                                        }
                                        objLimit[p] = -1;
                                    } else if (objLimit[p] == -2) { // player death
                                        playerActive = false;
                                        invulnerable = false;
                                    }
                                }
                                if (objState[p] == 4) {
                                    if (objLimit[p] == -2) {
                                        statusDirty = true;
                                        healthDelta = -1;
                                        lastHitTime = System.currentTimeMillis();
                                    }
                                    removeObject(p);
                                    p--;
                                }
                            }
                            continue;
                        case 14:
                        case 15:
                            if (paintX + 12 > 0 && paintX < 176 && paintY + 31 > 22 && paintY < 198) {
                                g.drawImage(burnImages[objState[p]], paintX, paintY, 0);
                                if (animTick >= 4) {
                                    // Burning hazards loop their three frames while on screen.
                                    objState[p] = (byte) ((objState[p] + 1) % burnImages.length);
                                }
                            }
                            continue;
                        default:
                            break;
                    }
                    if (paintX + OBJ_WIDTHS[type] > 0 && paintX < 176 && paintY + OBJ_HEIGHTS[type] > 22 && paintY < 198) {
                        g.drawImage(objImages[type], paintX, paintY, 0);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("objects paint error " + e.toString() + " nbObjects = " + objCount);
        }
        try {
            // Player animation step: frames count up to nextFrame and then return to idleFrame;
            // after a hammer swing (frames 8 to 10) state 2 switches to the saved walk or stand
            // loop.
            if (animTick >= 4) {
                animTick = 0;
                if (frameIndex == nextFrame) {
                    frameIndex = idleFrame;
                    switch (actionState) {
                        case 2:
                            frameIndex = idleFrame = pendingFrame;
                            nextFrame = pendingNextFrame;
                            actionState = 0;
                            break;
                        case 4:
                            idleFrame = 27;
                            frameIndex = 27;
                            nextFrame = 27;
                            actionState = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    frameIndex++;
                }
                playerSprite.setFrame(frameIndex);
            }
        } catch (Exception s) {
            System.out.println("extends 3");
        }
        try {
            // Stars are drawn only in world 0 and only while no menu covers the game.
            if (STARS_ENABLED && screenState < 101) {
                g.setClip(0, 22, 176, 176);
                g.setColor(233, 233, 233);

                if (screenState == 1) { // playing
                    // Parallax: stars move opposite to the player's last step, except while the
                    // camera is clamped at a level edge, using the same limits as renderTiles.
                    int offsetX = lastPlayerX - playerX;
                    int offsetY = lastPlayerY - fixedToInt(playerY);
                    if (lastPlayerX <= 64 || lastPlayerX >= LEVEL_WIDTH_PX - 112) {
                        offsetX = 0;
                    }
                    if (lastPlayerY <= 80 || lastPlayerY >= LEVEL_HEIGHT_PX - 96) {
                        offsetY = 0;
                    }
                    if (offsetX != 0 || offsetY != 0) {
                        for (int i = 0; i < 80; i++) {
                            starX[i] += offsetX;
                            starY[i] += offsetY;
                        }
                    }
                }
                for (int i = 0; i < 80; i++) {
                    // Each star drifts down and left by half its age, sways up to 4 px through the
                    // sine, and ages by its size per paint, so 2-px stars move twice as fast.
                    // Stars leaving the 352-px width wrap sideways; those below the play area
                    // restart at the top with a new size.
                    int da = starAge[i];
                    int half = da >> 1;
                    int dx = starX[i] - half + fixedToInt(fixedMul(SPEED_4, sine(da % 128)));
                    int dy = starY[i] + half;
                    int size = starSizes[i];
                    g.fillRect(dx, dy, size, size);
                    starAge[i] += size;
                    if (dx < -5) {
                        starX[i] = 352 + half;
                    } else if (dx > 357) {
                        starX[i] = half;
                    }
                    if (dy > 198) {
                        starX[i] = Math.abs(rng.nextInt() % 352);
                        starY[i] = 22;
                        starAge[i] = 0;
                        starSizes[i] = Math.abs(rng.nextInt() % 2) + 1;
                    }
                    if (dy < 22) {
                        starY[i] = 198 + half;
                    }
                }
            }
        } catch (Exception s) {
            System.out.println("extends 4");
        }
        try {
            g.setClip(0, 22, 176, 176);
            switch (screenState) {
                case 10: // warp
                    switch (WARP_STATE) {
                        case 1: {
                            // Warp view: the four saved tiles slide up 2 px per frame inside a 32
                            // by 32 clip after a 1000 ms pause, uncovering the tiles toggled at
                            // the warp.
                            int screenWX = playerX + 29 - scrollXpixel;
                            int screenWY = fixedToInt(playerY) - scrollYpixel + 8;

                            g.setClip(screenWX, screenWY + 16 - 2, 32, 32);

                            drawSavedTiles(g, screenWX, screenWY - counter + 16, 6);

                            if (System.currentTimeMillis() - PAUSE_START_TIME > 1000L) {
                                counter += 2;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 13: { // door opening
                    // doorDest's tile is the door's lower row, so drawing starts one row up for a
                    // door two tiles tall.
                    int screenDX = doorDest % MAP_WIDTH * 16 - scrollXpixel;
                    int screenDY = (doorDest / MAP_WIDTH - 1) * 16 - scrollYpixel;

                    g.setClip(screenDX + 7, screenDY + 6, 18, 26);

                    // Door panel: four icons slide up by counter inside an 18 by 26 clip while
                    // black fills the opening below them.
                    g.drawImage(icons[doorIcons[ICON_SET]], screenDX, screenDY - counter, 0);
                    g.drawImage(icons[ICON_COUNT - 1 - doorIcons[ICON_SET]], screenDX + 16, screenDY - counter, 0);
                    g.drawImage(icons[doorIcons[ICON_SET] + 1], screenDX, screenDY + 16 - counter, 0);
                    g.drawImage(icons[ICON_COUNT - 1 - doorIcons[ICON_SET] - 1], screenDX + 16, screenDY + 16 - counter, 0);
                    g.setColor(0);
                    g.fillRect(screenDX + 7, screenDY + 32 - counter, 18, counter);

                    // counter grows 2 per frame and reaches 26 after 13 frames. The exit door then
                    // shows the exit message with track 2; any other moves the player onto the
                    // partner door's row, rebuilds the buffer and fades back to play.
                    if (counter == 26) {
                        if (doorSrc == -1) {
                            screenState = 26;
                            screenTimer = System.currentTimeMillis();
                            playMusic((byte) 2, 1);
                        } else {
                            returnState = 1;
                            playerX = doorSrc % MAP_WIDTH * 16;
                            playerY = toFixed(1, (doorSrc / MAP_WIDTH + 1) * 16 - 30, 0);
                            renderTiles();
                            screenState = 22;
                        }
                        counter = 0;
                    } else {
                        counter += 2;
                    }

                    g.setClip(0, 22, 176, 176);

                    // The player is drawn again over the door panel.
                    playerSprite.setPosition(playerXpixel, playerYpixel);
                    if (facing == 0) {
                        playerSprite.setTransform(Sprite.TRANS_NONE);
                    } else {
                        playerSprite.setTransform(Sprite.TRANS_MIRROR);
                    }
                    playerSprite.paint(g);
                    break;
                }
                // Play-area bars shrink 5 px per frame; when open, the return state resumes, and
                // for a warp switch the warp's 2 by 2 block is toggled and the buffer redrawn.
                case 21: // back fade in
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 22, 176, counter);
                    g.fillRect(0, 198 - counter, 176, counter);
                    counter -= 5;
                    if (counter <= 0) {
                        counter = 0;
                        screenState = returnState;
                        if (returnState == 10 && WARP_STATE == 1) {
                            toggleTiles(warpTable[WARP_INDEX]);
                            renderTiles();
                            counter = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception s) {
            System.out.println("extends 5");
        }

        // The boss bob phase advances 2 of 128 steps per paint, a full cycle every 64 paints.
        animAccum += 2;
        animStep++;
        if (animStep >= offset.length) {
            animStep = 0;
        }

        try {
            if (screenState >= 101) {
                g.setClip(0, 0, 176, 220);
                // Menu drawn over the paused game.
                fillBox(g, 0, 0, 176, 220, 0xC0FFFFFF, false);
                drawScreen(g);
            }
        } catch (Exception e) {
            System.out.println("error redraw menu over screen " + e.toString());
        }
    }

    /**
     * One game tick: applies held keys, moves lifts and falling platforms, runs the switch-view
     * timer, lift riding, knockback and gravity, vertical and horizontal collisions and box
     * pushing, then objects, enemies and the hammer strike, and finally scrolls the view. It does
     * nothing during game over, door opening and play-area fades. lastPlayerX and lastPlayerY are
     * captured first because later steps compare against them.
     */
    private void updateGame() {
        switch (screenState) {
            case 11:
            case 13:
            case 21:
            case 22:
                return;
            default:
                break;
        }
        lastPlayerX = playerX;
        lastPlayerY = fixedToInt(playerY);

        try {
            // Held keys act every tick while the player is alive; walking moves 4 px per tick.
            if (keyHeld && health > 0) {
                switch (keyAction) {
                    case UP: // jump
                    case KEY_NUM2:
                        jump();
                        break;
                    case LEFT:
                    case KEY_NUM4:
                        // No walking during a hammer swing (actionState 2). The first tick against
                        // the current facing only turns the player; movement starts on the next
                        // tick.
                        if (actionState != 2) {
                            if (facing == 0) {
                                facing = 10;
                                break;
                            }
                            playerX -= 4;
                        }
                        break;
                    case RIGHT:
                    case KEY_NUM6:
                        if (actionState != 2) {
                            if (facing == 10) {
                                facing = 0;
                                break;
                            }
                            playerX += 4;
                        }
                        break;
                    case DOWN: // duck
                    case KEY_NUM8:
                        // Ducking from standing shows frame 2 and shrinks the hit box that contact
                        // enemies test to its lower 15 px.
                        if (actionState == 0) {
                            idleFrame = 2;
                            frameIndex = 2;
                            playerSprite.setFrame(frameIndex);
                            nextFrame = 2;
                            actionState = 3;
                        }
                        break;
                    case FIRE: // hammer
                        // A hammer swing, from the ground or mid-air, plays frames 8 to 10 and
                        // then returns to standing; keyHeld is cleared so one press gives one
                        // swing.
                        if (actionState == 0 || actionState == 1) {
                            idleFrame = 8;
                            frameIndex = 8;
                            playerSprite.setFrame(frameIndex);
                            nextFrame = 10;
                            actionState = 2;
                            pendingFrame = 0;
                            pendingNextFrame = 1;
                        }
                        keyHeld = false;
                        break;
                    case KEY_NUM1: // jump left
                        // Keys 1 and 3 turn, step 4 px and jump in the same tick; landing and
                        // keyReleased end them.
                        if (actionState != 2) {
                            if (facing == 0) {
                                facing = 10;
                            }
                            playerX -= 4;
                        }
                        jump();
                        break;
                    case KEY_NUM3: // jump right
                        if (actionState != 2) {
                            if (facing == 10) {
                                facing = 0;
                            }
                            playerX += 4;
                        }
                        jump();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception net) {
            System.out.println("update - keyboard exception");
        }
        // move lifts
        try {
            // Lifts move 2 px per tick and read direction markers only when exactly on a tile
            // corner, so course changes happen at tile boundaries. The marker is looked up in the
            // lift's right-hand column (x / 16 + 1): 8 up, 9 down, 10 left, 11 right.
            for (int p = liftX.length - 1; p >= 0; p--) {
                if (!liftStopped[p]) {
                    liftX[p] += liftVelX[p];
                    liftY[p] += liftVelY[p];
                    if (liftX[p] % 16 == 0 && liftY[p] % 16 == 0) {
                        int col = (liftX[p] + 16) / 16;
                        switch (tileAt(liftY[p] / 16 * MAP_WIDTH + col)) {
                            case 8: // up
                                liftVelX[p] = 0;
                                liftVelY[p] = -2;
                                break;
                            case 9: // down
                                liftVelX[p] = 0;
                                liftVelY[p] = 2;
                                break;
                            case 10: // left
                                liftVelX[p] = -2;
                                liftVelY[p] = 0;
                                break;
                            case 11: // right
                                liftVelX[p] = 2;
                                liftVelY[p] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception net) {
            System.out.println("update - move lift exception");
        }

        for (int p = fallingX.length - 1; p >= 0; p--) {
            // 800 ms after a platform is touched, its two map tiles lose their kind (only the sign
            // bit is kept) so they stop being floor; it then falls 9 px per tick until it leaves
            // the level and is marked gone (-1).
            if (fallingTimer[p] > 0L && System.currentTimeMillis() - fallingTimer[p] > 800L) {
                if (fallingDir[p] != 0) {
                    TILE_FLAGS[fallingY[p] / 16 * MAP_WIDTH + fallingX[p] / 16] &= 0x80;
                    TILE_FLAGS[fallingY[p] / 16 * MAP_WIDTH + fallingX[p] / 16 + 1] &= 0x80;
                    fallingDir[p] = 0;
                }
                fallingY[p] += 9;
                if (fallingY[p] >= LEVEL_HEIGHT_PX) {
                    fallingTimer[p] = -1L;
                }
            }
        }

        // timed switch view, then restore player
        if (screenState == 10) {
            // After 5000 ms the player is put back, the buffer rebuilt and a fade returns to play;
            // the rest of the tick is skipped meanwhile.
            if (System.currentTimeMillis() - PAUSE_START_TIME > 5000L) {
                playerX = SAVED_PLAYER_X;
                playerY = SAVED_PLAYER_Y;
                playerActive = true;
                renderTiles();
                counter = 0;
                screenState = 22;
                returnState = 1;
            }
            return;
        }

        // Riding a moving lift: follow its x step and stand on its top.
        if (liftIndex != -1 && !liftStopped[liftIndex]) {
            playerX += liftVelX[liftIndex];
            playerY = toFixed(1, liftY[liftIndex], 0) - PLAYER_HEIGHT;
        }
        try {
            // Knockback decays by FRICTION_STEP after being applied: a hit with direction 2 gives
            // 1 * 2948 * 7 = 20636, which moves 5, 4, 3, 2, 2, 1 and 0 px and reaches exactly 0
            // after 7 ticks.
            playerX += fixedToInt(knockbackVelX);

            if (knockbackVelX > 0) {
                knockbackVelX -= FRICTION_STEP;
            } else if (knockbackVelX < 0) {
                knockbackVelX += FRICTION_STEP;
            }

            // Gravity, undone if it would exceed MAX_VELOCITY.
            velocityY += FRICTION_STEP;
            if (velocityY > MAX_VELOCITY) {
                velocityY -= FRICTION_STEP;
            }

            playerY += velocityY;
            // The vertical probe is the body's centre column (x + 15) at the feet (y + 30).
            int playerPx = playerX + 15;
            int col = playerPx / 16;
            int feetY = fixedToInt(playerY) + 30;
            int row = feetY / 16;

            // fell out of the level
            if (row - 2 - 1 >= MAP_HEIGHT) {
                // Feet three rows below the map bottom cost a life; the player respawns at the
                // checkpoint hidden, and invulnerableStart set 2000 ms ahead keeps the blink going
                // for 3500 ms.
                lives--;
                if (lives == 0) {
                    screenState = 27;
                    returnState = 11;
                } else {
                    screenState = 22;
                    returnState = 1;
                }
                resetPlayer(checkpointX, checkpointY);
                playerActive = false;
                invulnerable = true;
                invulnerableStart = System.currentTimeMillis() + 2000L;
                return;
            }
            // Clamp so tile lookups stay inside the map.
            if (row >= MAP_HEIGHT) {
                row = MAP_HEIGHT - 1;
            }

            if (velocityY > 0) {
                // Falling onto a solid kind (1 to 3) under the feet column: land, unless a ground
                // pound breaks it.
                byte tile1 = tileAt(row * MAP_WIDTH + col);
                if (tile1 > 0 && tile1 < 4) {
                    // Landing ends lift riding. A ground pound needs a speed above one gravity
                    // step, DOWN held and kind 2 under or just left of the feet; jumpBoosted
                    // limits it to one per fall, and the early return lets the fall continue
                    // through the gap.
                    liftIndex = -1;
                    // ducking onto a breakable block breaks it
                    if (velocityY > FRICTION_STEP && keyAction == DOWN && keyHeld
                            && (tile1 == 2 || tileAt(row * MAP_WIDTH + col - 1) == 2) && !jumpBoosted) {
                        jumpBoosted = true;
                        int idx;
                        if (tile1 == 2) {
                            idx = row * MAP_WIDTH + col;
                        } else {
                            idx = row * MAP_WIDTH + col - 1;
                        }
                        toggleTiles(idx);
                        spawnObject((byte) 12, (byte) 0, col * 16 + 6, row * 16 - 2, -1);
                        return;
                    }
                    // Snap the feet to the tile top.
                    velocityY = 0;
                    this.playerY = toFixed(1, row * 16, 0) - PLAYER_HEIGHT;
                    blockedByWall = false;
                    // falling platforms
                    int p = fallingX.length - 1;
                    // Falling platforms are floor through their map tiles; this only finds the
                    // platform stood on, aligns to it and starts its timer.
                    while (p >= 0) {
                        if (fallingTimer[p] < 0L || playerPx < fallingX[p] || playerPx > fallingX[p] + 32
                                || feetY < fallingY[p] || feetY >= fallingY[p] + 16) {
                            p--;
                            continue;
                        }
                        velocityY = 0;
                        this.playerY = toFixed(1, fallingY[p], 0) - PLAYER_HEIGHT;
                        if (fallingTimer[p] == 0L) {
                            fallingTimer[p] = System.currentTimeMillis();
                        }
                        break;
                    }
                    // Only ordinary ground becomes the respawn checkpoint.
                    if (p < 0) {
                        checkpointX = playerX;
                        checkpointY = playerY;
                    }
                } else {
                    // No solid tile below: box tops (24 px wide) and then lift tops can catch the
                    // player.
                    boolean falling = true;
                    // boxes
                    for (int p = boxX.length - 1; p >= 0; p--) {
                        if (playerPx >= boxX[p] && playerPx <= boxX[p] + 24 && feetY >= boxY[p] && feetY < boxY[p] + 24) {
                            falling = false;
                            velocityY = 0;
                            this.playerY = toFixed(1, boxY[p], 0) - PLAYER_HEIGHT;
                            break;
                        }
                    }
                    if (velocityY != 0) {
                        liftIndex = -1;
                        for (int p2 = liftX.length - 1; p2 >= 0; p2--) {
                            if (playerPx >= liftX[p2] && playerPx <= liftX[p2] + 32 && feetY >= liftY[p2]
                                    && feetY < liftY[p2] + 16 && (velocityY >= 0 || feetY <= liftY[p2] + 8)) {
                                falling = false;
                                // Landing on a lift releases a held UP, so the player does not
                                // jump again at once.
                                if (keyAction == UP) {
                                    keyHeld = false;
                                }
                                blockedByWall = false;
                                liftIndex = p2;
                                velocityY = 0;
                                this.playerY = toFixed(1, liftY[p2], 0) - PLAYER_HEIGHT;
                                break;
                            }
                        }
                    }
                    // Still airborne: show the jump frame unless already jumping or swinging.
                    if (falling) {
                        blockedByWall = false;
                        if (actionState != 1 && actionState != 2) {
                            idleFrame = 3;
                            frameIndex = 3;
                            playerSprite.setFrame(frameIndex);
                            nextFrame = 3;
                            actionState = 1;
                        }
                    }
                }
                // Landed after a jump: resume the walk or stand loop and allow the next ground
                // pound. Keys 1 and 3 act once per press, so they are released here.
                if (velocityY == 0) {
                    if (actionState == 1) {
                        frameIndex = idleFrame = pendingFrame;
                        playerSprite.setFrame(frameIndex);
                        nextFrame = pendingNextFrame;
                        actionState = 0;
                        jumpBoosted = false;
                    }
                    if (keyAction == KEY_NUM1 || keyAction == KEY_NUM3) {
                        keyHeld = false;
                    }
                }
            } else {
                // Rising: a solid kind at the head row undoes this tick's step and refuses further
                // boosts.
                byte tile2 = tileAt(fixedToInt(playerY) / 16 * MAP_WIDTH + col);
                if (tile2 > 0 && tile2 < 4) {
                    // head hits a wall
                    playerY -= velocityY;
                    velocityY = 0;
                    blockedByWall = true;
                }
            }
        } catch (Exception net) {
            System.out.println("update - player collision exception " + net.toString());
        }
        // Horizontal probe: the front edge is x + 25 when moving or facing right and x + 5
        // otherwise, tested in the head row and the next one down; the row is clamped to stay two
        // rows above the map bottom.
        int playerPixelY = fixedToInt(playerY);
        int row = playerPixelY / 16;
        if (row + 2 >= MAP_HEIGHT) {
            row = MAP_HEIGHT - 1 - 2;
        }
        int frontX;
        if (playerX > lastPlayerX) {
            frontX = playerX + 25;
        } else if (playerX < lastPlayerX) {
            frontX = playerX + 5;
        } else if (facing == 0) {
            frontX = playerX + 25;
        } else {
            frontX = playerX + 5;
        }
        int col = frontX / 16;
        boolean canHMove = true;

        // Level edges clamp x to 0 and LEVEL_WIDTH_PX - 30 and stop knockback.
        if (this.playerX < 0) {
            canHMove = false;
            knockbackVelX = 0;
            this.playerX = 0;
        } else if (playerX + 30 < LEVEL_WIDTH_PX) {
            int o = 2;
            while (o > 0) {
                // Snap so the front edge touches the wall, e.g. moving right into column 10 gives
                // playerX = 160 - 25 = 135.
                byte tile2 = tileAt(row * MAP_WIDTH + col);
                if (tile2 > 0 && tile2 < 4) {
                    canHMove = false;
                    knockbackVelX = 0;
                    if (playerX > lastPlayerX) {
                        this.playerX = col * 16 - 25;
                        break;
                    }
                    if (playerX < lastPlayerX) {
                        this.playerX = (col + 1) * 16 - 5;
                        break;
                    }
                    if (facing == 0) {
                        this.playerX = col * 16 - 25;
                        break;
                    }
                    this.playerX = (col + 1) * 16 - 5;
                    break;
                }
                o--;
                row++;
            }
        } else {
            canHMove = false;
            knockbackVelX = 0;
            this.playerX = LEVEL_WIDTH_PX - 30;
        }
        if (canHMove) {
            // Boxes are tested at mid-body height (y + 15).
            playerPixelY += 15;
            int p = boxX.length - 1;
            while (p >= 0) {
                if (frontX < boxX[p] || frontX > boxX[p] + 24 || playerPixelY < boxY[p] || playerPixelY >= boxY[p] + 24) {
                    p--;
                    continue;
                }
                if (playerX == lastPlayerX) {
                    IDLE_TICKS = 0;
                } else {
                    IDLE_TICKS++;
                }

                // push the box after leaning on it for a while
                if (IDLE_TICKS > 10) {
                    // A box moves 2 px toward the facing side unless kind 6 sits in its lower tile
                    // row just past that side.
                    if (facing == 0) {
                        if (tileAt(((boxY[p] + 24) / 16 - 1) * MAP_WIDTH + (boxX[p] + 24 + 2) / 16) != 6) {
                            boxX[p] += 2;
                        }
                    } else if (tileAt(((boxY[p] + 24) / 16 - 1) * MAP_WIDTH + (boxX[p] - 2) / 16) != 6) {
                        boxX[p] -= 2;
                    }
                }
                // The player is then held against the box edge as against a wall.
                knockbackVelX = 0;
                canHMove = false;
                if (playerX > lastPlayerX) {
                    this.playerX = boxX[p] - 25;
                } else if (playerX < lastPlayerX) {
                    this.playerX = boxX[p] + 24 - 5;
                } else if (facing == 0) {
                    this.playerX = boxX[p] - 25;
                } else {
                    this.playerX = boxX[p] + 24 - 5;
                }
                break;
            }
            if (canHMove) {
                IDLE_TICKS = 0;
            }
        }

        // objects
        int playerRight = playerX + 30;
        int playerBottom = fixedToInt(playerY) + 30;
        // Walk objects from the end; removeObject moves the last object into the freed slot, so
        // p4++ cancels the loop's decrement to process it, except when the removed slot was itself
        // the last.
        for (int p4 = objCount - 1; p4 >= 0; p4--) {
            byte type = objType[p4];
            switch (type) {
                case 0:
                case 1:
                case 12:
                case 13:
                    continue;
                case 3:
                case 4:
                    // Power and health pickups vanish after 8000 ms; coins stay.
                    if (System.currentTimeMillis() - objTimer[p4] > 8000L) {
                        removeObject(p4);
                        if (p4 != objCount) {
                            p4++;
                        }
                        continue;
                    }
                    // fall down to earth
                case 5:
                    // objLimit is the pickup's fall speed, fixed point, 0 while resting: a broken
                    // wall starts it at -25000 (about -6 px per tick), gravity adds FRICTION_STEP,
                    // and once descending it lands on a kind-1 tile under its centre.
                    if (objLimit[p4] != 0) {
                        objLimit[p4] += FRICTION_STEP;
                        objY[p4] += fixedToInt(objLimit[p4]);
                        int objRow = (objY[p4] + OBJ_HEIGHTS[type]) / 16;
                        int objCol = (objX[p4] + (OBJ_WIDTHS[type] >> 1)) / 16;
                        if (objLimit[p4] > 0 && tileAt(objRow * MAP_WIDTH + objCol) == 1) {
                            objLimit[p4] = 0;
                            objY[p4] = objRow * 16 - OBJ_HEIGHTS[type];
                        }
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    // Shots move objLimit px per tick. Hitting a kind-1 tile spawns a small
                    // explosion and parks the shot at x -100; shots more than 176 px left or right
                    // of the player are removed.
                    objX[p4] += objLimit[p4];
                    if (tileAt((objY[p4] + OBJ_HEIGHTS[type] / 2) / 16 * MAP_WIDTH + (objX[p4] + OBJ_WIDTHS[type] / 2) / 16) == 1) {
                        spawnObject((byte) 12, (byte) 0, objX[p4] + (OBJ_WIDTHS[type] - 20) / 2, objY[p4] + (OBJ_HEIGHTS[type] - 20) / 2, 0);
                        objX[p4] = -100;
                    }
                    if (objX[p4] <= playerX + 176 && objX[p4] >= playerX - 176) {
                        break;
                    }
                    removeObject(p4);
                    if (p4 != objCount) {
                        p4++;
                    }
                    continue;
                case 10:
                case 15:
                    // Types 10 and 15 crawl right 1 px per tick and restart from the left bound
                    // (objTimer) at the right bound.
                    if (objX[p4] >= objLimit[p4]) {
                        objX[p4] = (int) objTimer[p4];
                        break;
                    }
                    objX[p4]++;
                    break;
                case 11:
                    // Type 11 cycles states 0 (resting), 1 (dropping 3 px per tick), 2 (down) and
                    // 3 (rising 2 px). It drops while the player's centre is within 35 px of its
                    // right edge and the player lies between its resting and lowest positions, and
                    // rises once the player leaves.
                    if (Math.abs(playerX + 15 - objX[p4] - OBJ_WIDTHS[11]) < 35 && playerBottom <= objLimit[p4] + 16
                            && playerBottom - 30 > objTimer[p4]) {
                        // player nearby
                        if (objState[p4] == 0) {
                            objState[p4] = 1;
                        }
                    } else if (objState[p4] == 2) {
                        objState[p4] = 3;
                    }
                    if (objState[p4] == 1) {
                        objY[p4] += 3;
                        if (objY[p4] > objLimit[p4]) {
                            objState[p4] = 2;
                            objY[p4] = objLimit[p4];
                        }
                        break;
                    }
                    if (objState[p4] == 3) {
                        objY[p4] -= 2;
                        if (objY[p4] <= objTimer[p4]) {
                            objState[p4] = 0;
                            objY[p4] = (int) objTimer[p4];
                        }
                    }
                    break;
                default:
                    break;
            }

            int centerX = objX[p4] + (OBJ_WIDTHS[type] >> 1);
            int centerY = objY[p4] + (OBJ_HEIGHTS[type] >> 1);

            // Touching: the object's centre lies inside the player's 30 by 30 box.
            if (centerX > playerX && centerX < playerRight && centerY > fixedToInt(playerY) && centerY < fixedToInt(playerY) + 30) {
                boolean rem = true;
                switch (objType[p4]) {
                    // Effects: type 3 raises power (at most 5, +100 points), type 4 heals 20 (at
                    // most 100, +150), a coin adds one (+200); shots deal 10 with knockback from
                    // half their speed; hazards deal 10 and stay.
                    case 3:
                        if (powerLevel < 5) {
                            powerLevel++;
                        }
                        score += 100;
                        statusDirty = true;
                        break;
                    case 4:
                        health += 20;
                        if (health > 100) {
                            health = 100;
                        }
                        score += 150;
                        statusDirty = true;
                        break;
                    case 5: // coin
                        coinCount++;
                        score += 200;
                        statusDirty = true;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        applyDamage(10, objLimit[p4] / 2);
                        break;
                    case 10:
                    case 11:
                    case 14:
                    case 15:
                        applyDamage(10, 2);
                        rem = false;
                        break;
                    default:
                        break;
                }
                if (rem) {
                    removeObject(p4);
                    if (p4 != objCount) {
                        p4++;
                    }
                }
            }
        }

        // enemies
        int playerMidY = fixedToInt(playerY) + 15;

        for (int p5 = enemyX.length - 1; p5 >= 0; p5--) {
            // A negative enemyTimer is minus the time of the last hammer hit, so now + timer is
            // the time since; a hit enemy freezes for 500 ms.
            if (enemyTimer[p5] >= 0L || System.currentTimeMillis() + enemyTimer[p5] >= 500L) {
                byte enemyType5 = enemyType[p5];
                int enemyY5 = enemyY[p5];
                // Dead enemies wait at frame -12; types below 6 come back 5000 ms after death
                // during play, through a large explosion whose frame 2 sets their frame to 0.
                if (enemyFrame[p5] < -10) {
                    // dead enemy respawns after a while
                    if (enemyFrame[p5] == -12 && enemyType5 < 6 && screenState == 1
                            && System.currentTimeMillis() - enemyTimer[p5] > 5000L) {
                        enemyFrame[p5] = -11;
                        spawnObject((byte) 13, (byte) 0, enemyX[p5] + (ENEMY_WIDTHS[enemyType5] - 30) / 2,
                                enemyY5 + ENEMY_HEIGHTS[enemyType5] - 30, p5);
                    }
                } else {
                    switch (enemyType5) {
                        // Walkers and flyers move by direction and vertical speed, turn at walls
                        // and markers, and hurt on contact when their centre lies in the player's
                        // box; ducking keeps only its lower 15 px.
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            int x = enemyX[p5] += enemyDir[p5];
                            int y = enemyY[p5] += enemyVelY[p5];
                            bounceEnemy(p5, x, y);
                            int enX = x + (ENEMY_WIDTHS[enemyType5] >> 1);
                            int enY = y + (ENEMY_HEIGHTS[enemyType5] >> 1);
                            int playerTop = fixedToInt(playerY);
                            int hitHeight;
                            if (actionState == 3) {
                                hitHeight = 15;
                                playerTop += hitHeight;
                            } else {
                                hitHeight = 30;
                            }
                            if (enX > playerX && enX < playerX + 30 && enY > playerTop && enY < playerTop + hitHeight) {
                                applyDamage(20, enemyDir[p5]);
                            }
                            continue;
                        }
                        // Shooter: active within 3 heights vertically and 70 px horizontally.
                        // Farther than 40 px with the player shown, it turns to the player every
                        // 2500 ms and restarts its firing sequence at frame 5, re-arming the shot
                        // with enemyVelY 0; closer it walks; out of range it paces, turning every
                        // 1400 ms on frame 4.
                        case 4: {
                            int distX = enemyX[p5] + (ENEMY_WIDTHS[enemyType5] >> 1) - (playerX + 15);
                            if (Math.abs(enemyY[p5] + (ENEMY_HEIGHTS[enemyType5] >> 1) - playerMidY) < 3 * ENEMY_HEIGHTS[enemyType5]
                                    && Math.abs(distX) < 70) {
                                if (Math.abs(distX) > 40 && playerActive) {
                                    if (System.currentTimeMillis() - enemyTimer[p5] > 2500L) {
                                        enemyVelY[p5] = 0;
                                        if (distX < 0) {
                                            enemyDir[p5] = 1;
                                        } else {
                                            enemyDir[p5] = -1;
                                        }
                                        enemyFrame[p5] = 5;
                                        enemyTimer[p5] = System.currentTimeMillis();
                                    }
                                    continue;
                                }
                                bounceEnemy(p5, enemyX[p5] += enemyDir[p5], enemyY[p5]);
                                if (enemyFrame[p5] > ENEMY_FRAMES[enemyType5]) {
                                    enemyFrame[p5] = 0;
                                }
                                continue;
                            }
                            if (System.currentTimeMillis() - enemyTimer[p5] > 1400L) {
                                if (enemyDir[p5] < 0) {
                                    enemyDir[p5] = 1;
                                } else {
                                    enemyDir[p5] = -1;
                                }
                                enemyTimer[p5] = System.currentTimeMillis();
                            }
                            enemyFrame[p5] = 4;
                            continue;
                        }
                        // Melee types: frames above ENEMY_FRAMES are an attack, which hits on
                        // ENEMY_ATTACK_FRAMES if the point 5 px inside the facing edge lies within
                        // the player's width at mid-body height.
                        case 5:
                        case 6:
                        case 8: {
                            if (enemyFrame[p5] > ENEMY_FRAMES[enemyType5]) {
                                // attacking
                                if (enemyFrame[p5] == ENEMY_ATTACK_FRAMES[enemyType5]) {
                                    int attackX;
                                    if (enemyDir[p5] < 0) {
                                        attackX = enemyX[p5] + 5;
                                    } else {
                                        attackX = enemyX[p5] + ENEMY_WIDTHS[enemyType5] - 5;
                                    }
                                    if (attackX > playerX && attackX < playerX + 30 && playerMidY > enemyY5
                                            && playerMidY < enemyY5 + ENEMY_HEIGHTS[enemyType5]) {
                                        applyDamage(20, enemyDir[p5]);
                                    }
                                }
                                continue;
                            }
                            // distX is the gap from the enemy centre to the player's nearer edge
                            // with a 5-px margin. Between 8 and 15 px at body height, an enemy
                            // facing the player starts its attack and one facing away turns;
                            // otherwise it walks.
                            int distX;
                            if (enemyX[p5] > playerX) {
                                distX = enemyX[p5] + (ENEMY_WIDTHS[enemyType5] >> 1) - (playerX + 30) + 5;
                            } else {
                                distX = enemyX[p5] + (ENEMY_WIDTHS[enemyType5] >> 1) - playerX - 5;
                            }
                            if (Math.abs(distX) < 15 && playerMidY > enemyY5 && playerMidY < enemyY5 + ENEMY_HEIGHTS[enemyType5]
                                    && playerActive && Math.abs(distX) > 8) {
                                if (enemyFrame[p5] <= ENEMY_FRAMES[enemyType5]) {
                                    if (enemyDir[p5] > 0 && distX < 0 || enemyDir[p5] < 0 && distX > 0) {
                                        enemyFrame[p5] = (byte) (ENEMY_FRAMES[enemyType5] + 1); // first attack frame
                                        continue;
                                    }
                                    enemyDir[p5] = -enemyDir[p5];
                                }
                                continue;
                            }
                            bounceEnemy(p5, enemyX[p5] += enemyDir[p5], enemyY[p5] += enemyVelY[p5]);
                            continue;
                        }
                        // Hidden cannons (-1) rise through an explosion when the player is within
                        // 2 heights and 70 px; a shown one aims every 2500 ms and starts its
                        // firing animation, and when the player leaves while it idles on frame 0
                        // it hides again behind an explosion.
                        case 7: { // cannon
                            int distX = enemyX[p5] + (ENEMY_WIDTHS[enemyType5] >> 1) - (playerX + 15);
                            if (Math.abs(enemyY[p5] + (ENEMY_HEIGHTS[enemyType5] >> 1) - playerMidY) < 2 * ENEMY_HEIGHTS[enemyType5]
                                    && Math.abs(distX) < 70) {
                                if (enemyFrame[p5] == -1) {
                                    enemyFrame[p5] = -11;
                                    enemyTimer[p5] = 0L;
                                    spawnObject((byte) 13, (byte) 0, enemyX[p5] + (ENEMY_WIDTHS[enemyType5] - 30) / 2,
                                            enemyY[p5] + ENEMY_HEIGHTS[enemyType5] - 30, p5);
                                    continue;
                                }
                                if (System.currentTimeMillis() - enemyTimer[p5] > 2500L) {
                                    if (distX < 0) {
                                        enemyDir[p5] = 1;
                                    } else {
                                        enemyDir[p5] = -1;
                                    }
                                    enemyFrame[p5] = 1;
                                    enemyTimer[p5] = System.currentTimeMillis();
                                }
                                continue;
                            }
                            if (enemyFrame[p5] == 0) {
                                enemyFrame[p5] = -1;
                                spawnObject((byte) 13, (byte) 0, enemyX[p5] + (ENEMY_WIDTHS[enemyType5] - 30) / 2,
                                        enemyY[p5] + ENEMY_HEIGHTS[enemyType5] - 30, -1);
                            }
                            continue;
                        }
                        // Boss: fires a type-6 shot leftward every 3000 ms, reverses the group's
                        // horizontal step at x 100 and 220, and reverses the vertical speed in
                        // slot 4 at y 90 and bossLimitY; then it joins the guards' shared move
                        // below.
                        case 9: // boss
                            if (System.currentTimeMillis() - enemyTimer[p5] > 3000L) {
                                spawnObject((byte) 6, (byte) 0, enemyX[p5] + 1, enemyY[p5] + 39, -4);
                                enemyTimer[p5] = System.currentTimeMillis();
                            }
                            if (enemyX[p5] <= 100) {
                                bossDir = (byte) -bossDir;
                            } else if (enemyX[p5] >= 220) {
                                bossDir = (byte) -bossDir;
                            }
                            if (enemyY[4] <= 90) {
                                enemyVelY[4] = -enemyVelY[4];
                                break;
                            }
                            if (enemyY[4] >= bossLimitY) {
                                enemyVelY[4] = -enemyVelY[4];
                            }
                            break;
                        case 10:
                            break;
                        default:
                            continue;
                    }
                    // boss and guards move together
                    enemyY[p5] += enemyVelY[4];
                    // Every member moves by slot 4's vertical speed and bossDir, and hurts on
                    // contact with a leftward knockback.
                    enemyX[p5] += bossDir;
                    int enX = enemyX[p5] + (ENEMY_WIDTHS[enemyType5] >> 1);
                    int enY = enemyY[p5] + (ENEMY_HEIGHTS[enemyType5] >> 1);
                    int playerTop = fixedToInt(playerY);
                    int hitHeight;
                    if (actionState == 3) {
                        hitHeight = 15;
                        playerTop += hitHeight;
                    } else {
                        hitHeight = 30;
                    }
                    if (enX > playerX && enX < playerX + 30 && enY > playerTop && enY < playerTop + hitHeight) {
                        applyDamage(20, -3);
                    }
                }
            }
        }

        // animTick equals 1 only on the paint after a step, so the strike is tested once while
        // frame 10 shows. The reach is 45 px wide, from x + 15 facing right or x - 30 facing left,
        // at height y + 19.
        if (this.frameIndex == 10 && animTick == 1) { // hammer hit frame
            int actY = fixedToInt(playerY) + 19;
            int actX;
            if (facing == 0) {
                actX = playerX + 15;
            } else {
                actX = playerX - 30;
            }
            for (int p4 = 0; p4 < objCount; p4++) {
                if (objType[p4] <= 1) {
                    byte type = objType[p4];
                    int centerX = objX[p4] + (OBJ_WIDTHS[type] >> 1);
                    int top = objY[p4];
                    if (centerX > actX && centerX < actX + 45 && actY > top - 4 && actY < top + OBJ_HEIGHTS[type]) {
                        switch (objType[p4]) {
                            case 0:
                            case 1:
                                // A wall turns into its stored pickup, popped upward with fall
                                // speed -25000 and timed from now, behind a small explosion.
                                objType[p4] = objState[p4];
                                objLimit[p4] = -25000;
                                objTimer[p4] = System.currentTimeMillis();
                                spawnObject((byte) 12, (byte) 0, objX[p4] + (OBJ_WIDTHS[type] - 20) / 2,
                                        top + (OBJ_HEIGHTS[type] - 20) / 2, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            for (int p5 = enemyX.length - 1; p5 >= 0; p5--) {
                if (enemyFrame[p5] >= 0) {
                    byte type = enemyType[p5];
                    int centerX = enemyX[p5] + (ENEMY_WIDTHS[type] >> 1);
                    int top = enemyY[p5];
                    if (centerX > actX && centerX < actX + 45 && actY > top - 7 && actY < top + ENEMY_HEIGHTS[type] + 7) {
                        // Damage is powerLevel + 1, e.g. power 3 takes 4 of an enemy's 5 HP.
                        enemyHp[p5] -= powerLevel + 1;
                        if (enemyHp[p5] <= 0) {
                            score += ENEMY_SCORES[type];
                            statusDirty = true;

                            // A killed enemy gets full HP back for a later respawn, is marked dead
                            // (-12) with the time, explodes, and leaves its drop once, written
                            // straight into the next object slot.
                            enemyHp[p5] = ENEMY_HP[type];
                            enemyFrame[p5] = -12;
                            enemyTimer[p5] = System.currentTimeMillis();

                            spawnObject((byte) 13, (byte) 0, enemyX[p5] + (ENEMY_WIDTHS[type] - 30) / 2,
                                    top + ENEMY_HEIGHTS[type] - 30, -1);
                            if (enemyDrop[p5] > 0) {
                                objType[objCount] = enemyDrop[p5];
                                objX[objCount] = centerX - (OBJ_WIDTHS[enemyDrop[p5]] >> 1);
                                objY[objCount] = top + (ENEMY_HEIGHTS[type] >> 1);
                                objLimit[objCount] = -25000;
                                objTimer[objCount] = System.currentTimeMillis();
                                enemyDrop[p5] = -1;
                                objCount++;
                            }
                            // The guards are in slots 0 to 3.
                            if (type == 9) { // the boss takes its guards along
                                for (int i = 0; i < 4; i++) {
                                    enemyFrame[i] = -12;
                                    spawnObject((byte) 13, (byte) 0, enemyX[i] + (ENEMY_WIDTHS[10] - 30) / 2,
                                            enemyY[i] + ENEMY_HEIGHTS[10] - 30, -1);
                                }
                            }
                        } else {
                            // hitting a guard hurts the boss instead
                            if (type == 10) {
                                // The guard's HP is restored and the last enemy slot loses the
                                // damage.
                                enemyHp[p5] += powerLevel + 1;
                                enemyHp[enemyHp.length - 1] -= powerLevel + 1;
                            }
                            spawnObject((byte) 12, (byte) 0, enemyX[p5] + (ENEMY_WIDTHS[type] - 20) / 2,
                                    top + (ENEMY_HEIGHTS[type] - 20) / 2, 0);
                            // Ordinary enemies freeze for 500 ms after a hit, through the negative
                            // enemyTimer.
                            if (type < 9) {
                                enemyTimer[p5] = -System.currentTimeMillis();
                            }
                        }
                    }
                }
            }

            // The strike also breaks a 2 by 2 breakable block: three tiles are scanned in the row
            // two above the feet row, from the reach column, and the first kind 2 is toggled as
            // the block's top-left corner.
            int tileCol;
            if (facing == 0) {
                tileCol = (playerX + 15) / 16;
            } else {
                tileCol = (playerX - 30) / 16;
            }
            int tileRow = (fixedToInt(playerY) + 30) / 16 - 1;
            int index = (tileRow - 1) * MAP_WIDTH + tileCol;
            for (int q = index; q < index + 3; q++) {
                if (tileAt(q) == 2) {
                    toggleTiles(q);
                    spawnObject((byte) 12, (byte) 0, q % MAP_WIDTH * 16 + 6, tileRow * 16 - 2, -1);
                    break;
                }
            }
        }

        // look down / left / right by moving the view
        if (keyHeld && keyAction == DOWN && System.currentTimeMillis() - lastKeyTime > 500L && velocityY == 0) {
            // After 500 ms held while standing, the offset grows 8 px per tick up to 32.
            // scrollView gets the player position moved by the offset, which is then restored, so
            // only the camera moves; without a look key the offsets shrink 8 px per tick.
            int savedY = this.playerY;
            int deltaY = fixedToInt(playerY) - lastPlayerY;
            if (lookOffsetY < 32) {
                lookOffsetY += 8;
                playerY += toFixed(1, lookOffsetY, 0);
                scrollView(playerX - lastPlayerX, 8 + deltaY);
            } else {
                playerY += toFixed(1, lookOffsetY, 0);
                scrollView(playerX - lastPlayerX, deltaY);
            }
            this.playerY = savedY;
        } else if (keyHeld && keyAction == KEY_NUM9 && System.currentTimeMillis() - lastKeyTime > 500L && velocityY == 0) {
            int savedX = this.playerX;
            int deltaX = playerX - lastPlayerX;
            if (lookOffsetX < 32) {
                lookOffsetX += 8;
                playerX += lookOffsetX;
                scrollView(8 + deltaX, fixedToInt(playerY) - lastPlayerY);
            } else {
                playerX += lookOffsetX;
                scrollView(deltaX, fixedToInt(playerY) - lastPlayerY);
            }
            this.playerX = savedX;
        } else if (keyHeld && keyAction == KEY_NUM7 && System.currentTimeMillis() - lastKeyTime > 500L && velocityY == 0) {
            int savedX = this.playerX;
            int deltaX = playerX - lastPlayerX;
            if (lookOffsetX > -32) {
                lookOffsetX -= 8;
                playerX += lookOffsetX;
                scrollView(-8 + deltaX, fixedToInt(playerY) - lastPlayerY);
            } else {
                playerX += lookOffsetX;
                scrollView(deltaX, fixedToInt(playerY) - lastPlayerY);
            }
            this.playerX = savedX;
        } else if (lookOffsetY == 0 && lookOffsetX == 0) {
            // Normal scrolling follows the player's actual movement.
            scrollView(playerX - lastPlayerX, fixedToInt(playerY) - lastPlayerY);
        } else {
            int deltaX = playerX - lastPlayerX;
            int deltaY = fixedToInt(playerY) - lastPlayerY;
            if (lookOffsetY != 0) {
                deltaY -= 8;
                lookOffsetY -= 8;
            }
            if (lookOffsetX > 0) {
                deltaX -= 8;
                lookOffsetX -= 8;
            }
            if (lookOffsetX < 0) {
                deltaX += 8;
                lookOffsetX += 8;
            }
            int savedY = this.playerY;
            int savedX = this.playerX;
            playerY += toFixed(1, lookOffsetY, 0);
            playerX += lookOffsetX;
            scrollView(deltaX, deltaY);
            this.playerY = savedY;
            this.playerX = savedX;
        }
    }

    /**
     * From the ground: upward speed -9200 (about 2.2 px per tick) and the jump frame. Held in the
     * air while rising, each call adds another -9200 until speed passes -27600 or a wall blocks;
     * otherwise boosts are refused. E.g. tick 1 gives -9200, gravity leaves -6252, tick 2 gives
     * -15452.
     */
    public void jump() {
        if (actionState != 1) {
            velocityY = -9200;
            liftIndex = -1;
            idleFrame = 3;
            frameIndex = 3;
            playerSprite.setFrame(frameIndex);
            nextFrame = 3;
            actionState = 1;
        } else if (velocityY > -27600 && velocityY <= 0 && !blockedByWall) {
            velocityY -= 9200;
        } else {
            blockedByWall = true;
        }
    }

    /**
     * Tests the tile at the enemy's leading edge in its bottom row (right edge minus 1 when moving
     * right, left edge plus 1 otherwise): kind 1 reverses it, and markers 8 to 11 send it up,
     * down, left or right at 2 px per tick, as for lifts.
     */
    public void bounceEnemy(int index, int x, int y) {
        int blockX;
        if (enemyDir[index] > 0) {
            blockX = (x - 1 + ENEMY_WIDTHS[enemyType[index]]) / 16;
        } else {
            blockX = (x + 1) / 16;
        }

        switch (tileAt((y + ENEMY_HEIGHTS[enemyType[index]] - 1) / 16 * MAP_WIDTH + blockX)) {
            case 1:
                enemyDir[index] = -enemyDir[index];
                break;
            case 8: // up
                enemyDir[index] = 0;
                enemyVelY[index] = -2;
                break;
            case 9: // down
                enemyDir[index] = 0;
                enemyVelY[index] = 2;
                break;
            case 10: // left
                enemyDir[index] = -2;
                enemyVelY[index] = 0;
                break;
            case 11: // right
                enemyDir[index] = 2;
                enemyVelY[index] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Acts only while standing. Scans the 2 by 2 tiles at the lower body around the centre column
     * for a door or wall switch. A door finds its partner, charges a coin if kind 6 follows it and
     * starts the door animation. A wall switch toggles its lift or marks its warp, parks the
     * player at the target for the view, swaps the switch icon for SAVED_TILES[4] and fades to
     * state 10.
     */
    private void enterDoor() {
        if (velocityY != 0) {
            return;
        }
        int col = (playerX + 15) / 16;
        int tileY = (fixedToInt(playerY) + 15) / 16 + 1;
        // Columns are clamped so the scan starts no further left than column 1.
        if (col <= 1) {
            col = 2;
        }
        WARP_STATE = 0;
        for (int rowt = tileY; rowt >= tileY - 1; rowt--) {
            int rowPos = rowt * MAP_WIDTH;
            for (int colt = col - 1; colt < col + 1; colt++) {
                byte tile = tileAt(rowPos + colt);
                if (tile == 13) { // door
                    int index = rowPos + colt;
                    int tileIdx = decodeTarget(index) << 1;
                    // Whichever slot of the pair holds this door is the one entered; the other is
                    // where the player comes out.
                    if (doorTable[tileIdx] == index) {
                        doorSrc = doorTable[tileIdx + 1];
                        doorDest = doorTable[tileIdx];
                    } else {
                        doorSrc = doorTable[tileIdx];
                        doorDest = doorTable[tileIdx + 1];
                    }
                    if (tileAt(index + 1) == 6) { // coin required
                        if (coinCount == 0) {
                            returnState = screenState;
                            screenState = 25;
                            screenTimer = System.currentTimeMillis();
                            return;
                        }
                        coinCount--;
                        // Both doors of the pair lose their coin mark, so later passes are free.
                        TILE_FLAGS[index + 1] &= 0x80;
                        TILE_FLAGS[doorSrc + 1] &= 0x80;
                    }
                    // The last pair is the exit door.
                    if (tileIdx >= doorTable.length - 2) {
                        doorSrc = -1;
                    }
                    screenState = 13;
                    counter = 0;
                    return;
                }
                // Its number comes from the tiles above, and the kind to its right selects what it
                // controls.
                if (tile == 12) { // wall switch
                    rowPos += colt;
                    int index = decodeTarget(rowPos);
                    SAVED_PLAYER_X = playerX;
                    SAVED_PLAYER_Y = playerY;
                    switch (tileAt(rowPos + 1)) {
                        case 7: // lift switch
                            liftStopped[index] = !liftStopped[index];
                            // The player is parked near the target so the camera frames it;
                            // SAVED_PLAYER_X and SAVED_PLAYER_Y bring it back after 5000 ms.
                            playerX = liftX[index] + 16 - 29;
                            playerY = toFixed(1, liftY[index] + 8 - 29, 0);
                            break;
                        case 23:
                            WARP_STATE = 1;
                            WARP_INDEX = (byte) index;
                            playerX = warpTable[index] % MAP_WIDTH * 16 - 29;
                            playerY = toFixed(1, warpTable[index] / MAP_WIDTH * 16 - 29, 0);
                            // A warp switch works once: its kind is cleared.
                            TILE_FLAGS[rowPos] &= 0x80;
                            break;
                        default:
                            break;
                    }

                    if (playerX < 0) {
                        playerX = 0;
                    }
                    if (playerY < 0) {
                        playerY = 0;
                    }

                    PAUSE_START_TIME = System.currentTimeMillis();
                    playerActive = false;
                    invulnerable = false;
                    // The switch icon becomes SAVED_TILES[4] with no kind, its bit 7 choosing the
                    // icon from the end of the sheet as elsewhere.
                    if (SAVED_TILES[4] >= 0) {
                        TILE_IDS[rowPos] = SAVED_TILES[4];
                        TILE_FLAGS[rowPos] = 0;
                    } else {
                        TILE_IDS[rowPos] = (byte) (SAVED_TILES[4] & 0x7f);
                        TILE_FLAGS[rowPos] = -128;
                    }

                    screenState = 22;
                    returnState = 10;
                    counter = 0;
                    renderTiles();
                }
            }
        }
    }

    /**
     * Ignored while dead or invulnerable. Knockback is (damageDir >> 1) * 7 gravity steps, so 2
     * and -2 give ±20636 and 1 gives none. On a fatal hit health is clamped to 0 and healthDelta
     * cut to the health actually lost: health 10 hit by 20 gives -10, so delta 20 - 10 = 10. A
     * survivable hit starts 1500 ms of blinking invulnerability.
     */
    private void applyDamage(int hitPoints, int damageDir) {
        if (health > 0 && !invulnerable) {
            knockbackVelX = (damageDir >> 1) * FRICTION_STEP * 7;
            healthDelta = (byte) hitPoints;
            health -= hitPoints;
            lastHitTime = System.currentTimeMillis();
            statusDirty = true;
            if (health <= 0) {
                healthDelta += health;
                health = 0;
            } else {
                playerActive = false;
                invulnerable = true;
                invulnerableStart = System.currentTimeMillis();
            }
        }
    }

    /**
     * Swaps the 2 by 2 block whose top-left is index for SAVED_TILES 0 to 3, keeping the old ids
     * in 5 to 8 with bit 7 set for a negative flag, for drawSavedTiles. New tiles get flag 0 or
     * -128, which clears their kind, so a solid block becomes passable; a saved value with bit 7
     * set and low bits 5 becomes id 5 with flag -128. The buffer is then fully redrawn.
     */
    private void toggleTiles(int index) {
        // Offsets of the four cells; MAP_WIDTH + 1 is cast to fit the byte array.
        byte[] offsets = {0, 1, MAP_WIDTH, (byte) (MAP_WIDTH + 1)};

        for (int j = 0; j < 4; j++) {
            SAVED_TILES[5 + j] = TILE_IDS[index + offsets[j]];

            if (TILE_FLAGS[index + offsets[j]] < 0) {
                SAVED_TILES[5 + j] |= 0x80;
            }

            if (SAVED_TILES[j] >= 0) {
                TILE_IDS[index + offsets[j]] = SAVED_TILES[j];
                TILE_FLAGS[index + offsets[j]] = 0;
            } else {
                TILE_IDS[index + offsets[j]] = (byte) (SAVED_TILES[j] & 0x7f);
                TILE_FLAGS[index + offsets[j]] = -128;
            }
        }

        offsets = null;
        System.gc();
        renderTiles();
    }

    /**
     * Draws SAVED_TILES 5 to 8 as a 2 by 2 block at screen position x, y, taking the icon from the
     * end of the sheet when bit 7 is set.
     */
    private void drawSavedTiles(Graphics graphics, int screenWX, int y, int size) {
        for (int j = 0; j < 4; j++) {
            int x1 = screenWX + j % 2 * 16;
            int y1 = y + j / 2 * 16;
            if (SAVED_TILES[5 + j] >= 0) {
                graphics.drawImage(icons[SAVED_TILES[5 + j]], x1, y1, 0);
            } else {
                graphics.drawImage(icons[ICON_COUNT - 1 - (SAVED_TILES[5 + j] & 0x7f)], x1, y1, 0);
            }
        }
    }

    /**
     * Removes by moving the last object into slot index, so order is not kept. Callers walking
     * downward step back with p4++ to look at the moved object again, and upward walks use p--.
     */
    private void removeObject(int index) {
        objCount--;
        objType[index] = objType[objCount];
        objX[index] = objX[objCount];
        objY[index] = objY[objCount];
        objLimit[index] = objLimit[objCount];
        objState[index] = objState[objCount];
        objTimer[index] = objTimer[objCount];
    }

    /**
     * Appends an object; when every slot is taken the spawn is dropped. objTimer starts at now,
     * which pickup expiry and blinking measure from.
     */
    private void spawnObject(byte type, byte state, int x, int y, int limit) {
        if (objCount == objType.length) {
            return;
        }
        objType[objCount] = type;
        objX[objCount] = x;
        objY[objCount] = y;
        objLimit[objCount] = limit;
        objState[objCount] = state;
        objTimer[objCount] = System.currentTimeMillis();
        objCount++;
    }

    // format != 0: right aligned at x
    private void drawNumber(Graphics g, int x, int y, int value, int format) {
        // Digits come from fontSprite frames 0 to 9, 5 px apart; right alignment moves x back by
        // the width, e.g. score 1500 at x 173 starts at 153.
        String strNumber = String.valueOf(value);
        int length = strNumber.length();
        if (format != 0) {
            x -= length * 5;
        }
        for (int j = 0; j < length; j++) {
            fontSprite.setFrame(strNumber.charAt(j) - '0');
            fontSprite.setPosition(x + j * 5, y);
            fontSprite.paint(g);
        }
    }

    // two-digit target number written in the tiles above
    private int decodeTarget(int mapIndex) {
        // Reads the number written one row above: two tiles whose kinds minus 30 are tens and
        // units, e.g. kinds 31 and 35 give 15.
        mapIndex -= MAP_WIDTH;
        return (tileAt(mapIndex) - 30) * 10 + tileAt(mapIndex + 1) - 30;
    }

    /**
     * Tile kind at a row-major index: the flag byte without its sign bit, 0 to 127.
     */
    private byte tileAt(int index) {
        return (byte) (TILE_FLAGS[index] & 0x7f);
    }

    /**
     * Finds the sprite index of the enemy with the given id in a world.
     */
    private static final byte enemyIndex(int id, int level) {
        byte i;
        // Returns the position of id in the world's list, which is its sprite index; if absent it
        // prints a message and returns the list length.
        for (i = 0; i < ENEMY_LEVELS[level].length && ENEMY_LEVELS[level][i] != id; i++) {}
        if (i == ENEMY_LEVELS[level].length) {
            System.out.println("The enemy with type " + id + " can't be in level " + level);
        }
        return i;
    }

    /**
     * Stops and frees every music player and drops the map arrays; the run loop calls it after the
     * game ends.
     */
    private void releaseMusic() {
        try {
            if (musicPlayers != null) {
                for (int i = 0; i < musicPlayers.length; i++) {
                    if (musicPlayers[i] != null) {
                        musicPlayers[i].stop();
                        musicPlayers[i].deallocate();
                        musicPlayers[i] = null;
                    }
                }
            }
        } catch (Exception ex2) {}
        SAVED_TILES = null;
        icons = null;
        TILE_FLAGS = null;
        TILE_IDS = null;
        System.gc();
    }

    /**
     * Drops every array and image of the level so they can be collected; loadLevel has to run
     * again before paint or updateGame use level data, and icons and the image arrays need to be
     * set when this is called.
     */
    private void clearLevel() {
        TILE_IDS = null;
        TILE_FLAGS = null;
        starSizes = null;
        starX = null;
        starY = null;
        starAge = null;
        liftX = null;
        liftY = null;
        liftVelX = null;
        liftVelY = null;
        liftStopped = null;
        fallingX = null;
        fallingY = null;
        fallingDir = null;
        fallingTimer = null;
        boxX = null;
        boxY = null;
        doorTable = null;
        warpTable = null;
        objType = null;
        objState = null;
        objX = null;
        objY = null;
        objLimit = null;
        objTimer = null;
        enemyType = null;
        enemySpriteIndex = null;
        enemyHp = null;
        enemyDrop = null;
        enemyX = null;
        enemyY = null;
        enemyDir = null;
        enemyVelY = null;
        enemyTimer = null;
        enemyFrame = null;
        System.gc();

        tileGraphics = null;
        tileBuffer = null;
        playerSprite = null;
        for (int p = 0; p < objImages.length; p++) {
            objImages[p] = null;
        }
        objImages = null;
        blockImage = null;
        blockAltImage = null;
        System.gc();

        fontSprite = null;
        for (int p = 0; p < icons.length; p++) {
            icons[p] = null;
        }
        icons = null;
        liftImage = null;
        fallingImage = null;
        boxImage = null;
        for (int p = 0; p < explosionImages.length; p++) {
            explosionImages[p] = null;
        }
        explosionImages = null;
        for (int p = 0; p < explosion2Images.length; p++) {
            explosion2Images[p] = null;
        }
        explosion2Images = null;
        for (int p = 0; p < burnImages.length; p++) {
            burnImages[p] = null;
        }
        burnImages = null;
        if (enemySprites != null) {
            for (int p = 0; p < enemySprites.length; p++) {
                enemySprites[p] = null;
            }
            enemySprites = null;
        }
        System.gc();
    }

    private void setLastKey(int key) {
        lastKeyCode = key;
    }

    /**
     * Game over: any key leaves for the score check. Otherwise one key is tracked at a time, and a
     * press while another is held is ignored. In play, soft key -7 pauses; other keys become
     * keyAction, and walking keys also start the walk animation (frames 4 to 7), remembered as the
     * loop to return to.
     */
    public void keyPressed(int keyCode) {
        setLastKey(keyCode);
        int gameAction = getGameAction(keyCode);

        lastKeyCode = keyCode;

        if (screenState == 11) { // game over
            pauseMenu = false;
            setScreen((byte) 110);
            menuIndex = 0;
            clearLevel();
            repaint();
            return;
        }

        if (keyHeld) {
            return;
        }

        prevKeyAction = keyAction;
        keyAction = 0;
        lastKeyTime = System.currentTimeMillis();

        if (lastKeyCode == -7 && screenState == 1) { // pause
            returnState = screenState;
            pauseMenu = true;
            setScreen((byte) 105);
            repaint();
            return;
        }
        // Menus and play share this mapping; handleInput reads keyAction for menus.
        if (screenState == 1 || screenState >= 101) {
            keyHeld = true;
            keyAction = lastKeyCode;
            switch (lastKeyCode) {
                case -7: // soft right
                    keyAction = -7;
                    keyHeld = true;
                    break;
                case -6: // soft left
                    keyAction = -6;
                    keyHeld = true;
                    break;
                // * enters a door or uses a switch at once and is not held.
                case KEY_STAR: // enter door
                    if (screenState < 101) {
                        enterDoor();
                    }
                    keyHeld = false;
                    break;
                case KEY_NUM1:
                case KEY_NUM3:
                    // Jump keys pressed in mid-air only refuse further boosts, so a jump cannot be
                    // restarted in the air.
                    if (velocityY != 0) {
                        blockedByWall = true;
                    }
                    break;
                case KEY_NUM2:
                    if (velocityY != 0) {
                        blockedByWall = true;
                        keyHeld = false;
                        break;
                    }
                    keyAction = UP;
                    keyHeld = true;
                    break;
                case KEY_NUM7:
                    break;
                default:
                    // Other keys go through their game action; unmatched keys keep the raw code in
                    // keyAction, which updateGame and the look code compare with KEY_NUM values.
                    switch (gameAction) {
                        case UP:
                            if (velocityY != 0) {
                                blockedByWall = true;
                                keyHeld = false;
                                break;
                            }
                            keyAction = UP;
                            keyHeld = true;
                            break;
                        case LEFT:
                            if (screenState < 101) {
                                if (actionState == 0) {
                                    idleFrame = 4;
                                    frameIndex = 4;
                                    playerSprite.setFrame(frameIndex);
                                    nextFrame = 7;
                                }
                                pendingFrame = 4;
                                pendingNextFrame = 7;
                            }
                            keyAction = LEFT;
                            keyHeld = true;
                            break;
                        case RIGHT:
                            if (screenState < 101) {
                                if (actionState == 0) {
                                    idleFrame = 4;
                                    frameIndex = 4;
                                    playerSprite.setFrame(frameIndex);
                                    nextFrame = 7;
                                }
                                pendingFrame = 4;
                                pendingNextFrame = 7;
                            }
                            keyAction = RIGHT;
                            keyHeld = true;
                            break;
                        case DOWN:
                            keyAction = DOWN;
                            keyHeld = true;
                            break;
                        case FIRE:
                            keyAction = FIRE;
                            keyHeld = true;
                            break;
                        case GAME_A:
                            keyAction = UP;
                            keyHeld = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        repaint();
    }

    /**
     * Clears the held key. In play, ending a walk returns to the stand loop (or records it for
     * after a jump), letting go of DOWN stands up from a duck, and releasing 1 or 3 ends the
     * jump's rise.
     */
    public void keyReleased(int keyCode) {
        keyHeld = false;
        if (screenState != 1) {
            return;
        }
        switch (keyAction) {
            case LEFT:
            case RIGHT:
            case KEY_NUM4:
            case KEY_NUM6:
                if (actionState == 0) {
                    idleFrame = 0;
                    frameIndex = 0;
                    playerSprite.setFrame(frameIndex);
                    nextFrame = 1;
                }
                pendingFrame = 0;
                pendingNextFrame = 1;
                break;
            case DOWN:
                if (actionState == 3) {
                    idleFrame = 0;
                    frameIndex = 0;
                    playerSprite.setFrame(frameIndex);
                    nextFrame = 1;
                    actionState = 0;
                }
                break;
            case KEY_NUM1:
            case KEY_NUM3:
                if (velocityY < 0) {
                    velocityY = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts track n with the given loop count (-1 repeats forever) after stopping the current
     * one. Indices up to 7 obey the music setting and higher ones the sound setting; five players
     * exist.
     */
    public void playMusic(byte n, int loopCount) {
        if (musicPlayers == null) {
            return;
        }

        if (n <= 7) {
            if (!musicEnabled) {
                return;
            }
        } else if (!sfxEnabled) {
            return;
        }
        stopMusic();
        try {
            musicPlayers[n].prefetch();
            musicPlayers[n].setLoopCount(loopCount);
            musicPlayers[n].start();
        } catch (Exception mEx) {}
        currentMusic = n;
    }

    /**
     * Stops and frees the last started track; failures are ignored.
     */
    public void stopMusic() {
        if (musicPlayers == null) {
            return;
        }
        try {
            musicPlayers[currentMusic].stop();
            musicPlayers[currentMusic].deallocate();
        } catch (Exception mEx2) {}
    }

    /**
     * Reads /t.txt: a skipped first line, the entry count, the font height (0 means use the system
     * font), then one UTF-8 string per line.
     */
    public void loadTexts() {
        try {
            InputStream is = this.getClass().getResourceAsStream("/t.txt");
            readLine(is);
            int count = Integer.parseInt(readLine(is));

            fontHeight = Byte.parseByte(readLine(is));
            if (fontHeight == 0) {
                fontHeight = (byte) Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
            }
            texts = new String[count];

            for (int i = 0; i < count; i++) {
                texts[i] = readLine(is);
            }
            is.close();
        } catch (Exception e) {
            System.out.println("1 " + e.toString());
        }
    }

    /**
     * Reads up to a line feed, dropping carriage returns, and decodes UTF-8. Returns an empty
     * string for an empty line, null at the end of the stream with nothing read, and "x" on an
     * error.
     */
    public String readLine(InputStream is) throws IOException {
        String line;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1 && b != 0x0A) {
                if (b != 0x0D) { // ignore carriage returns
                    out.write(b);
                }
            }
            out.close();
            byte[] data = out.toByteArray();

            if (data.length > 0) {
                line = decodeUtf8(data);
            } else if (b != -1) {
                line = "";
            } else {
                line = null;
            }
        } catch (Exception e) {
            System.out.println("2 " + e.toString());
            return "x";
        }
        return line;
    }

    /** Converts the given UTF-8 encoded bytes to a string. */
    public static String decodeUtf8(byte[] utf8) {
        if (utf8 == null) {
            return null;
        }
        try {
            int length = utf8.length;
            // DataInputStream.readUTF expects a two-byte big-endian length before the bytes, so
            // one is written in front; readUTF decodes Java's modified UTF-8 and caps input at
            // 65535 bytes.
            byte[] data = new byte[length + 2];
            data[0] = (byte) (length >>> 8);
            data[1] = (byte) length;
            System.arraycopy(utf8, 0, data, 2, length);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            return new DataInputStream(bis).readUTF();
        } catch (Exception e) {
            System.out.println("Bad UTF8 string " + e.toString());
            return null;
        }
    }

    protected void showNotify() {}

    /**
     * Leaving the screen during play opens the pause menu.
     */
    protected void hideNotify() {
        if (screenState == 1) {
            returnState = screenState;
            pauseMenu = true;
            setScreen((byte) 105);
            return;
        }
    }

    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Main loop with a 50 ms period: update while screenState is below 20, repaint and wait for
     * paint to finish, then sleep for the rest of the period. When running is cleared it frees
     * sound and menu data and calls midlet.exitGame().
     */
    public void run() {
        running = true;
        int period = 50;
        frameCounter = 0;

        while (running) {
            long a = System.currentTimeMillis();
            try {
                if (screenState < 20) {
                    updateGame();
                }
            } catch (Exception e) {
                System.out.println("update exception");
            }

            try {
                repaint();
                serviceRepaints();
            } catch (Exception e) {
                System.out.println("paint exception " + e.toString());
            }

            long b = System.currentTimeMillis() - a;
            frameCounter++;
            if (b < period && running) {
                try {
                    Thread.sleep(period - b);
                } catch (Exception ioe) {
                    System.out.println("ex");
                }
            }
        }

        gameThread = null;
        releaseMusic();
        clearMenuData();

        System.gc();
        midlet.exitGame();
    }

    /**
     * Applies one held key per call to menu screens, clearing keyHeld so each press acts once.
     * LEFT and RIGHT cycle menu entries with wrap-around, stepping past type 3; select keys run
     * the entry.
     */
    public void handleInput() {
        if (this.keyHeld) {
            keyHeld = false;
            switch (screenState) {
                case 105: // menu
                    switch (keyAction) {
                        case -7:
                        case -6:
                        case FIRE:
                            repaintNeeded = true;
                            activateMenuItem();
                            break;
                        case LEFT:
                            if (menuIndex == 0) {
                                menuIndex = (byte) (menuLabels.length - 1);
                            } else {
                                menuIndex--;
                                if (menuTypes[menuIndex] == 3) {
                                    menuIndex--;
                                }
                            }
                            repaintNeeded = true;
                            break;
                        case RIGHT:
                            if (menuIndex == menuLabels.length - 1) {
                                menuIndex = 0;
                            } else {
                                menuIndex++;
                                if (menuTypes[menuIndex] == 3) {
                                    menuIndex++;
                                }
                            }
                            repaintNeeded = true;
                            break;
                        default:
                            break;
                    }
                    break;
                // Any key leaves screen 109 for the menu.
                case 109:
                    logoImage = null;
                    System.gc();
                    repaintNeeded = true;
                    screenState = 105;
                    break;
                case 111: // high scores
                    repaintNeeded = true;
                    screenState = 105;
                    break;
                // UP steps a letter back (A through space to Z), DOWN forward (Z through space to
                // A); the cursor covers six letters, and soft key -7 stores the name with the
                // score and shows the table.
                case 112: // enter name
                    repaintNeeded = true;
                    switch (keyAction) {
                        case -7: {
                            SaveStore scoresStore = new SaveStore();
                            scoresStore.addScore(nameBuffer.toString(), score);
                            scoresStore.close();
                            scoresStore = null;
                            nameBuffer = null;
                            System.gc();
                            menuIndex = 0;
                            screenState = 111;
                            return;
                        }
                        case UP:
                            if (nameBuffer.charAt(menuIndex) == 'A') {
                                nameBuffer.setCharAt(menuIndex, ' ');
                                break;
                            }
                            if (nameBuffer.charAt(menuIndex) == ' ') {
                                nameBuffer.setCharAt(menuIndex, 'Z');
                                break;
                            }
                            nameBuffer.setCharAt(menuIndex, (char) (nameBuffer.charAt(menuIndex) - 1));
                            break;
                        case LEFT:
                            if (menuIndex > 0) {
                                menuIndex--;
                            }
                            break;
                        case RIGHT:
                            if (menuIndex != 5) {
                                menuIndex++;
                            }
                            break;
                        case DOWN:
                            if (nameBuffer.charAt(menuIndex) == 'Z') {
                                nameBuffer.setCharAt(menuIndex, ' ');
                                break;
                            }
                            if (nameBuffer.charAt(menuIndex) == ' ') {
                                nameBuffer.setCharAt(menuIndex, 'A');
                                break;
                            }
                            nameBuffer.setCharAt(menuIndex, (char) (nameBuffer.charAt(menuIndex) + 1));
                            break;
                        default:
                            break;
                    }
                    break;
                case 117: // scrolling text
                    // Soft key -7 returns to returnState; UP and DOWN turn pages within
                    // 0..maxScroll.
                    switch (keyAction) {
                        case -7:
                            textScroll = null;
                            System.gc();
                            screenState = returnState;
                            break;
                        case UP:
                            if (counter > 0) {
                                counter--;
                            }
                            break;
                        case DOWN:
                            if (counter < maxScroll) {
                                counter++;
                            }
                            break;
                        default:
                            break;
                    }
                    repaintNeeded = true;
                    break;
                default:
                    break;
            }
        }
        // Screen 107 redraws every frame for its fade.
        if (screenState == 107) {
            repaintNeeded = true;
        }
    }

    /**
     * Draws menu-type screens and drives their timers: the start fade (115) and the logo fading in
     * and out (113, 114) through counter, the score check (110), the menu, high scores, name entry
     * and paged text.
     */
    public void drawScreen(Graphics g) {
        Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        if (!repaintNeeded) {
            return;
        }

        g.setClip(0, 0, 176, 220);
        switch (screenState) {
            case 105: // menu
                // The title image and menu music load when the title menu first shows.
                if (logoImage == null && !pauseMenu) {
                    try {
                        logoImage = Image.createImage("/title.png");
                    } catch (Exception e) {
                        System.out.println("Cannot load Larkspur logo " + e.toString());
                    }
                    playMusic((byte) 0, 1);
                }
                // fall through
            case 107:
                if (logoImage != null) {
                    g.drawImage(logoImage, 0, 0, 0);
                }
                break;
            case 113: // logo fading in
                if (logoImage == null) {
                    try {
                        logoImage = Image.createImage("/iecom.png");
                    } catch (Exception e) {
                        System.out.println("Cannot load Larkspur logo " + e.toString());
                    }
                }
                // fall through
            case 114: // logo fading out
                // Logo over black, behind a grey box whose level is counter, 0 to 255.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 220);
                g.setColor(counter, counter, counter);
                g.fillRect(48, 104, 80, 13);
                g.drawImage(logoImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 115: // fade to black
                // Start fade: setScreen left counter at 255, so the screen goes from white to
                // black in steps of 20, 13 paints, then the logo.
                g.setColor(counter, counter, counter);
                g.fillRect(0, 0, 176, 220);
                counter -= 20;
                if (counter <= 0) {
                    counter = 0;
                    screenState = 113;
                }
                break;
            default:
                break;
        }

        switch (screenState) {
            case 110: { // check whether the score enters the table
                // Score check: playerX is reused to hold the rank from findRank, -1 when the score
                // does not enter the table.
                SaveStore scoresStore = new SaveStore();
                playerX = scoresStore.findRank(score);
                scoresStore.close();
                scoresStore = null;
                System.gc();
                if (playerX != -1) {
                    screenState = 112;
                    nameBuffer = new StringBuffer("AAAAAA");
                    menuIndex = 0;
                    playMusic((byte) 1, 1);
                    break;
                }
                screenState = 111;
                break;
            }
            case 113:
                // The logo rises 20 per paint to 255, holds 1000 ms, then fades out to the menu.
                if (counter == 255) {
                    if (System.currentTimeMillis() - screenTimer > 1000L) {
                        screenState = 114;
                    }
                } else {
                    counter += 20;
                    if (counter >= 255) {
                        screenTimer = System.currentTimeMillis();
                        counter = 255;
                    }
                }
                return;
            case 114:
                counter -= 20;
                if (counter <= 0) {
                    logoImage = null;
                    System.gc();
                    screenState = 105;
                }
                return;
            default:
                break;
        }

        g.setFont(normalFont);

        switch (screenState) {
            case 105:
            case 107:
                // The pause menu gets a coloured bar behind its label.
                if (pauseMenu) {
                    g.setColor(9895936);
                    g.fillRect(0, 170, 176, fontHeight + 5);
                }
                g.setColor(255, 255, 255);
                // Only the current entry's label is shown, with arrows blinking every 5 updates;
                // music and sound entries append text 12 when on and 13 when off.
                if (frameCounter % 10 < 5) {
                    drawOutlined(g, normalFont, "<", 5, 175, Graphics.LEFT | Graphics.TOP);
                    drawOutlined(g, normalFont, ">", 171, 175, Graphics.TOP | Graphics.RIGHT);
                }
                if (menuTypes[menuIndex] == 2) { // music
                    if (musicEnabled) {
                        drawOutlined(g, normalFont, menuLabels[menuIndex] + texts[12], 88, 175, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    drawOutlined(g, normalFont, menuLabels[menuIndex] + texts[13], 88, 175, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                if (menuTypes[menuIndex] == 3) { // sound
                    if (sfxEnabled) {
                        drawOutlined(g, normalFont, menuLabels[menuIndex] + texts[12], 88, 175, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    drawOutlined(g, normalFont, menuLabels[menuIndex] + texts[13], 88, 175, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                drawOutlined(g, normalFont, menuLabels[menuIndex], 88, 175, Graphics.HCENTER | Graphics.TOP);
                break;
            // High score table: six rows of rank, name and score from the store, drawn once.
            case 111: { // high scores
                g.setColor(0x00000000);
                g.fillRect(0, 0, 176, 220);
                g.setColor(9895936);
                g.fillRect(0, 14, 176, fontHeight + 6);
                drawOutlined(g, normalFont, texts[9], 88, 17, Graphics.HCENTER | Graphics.TOP);
                drawArrow(g, 83, 211, true);
                SaveStore scoresStore = new SaveStore();
                int startY = 14 + fontHeight + 6 + 13;
                for (int i9 = 0; i9 < 6; i9++) {
                    g.setColor(0x00AAAAAA);
                    g.drawString("" + (i9 + 1), 2, startY + i9 * (fontHeight + 1), 0);
                    g.drawString(scoresStore.getScore(i9), 171, startY + i9 * (fontHeight + 1), Graphics.TOP | Graphics.RIGHT);
                    g.setColor(0x00FFFFFF);
                    g.drawString(scoresStore.getName(i9), 20, startY + i9 * (fontHeight + 1), 0);
                }
                scoresStore.close();
                scoresStore = null;
                System.gc();
                repaintNeeded = false;
                break;
            }
            case 112: { // enter name
                g.setColor(255, 255, 255);
                g.setFont(normalFont);
                g.drawString(texts[25] + score, 88, 10, Graphics.HCENTER | Graphics.TOP);
                g.drawString(texts[26] + (playerX + 1), 88, 10 + 2 * fontHeight, Graphics.HCENTER | Graphics.TOP);
                g.drawString(texts[27], 88, 10 + 5 * fontHeight, Graphics.HCENTER | Graphics.TOP);

                int charWidth = normalFont.charWidth('A');
                // Six letters spaced two character widths apart and centred; the current one is
                // red, and a space there is underlined so the cursor stays visible.
                int fullWidth = charWidth * 6 * 2;
                for (int i9 = 0; i9 < 6; i9++) {
                    if (i9 == menuIndex) {
                        g.setColor(200, 0, 10);
                        if (nameBuffer.charAt(i9) == ' ') {
                            g.drawLine((176 - fullWidth) / 2 + i9 * charWidth * 2, 110 + 2 * fontHeight,
                                    (176 - fullWidth) / 2 + i9 * charWidth * 2 + charWidth, 110 + 2 * fontHeight);
                        }
                    } else {
                        g.setColor(255, 255, 255);
                    }
                    g.drawString(String.valueOf(nameBuffer.charAt(i9)), (176 - fullWidth) / 2 + i9 * charWidth * 2,
                            110 + fontHeight, Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(255, 255, 255);
                g.drawString("Ok", 173, 220 - fontHeight - 2, Graphics.TOP | Graphics.RIGHT);

                repaintNeeded = false;
                break;
            }
            case 117: // scrolling text
                // Page starts are created on first use; counter is the page shown.
                if (textScroll == null) {
                    textScroll = new int[30];
                    for (int i = 0; i < 30; i++) {
                        textScroll[i] = -1;
                    }
                }
                if (counter > 29) {
                    counter = 0;
                }
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                // drawWrapped returns the next page's index, 0 on the last page, so DOWN stops
                // there.
                maxScroll = (byte) drawWrapped(g, texts[textIndex], 5, 8, 166, 220 - fontHeight - 8, counter,
                        Graphics.HCENTER | Graphics.TOP);
                g.setColor(0x00FFFFFF);
                if (counter != 0) {
                    drawArrow(g, 83, 2, false);
                }
                if (counter < maxScroll) {
                    drawArrow(g, 83, 211, true);
                }

                g.drawString(texts[7], 173, 220 - fontHeight - 2, Graphics.TOP | Graphics.RIGHT);
                repaintNeeded = false;
                return;
            default:
                break;
        }
    }

    /**
     * Runs the selected entry by its menu type: 0 new game from level 0 and 1 continue from the
     * level in store slot 1 both fade out (107) into a level load (23); 2 and 3 toggle music and
     * sound; 4 and 5 show texts 16 and 11; 6 the score table; 7 saves the settings and stops the
     * loop; 8 resumes play; 9 ends the game by fading out with no lives left.
     */
    private void activateMenuItem() {
        System.gc();
        repaintNeeded = true;
        counter = 0;
        SaveStore scoresStore;
        switch (menuTypes[menuIndex]) {
            case 0: // new game
                LEVEL_NUMBER = 0;
                lives = 3;
                score = 0;
                powerLevel = 1;
                screenState = 107;
                returnState = 23;
                counter = 0;
                break;
            case 1: // continue saved game
                scoresStore = new SaveStore();
                LEVEL_NUMBER = scoresStore.readByte((byte) 1);
                scoresStore.close();
                scoresStore = null;
                System.gc();
                lives = 3;
                powerLevel = 1;
                screenState = 107;
                returnState = 23;
                counter = 0;
                break;
            case 2: // music on/off
                musicEnabled = !musicEnabled;
                if (musicEnabled) {
                    if (pauseMenu) {
                        playMusic((byte) 4, -1);
                        break;
                    }
                    playMusic((byte) 0, 1);
                    break;
                }
                stopMusic();
                break;
            case 3: // sound on/off
                sfxEnabled = !sfxEnabled;
                break;
            case 4:
                screenState = 117;
                returnState = 105;
                textIndex = 16;
                break;
            case 5:
                screenState = 117;
                returnState = 105;
                textIndex = 11;
                break;
            case 6: // high scores
                screenState = 111;
                break;
            case 7: // exit
                scoresStore = new SaveStore();
                scoresStore.writeFlag((byte) 2, musicEnabled);
                scoresStore.writeFlag((byte) 3, sfxEnabled);
                scoresStore.close();
                scoresStore = null;
                System.gc();
                screenState = 108;
                running = false;
                break;
            case 8: { // resume
                int length = this.enemyX.length;
                for (int i = 0; i < length; i++) {
                    // Adds the paused time to every enemy timer, so waits measured from them
                    // resume where they stopped.
                    enemyTimer[i] += System.currentTimeMillis() - screenTimer;
                }
                clearMenuData();
                statusDirty = true;
                screenState = 1;
                break;
            }
            case 9: // end game
                clearMenuData();
                lives = 0;
                counter = 0;
                screenState = 107;
                break;
            default:
                break;
        }
    }

    /**
     * Switches to a menu screen and builds its entries. The title menu has 8 entries, or 7 without
     * continue when store slot 1 holds 99, each using the text whose index equals its type; the
     * pause menu has six fixed entries. counter holds the entry count while building and is then
     * set to 255.
     */
    private void setScreen(byte screen) {
        screenState = screen;
        logoImage = null;
        System.gc();
        if (!pauseMenu) {
            counter = 8;

            SaveStore scoresStore = new SaveStore();
            if (scoresStore.readByte((byte) 1) == 99) {
                counter = 7;
            }
            scoresStore.close();
            scoresStore = null;
            System.gc();
            menuLabels = new String[counter];
            menuTypes = new byte[counter];
            menuLabels[0] = texts[0];
            menuTypes[0] = 0;
            int idx;
            int idx2;
            if (counter == 8) {
                menuLabels[1] = texts[1];
                menuTypes[1] = 1;
                idx2 = 2;
                idx = 2;
            } else {
                idx = 1;
                idx2 = 2;
            }

            while (idx < counter) {
                menuLabels[idx] = texts[idx2];
                menuTypes[idx] = (byte) idx2;
                idx++;
                idx2++;
            }
        } else {
            menuLabels = new String[6];
            menuTypes = new byte[6];
            menuLabels[0] = texts[14];
            menuTypes[0] = 8;
            menuLabels[1] = texts[2];
            menuTypes[1] = 2;
            menuLabels[2] = texts[3];
            menuTypes[2] = 3;
            menuLabels[3] = texts[6];
            menuTypes[3] = 6;
            menuLabels[4] = texts[4];
            menuTypes[4] = 4;
            menuLabels[5] = texts[15];
            menuTypes[5] = 9;
        }

        screenTimer = System.currentTimeMillis();
        menuIndex = 0;
        counter = 255;
        repaintNeeded = true;
    }

    /**
     * Draws a 10-px-wide arrow pointing down at x, y, or up when down is false.
     */
    private void drawArrow(Graphics g, int x, int y, boolean down) {
        g.setColor(255, 255, 255);
        if (down) {
            g.drawLine(x, y, x + 5, y + 5);
            g.drawLine(x + 10, y, x + 5 + 1, y + 5 - 1);

            for (int i = 0; i < 4; i++) {
                g.drawLine(x + 2 + i, y + i, x + 10 - 2 - i, y + i);
            }
            return;
        }
        y += 5;
        g.drawLine(x, y, x + 5, y - 5);
        g.drawLine(x + 10, y, x + 5 + 1, y - 5 + 1);

        for (int i = 0; i < 4; i++) {
            g.drawLine(x + 2 + i, y - i, x + 10 - 2 - i, y - i);
        }
    }

    private void clearMenuData() {
        nameBuffer = null;
        logoImage = null;
        menuLabels = null;
        menuTypes = null;
        System.gc();
    }

    /**
     * Fills a rectangle, optionally framed in black.
     */
    public static void fillBox(Graphics g, int x, int y, int width, int height, int color, boolean frame) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        if (frame) {
            g.setColor(0x00000000);
            g.drawRect(x, y, width, height);
        }
    }

    /**
     * White text with a one-pixel black outline, drawn four times offset before the white copy.
     */
    public static void drawOutlined(Graphics g, Font f, String text, int x, int y, int anchor) {
        g.setFont(f);
        g.setColor(0, 0, 0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(255, 255, 255);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws one page of wrapped text. Returns the next page index, or 0 when the text ends on this page.
     */
    public int drawWrapped(Graphics g, String line, int x, int y, int width, int height, int page, int anchor) {
        // Text markup: #C with a digit sets grey for 2 and white otherwise, #h breaks the line
        // with a gap 4 px smaller, #n breaks with the full gap of fontHeight + 5. Otherwise a line
        // breaks at its last space once it exceeds width - 20 px. When the next line would pass
        // height, the start of the next page, negated if it begins in grey, goes to
        // textScroll[page + 1].
        int start = 0;
        int lineY = 5;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        int itemHeight = fontHeight + 5;
        boolean found = false, markerBreak = false, fullGap = true;
        // A centred anchor uses the screen centre, x 88.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x = 88;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x += width;
        }

        g.setFont(font);
        try {
            int pos = textScroll[page];
            int tone;
            if (pos == -1) {
                pos = 0;
                tone = 11184810;
            } else if (pos < 0) {
                pos = -pos;
                tone = 11184810;
            } else {
                tone = 16777215;
            }
            g.setColor(tone);
            int lastBreak = pos;
            start = pos;
            for (; pos < line.length(); pos++) {
                char ch = line.charAt(pos);
                if (ch == '#') {
                    pos++;
                    switch (line.charAt(pos)) {
                        case 'C': // color change
                            pos++;
                            if (line.charAt(pos) == '2') {
                                tone = 11184810;
                            } else {
                                tone = 16777215;
                            }
                            g.setColor(tone);
                            pos++;
                            start += 3;
                            break;
                        case 'h':
                            lastBreak = pos - 1;
                            markerBreak = true;
                            found = true;
                            fullGap = false;
                            break;
                        case 'n':
                            lastBreak = pos - 1;
                            markerBreak = true;
                            found = true;
                            fullGap = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    if (ch == ' ') {
                        lastBreak = pos;
                    }
                    if (font.substringWidth(line, start, pos - start) > width - 20) {
                        fullGap = false;
                        found = true;
                    }
                }
                if (found) {
                    int thisLineY = lineY;
                    if (fullGap) {
                        lineY += itemHeight;
                    } else {
                        lineY += itemHeight - 4;
                    }
                    // Page full: e.g. page 0 stops here and textScroll[1] gets the offset of the
                    // first undrawn line.
                    if (thisLineY + itemHeight - 5 >= height) {
                        // page full: remember where the next page starts (negative = gray text)
                        if (tone == 11184810) {
                            start = -start;
                        }
                        textScroll[page + 1] = start;
                        return page + 1;
                    }
                    g.drawString(line.substring(start, lastBreak), x, y + thisLineY, anchor);
                    start = lastBreak + 1;
                    if (markerBreak) {
                        start++;
                    }
                    lastBreak = pos + 1;
                    markerBreak = false;
                    found = false;
                }
            }
        } catch (Exception exp) {}
        // The remaining text is the last line of the last page.
        if (start != line.length()) {
            g.drawString(line.substring(start, line.length()), x, y + lineY, anchor);
        }
        return 0;
    }

    /**
     * Converts to 20.12 fixed point: whole is the whole part and tenThousandths a fraction in
     * ten-thousandths, scaled by about 4095/10000 and then multiplied by factor. For example
     * toFixed(1, 0, 7200) = 7200 * 4095 / 10000 = 2948, about 0.72 of a unit.
     */
    public static int toFixed(int factor, int whole, int tenThousandths) {
        return ((whole << 12) + tenThousandths * 4095 / 10000) * factor;
    }

    /**
     * Arithmetic shift, so it floors: 20636 gives 5 and -100 gives -1.
     */
    public static int fixedToInt(long fixed) {
        return (int) (fixed >> 12);
    }

    /**
     * Product of two 20.12 values; a * b has to fit in an int, e.g. 16384 * 4090 = 67010560.
     */
    public static int fixedMul(int a, int b) {
        return a * b >> 12;
    }

    /**
     * Sine over 128 steps per turn, step 0 to 127, from the quarter table: 32 to 63 mirror it and
     * 64 to 127 negate. E.g. step 40 gives SINE_TABLE[23] = 3702 and step 100 gives
     * -SINE_TABLE[27] = -3972.
     */
    public static final int sine(int step) {
        if (step < 32) {
            return SINE_TABLE[step];
        }
        if (step < 64) {
            return SINE_TABLE[63 - step];
        }
        if (step < 96) {
            return -SINE_TABLE[step - 64];
        }
        return -SINE_TABLE[127 - step];
    }
}
