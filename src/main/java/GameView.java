/*
 * Runs the per-frame logic and drawing of a scrolling fighting screen, in story mode over the
 * levels in levelLayout and in battle mode against a single opponent. Before the first frame,
 * loadImageGroup must unpack the packed files (indices 0 to 11 read bytes, 12 to 23 build images
 * and sounds from them), initLevelData must fill the tables, and in story mode startGame must
 * create the player. updateFrame runs input, AI, movement, combat, deaths, timers and level
 * progress in a fixed order and ends with drawOrder sorted by depth, which paintGame and
 * drawBattleHud walk. Actors, hazards and projectiles are plain int or short arrays read by fixed
 * column numbers, and fields such as cooldown, frameCounter and waitStartTick mean different
 * things in the two modes. Several draw methods also advance timers or move actors, so painting
 * changes state.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one game screen: the side-scrolling story levels, and a one-on-one battle mode when
 * fightMode is true, where the single opponent is always actors[0]. Each frame, updateFrame
 * advances the state and paintGame draws it. Drawing goes through the plain Graphics and through
 * the Nokia DirectGraphics wrapped around it, which can flip sprites.
 */
public class GameView {
    Graphics graphics;
    DirectGraphics directGraphics;
    /**
     * The player actor. startGame creates it for story mode and initBattle replaces it at the
     * start of every battle, so any reference kept to the old object goes stale.
     */
    Actor player;
    public int[] scores;
    public int[] keyTimers;
    /**
     * Key code read once per frame by handlePlayerInput: 6 right, 4 left, 2 up, 8 down, 5 attack,
     * 3 and 1 the two kicks, 7 magic, 9 grab or dismount, -1 no key. The value -9999 matches no
     * case, so writing it drops whatever command was pending.
     */
    public int keyCommand;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * updateFrame, paintGame, initLevelData, applyStats, addHazard and updateHazards all branch on
     * this flag, so after setFightMode the tables from initLevelData must be rebuilt as well.
     */
    public boolean fightMode = true;
    public boolean active = true;
    /**
     * Set when the last life is lost, after lives has already been put back to 3.
     */
    public boolean levelClear = false;
    /**
     * Set by checkLevelProgress when currentLevel runs past the last levelLayout row, at the same
     * moment currentLevel goes back to 0.
     */
    public boolean gameOver = false;
    /**
     * Raised while enterLevel rebuilds a level and after a direct level change in
     * checkLevelProgress; within this class only the end of enterLevel clears it.
     */
    public boolean needsReset = false;
    /**
     * Raised instead of changing level when checkLevelProgress leaves the change to its caller;
     * resetForLevel clears it.
     */
    public boolean pendingLevelChange = false;
    /**
     * While true, paintGame draws the four-sector transition and advances frameCounter, clearing
     * this flag once frameCounter reaches 20.
     */
    public boolean showFlash = false;
    /**
     * World x of the screen's left edge. Every world-space draw subtracts it; on level 10 it
     * scrolls by itself and wraps back to 0.
     */
    public int cameraX = 0;
    public int frameIndex = 0;
    /**
     * Indexed by an actor's facing value stats[4]. Column 0 is the DirectGraphics transform (none
     * or horizontal flip), column 1 the anchor, column 2 the sign that mirrors horizontal offsets.
     * compareActors reaches toward smaller x when facing is 1, and facing 1 has sign +1 and facing
     * 0 sign -1, so a sprite offset of 32 draws at x + 32 for facing 1 and x - 32 for facing 0.
     */
    public final short[][] facingTable = {{0, Graphics.BOTTOM | Graphics.LEFT, -1},
            {DirectGraphics.FLIP_HORIZONTAL, Graphics.BOTTOM | Graphics.RIGHT, 1}};
    /**
     * Parallel to imageFrameCounts: file i holds the images whose byte lengths row i lists, stored
     * back to back. Rows 0 to 7 become spriteImages (one row per actor type), 8 the backgrounds, 9
     * the heads, 10 the magic effects and 11 the tools.
     */
    public String[] imageFileNames = {"npc0.png", "npc1.png", "npc2.png", "npc3.png", "npc4.png", "npc5.png",
            "npc6.png", "npc7.png", "background.png", "head.png", "magic.png", "tools.png"};
    /**
     * Each entry is the byte length of one image. loadBytes reads the row's total and createImages
     * cuts the bytes at these boundaries, so a wrong length shifts every later image in the same
     * file.
     */
    public int[][] imageFrameCounts = {
            {662, 741, 758, 823, 686, 811, 663, 767, 631, 444, 417, 826, 1010, 763, 736, 715, 738, 765},
            {1145, 1229, 1260, 1227, 1239, 1223, 1247},
            {1074, 1121, 1237, 1167, 1173, 1157, 1176},
            {395, 514, 509, 486, 499, 499},
            {519, 747, 706, 747, 668, 645, 614, 651, 1404},
            {519, 579, 582, 553, 510},
            {559, 560, 596, 583, 575, 588, 276},
            {416, 405, 395},
            {1846, 2193, 3731, 2171, 746, 489, 947, 1576, 2565, 563, 990, 237, 238},
            {453, 411, 372, 338, 370, 322, 338},
            {245, 258, 262, 283, 304, 268, 235, 237, 238, 165, 185, 193, 1910, 1931, 974, 1496, 2123},
            {167, 167, 175, 170, 173, 172, 172, 167, 167, 170, 322, 211, 292, 264, 192, 239, 750, 430, 327, 283,
                    2349}};
    /**
     * Sized from the rows above only so these arrays exist before loading; loadImageGroup replaces
     * each one with the array createImages returns.
     */
    private Image[] backgroundImages = new Image[imageFrameCounts[8].length];
    private Image[] headImages = new Image[imageFrameCounts[9].length];
    private Image[] magicImages = new Image[imageFrameCounts[10].length];
    private Image[] toolImages = new Image[imageFrameCounts[11].length];
    /**
     * Raw bytes of each packed file, filled by loadImageGroup indices 0 to 11; the building
     * indices 12 to 23 read from here, so they have to run afterwards.
     */
    public byte[][] imageBytes = new byte[imageFrameCounts.length][];
    private final byte keyRightCode = 10;
    private final byte keyLeftCode = 11;
    private final byte keyUpCode = 12;
    private final byte keyDownCode = 13;
    private final byte keyAttackCode = 14;
    private final byte keyRightKickCode = 15;
    private final byte keyLeftKickCode = 16;
    private final byte keyMagicCode = 17;
    private final byte keyGrabCode = 18;
    private final byte keySkipCode = 19;
    private final byte keyPauseCode = 20;
    public int mode;
    public int viewHeight;
    /**
     * Tutorial lines in the order helpIndex walks them during gameState 4; the trailing empty
     * string is what shows once all eight steps are done.
     */
    private String[] keyHelpTexts = {"6/Right key: Right", "4/Left key: Left", "2/Up key: Up", "8/Down key: Down",
            "5: Attack", "3: Right Kick", "1: Left Kick", "7: Use Magic", ""};
    /**
     * Tutorial step from 0 to 8; checkLevelProgress advances it when the key named in the current
     * line is pressed.
     */
    public byte helpIndex;
    /**
     * Set to 5 each time a tutorial step is completed; while it is 0 or more paintGame keeps
     * showing the completed step's text and counts it down.
     */
    private byte helpTimer = 0;
    public final int maskRight = 1;
    public final int maskLeft = 2;
    public final int maskUp = 4;
    public final int maskDown = 8;
    public final int maskAttack = 16;
    public final int maskRightKick = 32;
    public final int maskLeftKick = 64;
    /**
     * One row per level. Columns read here: 0 group and 1 sub-index (a change makes enterLevel
     * reload), 3 level width, 4 entry direction (1 starts at the left, -1 at the right), 5 and 6
     * the top and floor background indices, 8 the gameState code with its threshold, 9 the x of a
     * boundary post when positive.
     */
    public short[][] levelLayout;
    /**
     * levelGroup and levelSubIndex hold columns 0 and 1 of the row last loaded, which is how
     * enterLevel notices that currentLevel has changed.
     */
    int levelGroup = 0;
    int currentLevel = 0;
    int levelSubIndex = 0;
    public short[][] layoutExtras;
    /**
     * Frames a magic use lasts; timer counts down from this value while paused is true.
     */
    private final int magicTimerMax = 30;
    private int timer = magicTimerMax;
    /**
     * True while a magic use runs: updateEnemyAi takes canAct from everyone, updateTimers drains
     * enemy health, and drawActor shows the player with sprite 6.
     */
    private boolean paused = false;
    boolean soundEnabled = true;
    /**
     * Rows ordered by level: column 0 the level, 2 the trigger x, 3 the first actor slot and 4 how
     * many slots the row turns on. updateWorld skips its wave check on levels 41 and 10, which
     * schedule their own waves.
     */
    private short[][] waveTable;
    /**
     * Current row in waveTable. findLevelIndex sets it to the level's first row, and updateWorld
     * and spawnActors each advance it by one per wave.
     */
    public int pathIndex = 0;
    /**
     * Indexed by the ids in levelEnemyIds: column 0 is the actor type and column 1 the x offset
     * from the wave's x (127 or -127). A positive offset places the actor to the right and starts
     * it with facing 1.
     */
    private byte[][] spawnTable;
    /**
     * One row per level; entry a is the spawnTable id for actor slot a, so the row length decides
     * how many actors loadLevel creates.
     */
    private byte[][] levelEnemyIds;
    /**
     * Per actor type, one list of sprite indices per action; applyStats gives the type's list to
     * actor.anim.
     */
    byte[][][] animSequences;
    /**
     * Row type - 1 lists ten follow-up AI states; runEnemyState state 0 rolls 0 to 9 and takes
     * that entry, so the last row, for type 7, only ever yields states 4 and 5.
     */
    byte[][] attackPatterns;
    /**
     * Starting stats per type, copied into actor.stats by applyStats. Columns: 0 x, 1 depth y on
     * the floor band, 2 drawing y, 3 type, 4 facing, 5 health, 6 maximum health, 9 the distance
     * within which compareActors returns 0, 10 attack reach, 11 stopping distance for faceTowards,
     * 12 half width, 13 magic stock for the player or rider type for a mount.
     */
    public short[][] actorStats;
    public Random random = new Random();
    /**
     * Enemy and mount actors. loadLevel rebuilds the array for each level, leaveLevel sets it to
     * null, and battle mode keeps exactly one slot.
     */
    public Actor[] actors;
    /**
     * Lives including the current one; drawHud shows lives - 1 icons, and updateDeaths adds one
     * when the kill reward total reaches a multiple of 21 while below 7.
     */
    public int lives = 3;
    /**
     * -1 when no respawn runs; updateDeaths sets 8 when a life is lost and updateTimers counts it
     * down, blinking the player, finishing at 0.
     */
    byte respawnTimer = -1;
    /**
     * Twenty slots, each {x, y, depth, kind, facing, speed, owner, frames left}; kind 0 marks a
     * free slot. addHazard replaces a free row with an eight-value one, and clearHazards or
     * leaveLevel can set the whole array to null, which every reader checks first.
     */
    public int[][] hazards = new int[20][11];
    /**
     * Rows of {index, depth, kind}, where kind -2 is a projectile, -1 a hazard, 0 the player and 1
     * an enemy; rebuilt every frame by buildDrawOrder.
     */
    int[][] drawOrder = null;
    /**
     * At the end of a magic use a stock of this much or more drops to 3 (see updateTimers).
     */
    public final byte magicThreshold = 4;
    /**
     * Cap on the magic stock stats[13]; also given outright on level 1 and while flashing is true.
     */
    public final byte maxMagic = 8;
    /**
     * Forces the next enterLevel (story mode) or startRound (battle mode) to rebuild from scratch;
     * each clears it.
     */
    public boolean needsInit = true;
    /**
     * Frames spent in a gameState 3 level; that level can only be left once this exceeds column 8.
     */
    public int stageTicks = 0;
    public int wavesPassed = 0;
    /**
     * Last decimal digit of levelLayout column 8, set in enterLevel: 0 exits at the right end, 1
     * at the left, 2 runs charging waves, 3 waits or forks, 4 is the tutorial.
     */
    public byte gameState = 0;
    /**
     * Twenty pickup slots {x, y, drawing y, active flag, kind}; kind 17 adds one magic and kind 18
     * adds 50 health. loadLevel allocates the array and clearHazards sets it to null.
     */
    public int[][] projectiles;
    /**
     * Actor slot whose health panel drawTargetHealth shows, or -1 for none.
     */
    public int targetIndex = -1;
    public final byte bonusRange = 8;
    /**
     * Mount carried into the next level. leaveLevel stores mount type times (wait + 1), so a type
     * 5 mount gives 5, a plain type 6 gives 6 and a throwing type 6 with wait 1 gives 12;
     * loadLevel rebuilds the mount from that value. enterLevel drops it when the level group
     * changes, and level 10 always uses 6.
     */
    public byte pendingSpawn = -1;
    /**
     * Battle mode's shuffled opponent types 1 to 6, indexed by cooldown.
     */
    private byte[] spawnOrder = null;
    /**
     * In story mode, frames during which grabbing and level-10 rams are blocked. In battle mode,
     * the spawnOrder slot of the current opponent, with -1 forcing startRound to begin a new
     * round.
     */
    private int cooldown = -1;
    public byte selectedHero = 0;
    /**
     * In battle mode the count of opponents beaten, which selects the next one from spawnOrder;
     * paintGame also advances it while showFlash is set.
     */
    public int frameCounter = 0;
    private byte[] battleBackgrounds = {0, 5, 2, 4, 3, 4, 2, 6, 1, 5};
    /**
     * Tick of the last grabMount, which releaseGrab waits on. In battle mode it also counts
     * reshuffles and the frames the "Failures" message has shown.
     */
    private int waitStartTick = 0;
    /**
     * Rounds started in the current battle; on a loss updateLives records roundsPlayed - 1 as the
     * win count.
     */
    private int roundsPlayed = 0;
    /**
     * Damage per actor type: what an enemy of that type deals to the player (plus currentLevel /
     * 5) and, in battle mode, what a player of a non-zero type deals.
     */
    private byte[] damageTable = {10, 6, 5, 7, 15, 13, 11, 0};
    /**
     * Twelve screen positions for magic effects 1 to 4, built on the first drawn frame of a magic
     * use and cleared when it ends.
     */
    int[][] snowflakes;
    /**
     * Magic image for each step of an eight-step flake cycle drawn by drawSpecialEffect.
     */
    byte[] flickerFrames = {0, 0, 0, 0, 0, 1, 2, 3};
    /**
     * How many ring images effect 6 has revealed, -1 when no ring is running.
     */
    byte ringIndex = -1;
    /**
     * Set from the magic level by drawSpecialEffect; blastEnemies deals blastPower - 30, or 1 when
     * that is not positive.
     */
    public byte blastPower = 0;
    /**
     * Per-level counter: waves left on levels 4 and 41, the time limit in seconds on level 5
     * (9999999 until its wave triggers), and the number of camera wraps on level 10.
     */
    public int countdown = 0;
    public long startTime = 0L;
    public int tick = 0;
    public boolean flashing = false;
    /**
     * How much damage the player may still take while mounted before being thrown off; reset to
     * 30, and to 100 when level 10's last pair appears.
     */
    public byte lifeTimer = 30;
    /**
     * Player or mount x at the moment the last kick command was given.
     */
    public short lastX = -1;
    public long elapsedSeconds = 0L;
    public final byte lastKeyIndex = 118;
    /**
     * One image array per actor type, in the order of that type's sprite indices; filled by
     * loadImageGroup 12 to 19.
     */
    private Image[][] spriteImages = new Image[8][];
    /**
     * Horizontal anchor offset per type and sprite index, multiplied by facingTable's sign so the
     * body lines up with stats[0] whichever way it faces. Entry [6][6] also sets where a type 6
     * throw starts.
     */
    private int[][] spriteOffsets = {{32, 32, 32, 31, 27, 18, 32, 18, 30, 23, 18, 29, 18, 54, 33, 38, 38, 25},
            {20, 10, 13, 13, 12, 11, 16}, {14, 9, 12, 10, 11, 8, 11}, {18, 7, 11, 9, 14, 16},
            {22, 18, 18, 18, 12, 18, 10, 16, 28}, {36, 38, 35, 24, 36}, {25, 31, 29, 28, 28, 28, -20}, {9, 35, 29}};
    /**
     * Sprite indices that drawFighterSelect cycles through for each selectable hero.
     */
    private byte[][] animFrames = {{0, 0, 0}, {4, 4, 4}, {4, 4, 4}, {3, 3, 3}, {5, 5, 5}, {0, 0, 0}, {1, 1, 1},
            new byte[0]};
    /**
     * The five clips are loaded by loadImageGroup 21; playAttackSound stops all of them before
     * starting one.
     */
    private Sound attackSound1;
    private Sound attackSound2;
    private Sound attackSound3;
    private Sound magicSound;
    private Sound jumpSound;
    public final byte pageSize = 2;
    /**
     * Countdown at the start of a battle round; fighters may act only once it is below 0.
     */
    private int waitCounter = 3;
    /**
     * Frames the "Victories" message holds before tickRound moves on to the next opponent.
     */
    private int victoryTimer = 0;

    /**
     * directGraphics wraps the same Graphics object, so plain and flipped draws land on one
     * target; mode, viewHeight and the two int arrays are only stored here.
     */
    public GameView(int width, int height, int mode, int viewHeight, Graphics graphics, boolean active) {
        this.scores = new int[12];
        this.keyTimers = new int[12];
        this.canvasWidth = width;
        this.canvasHeight = height;
        this.mode = mode;
        this.viewHeight = viewHeight;
        this.graphics = graphics;
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    /**
     * Loading is split by index so it can be spread over several calls: 0 to 11 read file i into
     * imageBytes[i], 12 to 19 build spriteImages for type index - 12, and 20 to 23 build
     * backgrounds, heads plus the five sounds, magic and tools. Each build has to come after the
     * read of its file; other indices do nothing.
     */
    public void loadImageGroup(int index) {
        if (index < 12) {
            this.imageBytes[index] = loadBytes(this.imageFrameCounts[index], this.imageFileNames[index], 6);
        } else if (index >= 12 && index < 20) {
            this.spriteImages[index - 12] = createImages(this.imageBytes[index - 12], this.imageFrameCounts[index - 12]);
        } else if (index == 20) {
            this.backgroundImages = createImages(this.imageBytes[8], this.imageFrameCounts[8]);
        } else if (index == 21) {
            this.headImages = createImages(this.imageBytes[9], this.imageFrameCounts[9]);
            this.attackSound1 = loadSound(0);
            this.attackSound2 = loadSound(1);
            this.attackSound3 = loadSound(2);
            this.magicSound = loadSound(3);
            this.jumpSound = loadSound(4);
        } else if (index == 22) {
            this.magicImages = createImages(this.imageBytes[10], this.imageFrameCounts[10]);
        } else if (index == 23) {
            this.toolImages = createImages(this.imageBytes[11], this.imageFrameCounts[11]);
        }
    }

    /**
     * needsInit makes the next frame rebuild: enterLevel in story mode, startRound through
     * initBattle in battle mode.
     */
    public void setFightMode(boolean fightMode) {
        this.needsInit = true;
        this.fightMode = fightMode;
        this.levelClear = false;
        this.gameOver = false;
    }

    /**
     * Creates a fresh type 0 player with type 0's stats (75 health) and a death counter of 30, and
     * stops any running respawn.
     */
    public void startGame() {
        this.player = new Actor();
        this.player.setType(0);
        applyStats(0, this.player);
        this.player.lifeCount = 30;
        this.respawnTimer = -1;
    }

    public void onShow() {
    }

    /**
     * Fills all level and actor tables. canvasWidth and canvasHeight must be set first, and it
     * must run again when fightMode changes, because battle mode uses one-row tables that only fit
     * currentLevel 0.
     */
    public void initLevelData() {
        // Row order is the actor type; within a row, entry k is the sprite list for action k, so
        // type 0's action 7 runs sprites 0, 0, 0, 0, 12 and onward.
        this.animSequences = new byte[][][]{
                {{0}, {1, 2, 2, 1}, {1, 2, 2, 1}, {1, 2, 2, 1}, {1, 2, 2, 1}, {0, 7, 7, 7, 7, 11, 4},
                        {0, 5, 5, 5, 5, 11, 4}, {0, 0, 0, 0, 12, 12, 12, 12, 7, 7, 7, 11, 11, 13, 0},
                        {3, 3, 3, 3, 3, 3}, {3}, {10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 3}, {9}, {6, 6, 6, 6}, {11, 11, 11},
                        {5, 5, 5}, {0}, {17, 17, 17, 17, 17, 16, 16, 15, 15, 14, 14, 0},
                        {17, 17, 17, 17, 17, 16, 16, 15, 15, 14, 14, 0}},
                {{4}, {4, 5, 4, 6}, {4, 5, 4, 6}, {4, 5, 4, 6}, {4, 5, 4, 6}, {4, 4, 4, 2, 2, 2, 2, 4, 4, 4}, {4},
                        {4}, {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3}, {1},
                        {4}, {4}, {4}, {4}, {4}, {4}},
                {{4}, {5, 6, 5}, {5, 6, 5}, {5, 6, 5}, {5, 6, 5}, {4, 4, 4, 2, 2, 2, 2, 4, 4, 4}, {4}, {4},
                        {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3}, {1}, {4},
                        {4}, {4}, {4}, {4}, {4}},
                {{3}, {3, 5, 3, 4}, {3, 5, 3, 4}, {3, 5, 3, 4}, {3, 5, 3, 4}, {3, 3, 3, 1, 1, 1, 3}, {3}, {3},
                        {2, 2, 2, 2, 2, 2, 2, 2}, {2}, {0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2}, {3}, {3},
                        {3}, {3}, {3}, {3}, {3}},
                {{5}, {7, 6, 7}, {7, 6, 7}, {7, 6, 7}, {7, 6, 7}, {5, 5, 5, 2, 2, 2, 5, 5}, {5, 5, 8, 8, 8, 8},
                        {5}, {4, 4, 4, 4, 4, 4, 4, 4}, {4}, {0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4}, {5},
                        {5}, {5}, {5}, {1}, {5}, {5}},
                {{0}, {0, 1, 0, 2}, {0, 1, 0, 2}, {0, 1, 0, 2}, {0, 1, 0, 2}, {0, 0, 0, 3, 3, 3, 3}, {0}, {0},
                        {0, 0, 0, 0, 0, 0, 0, 0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                        {0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0}, {0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0}},
                {{1}, {1, 2, 1, 3}, {1, 2, 1, 3}, {1, 2, 1, 3}, {1, 2, 1, 3}, {1, 1, 1, 1, 0, 0, 0},
                        {1, 1, 1, 0, 0, 0}, {1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1}, {1}, {1}, {1},
                        {1}, {1}, {1}, {1}, {1, 1, 1, 1, 1, 1, 2, 1, 2, 1, 2, 1},
                        {1, 1, 1, 1, 1, 1, 2, 1, 2, 1, 2, 1}},
                {{1}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1}, {1}, {1}, {0, 0, 0, 0, 0, 0, 0, 0}, {1}, {0}, {1}, {1},
                        {1}, {1}, {1}, {1}, {1}, {1}}};
        // For example, a type 4 enemy that rolls 6 in state 0 takes entry 6 of row 3, which is 18.
        this.attackPatterns = new byte[][]{{2, 1, 2, 2, 2, 2, 4, 1, 2, 4}, {2, 1, 4, 2, 4, 1, 2, 4, 2, 2},
                {2, 1, 4, 1, 2, 2, 2, 2, 2, 4}, {2, 1, 4, 1, 2, 2, 18, 2, 4, 18}, {2, 1, 2, 2, 4, 1, 1, 2, 4, 4},
                {1, 2, 2, 2, 1, 2, 1, 2, 4, 4}, {4, 4, 5, 4, 5, 5, 4, 5, 4, 5}};
        // Middle of the floor band that runs from y 118 to the bottom; with a canvas height of 208
        // this is 118 + 45 = 163.
        short floorMiddle = (short) (118 + (this.canvasHeight - 118) / 2);
        // Row order is the type. A 999 in column 9 means compareActors returns 0 instead of -1 for
        // almost any pair out of attack reach, and type 7's 999 health with a stock of 4 in column
        // 13 lets it be hit for five drops.
        this.actorStats = new short[][]{
                {20, floorMiddle, 0, 0, 0, 75, 75, 4, 4, 128, 35, 35, 6, 8},
                {0, 0, 0, 1, 0, 30, 30, 4, 4, 999, 30, 30, 8, 0},
                {0, 0, 0, 2, 0, 45, 45, 5, 5, 999, 25, 25, 6, 0},
                {0, 0, 0, 3, 0, 50, 50, 3, 3, 999, 33, 33, 8, 0},
                {0, 0, 0, 4, 0, 220, 220, 3, 3, 999, 35, 35, 6, 0},
                {0, 0, 0, 5, 0, 20, 20, 6, 6, 999, 40, 40, 5, 0},
                {0, 0, 0, 6, 0, 30, 30, 5, 5, 999, 65, 65, 5, 0},
                {0, 0, 0, 7, 0, 999, 999, 7, 7, 0, 0, 5, 15, 4}};
        // Battle mode uses one level just wider than the screen with column 8 equal to 4, and a
        // single wave row for slot 0.
        if (this.fightMode) {
            this.levelLayout = new short[][]{{0, 0, 0, (short) (this.canvasWidth + 5), 1, 0, 0, 0, 4, -1}};
            this.waveTable = new short[][]{{0, 3, 0, 0, 1}};
            return;
        }
        // Column 3 is the width the player is clamped to; rows that use canvasWidth never scroll.
        // A direction of -1, as in row 5, makes enterLevel start the player at 180 - 20 = 160 with
        // the camera at the right end.
        this.levelLayout = new short[][]{{0, 0, 0, 256, 1, 0, 5, 64, 4, 128}, {1, 0, 0, 210, 1, 0, 5, 1, 0, 105},
                {1, 1, 210, 210, 1, 0, 5, 82, 0, -1}, {1, 2, 420, 210, 1, 0, 5, 65, 0, -1},
                {1, 3, 630, 180, 1, 0, 5, 4, 0, -1}, {2, 0, 780, 180, -1, 0, 5, 1, 1, 90},
                {2, 1, 600, 180, -1, 0, 5, 97, 1, -1}, {2, 2, 420, 210, -1, 0, 5, 2, 1, -1},
                {2, 3, 210, 210, -1, 0, 5, 98, 1, -1}, {3, 0, 0, (short) this.canvasWidth, 1, 2, 4, 64, 63, -1},
                {4, 0, 0, 300, 1, 2, 4, 99, 5, -1}, {4, 1, 220, 180, 1, 3, 4, 68, 0, 90},
                {4, 2, 400, 190, 1, 3, 4, 18, 0, -1}, {5, 0, 540, 180, -1, 2, 4, 2, 1, -1},
                {5, 1, 360, 180, -1, 2, 4, 65, 1, -90}, {5, 2, 180, 180, -1, 2, 4, 50, 1, -1},
                {6, 0, 0, 180, 1, 3, 4, 4, 0, -1}, {6, 1, 180, 180, 1, 3, 4, 4, 0, -1},
                {6, 2, 360, 180, 1, 3, 4, 68, 0, -1}, {6, 3, 540, 180, 1, 3, 4, 6, 0, -1},
                {7, 0, 720, 180, -1, 2, 4, 1, 1, 90}, {7, 1, 540, 180, -1, 2, 4, 2, 1, -1},
                {7, 2, 360, 180, -1, 2, 4, 65, 1, -1}, {7, 3, 180, 180, -1, 2, 4, 3, 1, -1},
                {8, 0, 0, (short) this.canvasWidth, 1, 2, 4, 64, 63, -1}, {9, 0, 0, 180, 1, 2, 6, 33, 0, -1},
                {9, 1, 180, 180, 1, 2, 6, 18, 0, -1}, {9, 2, 360, 180, 1, 2, 6, 68, 0, -1},
                {9, 3, 540, 180, 1, 2, 6, 33, 0, -1}, {9, 4, 720, 180, 1, 2, 6, 68, 0, -1},
                {10, 0, 0, 180, 1, 2, 6, 1, 0, -1}, {10, 1, 180, 180, 1, 2, 6, 66, 0, -1},
                {10, 2, 360, 180, 1, 2, 6, 16, 72, -1}, {10, 3, 540, 180, 1, 2, 6, 50, 0, 90},
                {10, 4, 720, 180, 1, 2, 6, 68, 0, -1}, {11, 0, 0, (short) this.canvasWidth, 1, 2, 6, 64, 63, -1},
                {12, 0, 0, 180, 1, 1, 5, 3, 0, -1}, {12, 1, 180, 180, 1, 1, 5, 4, 0, 90},
                {12, 2, 360, 180, 1, 1, 5, 68, 0, -1}, {12, 4, 540, 180, 1, 1, 5, 33, 0, -1},
                {12, 3, 720, 180, 1, 1, 5, 68, 0, -1}, {13, 0, 0, 256, -1, 1, 5, 67, 1, -1},
                {14, 0, 0, 180, 1, 1, 5, 4, 0, -1}, {14, 1, 180, 180, 1, 1, 5, 33, 0, -1},
                {14, 2, 360, 180, 1, 1, 5, 98, 0, -1}, {14, 3, 540, 180, 1, 1, 5, 68, 0, 90},
                {14, 4, 720, 180, 1, 1, 5, 8, 0, -1}};
        // The last row has x 9999 and a count of 0, so even if it were reached it turns on no
        // actors.
        this.waveTable = new short[][]{{0, 3, 500, 0, 1}, {1, 0, 98, 0, 2}, {2, 0, 102, 0, 2}, {2, 0, 146, 2, 3},
                {3, 0, 89, 0, 2}, {3, 0, 128, 2, 3}, {4, 4, 60, 0, 2}, {5, 4, 103, 0, 2}, {6, 0, 130, 0, 3},
                {6, 0, 110, 3, 1}, {7, 0, 160, 0, 3}, {7, 0, 110, 3, 1}, {8, 0, 160, 0, 1}, {8, 0, 130, 1, 2},
                {8, 0, 40, 3, 2}, {9, 2, 0, 0, 2}, {10, 0, 87, 0, 1}, {10, 0, 168, 1, 3}, {11, 0, 89, 0, 2},
                {11, 0, 90, 2, 1}, {12, 0, 68, 0, 2}, {12, 0, 97, 2, 2}, {12, 0, 124, 4, 2}, {13, 0, 136, 0, 1},
                {13, 0, 86, 1, 3}, {14, 0, 140, 0, 2}, {14, 0, 74, 2, 1}, {15, 0, 96, 0, 6}, {16, 0, 70, 0, 1},
                {16, 0, 132, 1, 2}, {17, 0, 76, 0, 2}, {17, 0, 147, 2, 2}, {18, 0, 46, 0, 2}, {18, 0, 87, 2, 1},
                {18, 0, 124, 3, 2}, {19, 0, 65, 0, 2}, {19, 0, 84, 2, 2}, {19, 0, 122, 4, 1}, {19, 0, 146, 5, 1},
                {20, 0, 138, 0, 1}, {20, 0, 75, 1, 2}, {21, 0, 152, 0, 2}, {21, 0, 96, 2, 2}, {22, 0, 138, 0, 1},
                {22, 0, 127, 1, 1}, {22, 0, 47, 2, 2}, {23, 0, 149, 0, 1}, {23, 0, 113, 1, 3}, {23, 0, 86, 4, 2},
                {24, 2, 0, 0, 3}, {25, 0, 99, 0, 2}, {25, 0, 148, 2, 2}, {26, 0, 98, 0, 1}, {26, 0, 153, 1, 3},
                {27, 0, 79, 0, 1}, {27, 0, 126, 1, 3}, {28, 0, 84, 0, 3}, {28, 0, 147, 3, 2}, {29, 0, 64, 0, 1},
                {29, 0, 97, 1, 2}, {29, 0, 135, 3, 2}, {30, 0, 87, 0, 2}, {30, 0, 144, 2, 2}, {31, 0, 73, 0, 2},
                {31, 0, 108, 2, 1}, {31, 0, 155, 3, 2}, {32, 0, 64, 0, 4}, {33, 0, 97, 0, 2}, {33, 0, 100, 2, 2},
                {33, 0, 105, 4, 2}, {34, 0, 88, 0, 2}, {34, 0, 129, 2, 1}, {34, 0, 151, 3, 2}, {35, 2, 0, 0, 5},
                {36, 0, 93, 0, 3}, {36, 0, 156, 3, 1}, {37, 0, 100, 0, 2}, {37, 0, 141, 2, 2}, {38, 0, 88, 0, 1},
                {38, 0, 143, 1, 2}, {39, 0, 89, 0, 2}, {39, 0, 121, 2, 2}, {40, 0, 67, 0, 1}, {40, 0, 97, 1, 2},
                {40, 0, 125, 3, 1}, {40, 0, 146, 4, 2}, {41, 5, 220, 0, 4}, {41, 5, 190, 4, 2},
                {41, 5, 160, 6, 2}, {41, 5, 130, 8, 2}, {41, 5, 100, 10, 3}, {41, 5, 70, 13, 3},
                {42, 0, 78, 0, 1}, {42, 0, 109, 1, 2}, {42, 0, 152, 3, 1}, {43, 0, 93, 0, 3}, {43, 0, 133, 3, 3},
                {44, 0, 68, 0, 1}, {44, 0, 111, 1, 2}, {44, 0, 148, 3, 2}, {45, 0, 87, 0, 2}, {45, 0, 109, 2, 2},
                {45, 0, 143, 4, 1}, {46, 0, 100, 0, 2}, {46, 0, 100, 2, 2}, {46, 0, 9999, 0, 0}};
        // Entry counts must match the waveTable rows for the level: loadLevel gives each row's
        // count of slots, in order, to that row.
        this.levelEnemyIds = new byte[][]{{21}, {1, 2}, {5, 6, 7, 13, 21}, {21, 26, 1, 2, 2}, {9, 10}, {1, 2},
                {1, 3, 15, 22}, {5, 6, 6, 5}, {28, 7, 15, 5, 6}, {22, 25}, {4, 16, 4, 16, 4, 16, 8, 16, 22},
                {9, 10, 22}, {7, 13, 8, 14, 8, 14}, {6, 6, 5, 5}, {25, 1, 2}, {8, 14, 8, 14, 7, 17}, {9, 9, 10},
                {9, 10, 9, 9}, {26, 9, 21, 10, 10}, {5, 9, 9, 10, 10, 5}, {2, 2, 2}, {5, 6, 5, 6}, {26, 2, 1, 21},
                {2, 6, 1, 1, 5, 2}, {24, 21, 28}, {3, 17, 1, 2}, {5, 5, 7, 13}, {25, 9, 9, 10}, {3, 15, 1, 1, 2},
                {21, 9, 10, 9, 10}, {1, 1, 2, 2}, {5, 5, 21, 5, 5}, {14, 13, 14, 13}, {3, 15, 4, 14, 3, 13},
                {9, 9, 27, 10, 10}, {25, 24, 22, 25, 22}, {2, 1, 1, 5}, {9, 10, 9, 9}, {25, 9, 10},
                {3, 17, 3, 15}, {22, 9, 10, 25, 9, 10}, {1, 2, 5, 6, 5, 26, 1, 2, 5, 27, 1, 2, 23, 5, 6, 24},
                {9, 9, 10, 9}, {1, 3, 13, 2, 4, 14}, {26, 7, 17, 5, 5}, {9, 9, 10, 9, 23}, {11, 12, 11, 12}};
        // Ids 3, 4, 7 and 8 (column 2 equal to 1, types 1 and 2) and ids 17, 18 get extra setup in
        // loadLevel: the first four become mounted riders and the last two throwing type 6 mounts.
        this.spawnTable = new byte[][]{{-1, 0, 0}, {1, 127, 0}, {1, -127, 0}, {1, 127, 1}, {1, -127, 1},
                {2, 127, 0}, {2, -127, 0}, {2, 127, 1}, {2, -127, 1}, {3, 127, 0}, {3, -127, 0}, {4, 127, 0},
                {4, -127, 0}, {5, 127, 0}, {5, -127, 0}, {6, 127, 0}, {6, -127, 0}, {6, 127, 1}, {6, -127, 1},
                {7, 127, 0}, {7, -127, 0}, {7, 127, 1}, {7, -127, 1}, {7, 127, 2}, {7, -127, 2}, {7, 127, 3},
                {7, -127, 3}, {7, 127, 4}, {7, -127, 4}};
    }

    /**
     * Draws a frame from the state the last update left. drawOrder must already have been built by
     * buildDrawOrder.
     */
    public void paintGame() {
        // Backgrounds go first so everything else overlays them; battle mode then draws its HUD
        // and fighters in drawBattleHud and stops here.
        drawBackgroundLayers();
        if (this.fightMode) {
            drawBattleHud();
            return;
        }
        this.graphics.drawImage(this.toolImages[16], 0, 0, Graphics.LEFT | Graphics.TOP);
        drawLeftBoundary();
        this.graphics.setColor(255, 0, 0);
        // drawOrder is sorted by ascending depth, so sprites lower on the screen are drawn later
        // and overlap the ones behind them.
        for (int i = 0; i < this.drawOrder.length; i++) {
            switch (this.drawOrder[i][2]) {
                case -2:
                    drawProjectile(this.drawOrder[i][0]);
                    break;
                case -1:
                    drawHazard(this.drawOrder[i][0]);
                    break;
                case 0:
                    drawActor(this.player);
                    break;
                case 1:
                    drawEnemy(this.actors[this.drawOrder[i][0]]);
                    break;
                default:
                    break;
            }
        }
        // The effect level is the current magic stock; drawSpecialEffect draws only while a magic
        // use runs.
        drawSpecialEffect(this.player.stats[13]);
        boolean showPrompt = true;
        // On the tutorial level (column 8 equal to 4) help text sits in an 18-pixel bar at the
        // bottom; the bar stops once the last step is done and helpTimer has run out.
        if (this.levelLayout[this.currentLevel][8] == 4) {
            if (this.helpIndex != 8 || this.helpTimer >= 0) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, this.canvasHeight - 18, this.canvasWidth, 18);
            }
            this.graphics.setColor(255, 255, 0);
            // A negative helpTimer shows the current step; otherwise the step just completed stays
            // up, and the decrement below means it stays for six paints after helpTimer is set to
            // 5.
            if (this.helpTimer < 0) {
                this.graphics.drawString(this.keyHelpTexts[this.helpIndex], this.canvasWidth >> 1,
                        this.canvasHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                this.graphics.drawString(this.keyHelpTexts[max(0, this.helpIndex - 1)], this.canvasWidth >> 1,
                        this.canvasHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                this.helpTimer--;
            }
            // The exit arrow stays hidden until the tutorial is finished.
            if (this.helpIndex < 8) {
                showPrompt = false;
            }
        }
        // Outside level 0 the arrow shows only when every actor below type 5 has lifeCount 0 or
        // less; mounts do not count.
        if (this.currentLevel != 0) {
            showPrompt = allDefeated(this.actors.length);
        }
        // During charging waves the arrow waits until wavesPassed * 10 exceeds column 8.
        if (this.gameState == 2 && this.wavesPassed * 10 <= this.levelLayout[this.currentLevel][8]) {
            showPrompt = false;
        }
        // On level 10 the arrow comes back as soon as actor 6 has finished dying, whatever else is
        // alive.
        if (this.currentLevel == 10 && this.actors[6].lifeCount <= 0) {
            showPrompt = true;
        }
        // The arrow blinks: it is drawn on ticks where tick % 6 is 3, 4 or 5, half of every six
        // frames.
        if (this.tick % 6 > 2 && showPrompt) {
            if (this.currentLevel != 9 && this.currentLevel != 35) {
                // The arrow points the way out: flipped at the left edge for levels entered from
                // the right, plain at the right edge otherwise.
                if (this.levelLayout[this.currentLevel][4] == -1) {
                    this.directGraphics.drawImage(this.toolImages[15], 0, 60, Graphics.TOP | Graphics.LEFT,
                            DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    this.graphics.drawImage(this.toolImages[15], this.canvasWidth, 60, Graphics.TOP | Graphics.RIGHT);
                }
            } else {
                // Levels 9 and 35 are forks: both arrows are drawn with labels, and
                // checkLevelProgress state 3 sends each exit to a different level.
                this.directGraphics.drawImage(this.toolImages[15], 0, 60, Graphics.TOP | Graphics.LEFT,
                        DirectGraphics.FLIP_HORIZONTAL);
                this.graphics.setColor(16776960);
                this.graphics.drawString("B", 4, 60, Graphics.BOTTOM | Graphics.LEFT);
                this.graphics.drawImage(this.toolImages[15], this.canvasWidth, 60, Graphics.TOP | Graphics.RIGHT);
                this.graphics.drawString("A", this.canvasWidth - 4, 60, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        if (this.targetIndex >= 0) {
            drawTargetHealth();
        }
        // gameState 4 is the tutorial; the "0" key it mentions maps to no case in
        // handlePlayerInput.
        if (this.gameState == 4) {
            this.graphics.setColor(0, 0, 255);
            this.graphics.drawString("Press 0 to Skip", 90, 27, Graphics.TOP | Graphics.LEFT);
        }
        if (this.showFlash) {
            this.graphics.setColor(0);
            // The sector centers move 5 px per frame: on frame 10 the top pair sits at y
            // canvasWidth - 50 and the bottom pair at y 50.
            GameCanvas.fillSector(this.graphics, 0, this.canvasWidth - this.frameCounter * 5, 256, 45, 90);
            GameCanvas.fillSector(this.graphics, this.canvasWidth, this.canvasWidth - this.frameCounter * 5, 256, 45, 90);
            GameCanvas.fillSector(this.graphics, 0, 0 + this.frameCounter * 5, 256, 225, 90);
            GameCanvas.fillSector(this.graphics, this.canvasWidth, 0 + this.frameCounter * 5, 256, 225, 90);
            // frameCounter is advanced here, by painting, and is shared with battle mode's
            // opponent count.
            this.frameCounter++;
            if (this.frameCounter == 20) {
                this.showFlash = false;
            }
        }
        // Level 5's time limit is shown only after its wave has replaced the 9999999 sentinel with
        // 99 seconds.
        if (this.currentLevel == 5 && this.countdown != 9999999) {
            this.elapsedSeconds = (System.currentTimeMillis() - this.startTime) / 1000L;
            // For example, countdown 99 with 30 seconds elapsed leaves 69; 7 seconds left prints
            // "07", and values outside 1 to 99 print nothing.
            int secondsLeft = (int) (this.countdown - this.elapsedSeconds);
            if (secondsLeft > 0 && secondsLeft < 100) {
                this.graphics.setColor(16431872);
                if (secondsLeft >= 10) {
                    this.graphics.drawString("" + secondsLeft, 165, 25, Graphics.RIGHT | Graphics.TOP);
                } else {
                    this.graphics.drawString("0" + secondsLeft, 165, 25, Graphics.RIGHT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Shows the panel of the enemy last hit: head, a marker when its health is gone, and a
     * 50-pixel health bar.
     */
    public void drawTargetHealth() {
        if (this.targetIndex == -1) {
            return;
        }
        if (this.actors[this.targetIndex].lifeCount > 0 && this.actors[this.targetIndex].alive) {
            int head = this.actors[this.targetIndex].stats[3];
            // Only types 0 to 5 get a panel; heads are indexed by type.
            if (head > 5) {
                return;
            }
            this.graphics.drawImage(this.toolImages[17], 0, this.canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.drawImage(this.headImages[head], 12, this.canvasHeight - 12,
                    Graphics.VCENTER | Graphics.HCENTER);
            if (this.actors[this.targetIndex].stats[5] <= 0) {
                this.graphics.drawImage(this.toolImages[10], 2, this.canvasHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
            }
            // Bar width is health * 50 / maximum, e.g. 15 of 45 gives 16 pixels; the rest of the
            // 50 is painted over.
            int healthWidth = this.actors[this.targetIndex].stats[5] * 50 / this.actors[this.targetIndex].stats[6];
            if (healthWidth < 0) {
                healthWidth = 0;
            }
            this.graphics.setColor(16711680);
            this.graphics.fillRect(25, this.canvasHeight - 8, 50, 4);
            this.graphics.setColor(0);
            this.graphics.fillRect(25 + healthWidth, this.canvasHeight - 8, 50 - healthWidth, 4);
        }
    }

    public void drawBackgroundLayers() {
        // The top layer starts at y 0 and the floor layer at y 118, where the floor band begins.
        drawTiledRow(this.levelLayout[this.currentLevel][5], 0, Graphics.LEFT | Graphics.TOP);
        drawTiledRow(this.levelLayout[this.currentLevel][6], 118, Graphics.LEFT | Graphics.TOP);
        // Further overlays depend on the chosen backgrounds: top 0 adds row 7 ending at y 98, top
        // 2 adds row 8 except on level 10, top 3 adds animated frames, and floor 5 adds row 9.
        if (this.levelLayout[this.currentLevel][5] == 0) {
            drawTiledRow(7, 98, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (this.levelLayout[this.currentLevel][5] == 2 && this.currentLevel != 10) {
            drawTiledRow(8, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (this.levelLayout[this.currentLevel][5] == 3) {
            // Frames 10 to 12 cycle with tick and sit 88 px apart at fixed screen positions;
            // cameraX only decides which of them are drawn.
            int tileWidth = this.backgroundImages[3].getWidth();
            int tileCount = this.levelLayout[this.currentLevel][3] / tileWidth + 1;
            for (int t = 0; t < tileCount; t++) {
                int tileX = t * tileWidth - this.cameraX;
                if (tileX < this.canvasWidth && tileX + tileWidth > 0) {
                    this.graphics.drawImage(this.backgroundImages[10 + (this.tick + t) % 3], 40 + 88 * t, 76,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
        if (this.levelLayout[this.currentLevel][6] == 5) {
            drawTiledRow(9, 118, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Repeats one background image across the whole level width, drawn relative to the camera.
     */
    private void drawTiledRow(int imageIndex, int y, int anchor) {
        int tileWidth = this.backgroundImages[imageIndex].getWidth();
        // One tile more than the width needs, so the last partial stretch is covered; width 256
        // with 100-pixel tiles gives 3 tiles at 0, 100 and 200.
        int tileCount = this.levelLayout[this.currentLevel][3] / tileWidth + 1;
        for (int t = 0; t < tileCount; t++) {
            int tileX = t * tileWidth - this.cameraX;
            // Tiles that do not overlap 0 to canvasWidth are skipped.
            if (tileX < this.canvasWidth && tileX + tileWidth > 0) {
                this.graphics.drawImage(this.backgroundImages[imageIndex], tileX, y, anchor);
            }
        }
    }

    /**
     * Draws the boundary post at the x in column 9 as a column of tiles over the floor band.
     */
    public void drawLeftBoundary() {
        if (this.levelLayout[this.currentLevel][9] > 0) {
            // One tile per 10 pixels of floor, plus one; a canvas height of 208 gives 10 tiles.
            int rows = (this.canvasHeight - 118) / 10 + 1;
            for (int r = 0; r < rows; r++) {
                this.graphics.drawImage(this.toolImages[11], this.levelLayout[this.currentLevel][9] - this.cameraX,
                        118 + r * 10, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The order of the steps matters. enterLevel can rebuild the actors array, so it has to run
     * before anything touches actors. buildDrawOrder rebuilds drawOrder, which paintGame walks.
     * updateDeaths comes after resolveCombat, so that damage dealt this frame starts the death
     * sequence in the same frame.
     */
    public void updateFrame() {
        this.tick++;
        // Battle mode uses startRound in place of enterLevel and updateLives and tickRound in
        // place of the death, timer and progress steps; beforeUpdate and afterUpdate do not run.
        if (this.fightMode) {
            startRound();
            updateEnemyAi();
            handlePlayerInput();
            updateEnemies();
            updateWorld();
            buildDrawOrder();
            resolveCombat();
            updateLives();
            tickRound();
            return;
        }
        enterLevel();
        beforeUpdate();
        updateEnemyAi();
        handlePlayerInput();
        updateEnemies();
        updateWorld();
        buildDrawOrder();
        afterUpdate();
        resolveCombat();
        updateDeaths();
        updateTimers();
        checkLevelProgress();
    }

    public void enterLevel() {
        int prevGroup = this.levelGroup;
        // No two levelLayout rows share both column 0 and column 1, so any change of currentLevel
        // also triggers this reload.
        if (this.needsInit || this.levelSubIndex != this.levelLayout[this.currentLevel][1]
                || this.levelGroup != this.levelLayout[this.currentLevel][0]) {
            this.paused = false;
            this.needsReset = true;
            // Clearing the input makes a key held during the change do nothing until a new one
            // arrives.
            this.keyCommand = -9999;
            this.player.attackPhase = 0;
            this.player.action = 0;
            // Level 1 starts with full magic (8) and level 0 with 7.
            if (this.currentLevel == 1) {
                this.player.stats[13] = this.maxMagic;
            }
            if (this.currentLevel == 0) {
                this.player.stats[13] = 7;
            }
            this.stageTicks = 0;
            this.wavesPassed = 0;
            this.levelSubIndex = this.levelLayout[this.currentLevel][1];
            this.levelGroup = this.levelLayout[this.currentLevel][0];
            // A carried mount survives only between levels of the same group.
            if (this.levelGroup != prevGroup) {
                this.pendingSpawn = -1;
            }
            // First waveTable row for this level, or -1 if it has none.
            this.pathIndex = findLevelIndex(this.currentLevel);
            // gameState is the last decimal digit of column 8. The tens part is a threshold that
            // the same column supplies. For example, 72 gives gameState 2, and the level then
            // needs wavesPassed * 10 > 72, that is 8 passed waves, before it can be left. 63
            // gives state 3, which waits for stageTicks > 63.
            this.gameState = (byte) (this.levelLayout[this.currentLevel][8]
                    - this.levelLayout[this.currentLevel][8] / 10 * 10);
            // Entering from the right puts the player 20 px from the right end, facing 1, with the
            // camera at that end; width 180 on a 176-pixel canvas gives x 160 and cameraX 4.
            if (this.levelLayout[this.currentLevel][4] == -1) {
                this.player.stats[0] = this.levelLayout[this.currentLevel][3] - 20;
                this.player.stats[4] = 1;
                this.cameraX = this.levelLayout[this.currentLevel][3] - this.canvasWidth;
            } else {
                this.player.stats[0] = 20;
                this.player.stats[4] = 0;
                this.cameraX = 0;
            }
            // Every entry starts at depth 150.
            this.player.stats[1] = 150;
            // The fork levels start the player in the middle of the screen so both exits are
            // equally far.
            if (this.currentLevel == 9 || this.currentLevel == 35) {
                this.player.stats[0] = this.canvasWidth / 2 - 10;
                this.cameraX = 0;
            }
            // loadLevel reads pathIndex, pendingSpawn and the player's position for a carried
            // mount, so it must follow the steps above.
            loadLevel();
            loadLevelHelp();
            this.needsReset = false;
            // countdown means something different per level: 3 extra waves on level 4, a sentinel
            // until the time limit starts on level 5, 6 waves on level 41, and a wrap counter from
            // 0 on level 10.
            if (this.currentLevel == 4) {
                this.countdown = 3;
            }
            if (this.currentLevel == 5) {
                this.countdown = 9999999;
            }
            if (this.currentLevel == 41) {
                this.countdown = 6;
            }
            if (this.currentLevel == 10) {
                this.countdown = 0;
            }
        }
        if (prevGroup != this.levelGroup || this.needsInit) {
            this.needsInit = false;
        }
    }

    public void beforeUpdate() {
    }

    public void updateEnemyAi() {
        // Magic freezes the player too, so input is ignored while it runs.
        this.player.canAct = !this.paused;
        for (int i = 0; i < this.actors.length; i++) {
            if (!this.fightMode) {
                // In story mode each actor ends with canAct equal to !paused, then loses it during
                // a respawn or while its moveCommand is 9.
                this.actors[i].canAct = (this.actors[i].stats[3] == 5 || this.actors[i].stats[3] == 6)
                        && !this.actors[i].grabbed;
                this.actors[i].canAct = !this.paused;
                if (this.respawnTimer > 0) {
                    this.actors[i].canAct = false;
                }
                if (this.actors[i].moveCommand == 9) {
                    this.actors[i].canAct = false;
                }
                if (this.showFlash) {
                }
            } else {
                // In battle mode both fighters stay frozen until waitCounter drops below 0, and
                // the player also while "Victories" shows, after the final loss (lives 1) or while
                // dead.
                this.player.canAct = this.actors[0].canAct = this.waitCounter < 0;
                if (this.victoryTimer > 0 || this.lives == 1 || !this.player.alive) {
                    this.player.canAct = false;
                }
            }
        }
    }

    public void handlePlayerInput() {
        // A frozen player gets moveCommand 0, so updateWorld still applies a standing move.
        if (!this.player.canAct) {
            this.player.moveCommand = 0;
            return;
        }
        Actor actor = this.player;
        if (this.paused) {
            return;
        }
        // While riding, the keys drive the mount instead of the player.
        if (this.player.mounted) {
            actor = this.actors[this.player.partnerIndex];
        }
        // An actor whose action is 10 ignores every key.
        if (actor.action == 10) {
            return;
        }
        switch (this.keyCommand) {
            // No key: standing still, except on level 10 where the mount keeps moving right at
            // stats[7] 5.
            case -1:
                actor.moveCommand = this.currentLevel != 10 ? (byte) 0 : (byte) 2;
                if (this.currentLevel == 10) {
                    actor.stats[7] = 5;
                }
                break;
            case 1:
                // Kicks are ignored for types 1 to 4; type 0 and mount types 5 and up can kick.
                if (actor.stats[3] > 0 && actor.stats[3] < 5) {
                    return;
                }
                if (this.currentLevel == 10) {
                    actor.moveCommand = 2;
                    break;
                }
                // Kick commands are 17 and 18; on level 10 they only keep the mount moving right.
                actor.moveCommand = 17;
                this.lastX = (short) actor.stats[0];
                break;
            case 2:
                actor.moveCommand = 3;
                // On level 10 every direction key keeps moveCommand 2 (right): up adds 5 to x,
                // down adds stats[7] to x, right raises stats[7] by one up to 10 and left lowers
                // it.
                if (this.currentLevel == 10) {
                    actor.stats[0] += 5;
                }
                break;
            case 3:
                if (actor.stats[3] > 0 && actor.stats[3] < 5) {
                    return;
                }
                if (this.currentLevel == 10) {
                    actor.moveCommand = 2;
                    break;
                }
                actor.moveCommand = 18;
                this.lastX = (short) actor.stats[0];
                break;
            case 4:
                actor.moveCommand = 1;
                if (this.currentLevel == 10) {
                    actor.stats[7]--;
                    actor.moveCommand = 2;
                }
                break;
            case 5:
                // A player of a non-zero type on foot gets a single attack with wait cleared.
                if (this.player.stats[3] != 0 && !actor.grabbed) {
                    this.player.moveCommand = 5;
                    this.player.wait = 0;
                    break;
                }
                // Type 0 chains attacks: action 5 leads to command 6, action 6 to command 7,
                // anything else to command 5.
                if (actor.stats[3] == 0) {
                    if (actor.action == 5) {
                        actor.moveCommand = 6;
                    } else if (actor.action == 6) {
                        actor.moveCommand = 7;
                    } else {
                        actor.moveCommand = 5;
                    }
                }
                // While riding, attack makes the mount attack; a type 6 mount with wait 1 also
                // throws, unless its last hazard is still in flight (hazardIndex not -1).
                if (actor.grabbed) {
                    if (actor.wait == 1 && actor.hazardIndex != -1) {
                        return;
                    }
                    actor.moveCommand = 5;
                    if (actor.stats[3] == 6 && actor.wait == 1) {
                        // The throw starts spriteOffsets[6][6], 20 px, in front of the mount and
                        // 28 px above its depth, and lives 30 frames.
                        addHazard(actor.stats[0] + this.spriteOffsets[6][6] * this.facingTable[actor.stats[4]][2],
                                actor.stats[1] - 28, actor.stats[1], 1, actor.stats[4], 6, this.player.partnerIndex,
                                30);
                    }
                }
                break;
            case 6:
                actor.moveCommand = 2;
                if (this.currentLevel == 10) {
                    actor.stats[7] = min(actor.stats[7] + 1, 10);
                }
                break;
            case 7:
                // Story-mode magic needs a positive stock and is not allowed on level 10; it
                // pauses the game and starts command 13.
                if (!this.fightMode) {
                    if (this.player.stats[13] <= 0 || this.currentLevel == 10) {
                        return;
                    }
                    this.paused = true;
                    if (GameCanvas.soundEnabled) {
                        this.magicSound.play(1);
                    }
                    if (!this.soundEnabled) {
                        return;
                    }
                    this.player.moveCommand = 13;
                }
                // In battle mode a type 6 player throws with this key; owner -1 marks the hazard
                // as the player's.
                if (this.player.stats[3] == 6 && this.fightMode) {
                    if (this.player.hazardIndex != -1) {
                        return;
                    }
                    this.player.wait = 1;
                    this.player.moveCommand = 5;
                    addHazard(this.player.stats[0] + this.spriteOffsets[6][6]
                                    * this.facingTable[this.player.stats[4]][2], this.player.stats[1] - 22,
                            this.player.stats[1], 1, this.player.stats[4], 6, -1, 30);
                }
                break;
            case 8:
                actor.moveCommand = 4;
                if (this.currentLevel == 10) {
                    actor.stats[0] += actor.stats[7];
                }
                break;
            case 9:
                // Key 9 is ignored for 5 frames after use, and never works in battle mode or on
                // level 10.
                if (!this.fightMode && this.cooldown <= 0 && this.currentLevel != 10) {
                    this.cooldown = 5;
                    // Dismounting moves the player 10 px by the facing sign; releaseGrab does
                    // nothing within 5 ticks of the grab.
                    if (this.player.mounted) {
                        releaseGrab(this.player);
                        this.player.stats[0] += 10 * this.facingTable[this.player.stats[4]][2];
                        this.player.moveCommand = 0;
                        break;
                    }
                    // No grabbing during charging waves; the first free mount within 20 px across
                    // and 8 px in depth is taken, with owner 99 meaning the player.
                    if (this.gameState != 2) {
                        for (int i = 0; i < this.actors.length; i++) {
                            if (this.actors[i].alive && !this.actors[i].grabbed
                                    && (this.actors[i].stats[3] == 5 || this.actors[i].stats[3] == 6)
                                    && !this.player.mounted
                                    && abs(this.actors[i].centerX - this.player.centerX) <= 20
                                    && abs(this.actors[i].stats[1] - this.player.stats[1]) <= 8) {
                                grabMount(this.player, this.actors[i], i, 99);
                                break;
                            }
                        }
                    }
                    break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Joins rider and mount. The rider snaps to the mount's position and records its slot in
     * partnerIndex. The mount records owner in ownerIndex, where 99 means the player owns it, and
     * the rider's type in stats[13]. A mount whose delay is exactly 8 is marked dead instead of
     * grabbed.
     */
    public void grabMount(Actor rider, Actor mount, int index, int owner) {
        if (mount.delay == 8) {
            mount.dead = true;
            mount.turn = -1;
            return;
        }
        // releaseGrab compares against this tick, so a new grab cannot be undone for 5 ticks.
        this.waitStartTick = this.tick;
        rider.mounted = true;
        rider.partnerIndex = (byte) index;
        mount.grabbed = true;
        mount.ownerIndex = (byte) owner;
        rider.stats[0] = mount.stats[0];
        rider.stats[1] = mount.stats[1];
        rider.stats[2] = mount.stats[1] + 20;
        mount.stats[13] = rider.stats[3];
        // Four states later the mount rolls a new plan; aiState 4 with timer 10 starts with a
        // random move.
        mount.stateTimer = 10;
        mount.aiState = 4;
    }

    public void updateEnemies() {
        if (null == this.actors) {
            return;
        }
        for (int i = 0; i < this.actors.length; i++) {
            // Computed before any state changes: 1 when the player is inside this actor's reach
            // within 4 px of depth.
            int hitResult = compareActors(this.actors[i], this.player, 4);
            // On level 45, once every rider is down, the player's mount is released and marked
            // dead.
            if (this.currentLevel == 45 && allDefeated(this.actors.length) && this.actors[i].ownerIndex == 99) {
                releaseGrab(this.player);
                this.actors[i].dead = true;
            }
            // Skipped: actors whose lifeCount has fallen below 15, riders (their mount moves
            // them), the player's mount (owner 99) and actors not alive.
            if (this.actors[i].lifeCount < 15 || this.actors[i].mounted || this.actors[i].ownerIndex == 99
                    || !this.actors[i].alive) {
                continue;
            }
            // A frozen actor's attack and move are cleared so updateWorld applies a standing move.
            if (!this.actors[i].canAct) {
                this.actors[i].attackPhase = 0;
                this.actors[i].moveCommand = 0;
                continue;
            }
            if (this.actors[i].dead) {
                this.actors[i].aiState = 9;
            }
            // On level 10 actors outside states 7 and 16 and up drift right in state 14; slot 7
            // chases in state 15, and mounts without a rider stand in state 5.
            if (this.currentLevel == 10 && this.actors[i].aiState < 16 && this.actors[i].aiState != 7
                    || this.actors[i].stats[3] < 3 && this.actors[i].mounted) {
                this.actors[i].aiState = 14;
                this.actors[i].turn = -1;
                this.actors[i].stats[7] = 1;
                if (i == 7) {
                    this.actors[i].aiState = 15;
                }
                if (!this.actors[i].grabbed) {
                    this.actors[i].aiState = 5;
                }
            }
            // Story-mode mounts of types 5 and 6 that are not dying or in the level-10 states.
            if ((this.actors[i].stats[3] == 5 || this.actors[i].stats[3] == 6) && this.actors[i].aiState != 9
                    && !this.fightMode && this.actors[i].aiState < 14) {
                // Charging waves: a mount waits while delay is 0 or more, facing the screen
                // center, then charges; respawnWave sets delay 15, so it waits 16 frames.
                if (this.gameState == 2) {
                    if (this.actors[i].delay >= 0) {
                        this.actors[i].moveCommand = 0;
                        this.actors[i].delay--;
                        // A mount on the right half faces 1 and so charges left; one on the left
                        // half faces 0 and charges right.
                        this.actors[i].stats[4] = this.actors[i].stats[0] >= this.cameraX + (this.canvasWidth >> 1)
                                ? 1 : 0;
                        continue;
                    }
                    // turn is 1 for the first three frames of the charge, then -1.
                    if (this.actors[i].delay > -4) {
                        this.actors[i].turn = 1;
                        this.actors[i].delay--;
                    } else {
                        this.actors[i].turn = -1;
                    }
                    if (this.actors[i].stats[4] == 0) {
                        this.actors[i].moveCommand = 2;
                        continue;
                    }
                    this.actors[i].moveCommand = 1;
                    continue;
                }
                // A free mount stands unless it is reeling from a hit (states 6 and 7).
                if (!this.actors[i].grabbed && this.actors[i].aiState != 7 && this.actors[i].aiState != 6) {
                    this.actors[i].aiState = 5;
                }
                // A mount whose stats[13] equals the player's type skips the rest. actorStats
                // gives mounts 0 there, type 0's value, until grabMount or a spawn stores a rider
                // type.
                if (this.actors[i].stats[13] == this.player.stats[3]) {
                    continue;
                }
                // Mounts use state 6 when state 7 was set for them.
                if (this.actors[i].aiState == 7) {
                    this.actors[i].aiState = 6;
                }
            }
            // Type 7 wanders on its own clock and never attacks.
            if (this.actors[i].stats[3] == 7 && !this.actors[i].dead && this.actors[i].aiState != 6
                    && this.actors[i].aiState != 14) {
                if (this.actors[i].aiState == 7) {
                    this.actors[i].aiState = 6;
                }
                // stats[9] counts each frame: the actor stands while it is below 10, moves
                // randomly (commands 1 to 4) until it passes 20, then resets it and adds one to
                // stats[10]. With type 7's 0 and 5 in columns 10 and 11 it is marked dead at the
                // sixth reset, about 127 frames in.
                this.actors[i].stepping = this.actors[i].stats[9] < 10;
                if (this.actors[i].stats[9] > 20) {
                    this.actors[i].stats[10]++;
                    if (this.actors[i].stats[10] > this.actors[i].stats[11]) {
                        this.actors[i].dead = true;
                    }
                    this.actors[i].stats[9] = 0;
                }
                if (!this.actors[i].stepping) {
                    this.actors[i].stats[9]++;
                    this.actors[i].moveCommand = (byte) (1 + abs(this.random.nextInt() % 4));
                } else {
                    this.actors[i].stats[9]++;
                    this.actors[i].moveCommand = 0;
                }
                this.actors[i].applyMove(this.actors[i].moveCommand);
                // Type 7 stays at least 20 px inside both ends of the level.
                if (this.actors[i].stats[0] < 20) {
                    this.actors[i].stats[0] = 20;
                }
                if (this.actors[i].stats[0] > this.levelLayout[this.currentLevel][3] - 20) {
                    this.actors[i].stats[0] = this.levelLayout[this.currentLevel][3] - 20;
                }
            } else {
                // Ordinary enemy decisions apply only to types below 7 that are not reeling,
                // falling, leaving, wandering or in the level-10 states.
                if (this.actors[i].stats[3] < 7 && this.actors[i].aiState != 7 && this.actors[i].aiState != 6
                        && this.actors[i].aiState != 12 && this.actors[i].aiState != 13
                        && this.actors[i].aiState != 11 && this.actors[i].aiState != 9
                        && this.actors[i].action != 8 && this.actors[i].action != 10
                        && this.actors[i].aiState != 14 && this.actors[i].aiState < 16) {
                    // In reach: a type 6 within 20 px, or a free mount in story mode, backs off to
                    // state 4; otherwise the enemy attacks (state 3) unless a roll of 0 to 99
                    // beats chanceFor. With chance 50, rolls 0 to 50 attack, 51 of 100.
                    if (hitResult == 1) {
                        if (this.actors[i].stats[3] == 6 && abs(this.player.centerX - this.actors[i].centerX) < 20
                                || !this.actors[i].grabbed && this.actors[i].stats[3] > 4 && !this.fightMode
                                || abs(this.random.nextInt() % 100) > chanceFor(this.currentLevel)) {
                            this.actors[i].aiState = 4;
                        } else {
                            this.actors[i].aiState = 3;
                        }
                    }
                    // Riders go looking for a mount only when this one is the candidate
                    // isNearestRider picks and it still has health.
                    if (this.actors[i].stats[3] < 3 && isNearestRider(i) && this.actors[i].stats[5] > 0) {
                        this.actors[i].aiState = 8;
                    }
                    // A blocked enemy of type below 5 goes to state 10 unless its action is 9 or
                    // 11.
                    if (this.actors[i].blocked && this.actors[i].action != 9 && this.actors[i].action != 11
                            && this.actors[i].stats[3] < 5) {
                        this.actors[i].aiState = 10;
                    }
                    // An actor past either end of the level walks back in state 11.
                    if (this.actors[i].stats[0] < 0
                            || this.actors[i].stats[0] > this.levelLayout[this.currentLevel][3]) {
                        this.actors[i].aiState = 11;
                    }
                }
                // Every actor reaching this point runs one step of its state machine.
                runEnemyState(this.player, this.actors[i], i);
            }
        }
    }

    /**
     * Runs one frame of an actor's AI state. Most states only set moveCommand, which updateWorld
     * applies; timed states count stateTimer down and pick the next state when it reaches 0.
     */
    public void runEnemyState(Actor target, Actor self, int index) {
        if (target == null || self == null) {
            return;
        }
        switch (self.aiState) {
            case 0: {
                // State 0 picks the next state from the type's attackPatterns row with a roll of 0
                // to 9.
                int roll = abs(this.random.nextInt() % 10);
                self.aiState = this.attackPatterns[self.stats[3] - 1][roll];
                break;
            }
            case 1:
                chaseEnemy(target, self);
                break;
            case 2:
                faceTowards(target, self);
                break;
            case 3:
                // State 3 attacks facing the target and lasts until stateTimer runs out, then
                // backs off in state 4 (types up to 4) or wanders vertically in state 12 (mounts).
                self.stats[4] = self.centerX > target.centerX ? 1 : 0;
                if (self.stats[3] == 6 && self.wait == 1 && self.hazardIndex == -1 && target.action != 11) {
                    addHazard(self.stats[0] + this.spriteOffsets[6][6] * this.facingTable[self.stats[4]][2],
                            self.stats[1] - 28, self.stats[1], 1, self.stats[4], 6, index, 30);
                    self.moveCommand = 6;
                }
                self.moveCommand = 5;
                self.stateTimer--;
                if (self.stateTimer <= 0) {
                    self.stateTimer = 10;
                    self.aiState = 4;
                    if (self.stats[3] > 4) {
                        self.aiState = 12;
                    }
                }
                break;
            case 4:
                // State 4 picks its move only on the frame stateTimer is 10: a roll of 73 gives 73
                // / 20 = 3, an up move. It then returns to state 0 with a timer of 2.
                if (self.stateTimer == 10) {
                    self.moveCommand = (byte) (abs(this.random.nextInt() % 100) / 20);
                }
                self.stateTimer--;
                if (self.stateTimer <= 0) {
                    self.stateTimer = 2;
                    self.aiState = 0;
                }
                break;
            case 5:
                self.moveCommand = 0;
                break;
            case 6:
                // Reeling pushes the actor 1 px on odd ticks in the direction the target faces,
                // and keeps it facing the target.
                self.stats[0] -= this.tick % 2 * this.facingTable[target.stats[4]][2];
                self.moveCommand = 8;
                self.stats[4] = self.centerX > target.centerX ? 1 : 0;
                self.stateTimer--;
                if (self.stateTimer <= 0) {
                    // When the reel ends, a type 4 goes to state 18 about half the time, otherwise
                    // state 12 with timer 1.
                    if (self.stats[3] == 4 && this.random.nextInt() % 2 == 0) {
                        self.stateTimer = 10;
                        self.aiState = 18;
                        break;
                    }
                    self.stateTimer = 1;
                    self.aiState = 12;
                }
                break;
            case 7:
                // State 7 sets the knock-down command only if the type's action 11 has sprites; on
                // level 10 the actor keeps its facing.
                if (self.moveCommand != 11 && self.anim[11].length > 0) {
                    self.moveCommand = 11;
                    if (this.currentLevel != 10) {
                        self.stats[4] = self.centerX > target.centerX ? 1 : 0;
                    }
                }
                self.stateTimer--;
                if (self.stateTimer <= 0) {
                    // After a knock-down an actor with health left wanders for 20 frames; one
                    // without health goes to state 19.
                    if (self.stats[5] > 0) {
                        self.stateTimer = 20;
                        self.aiState = 12;
                        break;
                    }
                    self.aiState = 19;
                }
                break;
            case 8: {
                // State 8 heads for the first free mount and grabs it within 20 px in both
                // directions; with no free mount it returns to state 0.
                int nearest = findFreeMount();
                if (nearest == -1) {
                    self.aiState = 0;
                    return;
                }
                faceTowards(this.actors[nearest], self);
                if (abs(this.actors[nearest].centerX - self.centerX) < 20
                        && abs(this.actors[nearest].stats[1] - self.stats[1]) < 20) {
                    grabMount(self, this.actors[nearest], nearest, index);
                }
                break;
            }
            case 9:
                // State 9 walks away in the direction it faces: facing 1 means left.
                if (self.stats[4] == 1) {
                    self.moveCommand = 1;
                    break;
                }
                self.moveCommand = 2;
                break;
            // Walks toward the target until their horizontal spans overlap, then clears blocked.
            // spreadEnemies set blocked to spread enemies around the player.
            case 10:
                if (self.leftEdge > target.rightEdge) {
                    self.moveCommand = 1;
                    break;
                }
                if (self.rightEdge < target.leftEdge) {
                    self.moveCommand = 2;
                    break;
                }
                self.blocked = false;
                self.aiState = 0;
                break;
            case 11:
                // State 11 walks back inside the level, then returns to state 0.
                if (self.stats[0] > this.levelLayout[this.currentLevel][3]) {
                    self.moveCommand = 1;
                    break;
                }
                if (self.stats[0] < 0) {
                    self.moveCommand = 2;
                    break;
                }
                self.aiState = 0;
                break;
            case 12:
                // State 12 wanders up or down, turning at the floor band's edges at 118 and
                // canvasHeight, and returns to state 0 when stateTimer runs out.
                if (self.stats[1] == 118) {
                    self.moveCommand = 4;
                } else if (self.stats[1] == this.canvasHeight) {
                    self.moveCommand = 3;
                } else if (abs(this.random.nextInt()) % 2 == 0) {
                    self.moveCommand = 3;
                } else {
                    self.moveCommand = 4;
                }
                self.stateTimer--;
                if (self.stateTimer <= 0) {
                    self.aiState = 0;
                }
                break;
            case 13:
                // State 13 is a shortcut into 10 frames of state 12.
                self.aiState = 12;
                self.stateTimer = 10;
                break;
            case 14:
                self.moveCommand = 2;
                // State 14 moves right with a depth jitter of -4 to 4 per frame.
                self.stats[1] += this.random.nextInt() % 5;
                break;
            case 15:
                self.moveCommand = 2;
                // States 15 to 17 cycle the level-10 pursuer: pull 60 px ahead at stats[7] 9,
                // sidestep slowly for 20 frames, then close in on the target's depth for 10
                // frames.
                self.stats[7] = 9;
                if (self.stats[0] - target.stats[0] > 60) {
                    self.stateTimer = 20;
                    self.aiState = 16;
                }
                break;
            case 16:
                // Sidesteps 9 px away from the target's depth when within 9, staying inside the
                // floor band.
                if (abs(target.stats[1] - self.stats[1]) < 9) {
                    if (self.stats[1] + 9 > this.canvasHeight) {
                        self.stats[1] -= 9;
                    } else if (self.stats[1] - 9 < 118) {
                        self.stats[1] += 9;
                    }
                }
                self.stats[7] = 2;
                self.moveCommand = 2;
                self.stateTimer--;
                if (self.stateTimer <= 0) {
                    self.stateTimer = 10;
                    self.aiState = 17;
                }
                break;
            case 17:
                // Closes the depth gap by 4 px per frame until within 4.
                if (self.stats[1] - target.stats[1] > 4) {
                    self.stats[1] -= 4;
                } else if (target.stats[1] - self.stats[1] > 4) {
                    self.stats[1] += 4;
                }
                self.moveCommand = 2;
                self.stateTimer--;
                self.stats[7] = 6;
                if (self.stateTimer <= 0) {
                    self.aiState = 15;
                }
                break;
            case 18:
                // State 18 lets odd-numbered type 4 slots in story mode hold command 6 for 10
                // frames; everything else goes straight to state 4.
                if (self.stats[3] == 4 && !this.fightMode && index % 2 != 0) {
                    self.moveCommand = 6;
                    self.stateTimer--;
                    if (self.stateTimer <= 0) {
                        self.stateTimer = 10;
                        self.aiState = 4;
                    }
                    break;
                }
                self.stateTimer = 10;
                self.aiState = 4;
                break;
            case 19:
                // State 19 holds command 10, the one given at zero health.
                self.moveCommand = 10;
                break;
            default:
                break;
        }
    }

    /**
     * Walks toward the target until within stats[11] across, then lines up in depth. Depth
     * differences under 4 leave moveCommand as it was.
     */
    private void faceTowards(Actor target, Actor self) {
        if (self.centerX >= target.centerX + self.stats[11]) {
            self.moveCommand = 1;
        } else if (self.centerX <= target.centerX - self.stats[11]) {
            self.moveCommand = 2;
        } else if (abs(target.centerX - self.centerX) <= self.stats[11]
                && abs(self.stats[1] - target.stats[1]) >= 3) {
            if (self.stats[1] - target.stats[1] >= 4) {
                self.moveCommand = 3;
            }
            if (self.stats[1] - target.stats[1] <= -4) {
                self.moveCommand = 4;
            }
        }
    }

    /**
     * Lines up in depth first (4 px tolerance), then walks across toward the target; with equal
     * centers it ends on command 2.
     */
    private void chaseEnemy(Actor target, Actor self) {
        if (self.stats[1] - target.stats[1] >= 4) {
            self.moveCommand = 3;
        } else if (self.stats[1] - target.stats[1] <= -4) {
            self.moveCommand = 4;
        } else if (abs(self.stats[1] - target.stats[1]) <= 4) {
            if (self.centerX >= target.centerX && self.canAct) {
                self.moveCommand = 1;
            }
            if (self.centerX <= target.centerX && self.canAct) {
                self.moveCommand = 2;
            }
        }
    }

    /**
     * Stops actors crossing the boundary post: overlapping the 20-pixel band from column 9 forces
     * command 8 and a 6-pixel push by the facing sign.
     */
    public void checkPost(Actor actor) {
        if (actor.spriteIndex < 14 && this.levelLayout[this.currentLevel][9] > 0 && actor.moveCommand != 8
                && !actor.mounted
                && (actor.rightEdge >= this.levelLayout[this.currentLevel][9] && actor.stats[4] == 0
                && actor.leftEdge <= this.levelLayout[this.currentLevel][9] + 20
                || actor.rightEdge >= this.levelLayout[this.currentLevel][9]
                && actor.leftEdge <= this.levelLayout[this.currentLevel][9] + 20 && actor.stats[4] == 1)) {
            actor.moveCommand = 8;
            actor.applyMove(actor.moveCommand);
            actor.stats[0] += this.facingTable[actor.stats[4]][2] * 6;
            actor.leftEdge += this.facingTable[actor.stats[4]][2] * 6;
            actor.rightEdge += this.facingTable[actor.stats[4]][2] * 6;
            // Outside level 0, when facing is 0 or 1, the 5 health is lost only if the push has
            // moved the actor clear of the band.
            if (this.currentLevel != 0
                    && (actor.rightEdge < this.levelLayout[this.currentLevel][9] || actor.stats[4] != 0
                    || actor.leftEdge > this.levelLayout[this.currentLevel][9] + 20)
                    && (actor.rightEdge < this.levelLayout[this.currentLevel][9]
                    || actor.leftEdge > this.levelLayout[this.currentLevel][9] + 20 || actor.stats[4] != 1)) {
                actor.stats[5] -= 5;
            }
        }
    }

    /**
     * True only when every actor is more than 40 px beyond either end of the level. Each true
     * result also adds 1 to wavesPassed, which counts passed waves for gameState 2.
     */
    private boolean passedAllEnemies() {
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i].centerX > -40
                    && this.actors[i].leftEdge < this.levelLayout[this.currentLevel][3] + 40) {
                return false;
            }
        }
        this.wavesPassed++;
        return true;
    }

    /**
     * Sends every actor back in for the next charging wave, each in its own depth lane, from a
     * random screen edge.
     */
    private void respawnWave() {
        int[] sides = {0, this.canvasWidth};
        for (int i = 0; i < this.actors.length; i++) {
            // Lanes split the floor band evenly: height 208 with 3 actors gives 30-pixel lanes
            // starting at 118, 148 and 178.
            int laneHeight = (this.canvasHeight - 118) / this.actors.length;
            this.actors[i].delay = 15;
            this.actors[i].stats[1] = 118 + i * laneHeight + abs(this.random.nextInt()) % laneHeight;
            // Facing 0 puts the actor at the camera's left edge, facing 1 at its right edge.
            this.actors[i].stats[4] = abs(this.random.nextInt()) % 2;
            this.actors[i].stats[0] = this.cameraX + sides[this.actors[i].stats[4]];
            // Once enough waves have passed, the actors are repositioned but no longer alive.
            if (this.wavesPassed * 10 > this.levelLayout[this.currentLevel][8]) {
                this.actors[i].alive = false;
            }
        }
    }

    public void updateWorld() {
        // A player at zero health gets command 10 unless already hit (11) or recoiling (8), and
        // pending input is dropped.
        if (this.player.stats[5] <= 0 && this.player.moveCommand != 11 && this.player.moveCommand != 8
                || !this.player.alive) {
            this.player.moveCommand = 10;
            this.keyCommand = -9999;
        }
        this.player.applyMove(this.player.moveCommand);
        // Hazards move before the player is clamped and before combat reads them later in the
        // frame.
        updateHazards();
        clampPlayer();
        // The camera centers on the player but stops at both level ends; on level 10
        // checkLevelProgress moves it instead.
        if (this.currentLevel != 10) {
            // With a 176-pixel canvas and width 256: x 100 gives cameraX 12, x 200 gives 256 - 176
            // = 80, and x 50 gives 0.
            if (this.player.stats[0] + this.canvasWidth / 2 <= this.levelLayout[this.currentLevel][3]
                    && this.player.stats[0] - this.canvasWidth / 2 > 0) {
                this.cameraX = this.player.stats[0] - this.canvasWidth / 2;
            } else {
                if (this.player.stats[0] + this.canvasWidth / 2 > this.levelLayout[this.currentLevel][3]) {
                    this.cameraX = this.levelLayout[this.currentLevel][3] - this.canvasWidth;
                }
                if (this.player.stats[0] - this.canvasWidth / 2 < 0) {
                    this.cameraX = 0;
                }
            }
        }
        // The player's hit box is a fixed 12 pixels wide around x.
        this.player.centerX = this.player.stats[0];
        this.player.leftEdge = this.player.centerX - 6;
        this.player.rightEdge = this.player.centerX + 6;
        checkPost(this.player);
        // Balancing runs before enemies move, so blocked flags set now steer this frame's
        // movement.
        spreadEnemies();
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i].lifeCount > 0) {
                this.actors[i].applyMove(this.actors[i].moveCommand);
                // With charging waves, every actor clear of the level restarts the wave.
                if (this.gameState == 2 && passedAllEnemies()) {
                    respawnWave();
                }
                // Actors are kept inside the floor band from 118 to canvasHeight.
                if (this.actors[i].stats[1] < 118) {
                    this.actors[i].stats[1] = 118;
                }
                if (this.actors[i].stats[1] > this.canvasHeight) {
                    this.actors[i].stats[1] = this.canvasHeight;
                }
                // An actor that wandered outside the level is flagged spawnPending unless dead or
                // in charging waves.
                if (this.gameState != 2 && !this.actors[i].dead
                        && (this.actors[i].centerX < 0
                        || this.actors[i].centerX > this.levelLayout[this.currentLevel][3])) {
                    this.actors[i].spawnPending = true;
                }
                this.actors[i].centerX = this.actors[i].stats[0];
                // Type 7's hit box sits 4 px behind its x.
                if (this.actors[i].stats[3] == 7) {
                    this.actors[i].centerX -= 4 * this.facingTable[this.actors[i].stats[4]][2];
                }
                this.actors[i].leftEdge = this.actors[i].centerX - this.actors[i].stats[12];
                this.actors[i].rightEdge = this.actors[i].centerX + this.actors[i].stats[12];
            }
        }
        // A wave triggers when the player passes its x in the level's direction: at or beyond it
        // when entering from the left, at or before it when entering from the right.
        if (!this.fightMode && this.waveTable[this.pathIndex][0] == this.currentLevel && this.currentLevel != 41
                && this.currentLevel != 10
                && (this.player.stats[0] >= this.waveTable[this.pathIndex][2]
                && this.levelLayout[this.currentLevel][4] == 1
                || this.player.stats[0] <= this.waveTable[this.pathIndex][2]
                && this.levelLayout[this.currentLevel][4] == -1)) {
            // For level 2's first row {2,0,102,0,2}, reaching x 102 turns on slots 0 and 1 and
            // moves pathIndex to the row at x 146.
            for (int i = 0; i < this.waveTable[this.pathIndex][4]; i++) {
                int slot = i + this.waveTable[this.pathIndex][3];
                this.actors[slot].alive = true;
                this.actors[slot].spawnPending = true;
            }
            // Level 5's first wave starts its 99-second limit.
            if (this.currentLevel == 5 && this.countdown == 9999999) {
                this.countdown = 99;
                this.startTime = System.currentTimeMillis();
            }
            this.pathIndex++;
        }
        if (this.projectiles != null) {
            for (int i = 0; i < this.projectiles.length; i++) {
                // A pickup is collected within 10 px across and 8 in depth of the player, or 8 and
                // 6 of the mount while riding.
                if ((abs(this.player.centerX - this.projectiles[i][0]) <= 10
                        && abs(this.player.stats[1] - this.projectiles[i][1]) <= 8
                        || this.player.mounted
                        && abs(this.actors[this.player.partnerIndex].centerX - this.projectiles[i][0]) <= 8
                        && abs(this.actors[this.player.partnerIndex].stats[1] - this.projectiles[i][1]) <= 6)
                        && this.projectiles[i][3] == 1) {
                    if (this.projectiles[i][4] == 17) {
                        // Kind 17 adds one magic up to 8, kind 18 adds 50 health up to the
                        // maximum; the slot is then freed.
                        this.player.stats[13] = min(this.player.stats[13] + 1, this.maxMagic);
                    }
                    if (this.projectiles[i][4] == 18) {
                        this.player.stats[5] = min(this.player.stats[5] + 50, this.player.stats[6]);
                    }
                    this.projectiles[i][3] = 0;
                }
            }
        }
    }

    /**
     * Builds drawOrder: one row per actor, one for the player, then the 20 projectile and hazard
     * slots. Each row is sorted by depth y, so nearer sprites are drawn over farther ones. actors
     * must not be null.
     */
    public void buildDrawOrder() {
        this.drawOrder = null;
        // One row for the player plus the 20 projectile slots, the actors and the 20 hazard slots
        // when those arrays exist.
        int count = 1;
        if (this.projectiles != null) {
            count += this.projectiles.length;
        }
        if (this.actors != null) {
            count += this.actors.length;
        }
        if (this.hazards != null) {
            count += this.hazards.length;
        }
        this.drawOrder = new int[count][3];
        int i;
        for (i = 0; i < this.actors.length; i++) {
            this.drawOrder[i][0] = i;
            this.drawOrder[i][1] = this.actors[i].stats[1];
            this.drawOrder[i][2] = 1;
        }
        // The player's row comes right after the actors.
        this.drawOrder[i][0] = 0;
        this.drawOrder[i][1] = this.player.stats[1];
        this.drawOrder[i][2] = 0;
        i++;
        if (this.projectiles != null) {
            for (int p = 0; p < this.projectiles.length; p++) {
                this.drawOrder[p + i][0] = p;
                this.drawOrder[p + i][1] = this.projectiles[p][1];
                this.drawOrder[p + i][2] = -2;
            }
            i += this.projectiles.length;
        }
        if (this.hazards != null) {
            for (int h = 0; h < this.hazards.length; h++) {
                this.drawOrder[h + i][0] = h;
                this.drawOrder[h + i][1] = this.hazards[h][2];
                this.drawOrder[h + i][2] = -1;
            }
        }
        // Exchange sort on depth: depths 150, 130 and 170 end as 130, 150, 170. Rows with equal
        // depth are never swapped with each other.
        if (this.drawOrder.length > 1) {
            for (int a = 0; a < count; a++) {
                for (int b = a + 1; b < count; b++) {
                    if (this.drawOrder[a][1] > this.drawOrder[b][1]) {
                        int tmpA = this.drawOrder[a][0];
                        this.drawOrder[a][0] = this.drawOrder[b][0];
                        this.drawOrder[b][0] = tmpA;
                        int tmpY = this.drawOrder[a][1];
                        this.drawOrder[a][1] = this.drawOrder[b][1];
                        this.drawOrder[b][1] = tmpY;
                        int tmpK = this.drawOrder[a][2];
                        this.drawOrder[a][2] = this.drawOrder[b][2];
                        this.drawOrder[b][2] = tmpK;
                    }
                }
            }
        }
    }

    public void afterUpdate() {
    }

    /**
     * Applies all contact, attack and hazard damage for one frame; a player in action 10 takes
     * part in none of the actor checks.
     */
    public void resolveCombat() {
        if (this.player.action != 10) {
            for (int i = 0; i < this.actors.length; i++) {
                // Actors not alive, without health, or carrying the player (owner 99) neither hit
                // nor get hit.
                if (!this.actors[i].alive || this.actors[i].stats[5] <= 0 || this.actors[i].ownerIndex == 99) {
                    continue;
                }
                // A charging mount within 5 px of depth and 20 px ahead knocks the player back for
                // 5 and ends combat for this frame, so at most one such hit lands per frame.
                if (this.gameState == 2 && abs(this.actors[i].stats[1] - this.player.stats[1]) <= 5
                        && (this.actors[i].stats[4] == 0 && this.actors[i].leftEdge - 20 <= this.player.rightEdge
                        && this.actors[i].rightEdge >= this.player.leftEdge && this.player.action != 11
                        || this.actors[i].stats[4] == 1 && this.actors[i].rightEdge + 20 >= this.player.leftEdge
                        && this.actors[i].leftEdge <= this.player.rightEdge && this.player.action != 11)) {
                    this.player.moveCommand = 11;
                    // The player is turned to face the mount.
                    this.player.stats[4] = (this.actors[i].stats[4] + 1) % 2;
                    this.player.stats[5] -= 5;
                    this.player.applyMove(this.player.moveCommand);
                    return;
                }
                // Level 10 ram: a mounted enemy in contact takes 50, and both mounts are pushed
                // apart and kept inside the floor band.
                if (this.currentLevel == 10 && this.actors[i].action != 11 && this.cooldown <= 0
                        && this.actors[i].stats[5] > 0 && abs(this.player.stats[1] - this.actors[i].stats[1]) < 10
                        && this.actors[i].action != 10 && this.player.rightEdge + 20 >= this.actors[i].centerX
                        && this.player.leftEdge - 10 <= this.actors[i].centerX) {
                    byte enemyMount = this.actors[i].partnerIndex;
                    byte playerMount = this.player.partnerIndex;
                    if (this.actors[i].mounted) {
                        this.actors[i].stats[5] -= 50;
                        // For riders other than type 2 the push depends on which side of the
                        // player the rider is; for type 2 both mounts move by the sign of their
                        // depth difference.
                        if (this.actors[i].stats[3] != 2) {
                            this.actors[enemyMount].stats[1] += 10 * (this.actors[i].stats[1] > this.player.stats[1] ? 1 : -1);
                            this.actors[playerMount].stats[1] -= 3 * (this.actors[i].stats[1] > this.player.stats[1] ? 1 : -1);
                            this.actors[enemyMount].stats[0] += 20 * (this.actors[i].centerX > this.player.centerX ? 1 : -1);
                            this.actors[playerMount].stats[0] -= 3 * (this.actors[i].centerX > this.player.centerX ? 1 : -1);
                        } else {
                            int pushDir = this.actors[enemyMount].stats[1] - this.actors[playerMount].stats[1] > 0 ? 1 : -1;
                            this.actors[enemyMount].stats[1] += 10 * pushDir;
                            this.actors[playerMount].stats[1] -= 10 * pushDir;
                            this.actors[enemyMount].stats[0] += 20 * pushDir;
                            this.actors[playerMount].stats[0] -= 10 * pushDir;
                        }
                        if (this.actors[playerMount].stats[1] < 118) {
                            this.actors[playerMount].stats[1] = 118;
                        }
                        if (this.actors[enemyMount].stats[1] < 118) {
                            this.actors[enemyMount].stats[1] = 118;
                        }
                        if (this.actors[playerMount].stats[1] > this.canvasHeight) {
                            this.actors[playerMount].stats[1] = this.canvasHeight;
                        }
                        if (this.actors[enemyMount].stats[1] > this.canvasHeight) {
                            this.actors[enemyMount].stats[1] = this.canvasHeight;
                        }
                        // A rider brought to zero is thrown off and knocked down and its reward is
                        // added; otherwise rams are blocked for 10 frames and the rider's stats[7]
                        // rises by 5.
                        if (this.actors[i].stats[5] <= 0) {
                            releaseGrab(this.actors[i]);
                            this.actors[i].aiState = 7;
                            this.actors[i].stateTimer = 1;
                            this.actors[i].applyMove(11);
                            this.actors[enemyMount].applyMove(8);
                            this.actors[i].stats[4] = this.actors[i].centerX > this.player.centerX ? 1 : 0;
                            this.player.killReward += this.actors[i].killReward;
                        } else {
                            this.cooldown = 10;
                            this.actors[i].stats[7] += 5;
                        }
                        this.targetIndex = i;
                    }
                    // Ramming a type 7 removes it and heals 50, or gives one magic at full health.
                    if (this.actors[i].stats[3] == 7) {
                        this.actors[i].alive = false;
                        if (this.player.stats[5] < this.player.stats[6]) {
                            this.player.stats[5] = min(this.player.stats[6], this.player.stats[5] + 50);
                        } else {
                            this.player.stats[13] = min(this.maxMagic, this.player.stats[13] + 1);
                        }
                    }
                    // Any ram on level 10 ends combat for this frame.
                    return;
                }
                // On level 10 slot 7 hurts the player for 10 on contact, then delay gives 10
                // frames of protection; at zero health the player falls off.
                if (this.currentLevel == 10 && this.player.action != 11 && this.cooldown <= 0
                        && abs(this.actors[i].stats[1] - this.player.stats[1]) < 20 && this.player.delay < 0
                        && this.actors[i].rightEdge + 20 >= this.player.centerX
                        && this.actors[i].leftEdge - 10 <= this.player.centerX && i == 7) {
                    this.player.stats[5] -= 10;
                    this.player.delay = 10;
                    if (this.player.stats[5] <= 0) {
                        this.lifeTimer = 30;
                        releaseGrab(this.player);
                        this.player.moveCommand = 11;
                        this.player.stats[4] = (this.actors[i].stats[4] + 1) % 2;
                        this.actors[i].stats[7] += 5;
                    }
                }
                // Attacks by the player count only against enemies not recoiling, falling, already
                // hit or riding.
                if (compareActors(this.player, this.actors[i], 8) == 1 && this.actors[i].action != 8
                        && this.actors[i].action != 10 && this.actors[i].action != 11 && !this.actors[i].mounted) {
                    if (this.player.stats[3] == 0) {
                        // Type 0's hit windows: actions 5 and 6 up to phase 4, action 7 from phase
                        // 4 to 10, and kick sprites 16 and 17 within 26 px.
                        if (this.player.action == 5 && this.player.attackPhase <= 4
                                || this.player.action == 6 && this.player.attackPhase <= 4
                                || this.player.action == 7 && this.player.attackPhase <= 10
                                && this.player.attackPhase >= 4
                                || this.player.spriteIndex == 17 && abs(this.player.centerX - this.actors[i].centerX) < 26
                                || this.player.spriteIndex == 16 && abs(this.player.centerX - this.actors[i].centerX) < 26) {
                            applyDamage(i);
                        }
                    } else if (compareActors(this.player, this.actors[i], 8) == 1) {
                        // Non-zero player types (battle mode) hit at phase 5 of action 5 for their
                        // damageTable value; types above 3 knock the foe down (state 7) rather
                        // than reel it (state 6).
                        if (this.player.action != 17 && this.player.action != 18 || this.actors[i].action == 11) {
                            if (this.player.action == 5 && this.player.attackPhase == 5) {
                                this.player.attackDamage = this.damageTable[this.player.stats[3]];
                                this.actors[i].stats[5] -= this.player.attackDamage;
                                this.actors[i].aiState = 6;
                                if (this.player.stats[3] > 3) {
                                    this.actors[i].aiState = 7;
                                }
                                this.actors[i].stateTimer = 1;
                            }
                        } else {
                            // Kicks deal 5, and mounts hit by a kick are also pushed 10 px.
                            this.player.attackDamage = 5;
                            applyDamage(i);
                            if (this.actors[i].stats[3] > 4) {
                                this.actors[i].stats[0] += 10 * this.facingTable[this.actors[i].stats[4]][2];
                            }
                        }
                    }
                }
                if (this.player.mounted) {
                    byte partnerIdx = this.player.partnerIndex;
                    // The player's mount hits at phase 5 of its attack.
                    if (compareActors(this.actors[partnerIdx], this.actors[i], 8) == 1
                            && this.actors[partnerIdx].attackPhase == 5 && this.actors[partnerIdx].moveCommand == 5) {
                        if (this.currentLevel == 10) {
                            // On level 10 the mount's attack only finishes riders with 60 health
                            // or less; against stronger ones it starts the 10-frame cooldown.
                            if (this.actors[i].mounted && this.actors[i].stats[5] - 60 <= 0) {
                                this.actors[i].stats[5] -= 60;
                                if (this.actors[i].stats[5] <= 0) {
                                    releaseGrab(this.actors[i]);
                                    this.actors[i].aiState = 7;
                                    this.actors[i].applyMove(11);
                                    this.player.killReward += this.actors[i].killReward;
                                    this.player.stats[0] -= 30;
                                }
                                this.targetIndex = i;
                            } else {
                                this.cooldown = 10;
                            }
                            if (this.actors[i].stats[3] == 7) {
                                this.actors[i].alive = false;
                                if (this.player.stats[5] < this.player.stats[6]) {
                                    this.player.stats[5] = min(this.player.stats[6], this.player.stats[5] + 50);
                                } else {
                                    this.player.stats[13] = min(this.maxMagic, this.player.stats[13] + 1);
                                }
                            }
                        } else {
                            // Elsewhere the mount's type sets the damage: 10 for type 5, 7 for
                            // type 6.
                            if (this.actors[partnerIdx].stats[3] == 5) {
                                this.player.attackDamage = 10;
                            }
                            if (this.actors[partnerIdx].stats[3] == 6) {
                                this.player.attackDamage = 7;
                            }
                            applyDamage(i);
                        }
                    }
                    // A charging or kicking mount hits within 5 px of depth and 20 px ahead for 5.
                    if ((this.actors[partnerIdx].action == 17 || this.actors[partnerIdx].action == 18)
                            && this.actors[i].action != 11
                            && abs(this.actors[partnerIdx].stats[1] - this.actors[i].stats[1]) <= 5
                            && (this.actors[partnerIdx].stats[4] == 0
                            && this.actors[partnerIdx].leftEdge - 20 <= this.actors[i].rightEdge
                            && this.actors[partnerIdx].rightEdge >= this.actors[i].leftEdge
                            || this.actors[partnerIdx].stats[4] == 1
                            && this.actors[partnerIdx].rightEdge + 20 >= this.actors[i].leftEdge
                            && this.actors[partnerIdx].leftEdge <= this.actors[i].rightEdge)) {
                        this.player.attackDamage = 5;
                        applyDamage(i);
                    }
                }
                // A type 4 on sprite 8 hits everything within 60 px across and 20 in depth for 5
                // and knocks the player down.
                if (this.actors[i].stats[3] == 4 && this.actors[i].spriteIndex == 8
                        && abs(this.player.centerX - this.actors[i].centerX) < 60
                        && abs(this.player.stats[1] - this.actors[i].stats[1]) < 20 && this.player.action != 8
                        && this.player.action != 10 && this.player.action != 13 && this.player.action != 11
                        && this.respawnTimer == -1) {
                    this.player.moveCommand = 11;
                    this.player.applyMove(this.player.moveCommand);
                    this.player.stats[5] -= 5;
                }
                // An enemy hits at phase 5 of action 5 only while the player stands, walks, or is
                // late in an attack or kick.
                if (compareActors(this.actors[i], this.player, 4) == 1 && this.actors[i].attackPhase == 5
                        && this.actors[i].stats[3] != 7 && this.actors[i].action == 5 && this.respawnTimer == -1
                        && (this.player.action == 0 || this.player.action == 1 || this.player.action == 2
                        || this.player.action == 3 || this.player.action == 4 || this.player.action == 12
                        || this.player.action == 5 && this.player.attackPhase > 4
                        || this.player.action == 6 && this.player.attackPhase > 4
                        || this.player.action == 7 && this.player.attackPhase > 10
                        || this.player.action == 17 && this.player.spriteIndex == 0
                        || this.player.action == 18 && this.player.spriteIndex == 0)) {
                    // The player is pushed 4 px and recoils; while riding, the mount recoils too.
                    this.player.stats[0] -= 4 * this.facingTable[this.actors[i].stats[4]][2];
                    this.player.moveCommand = 8;
                    if (this.player.mounted) {
                        this.actors[this.player.partnerIndex].stats[0] -= 4 * this.facingTable[this.actors[i].stats[4]][2];
                        this.actors[this.player.partnerIndex].applyMove(8);
                        // lifeTimer soaks hits while riding: with 7 damage per hit it goes 30, 23,
                        // 16, 9, 2, -5, and the next hit throws the player off and resets it to
                        // 30.
                        if (this.lifeTimer >= 0 && this.player.stats[5]
                                - (this.damageTable[this.actors[i].stats[3]] + this.currentLevel / 5) > 0) {
                            this.lifeTimer -= this.damageTable[this.actors[i].stats[3]] + this.currentLevel / 5;
                        } else {
                            this.lifeTimer = 30;
                            releaseGrab(this.player);
                            this.player.moveCommand = 11;
                            this.player.stats[4] = (this.actors[i].stats[4] + 1) % 2;
                        }
                    }
                    // Damage is the enemy type's value plus currentLevel / 5, e.g. a type 2 on
                    // level 12 deals 5 + 2 = 7.
                    this.player.stats[5] -= this.damageTable[this.actors[i].stats[3]] + this.currentLevel / 5;
                    // Types 4 and up knock the player down and turn the player to face them.
                    if (this.actors[i].stats[3] >= 4) {
                        this.player.moveCommand = 11;
                        this.player.stats[4] = (this.actors[i].stats[4] + 1) % 2;
                    }
                    this.player.applyMove(this.player.moveCommand);
                }
                // Each live enemy below type 7 is also checked against hazards the player's side
                // owns.
                if (this.hazards != null && this.actors[i].stats[3] < 7) {
                    checkHazards(this.actors[i], 2, i);
                }
            }
        }
        // The player is safe from hazards while in sprite 10 or starting a kick.
        if (this.hazards != null && this.player.stats[3] < 7 && this.player.spriteIndex != 10
                && this.player.moveCommand != 17 && this.player.moveCommand != 18) {
            if (this.currentLevel == 10) {
                for (int i = 0; i < this.hazards.length; i++) {
                    // On level 10 a hazard within 15 px across and 8 in depth of the mount costs 5
                    // and gives 10 frames of protection; at zero health the player falls off,
                    // otherwise recoils.
                    if (this.hazards[i][3] != 0 && this.player.partnerIndex != -1 && this.player.delay < 0
                            && abs(this.actors[this.player.partnerIndex].stats[0] - this.hazards[i][0]) < 15
                            && abs(this.actors[this.player.partnerIndex].stats[1] - this.hazards[i][1]) < 8) {
                        this.player.stats[5] -= 5;
                        this.player.delay = 10;
                        if (this.player.stats[5] <= 0) {
                            this.lifeTimer = 30;
                            releaseGrab(this.player);
                            this.player.moveCommand = 11;
                        } else {
                            this.player.applyMove(8);
                        }
                    }
                }
                return;
            }
            checkHazards(this.player, 1, 0);
        }
    }

    /**
     * mode 1 checks the player against enemy hazards, mode 2 an enemy against the player's side;
     * index is the enemy slot for mode 2.
     */
    private void checkHazards(Actor target, int mode, int index) {
        if (this.hazards != null && target != null && target.action != 10 && target.action != 11
                && target.action != 8) {
            for (int h = 0; h < this.hazards.length; h++) {
                if (this.hazards[h][3] != 0) {
                    int hit = 0;
                    // Player side means owner -1 or an owner whose stats[13] matches the player's
                    // type, so hazards thrown by the player's mount hurt enemies and not the
                    // player.
                    if (mode == 1 && this.hazards[h][6] != -1
                            && this.actors[this.hazards[h][6]].stats[13] != this.player.stats[3]) {
                        hit = 1;
                    }
                    if (mode == 2 && (this.hazards[h][6] == -1
                            || this.actors[this.hazards[h][6]].stats[13] == this.player.stats[3])) {
                        hit = 1;
                    }
                    if (hit == 1) {
                        // The hit span lies 11 to 18 px behind the hazard's x relative to its
                        // facing; on level 10 it is the 5 px behind it.
                        int lo = this.hazards[h][0] + this.facingTable[this.hazards[h][4]][2] * -18;
                        int hi = this.hazards[h][0] + this.facingTable[this.hazards[h][4]][2] * -11;
                        if (this.currentLevel == 10) {
                            lo = this.hazards[h][0] - this.facingTable[this.hazards[h][4]][2] * 5;
                            hi = this.hazards[h][0];
                        }
                        // The bounds are swapped into order so inRange can test an interval.
                        if (lo > hi) {
                            int swap = lo;
                            lo = hi;
                            hi = swap;
                        }
                        // Also needs the hazard's depth to be less than 10 above or 5 below the
                        // target's.
                        if (inRange(lo, hi, target.leftEdge, target.rightEdge)
                                && this.hazards[h][2] - target.stats[1] < 10
                                && this.hazards[h][2] - target.stats[1] > -5) {
                            // The player takes 10, is knocked down facing the thrower, and falls
                            // off a mount.
                            if (mode == 1) {
                                this.player.stats[4] = (3 - this.hazards[h][4]) % 2;
                                this.player.stats[5] -= 10;
                                this.player.moveCommand = 11;
                                this.player.stats[4] = (this.actors[this.hazards[h][6]].stats[4] + 1) % 2;
                                if (this.player.mounted) {
                                    releaseGrab(this.player);
                                }
                                this.player.applyMove(this.player.moveCommand);
                            } else {
                                // An enemy takes 8 through applyDamage.
                                this.player.attackDamage = 8;
                                applyDamage(index);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops every clip first so a new hit restarts its sound; action 5, 6 and 7 each have a clip,
     * and type 0 kicks play the jump clip.
     */
    private void playAttackSound() {
        if (GameCanvas.soundEnabled) {
            this.attackSound1.stop();
            this.attackSound2.stop();
            this.attackSound3.stop();
            this.jumpSound.stop();
            if (this.player.action == 5) {
                this.attackSound1.play(1);
            }
            if (this.player.action == 6) {
                this.attackSound2.play(1);
            }
            if (this.player.action == 7) {
                this.attackSound3.play(1);
            }
            if (this.player.stats[3] == 0 && (this.player.action == 17 || this.player.action == 18)) {
                this.jumpSound.play(1);
            }
        }
    }

    /**
     * Applies the player's attackDamage to actor index, with different rules for item carriers,
     * mounts and riders.
     */
    private void applyDamage(int index) {
        playAttackSound();
        // A type 7 drops a pickup per hit while its stock is 0 or more: health (18) if the player
        // is hurt, magic (17) otherwise.
        if (this.actors[index].stats[3] == 7 && this.actors[index].stats[13] >= 0) {
            this.actors[index].stats[13]--;
            this.actors[index].aiState = 6;
            int dropKind = this.player.stats[6] != this.player.stats[5] ? 18 : 17;
            addProjectile(this.actors[index], dropKind);
        } else if (this.actors[index].stats[3] > 4) {
            if (this.actors[index].grabbed) {
                this.targetIndex = this.actors[index].ownerIndex;
                releaseGrab(this.actors[this.targetIndex]);
                this.actors[this.targetIndex].moveCommand = 11;
                this.actors[this.targetIndex].stats[4] = (this.player.stats[4] + 1) % 2;
                this.actors[this.targetIndex].aiState = 7;
                this.actors[this.targetIndex].stateTimer = 1;
                this.actors[this.targetIndex].stats[5] -= this.player.attackDamage;
            }
            this.actors[index].aiState = 6;
            this.actors[index].stateTimer = 4;
            // In story mode a mount itself loses no health from these hits; in battle mode it
            // does.
            if (this.fightMode) {
                this.actors[index].stats[5] -= this.player.attackDamage;
            }
        } else {
            // Riders are knocked down in state 7; attack 5 on one not grabbed, or attack 6, makes
            // it reel in state 6 and pushes it 6 px instead.
            this.actors[index].aiState = 7;
            this.actors[index].stateTimer = 0;
            if (!this.actors[index].grabbed && this.player.action == 5 || this.player.action == 6) {
                this.actors[index].aiState = 6;
                this.actors[index].stateTimer = 4;
                this.actors[index].stats[0] += 6 * this.facingTable[this.actors[index].stats[4]][2];
            }
            this.actors[index].stats[5] -= this.player.attackDamage;
            this.targetIndex = index;
        }
    }

    /**
     * True when first or second lies in the half-open interval from low (excluded) to high
     * (included).
     */
    public boolean inRange(int first, int second, int low, int high) {
        return first > low && first <= high || second > low && second <= high;
    }

    /**
     * Only undoes a grab once more than 5 ticks have passed since grabMount stored waitStartTick. A
     * grab made on tick 100 can first be released on tick 106. Before that, every call here does
     * nothing, including the ones made on hits and deaths.
     */
    public void releaseGrab(Actor actor) {
        if (actor.alive && actor.mounted && this.tick - 5 > this.waitStartTick) {
            actor.mounted = false;
            this.actors[actor.partnerIndex].delay++;
            this.actors[actor.partnerIndex].grabbed = false;
            this.actors[actor.partnerIndex].aiState = 0;
            this.actors[actor.partnerIndex].moveCommand = 0;
            this.actors[actor.partnerIndex].aiState = 5;
            this.actors[actor.partnerIndex].ownerIndex = -1;
            actor.aiState = 0;
            // The player keeps partnerIndex after dismounting; other riders lose it.
            if (actor.stats[3] != 0) {
                actor.partnerIndex = -1;
            }
        }
    }

    /**
     * Runs the death sequence of every actor and of the player at zero health.
     */
    public void updateDeaths() {
        if (null == this.actors) {
            return;
        }
        for (int i = 0; i < this.actors.length; i++) {
            // stats[1] of -1000 marks an actor whose death has finished; actors hit or recoiling
            // finish that first.
            if (this.actors[i].stats[1] != -1000 && this.actors[i].stats[5] <= 0 && this.actors[i].action != 11
                    && this.actors[i].action != 8) {
                this.actors[i].moveCommand = 10;
                // On level 10 the death command is applied here, since updateEnemies skips actors
                // it no longer handles.
                if (this.currentLevel == 10) {
                    this.actors[i].applyMove(this.actors[i].moveCommand);
                }
                if (this.actors[i].mounted) {
                    releaseGrab(this.actors[i]);
                }
                this.actors[i].lifeCount--;
                // Actors blink while dying: visible at 14, 10 and 6, hidden at 12, 8 and 4.
                if (this.actors[i].lifeCount == 14 || this.actors[i].lifeCount == 10
                        || this.actors[i].lifeCount == 6) {
                    this.actors[i].alive = true;
                }
                if (this.actors[i].lifeCount == 12 || this.actors[i].lifeCount == 8
                        || this.actors[i].lifeCount == 4) {
                    this.actors[i].alive = false;
                }
                // At 0 the kill reward is added and the actor is parked at depth -1000; with the
                // reward of 1 every type gets, every 21st point gives a life while below 7.
                if (this.actors[i].lifeCount == 0) {
                    this.player.killReward += this.actors[i].killReward;
                    if (this.player.killReward % 21 == 0 && this.lives < 7) {
                        this.lives++;
                    }
                    this.actors[i].alive = false;
                    this.actors[i].stats[1] = -1000;
                }
            }
        }
        // The player's death sequence counts lifeCount down from 30 (see startGame) and blinks on
        // the listed values. At 0 the player reverts to type 0, lifeCount goes back to 30, a life
        // is lost and the 8-frame respawn starts. With no lives left, lives goes back to 3 and
        // levelClear is set.
        if (this.player.stats[5] <= 0 && this.player.action != 11 && this.player.action != 8) {
            this.player.alive = false;
            if (this.lives > 0) {
                if (this.player.lifeCount > 0) {
                    this.player.moveCommand = 10;
                    this.player.applyMove(this.player.moveCommand);
                    this.player.lifeCount--;
                    if (this.player.lifeCount == 28 || this.player.lifeCount == 24 || this.player.lifeCount == 20
                            || this.player.lifeCount == 26) {
                        this.player.alive = true;
                    }
                    if (this.player.lifeCount == 26 || this.player.lifeCount == 22 || this.player.lifeCount == 18) {
                        this.player.alive = false;
                    }
                }
                if (this.player.lifeCount == 0) {
                    this.player.setType(0);
                    this.player.lifeCount = 30;
                    this.lives--;
                    this.respawnTimer = 8;
                }
            }
            if (this.lives == 0) {
                this.lives = 3;
                this.levelClear = true;
            }
        }
    }

    /**
     * Runs per-frame timers: magic, cooldowns, level-10 protection and the player's respawn.
     */
    public void updateTimers() {
        // While flashing the magic stock stays full in story mode.
        if (this.flashing && !this.fightMode) {
            this.player.stats[13] = this.maxMagic;
        }
        if (this.paused) {
            for (int i = 0; i < this.actors.length; i++) {
                // Magic drains 1 health per frame from every live actor but never below 1, and the
                // first live rider drained becomes the target.
                if (this.actors[i].alive && this.actors[i].stats[5] > 1) {
                    this.actors[i].stats[5]--;
                    if (this.targetIndex == -1 && this.actors[i].stats[3] < 5) {
                        this.targetIndex = i;
                    }
                }
            }
            // The magic lasts until timer drops below 0; drawSpecialEffect also counts it down for
            // effect 7. Then blastEnemies deals the final blast. Magic stock of 4 or more drops
            // to 3, and a stock of 1 to 3 loses one point.
            this.timer--;
            if (this.timer < 0) {
                this.timer = this.magicTimerMax;
                this.paused = false;
                this.snowflakes = null;
                this.ringIndex = -1;
                blastEnemies();
                if (this.player.stats[13] >= this.magicThreshold) {
                    this.player.stats[13] = 3;
                } else if (this.player.stats[13] < this.magicThreshold && this.player.stats[13] > 0) {
                    this.player.stats[13]--;
                }
            }
        }
        // cooldown counts down to 0.
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // On level 10 delay counts down to -1, at which point the player can be hurt again.
        if (this.currentLevel == 10 && this.player.delay >= 0) {
            this.player.delay--;
        }
        // Respawn ends: full health, blastPower set to 0 so the blast deals 1, and on level 10 the
        // player is put back on mount slot 9.
        if (this.respawnTimer == 0) {
            this.player.alive = true;
            this.respawnTimer = -1;
            this.player.stats[5] = this.player.stats[6];
            this.blastPower = 0;
            if (this.currentLevel == 10) {
                this.actors[9].grabbed = true;
                this.actors[9].ownerIndex = 99;
                this.actors[9].stats[7] = 10;
                this.player.mounted = true;
            } else {
                blastEnemies();
            }
        } else if (this.respawnTimer > 0) {
            this.player.attackPhase = 0;
            this.player.moveCommand = 0;
            this.player.applyMove(this.player.moveCommand);
            this.player.alive = this.respawnTimer % 2 == 1;
            this.respawnTimer--;
            this.player.stats[5] += 10;
        }
    }

    /**
     * Knocks down every live rider, releasing it from its mount, and makes each type 7 drop a
     * pickup.
     */
    public void blastEnemies() {
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i].alive) {
                if (this.actors[i].stats[3] < 5) {
                    if (this.actors[i].mounted) {
                        releaseGrab(this.actors[i]);
                    }
                    this.actors[i].aiState = 7;
                    // Blast damage is blastPower - 30, so the effect level sets the damage.
                    // Effect 8 sets 70 and deals 40, while effects 1 to 4 set 30 and fall back to
                    // 1.
                    int dmg = this.blastPower - 30 > 0 ? this.blastPower - 30 : 1;
                    this.actors[i].stats[5] -= dmg;
                    this.actors[i].stateTimer = 0;
                    if (this.actors[i].stats[5] <= 0) {
                        // A blast that empties health starts the death count directly.
                        this.actors[i].lifeCount--;
                    }
                }
                if (this.actors[i].stats[3] == 7 && this.actors[i].stats[13] >= 0) {
                    this.actors[i].stats[13]--;
                    this.actors[i].aiState = 6;
                    int dropKind = this.player.stats[6] != this.player.stats[5] ? 18 : 17;
                    addProjectile(this.actors[i], dropKind);
                }
            }
        }
    }

    /**
     * Re-creates slots from to to - 1 from the level's ids starting at firstIndex + from, placed
     * around the screen center; used for levels 4, 5 and 41.
     */
    private void spawnActors(int from, int firstIndex, int to) {
        for (int i = from; i < to; i++) {
            byte spawnId = this.levelEnemyIds[this.currentLevel][firstIndex + i];
            byte type = this.spawnTable[spawnId][0];
            this.actors[i] = null;
            this.actors[i] = new Actor();
            applyStats(type, this.actors[i]);
            this.actors[i].alive = true;
            // x is the camera center plus the spawn offset of 127 or -127, so new actors start off
            // screen.
            this.actors[i].stats[0] = this.cameraX + (this.canvasWidth >> 1) + this.spawnTable[spawnId][1];
            // Depths start at 80 plus 10 per slot; updateWorld raises any below 118 to 118.
            this.actors[i].stats[1] = 80 + i * 10;
            this.actors[i].stats[3] = type;
            if (this.spawnTable[spawnId][1] > 0) {
                this.actors[i].stats[4] = 1;
            }
            // A slot after a mounted rider becomes that rider's mount, and the rider is moved onto
            // it.
            if (i > 0 && this.actors[i - 1].mounted) {
                this.actors[i].ownerIndex = (byte) (i - 1);
                this.actors[i].grabbed = true;
                this.actors[i - 1].stats[0] = this.actors[i].stats[0];
                this.actors[i - 1].stats[1] = this.actors[i].stats[1] + 1;
                this.actors[i - 1].stats[2] = this.actors[i].stats[1] - 20;
                this.actors[i - 1].stats[4] = this.actors[i].stats[4];
                this.actors[i - 1].partnerIndex = (byte) i;
                this.actors[i].stats[13] = this.actors[i - 1].stats[3];
            }
        }
        this.targetIndex = -1;
        this.pathIndex++;
    }

    /**
     * On level 10, puts a rider in slot index and its mount in slot index + 1 just past the right
     * edge, and drops one or two obstacles near the right edge.
     */
    private void spawnPair(int index) {
        // Obstacles are kind 6 hazards owned by slot 7 with speed 0 and 9999 frames, so only
        // scrolling out of view removes them.
        for (int k = 0; k < 1 + abs(this.random.nextInt()) % 2; k++) {
            addHazard(this.canvasWidth - abs(this.random.nextInt() % 10),
                    118 + abs(this.random.nextInt() % (this.canvasHeight - 118)), 100, 6, 0, 0, 7, 9999);
        }
        this.actors[index + 1].alive = true;
        this.actors[index].alive = true;
        this.actors[index].stats[0] = this.actors[index + 1].stats[0] = this.cameraX + this.canvasWidth
                + abs(this.random.nextInt() % 30);
        this.actors[index].stats[1] = this.actors[index + 1].stats[1] = 118
                + abs(this.random.nextInt() % (this.canvasHeight - 118));
        this.actors[index].stats[5] = this.actors[index].stats[6];
        // lifeCount 16 keeps the rider out of updateEnemies' dying check.
        this.actors[index].lifeCount = 16;
        this.actors[index].mounted = true;
        this.actors[index].partnerIndex = (byte) (index + 1);
        this.actors[index + 1].grabbed = true;
        this.actors[index + 1].ownerIndex = (byte) index;
        this.actors[index].moveCommand = 0;
        this.targetIndex = -1;
    }

    /**
     * Decides whether the level is finished and moves to the next one; result 1 means finished.
     */
    public void checkLevelProgress() {
        int result = 0;
        if (this.currentLevel == 4) {
            if (this.countdown > 0) {
                if (allDefeated(this.actors.length)) {
                    // Level 4 refills the actors three times; a carried mount keeps the last slot.
                    if (this.pendingSpawn > 0) {
                        spawnActors(0, 0, this.actors.length - 1);
                    } else {
                        spawnActors(0, 0, this.actors.length);
                    }
                    this.countdown--;
                }
            } else if ((this.player.stats[0] >= this.levelLayout[this.currentLevel][3]
                    || GameCanvas.indexOfLevel(nextLevelOf(this.currentLevel)) != -1)
                    && allDefeated(this.actors.length)) {
                result = 1;
            }
        } else if (this.currentLevel == 5) {
            // Level 5 refills while time is left and ends at the left edge once it runs out.
            if (this.countdown - (System.currentTimeMillis() - this.startTime) / 1000L > 0L) {
                if (allDefeated(this.actors.length)) {
                    spawnActors(0, 0, this.actors.length);
                }
            } else if (this.player.stats[0] <= 0 && allDefeated(this.actors.length)) {
                result = 1;
            }
        } else if (this.currentLevel == 41) {
            if (this.countdown > 0) {
                // Level 41 spawns its six waveTable rows in turn while the player is at x 220 or
                // less; each row refills the first slots once they are down.
                if (this.waveTable[this.pathIndex][0] == this.currentLevel && this.currentLevel == 41
                        && this.player.stats[0] <= 220
                        && (allDefeated(this.waveTable[this.pathIndex][4]) || this.countdown == 6)) {
                    spawnActors(0, this.waveTable[this.pathIndex][3], this.waveTable[this.pathIndex][4]);
                    this.countdown--;
                }
            } else if ((this.player.stats[0] <= 0
                    || GameCanvas.indexOfLevel(nextLevelOf(this.currentLevel)) != -1)
                    && allDefeated(this.actors.length)) {
                result = 1;
            }
        } else if (this.currentLevel == 10) {
            // Level 10 scrolls by itself at 8 px per frame and holds the player's mount and slot 7
            // inside the screen.
            this.cameraX += 8;
            if (this.actors[this.player.partnerIndex].grabbed) {
                if (this.actors[this.player.partnerIndex].stats[0] - 20 < this.cameraX) {
                    this.actors[this.player.partnerIndex].stats[0] = this.cameraX + 20;
                }
                if (this.actors[this.player.partnerIndex].stats[0] > this.cameraX + this.canvasWidth - 15
                        && this.actors[6].lifeCount > 0) {
                    this.actors[this.player.partnerIndex].stats[0] = this.cameraX + this.canvasWidth - 15;
                }
            } else {
                this.actors[9].stats[7] = 0;
            }
            if (this.actors[7].grabbed) {
                if (this.actors[7].stats[0] - 20 < this.cameraX) {
                    this.actors[7].stats[0] = this.cameraX + 20;
                }
                if (this.actors[7].stats[0] > this.cameraX + this.canvasWidth - 15) {
                    this.actors[7].stats[0] = this.cameraX + this.canvasWidth - 15;
                }
            }
            // When cameraX passes half the screen it returns to 0 and every actor and hazard moves
            // back by the same amount; with a 176-pixel canvas that happens every 12 frames.
            if (this.cameraX > this.canvasWidth >> 1) {
                this.cameraX = 0;
                for (int a = 0; a < this.actors.length; a++) {
                    this.actors[a].stats[0] -= this.canvasWidth >> 1;
                }
                if (this.hazards != null) {
                    for (int h = 0; h < this.hazards.length; h++) {
                        if (this.hazards[h][3] != 0) {
                            this.hazards[h][0] -= this.canvasWidth >> 1;
                        }
                    }
                }
                this.countdown++;
                // With step 2, every fifth wrap spawns one pair below 20 wraps, two pairs below
                // 40, three below 60, and at exactly 60 the final pair in slots 6 and 7 with 800
                // health.
                int step = 2;
                if (this.countdown < 10 * step && this.countdown % 5 == 0) {
                    spawnPair(0);
                } else if (this.countdown < 20 * step && this.countdown % 5 == 0) {
                    spawnPair(0);
                    spawnPair(2);
                } else if (this.countdown < 30 * step && this.countdown % 5 == 0) {
                    spawnPair(0);
                    spawnPair(2);
                    spawnPair(4);
                } else if (this.countdown == 30 * step) {
                    spawnPair(6);
                    this.actors[6].stats[6] = this.actors[6].stats[5] = 800;
                    this.lifeTimer = 100;
                }
                // Slot 8 reappears every 6 wraps early on, every 8 below 60, and every 20 after
                // that.
                if (this.countdown % 6 == 0 && this.countdown < 10 * step
                        || this.countdown % 8 == 0 && this.countdown < 20 * step
                        || this.countdown % 8 == 0 && this.countdown < 30 * step
                        || this.countdown % 20 == 0 && this.countdown >= 30 * step) {
                    this.actors[8].alive = true;
                    this.actors[8].stats[0] = this.cameraX + this.canvasWidth + abs(this.random.nextInt() % 30);
                    this.actors[8].stats[1] = 118 + abs(this.random.nextInt() % (this.canvasHeight - 118));
                }
            }
            // The final rider drops obstacles while it is more than 30 px ahead of the player.
            if (this.actors[6].stats[0] - this.player.stats[0] > 30) {
                for (int k = 0; k < 1 + abs(this.random.nextInt()) % 2; k++) {
                    addHazard(this.actors[6].stats[0] + abs(this.random.nextInt() % 10),
                            this.actors[6].stats[1] + abs(this.random.nextInt() % 10), 100, 6, 0, 0, 7, 9999);
                }
            }
            // Once slot 6 is done the mount speeds up, and when it is 50 px past the right edge
            // the level jumps to 12.
            if (this.actors[6].lifeCount <= 0) {
                this.actors[this.player.partnerIndex].stats[7]++;
                if (this.actors[this.player.partnerIndex].stats[0] > this.canvasWidth + this.cameraX + 50) {
                    this.currentLevel = 12;
                    result = 1;
                }
            }
        } else {
            switch (this.gameState) {
                case 0:
                    // State 0 exits at the right end and state 1 at the left. Levels 8, 19, 23, 34
                    // and 46, and a next level for which indexOfLevel does not return -1, skip the
                    // position check. All enemies must be down either way.
                    if (this.player.stats[0] < this.levelLayout[this.currentLevel][3] && this.currentLevel != 8
                            && this.currentLevel != 19 && this.currentLevel != 23 && this.currentLevel != 34
                            && this.currentLevel != 46
                            && GameCanvas.indexOfLevel(nextLevelOf(this.currentLevel)) == -1
                            || !allDefeated(this.actors.length)) {
                        return;
                    }
                    result = 1;
                    break;
                case 1:
                    if (this.player.stats[0] > 0 && this.currentLevel != 8 && this.currentLevel != 19
                            && this.currentLevel != 23 && this.currentLevel != 34 && this.currentLevel != 46
                            && GameCanvas.indexOfLevel(nextLevelOf(this.currentLevel)) == -1
                            || !allDefeated(this.actors.length)) {
                        return;
                    }
                    result = 1;
                    break;
                // Charging waves end at the right end once wavesPassed * 10 exceeds column 8.
                case 2:
                    if (this.wavesPassed * 10 > this.levelLayout[this.currentLevel][8]
                            && this.player.stats[0] >= this.levelLayout[this.currentLevel][3]) {
                        result = 1;
                    }
                    break;
                case 3:
                    // The fork levels pick the next level by exit: level 9 leads to 10 or 13,
                    // level 35 to 36 or 41.
                    if (this.currentLevel == 9) {
                        if (this.player.stats[0] >= this.levelLayout[this.currentLevel][3]) {
                            this.currentLevel = 10;
                            result = 1;
                            break;
                        }
                        if (this.player.stats[0] <= 0) {
                            this.currentLevel = 13;
                            result = 1;
                        }
                        break;
                    }
                    if (this.currentLevel == 35) {
                        if (this.player.stats[0] >= this.levelLayout[this.currentLevel][3]) {
                            this.currentLevel = 36;
                            result = 1;
                            break;
                        }
                        if (this.player.stats[0] <= 0) {
                            this.currentLevel = 41;
                            result = 1;
                        }
                        break;
                    }
                    // Other state 3 levels wait until stageTicks exceeds column 8, e.g. 63, and
                    // the player reaches the right end.
                    if (this.stageTicks > this.levelLayout[this.currentLevel][8]
                            && this.player.stats[0] >= this.levelLayout[this.currentLevel][3]) {
                        this.currentLevel++;
                        result = 1;
                        break;
                    }
                    this.stageTicks++;
                    break;
                // Tutorial: each step needs its key; the kick steps also need facing 0 for key 3
                // and facing 1 for key 1.
                case 4:
                    if (this.helpIndex == 0 && this.keyCommand == 6 || this.helpIndex == 1 && this.keyCommand == 4
                            || this.helpIndex == 2 && this.keyCommand == 2
                            || this.helpIndex == 3 && this.keyCommand == 8
                            || this.helpIndex == 4 && this.keyCommand == 5
                            || this.helpIndex == 7 && this.keyCommand == 7
                            || this.helpIndex == 5 && this.keyCommand == 3 && this.player.stats[4] == 0
                            || this.helpIndex == 6 && this.keyCommand == 1 && this.player.stats[4] == 1) {
                        this.helpIndex++;
                        this.helpTimer = 5;
                    }
                    if (this.helpIndex < 8) {
                        return;
                    }
                    if (this.player.stats[0] >= this.levelLayout[this.currentLevel][3]) {
                        result = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        // It moves on at once only when indexOfLevel returns -1 for the next level, the next level
        // is not 9, 24 or 35, and this is not level 46. In any other case it raises
        // pendingLevelChange and does nothing more.
        if (result == 1) {
            if (GameCanvas.indexOfLevel(nextLevelOf(this.currentLevel)) == -1 && !isBonusLevel(this.currentLevel)
                    && this.currentLevel != 46) {
                resetForLevel();
                this.currentLevel = nextLevelOf(this.currentLevel);
                this.needsReset = true;
            } else {
                this.pendingLevelChange = true;
            }
        }
        // Running past the last level ends the game.
        if (this.currentLevel >= this.levelLayout.length) {
            this.lives = 3;
            this.gameOver = true;
            this.currentLevel = 0;
        }
    }

    /**
     * leaveLevel must run while actors still exists, because it reads the player's mount to fill
     * pendingSpawn.
     */
    public void resetForLevel() {
        this.pendingLevelChange = false;
        this.player.stats[0] = 1;
        clearHazards();
        leaveLevel();
    }

    /**
     * True when the next level is 9, 24 or 35, which checkLevelProgress leaves to its caller.
     */
    public boolean isBonusLevel(int level) {
        return nextLevelOf(level) == 9 || nextLevelOf(level) == 24 || nextLevelOf(level) == 35;
    }

    /**
     * Maps a level to the next one: 12 goes to 16, 15 to 20, 19 and 23 to 24, 40 and 41 to 42,
     * anything else to level + 1.
     */
    public int nextLevelOf(int level) {
        int next = level;
        // In gameState 3 the level is returned unchanged, since state 3 has already set
        // currentLevel itself.
        if (this.gameState != 3) {
            if (next == 12) {
                next = 16;
            } else if (next == 15) {
                next = 20;
            } else if (next != 19 && next != 23) {
                if (next != 40 && next != 41) {
                    if (this.gameState != 3) {
                        next++;
                    }
                } else {
                    next = 42;
                }
            } else {
                next = 24;
            }
        }
        return next;
    }

    /**
     * True when none of the first count slots holds a rider type still counting lifeCount; mounts
     * are ignored, so count can cover just one wave.
     */
    private boolean allDefeated(int count) {
        for (int i = 0; i < count; i++) {
            if (this.actors[i].lifeCount > 0 && this.actors[i].stats[3] < 5) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads exactly the sum of sizes, one byte at a time, and subtracts shift from each. Row
     * {416,405,395} reads 1216 bytes. Returns null on any exception, including a missing resource.
     */
    public byte[] loadBytes(int[] sizes, String path, int shift) {
        int total = 0;
        for (int i = 0; i < sizes.length; i++) {
            total += sizes[i];
        }
        byte[] data = new byte[total];
        try {
            // The stream is read byte by byte for exactly the summed length.
            InputStream stream = getClass().getResourceAsStream(path);
            for (int i = 0; i < total; i++) {
                data[i] = (byte) (stream.read() - shift);
            }
            stream.close();
            stream = null;
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cuts the concatenated bytes into images in order: row {416, 405, 395} gives images at
     * offsets 0, 416 and 821. Returns null if any image fails.
     */
    public Image[] createImages(byte[] data, int[] sizes) {
        Image[] images = new Image[sizes.length];
        int offset = 0;
        try {
            for (int i = 0; i < sizes.length; i++) {
                images[i] = Image.createImage(data, offset, sizes[i]);
                offset += sizes[i];
            }
            return images;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the player, and the mount under it while riding; in story mode it also draws the HUD
     * each time.
     */
    public void drawActor(Actor actor) {
        int y = actor.stats[1];
        int yOffset = 0;
        int xOffset = 0;
        int facing = actor.stats[4];
        if (!this.fightMode) {
            drawHud();
        }
        // The shadow is skipped while riding, in action 10 and on level 10, and is smaller for
        // kick sprites 15 to 17.
        if (!actor.mounted && actor.action != 10 && this.currentLevel != 10) {
            this.graphics.setColor(0);
            int shadowW = 8;
            int shadowH = 5;
            if (actor.spriteIndex == 15) {
                shadowW = 7;
                shadowH = 4;
            }
            if (actor.spriteIndex == 16) {
                shadowW = 6;
                shadowH = 3;
            }
            if (actor.spriteIndex == 17) {
                shadowW = 7;
                shadowH = 5;
            }
            fillEllipse(actor.centerX - this.cameraX, actor.stats[1], shadowW, shadowH, 0, 360);
        }
        // Drawing sets state: a riding player, or any player on level 10, gets sprite 9 and move
        // command 12.
        if (actor.mounted || this.currentLevel == 10) {
            actor.spriteIndex = 9;
            actor.moveCommand = 12;
        }
        if (!actor.alive) {
            return;
        }
        switch (actor.spriteIndex) {
            case 9: {
                // The player rides at the mount's position and facing, raised by the mount type's
                // saddle height.
                byte partner = actor.partnerIndex;
                if (partner >= 0 && partner < this.actors.length) {
                    int partnerFacing = this.actors[partner].stats[4];
                    if (!actor.mounted) {
                        return;
                    }
                    actor.stats[0] = this.actors[partner].stats[0];
                    actor.stats[1] = this.actors[partner].stats[1];
                    actor.stats[4] = partnerFacing;
                    if (this.actors[partner].stats[3] == 5) {
                        actor.stats[2] = this.actors[partner].stats[1] - 12;
                        // A type 5 mount on sprite 3 of its attack turns the rider around and
                        // shifts it 15 px.
                        if (this.actors[partner].action == 5 && this.actors[partner].spriteIndex == 3) {
                            actor.stats[4] = (3 - this.actors[partner].stats[4]) % 2;
                            xOffset = -15;
                        }
                        yOffset = -5;
                    }
                    if (this.actors[partner].stats[3] == 6) {
                        actor.stats[2] = this.actors[partner].stats[1] - 15;
                        yOffset = 4;
                    }
                    y = actor.stats[2];
                    if (this.actors[partner].spriteIndex == 3) {
                        y--;
                    }
                    int bodyY = this.actors[partner].stats[1];
                    // While the mount charges, both are drawn at its drawing height instead of its
                    // depth.
                    if (this.actors[partner].action == 17 || this.actors[partner].action == 18) {
                        bodyY = this.actors[partner].stats[2] + 2;
                        y = actor.stats[2] + this.actors[partner].stats[2] - this.actors[partner].stats[1];
                    }
                    // A type 6 mount attacking without wait draws its first frame with a thrown
                    // image or its hit marks 53 px ahead.
                    if (this.actors[partner].stats[3] == 6 && this.actors[partner].action == 5) {
                        if (this.actors[partner].spriteIndex == 0) {
                            yOffset = -2;
                        }
                        if (this.actors[partner].wait == 0) {
                            if (this.actors[partner].spriteIndex == 0) {
                                this.directGraphics.drawImage(this.spriteImages[6][5], this.actors[partner].stats[0]
                                                - this.spriteOffsets[6][5] * this.facingTable[partnerFacing][2] - this.cameraX,
                                        this.actors[partner].stats[1],
                                        this.facingTable[this.actors[partner].stats[4]][1],
                                        this.facingTable[partnerFacing][0]);
                            } else {
                                drawHitMarks(this.actors[partner], this.actors[partner].stats[0]
                                                - 53 * this.facingTable[partnerFacing][2] - this.cameraX,
                                        this.actors[partner].stats[1]);
                            }
                        }
                    }
                    y += 4;
                    this.graphics.setColor(0);
                    fillEllipse(this.actors[partner].stats[0] - this.cameraX, this.actors[partner].stats[1],
                            this.actors[partner].radiusX, this.actors[partner].radiusY, 0, 360);
                    // The mount is drawn under the rider, then the rider at the shared code below.
                    this.directGraphics.drawImage(
                            this.spriteImages[this.actors[partner].stats[3]][this.actors[partner].spriteIndex],
                            this.actors[partner].stats[0]
                                    + (this.spriteOffsets[this.actors[partner].stats[3]][this.actors[partner].spriteIndex]
                                    + xOffset) * this.facingTable[this.actors[partner].stats[4]][2] - this.cameraX,
                            bodyY, this.facingTable[this.actors[partner].stats[4]][1],
                            this.facingTable[partnerFacing][0]);
                    facing = actor.stats[4];
                    // The charge trail of magic images is drawn only for type 5 and 6 mounts
                    // charging past phase 5.
                    if (this.actors[partner].stats[3] != 6 && this.actors[partner].stats[3] != 5
                            || this.actors[partner].action != 18 && this.actors[partner].action != 17
                            || this.actors[partner].attackPhase <= 5) {
                        break;
                    }
                    this.graphics.drawImage(this.magicImages[11], this.actors[partner].centerX
                                    + 20 * this.facingTable[this.actors[partner].stats[4]][2] - this.cameraX,
                            this.actors[partner].stats[1] - 20, Graphics.VCENTER | Graphics.HCENTER);
                    this.graphics.drawImage(this.magicImages[10], this.actors[partner].centerX
                                    + 25 * this.facingTable[this.actors[partner].stats[4]][2] - this.cameraX,
                            this.actors[partner].stats[1] - 13, Graphics.VCENTER | Graphics.HCENTER);
                    this.graphics.drawImage(this.magicImages[9], this.actors[partner].centerX
                                    + 30 * this.facingTable[this.actors[partner].stats[4]][2] - this.cameraX,
                            this.actors[partner].stats[1] - 9, Graphics.VCENTER | Graphics.HCENTER);
                    this.graphics.drawImage(this.magicImages[9], this.actors[partner].centerX
                                    + 36 * this.facingTable[this.actors[partner].stats[4]][2] - this.cameraX,
                            this.actors[partner].stats[1] - 16, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                // Sprite 9 with no valid mount draws nothing more.
                return;
            }
            case 10:
                y = actor.stats[2] + 4;
                break;
            // Kick sprites, and sprite 10, are drawn at the drawing height.
            case 14:
            case 15:
            case 16:
            case 17:
                y = actor.stats[2];
                break;
            default:
                break;
        }
        // Player sprites use type 0's offsets, plus the saddle adjustments when riding.
        int drawX = actor.stats[0] + (this.spriteOffsets[0][actor.spriteIndex] + yOffset - xOffset)
                * this.facingTable[facing][2] - this.cameraX;
        // During magic the player is shown with sprite 6 at floor depth, and spriteIndex keeps
        // that value.
        if (this.paused) {
            actor.spriteIndex = 6;
            y = actor.stats[1];
        }
        this.directGraphics.drawImage(this.spriteImages[0][actor.spriteIndex], drawX, y, this.facingTable[facing][1],
                this.facingTable[facing][0]);
        if (actor.action == 8) {
            drawShield(actor, y);
        }
        // Sprites 1 and 2 add a tool image 6 px further out.
        if (actor.spriteIndex == 1) {
            this.directGraphics.drawImage(this.toolImages[18], actor.stats[0]
                            + (this.spriteOffsets[0][1] + 6) * this.facingTable[facing][2] - this.cameraX,
                    actor.stats[1] + 3, this.facingTable[facing][1], this.facingTable[facing][0]);
        }
        if (actor.spriteIndex == 2) {
            this.directGraphics.drawImage(this.toolImages[19], actor.stats[0]
                            + (this.spriteOffsets[0][2] + 6) * this.facingTable[facing][2] - this.cameraX,
                    actor.stats[1] + 3, this.facingTable[facing][1], this.facingTable[facing][0]);
        }
    }

    /**
     * Keeps the player, or the mount while riding, inside the level and the floor band from 118 to
     * canvasHeight.
     */
    public void clampPlayer() {
        if (!this.player.mounted) {
            if (this.player.stats[1] < 118) {
                this.player.stats[1] = 118;
            }
            if (this.player.stats[0] < 0) {
                this.player.stats[0] = 0;
            }
            if (this.player.stats[0] > this.levelLayout[this.currentLevel][3]) {
                this.player.stats[0] = this.levelLayout[this.currentLevel][3];
            }
            if (this.player.stats[1] > this.canvasHeight) {
                this.player.stats[1] = this.canvasHeight;
            }
        } else {
            if (this.actors[this.player.partnerIndex].stats[1] < 118) {
                this.actors[this.player.partnerIndex].stats[1] = 118;
            }
            if (this.actors[this.player.partnerIndex].stats[0] < 0) {
                this.actors[this.player.partnerIndex].stats[0] = 0;
            }
            if (this.actors[this.player.partnerIndex].stats[0] > this.levelLayout[this.currentLevel][3]) {
                this.actors[this.player.partnerIndex].stats[0] = this.levelLayout[this.currentLevel][3];
            }
            if (this.actors[this.player.partnerIndex].stats[1] > this.canvasHeight) {
                this.actors[this.player.partnerIndex].stats[1] = this.canvasHeight;
            }
        }
    }

    /**
     * Draws the running magic from the third frame on. The effect level is the magic stock, and it
     * sets blastPower, which later sets the blast damage.
     */
    public void drawSpecialEffect(int effect) {
        // Fixed screen positions for effect 6's ring; they do not follow the camera.
        short[][] ringPoints = {{18, 78}, {57, 33}, {117, 29}, {150, 63}, {155, 120}, {128, 164}, {77, 177},
                {41, 152}, {46, 108}, {85, 76}, {119, 106}, {88, 135}};
        if (this.paused && this.soundEnabled) {
            // The first three frames of a magic use draw nothing.
            if (this.magicTimerMax - this.timer <= 3) {
                return;
            }
            // Flakes sit in a three-column grid, columns s % 3 and rows s / 3, each jittered by up
            // to a sixth of the area.
            if (this.snowflakes == null) {
                this.snowflakes = new int[12][2];
                int areaH = this.canvasHeight - 118;
                int areaW = this.canvasWidth;
                for (int s = 0; s < this.snowflakes.length; s++) {
                    this.snowflakes[s][0] = s % 3 * (areaW / 3) + abs(this.random.nextInt() % areaW / 6);
                    this.snowflakes[s][1] = s / 3 * (areaH / 3) + 118 + abs(this.random.nextInt() % areaH / 6);
                }
            }
            // blastPower follows the magic level: 30 for 1 to 4, then 40, 50, 60 and 70 for 5 to
            // 8.
            switch (effect) {
                case 1:
                case 2:
                case 3:
                case 4:
                    this.blastPower = 30;
                    break;
                case 5:
                    this.blastPower = 40;
                    break;
                case 6:
                    this.blastPower = 50;
                    break;
                case 7:
                    this.blastPower = 60;
                    break;
                case 8:
                    this.blastPower = 70;
                    break;
                default:
                    this.blastPower = 0;
                    break;
            }
            int[] frameSeq = {12, 12, 13, 13, 12, 12, 13, 13, 12, 12, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15,
                    15, 16, 16, 16, 16, 16, 16, 16};
            if (effect == 8) {
                // Index 29 - timer stays in range because frames with timer 27 or more return
                // early, giving 3 to 29.
                int seqIndex = frameSeq[29 - this.timer];
                if (seqIndex > 13) {
                    this.graphics.drawImage(this.magicImages[seqIndex], this.canvasWidth / 2, this.canvasHeight - 50,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    this.graphics.drawImage(this.magicImages[12], this.canvasWidth / 2, this.canvasHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    if (seqIndex == 13) {
                        this.graphics.drawImage(this.magicImages[13], this.canvasWidth / 2, this.canvasHeight / 2,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            if (effect == 7) {
                for (int i = 0; i < 10; i++) {
                    for (int k = 0; k < 60; k++) {
                        this.graphics.drawImage(this.magicImages[6 + (this.tick + k) % 3], i * 25 + k * 3 - 90,
                                118 + k * 3, Graphics.BOTTOM | Graphics.HCENTER);
                        this.graphics.drawImage(this.magicImages[6 + (this.tick + 15 - k) % 3],
                                this.canvasWidth - i * 25 - k * 2 + 30, 118 + k * 3,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                // Effect 7 also counts timer here, so its magic ends in about half the frames.
                this.timer--;
            }
            for (int s = 0; s < this.snowflakes.length; s++) {
                if (effect < 5) {
                    int flakeFrame = (this.tick + s) % this.flickerFrames.length;
                    int shift = 0;
                    // In the first five steps of the cycle a flake is drawn 50 px up and right,
                    // then 40, 30, 20 and 10, and the last three steps use images 1 to 3 in place.
                    if (flakeFrame < 5) {
                        shift = 5 - flakeFrame;
                    }
                    this.graphics.drawImage(this.magicImages[this.flickerFrames[flakeFrame]],
                            this.snowflakes[s][0] + shift * 10, this.snowflakes[s][1] - shift * 10,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            // Effect 5 marks every live actor.
            if (effect == 5) {
                for (int a = 0; a < this.actors.length; a++) {
                    if (this.actors[a].alive) {
                        this.graphics.drawImage(this.magicImages[6 + (this.tick + a) % 3],
                                this.actors[a].stats[0] - this.cameraX, this.actors[a].stats[1],
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            if (effect == 6) {
                // Effect 6 reveals one more ring point every other tick, up to all twelve.
                if (this.soundEnabled && this.paused && this.ringIndex == -1) {
                    this.ringIndex = 0;
                }
                if (this.tick % 2 == 0) {
                    this.ringIndex++;
                }
                if (this.ringIndex > ringPoints.length) {
                    this.ringIndex = (byte) ringPoints.length;
                }
                for (int s = 0; s < this.ringIndex; s++) {
                    this.graphics.drawImage(this.magicImages[4 + (this.tick + s) % 2], ringPoints[s][0],
                            ringPoints[s][1], Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    public void drawHud() {
        // A 50-pixel bar: 30 of 75 health gives 20 pixels, and negative health shows an empty bar.
        int healthWidth = this.player.stats[5] * 50 / this.player.stats[6];
        this.graphics.setColor(16711680);
        this.graphics.fillRect(32, 12, 50, 4);
        this.graphics.setColor(0);
        if (healthWidth < 0) {
            healthWidth = 0;
        }
        this.graphics.fillRect(32 + healthWidth, 12, 50 - healthWidth, 4);
        // One icon per magic point, with a 1-pixel gap after the fourth.
        for (int s = 0; s < this.player.stats[13]; s++) {
            this.graphics.drawImage(this.toolImages[13], (s < 4 ? 84 : 85) + s * 10, 3, Graphics.TOP | Graphics.LEFT);
        }
        for (int s = 0; s < this.lives - 1; s++) {
            this.graphics.drawImage(this.toolImages[14], 33 + s * 8, 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a boxed magic meter: up to four pips in the long box and one in each small box after
     * it.
     */
    public void drawScoreBox() {
        this.graphics.setColor(0);
        this.graphics.fillRoundRect(77, 3, 50, 13, 2, 2);
        this.graphics.setColor(255, 242, 26);
        this.graphics.drawRoundRect(77, 3, 49, 12, 2, 2);
        this.graphics.drawRoundRect(78, 4, 23, 10, 2, 2);
        this.graphics.drawRoundRect(101, 4, 6, 10, 2, 2);
        this.graphics.drawRoundRect(107, 4, 6, 10, 2, 2);
        this.graphics.drawRoundRect(113, 4, 6, 10, 2, 2);
        this.graphics.drawRoundRect(119, 4, 6, 10, 2, 2);
        int shown = this.player.stats[13];
        this.graphics.setColor(0, 254, 255);
        // The first four pips land at x 81, 86, 91 and 96, the next at 103, 109, 115 and 121,
        // inside the small boxes from 101 to 125.
        for (int s = 0; s < shown; s++) {
            if (s < 4) {
                this.graphics.fillRoundRect(81 + 5 * s, 6, 3, 6, 2, 2);
            } else {
                this.graphics.fillRoundRect(79 + 6 * s, 6, 3, 6, 2, 2);
            }
        }
    }

    public void loadLevelHelp() {
    }

    /**
     * Also clears the target panel; addHazard recreates hazards on demand, but addProjectile needs
     * loadLevel to allocate projectiles again.
     */
    public void clearHazards() {
        this.projectiles = null;
        this.hazards = null;
        this.targetIndex = -1;
    }

    /**
     * First waveTable row for the level, or -1.
     */
    public int findLevelIndex(int level) {
        int found = -1;
        for (int i = 0; i < this.waveTable.length; i++) {
            if (level == this.waveTable[i][0]) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Draws an enemy or mount, and the rider on it; in battle mode it also draws the player of a
     * non-zero type.
     */
    public void drawEnemy(Actor actor) {
        // The player's mount (owner 99) is drawn by drawActor, and riders are drawn with their
        // mount.
        if ((actor.alive || this.fightMode) && actor.ownerIndex != 99) {
            if (actor.mounted) {
                return;
            }
            int y = actor.stats[1];
            int xOffset = 0;
            int facing = actor.stats[4];
            if (actor.stats[3] == 5 && actor.action == 5 && actor.spriteIndex == 1) {
                xOffset = -5;
            }
            // Riders on sprite 0 and charging mounts use the drawing height.
            if (actor.spriteIndex == 0 && actor.stats[3] < 5) {
                y = actor.stats[2];
            }
            if ((actor.stats[3] == 6 || actor.stats[3] == 5) && (actor.action == 18 || actor.action == 17)) {
                y = actor.stats[2];
            }
            this.graphics.setColor(0);
            fillEllipse(actor.stats[0] - this.cameraX, actor.stats[1], actor.radiusX, actor.radiusY, 0, 360);
            if (actor.stats[3] == 6 && actor.action == 5 && actor.wait == 0) {
                if (actor.spriteIndex == 0) {
                    this.directGraphics.drawImage(this.spriteImages[6][5], actor.stats[0]
                                    - this.spriteOffsets[6][5] * this.facingTable[facing][2] - this.cameraX,
                            actor.stats[1], this.facingTable[actor.stats[4]][1], this.facingTable[facing][0]);
                } else if (actor.spriteIndex == 1) {
                    drawHitMarks(actor, actor.stats[0] - 53 * this.facingTable[facing][2] - this.cameraX,
                            actor.stats[1]);
                }
            }
            // A free mount in story mode shows a "9" marker, the grab key, and is drawn with
            // sprite 4.
            if ((actor.stats[3] == 5 || actor.stats[3] == 6) && !actor.grabbed && !actor.dead && !this.fightMode
                    && this.gameState != 2 && this.currentLevel != 10) {
                int gx = actor.centerX;
                this.graphics.setColor(16776960);
                this.graphics.drawString("9", gx - this.cameraX, actor.stats[1] - 34,
                        Graphics.HCENTER | Graphics.BOTTOM);
                this.directGraphics.fillTriangle(gx - 5 - this.cameraX, actor.stats[1] - 34, gx + 5 - this.cameraX,
                        actor.stats[1] - 34, gx - this.cameraX, actor.stats[1] - 26, -256);
                actor.spriteIndex = 4;
            }
            if (actor.stats[3] == 7) {
                y -= 5;
            }
            // Type 7 draws 5 px higher and type 4's sprite 8 20 px lower.
            if (actor.stats[3] == 4 && actor.spriteIndex == 8) {
                y += 20;
            }
            this.directGraphics.drawImage(this.spriteImages[actor.stats[3]][actor.spriteIndex],
                    actor.stats[0] + (this.spriteOffsets[actor.stats[3]][actor.spriteIndex] + xOffset)
                            * this.facingTable[actor.stats[4]][2] - this.cameraX,
                    y, this.facingTable[actor.stats[4]][1], this.facingTable[facing][0]);
            if ((actor.stats[3] == 6 || actor.stats[3] == 5) && (actor.action == 18 || actor.action == 17)
                    && actor.attackPhase > 5) {
                this.graphics.drawImage(this.magicImages[11], actor.centerX
                        + 20 * this.facingTable[actor.stats[4]][2] - this.cameraX, actor.stats[1] - 20,
                        Graphics.VCENTER | Graphics.HCENTER);
                this.graphics.drawImage(this.magicImages[10], actor.centerX
                        + 25 * this.facingTable[actor.stats[4]][2] - this.cameraX, actor.stats[1] - 13,
                        Graphics.VCENTER | Graphics.HCENTER);
                this.graphics.drawImage(this.magicImages[9], actor.centerX
                        + 30 * this.facingTable[actor.stats[4]][2] - this.cameraX, actor.stats[1] - 9,
                        Graphics.VCENTER | Graphics.HCENTER);
                this.graphics.drawImage(this.magicImages[9], actor.centerX
                        + 36 * this.facingTable[actor.stats[4]][2] - this.cameraX, actor.stats[1] - 16,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            if (actor.action == 8) {
                drawShield(actor, y);
            }
            byte ownerIndex = actor.ownerIndex;
            // Drawing moves the rider onto its mount and sets its sprite to 1, adjusting the seat
            // by mount and rider type.
            if (actor.grabbed && actor.ownerIndex != 99 && this.actors[ownerIndex].alive
                    && this.actors[ownerIndex].mounted) {
                int partnerX = this.actors[ownerIndex].stats[0];
                int partnerY = this.actors[ownerIndex].stats[1];
                this.actors[ownerIndex].spriteIndex = 1;
                this.actors[ownerIndex].stats[0] = actor.stats[0];
                this.actors[ownerIndex].stats[1] = actor.stats[1] + 1;
                this.actors[ownerIndex].stats[2] = actor.stats[1] - 12;
                this.actors[ownerIndex].stats[4] = facing;
                if (actor.stats[3] == 5) {
                    if (actor.spriteIndex == 3) {
                        this.actors[ownerIndex].stats[4] = (this.actors[ownerIndex].stats[4] + 1) % 2;
                    }
                    partnerY = this.actors[ownerIndex].stats[2] + 1;
                    partnerX = this.actors[ownerIndex].stats[0]
                            - 2 * this.facingTable[this.actors[ownerIndex].stats[4]][2];
                    if (this.actors[ownerIndex].stats[3] == 2 && actor.spriteIndex != 3) {
                        partnerY -= 2;
                        partnerX -= 4 * this.facingTable[this.actors[ownerIndex].stats[4]][2];
                    }
                }
                if (actor.stats[3] == 6) {
                    partnerX = this.actors[ownerIndex].stats[0]
                            + 5 * this.facingTable[this.actors[ownerIndex].stats[4]][2];
                    partnerY = this.actors[ownerIndex].stats[2];
                    if (this.actors[ownerIndex].stats[3] == 2) {
                        partnerY -= 2;
                        partnerX -= 4 * this.facingTable[this.actors[ownerIndex].stats[4]][2];
                    }
                    if (actor.action == 5 && actor.spriteIndex == 0) {
                        partnerX -= 5 * this.facingTable[this.actors[ownerIndex].stats[4]][2];
                    }
                }
                if (this.actors[ownerIndex].stats[3] == 1) {
                    partnerY += 3;
                }
                if (actor.spriteIndex == 3) {
                    partnerY--;
                }
                this.directGraphics.drawImage(
                        this.spriteImages[this.actors[ownerIndex].stats[3]][this.actors[ownerIndex].spriteIndex],
                        partnerX + this.spriteOffsets[this.actors[ownerIndex].stats[3]][this.actors[ownerIndex].spriteIndex]
                                * this.facingTable[this.actors[ownerIndex].stats[4]][2] - this.cameraX,
                        partnerY, this.facingTable[this.actors[ownerIndex].stats[4]][1],
                        this.facingTable[this.actors[ownerIndex].stats[4]][0]);
                // The rider's facing is restored to the mount's after a type 5 attack frame had
                // flipped it.
                this.actors[ownerIndex].stats[4] = actor.stats[4];
            }
        }
    }

    public void drawShield(Actor actor, int y) {
        int x = actor.stats[0] - this.cameraX;
        // Shield images center half a sprite height above y.
        int top = y - this.spriteImages[actor.stats[3]][actor.spriteIndex].getHeight() / 2;
        int shieldFlags = Graphics.VCENTER | Graphics.HCENTER;
        // shieldLevel 0 and 1 show one image, 2 and 3 three, 4 and 5 five; other values show none.
        switch (actor.shieldLevel) {
            case 0:
            case 1:
                this.graphics.drawImage(this.magicImages[9], x, top, shieldFlags);
                break;
            case 2:
            case 3:
                this.graphics.drawImage(this.magicImages[10], x, top - 3, shieldFlags);
                this.graphics.drawImage(this.magicImages[10], x - 3, top + 3, shieldFlags);
                this.graphics.drawImage(this.magicImages[10], x + 3, top + 3, shieldFlags);
                break;
            case 4:
            case 5:
                this.graphics.drawImage(this.magicImages[11], x, top, shieldFlags);
                this.graphics.drawImage(this.magicImages[11], x - 4, top - 4, shieldFlags);
                this.graphics.drawImage(this.magicImages[11], x + 4, top - 4, shieldFlags);
                this.graphics.drawImage(this.magicImages[11], x - 4, top + 4, shieldFlags);
                this.graphics.drawImage(this.magicImages[11], x + 4, top + 4, shieldFlags);
                break;
            default:
                break;
        }
    }

    public void drawHitMarks(Actor actor, int x, int y) {
        // Shows magic images 1, 2 and 3 on three successive calls, then stops while hitMarks stays
        // 3.
        if (actor.hitMarks >= 0 && actor.hitMarks < 3) {
            actor.hitMarks++;
            this.graphics.drawImage(this.magicImages[actor.hitMarks], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Builds the actors for currentLevel, all inactive until a wave turns them on, plus the
     * carried mount in the last slot.
     */
    public void loadLevel() {
        this.projectiles = null;
        int count = this.levelEnemyIds[this.currentLevel].length;
        // Level 41 uses four slots that spawnActors refills.
        if (this.currentLevel == 41) {
            count = 4;
        }
        if (this.currentLevel == 10) {
            this.pendingSpawn = 6;
        }
        if (this.pendingSpawn > 0) {
            count++;
        }
        this.actors = null;
        this.actors = new Actor[count];
        int wave = this.pathIndex;
        int filled = 0;
        for (int a = 0; a < count; a++) {
            if (this.pendingSpawn > 0 && a == count - 1) {
                this.actors[a] = new Actor();
                if (this.pendingSpawn == 5) {
                    applyStats(5, this.actors[a]);
                } else {
                    applyStats(6, this.actors[a]);
                }
                // pendingSpawn 12 means a throwing type 6, so wait is set to 1.
                if (this.pendingSpawn > 6) {
                    this.actors[a].wait = 1;
                }
                // The player starts already mounted; owner 99 keeps the mount out of enemy logic.
                this.player.mounted = true;
                this.player.partnerIndex = (byte) a;
                this.actors[a].grabbed = true;
                this.actors[a].ownerIndex = 99;
                this.actors[a].stats[0] = this.player.stats[0];
                this.player.stats[1] = this.actors[a].stats[1];
                this.player.stats[2] = this.actors[a].stats[1] + 20;
                this.actors[a].stats[4] = this.player.stats[4];
                this.actors[a].stats[13] = this.player.stats[3];
                this.actors[a].canAct = true;
                this.actors[a].alive = true;
            } else {
                byte spawnId = this.levelEnemyIds[this.currentLevel][a];
                byte type = this.spawnTable[spawnId][0];
                this.actors[a] = new Actor();
                applyStats(type, this.actors[a]);
                this.actors[a].alive = false;
                // Spawn ids 3, 4, 7 and 8 are riders already mounted; the next slot becomes their
                // mount below.
                if (spawnId == 3 || spawnId == 4 || spawnId == 7 || spawnId == 8) {
                    this.actors[a].mounted = true;
                }
                if (spawnId == 17 || spawnId == 18) {
                    this.actors[a].wait = 1;
                }
                // Each actor starts at its wave's trigger x plus the spawn offset; level 2's first
                // row puts id 5 at 102 + 127 = 229 and id 6 at 102 - 127 = -25.
                this.actors[a].stats[0] = this.waveTable[wave][2] + this.spawnTable[spawnId][1];
                this.actors[a].stats[1] = 80 + a * 10;
                this.actors[a].stats[3] = type;
                filled++;
                if (this.spawnTable[spawnId][1] > 0) {
                    this.actors[a].stats[4] = 1;
                }
                if (a > 0 && this.actors[a - 1].mounted) {
                    this.actors[a].ownerIndex = (byte) (a - 1);
                    this.actors[a].grabbed = true;
                    this.actors[a - 1].stats[0] = this.actors[a].stats[0];
                    this.actors[a - 1].stats[1] = this.actors[a].stats[1] + 1;
                    this.actors[a - 1].stats[2] = this.actors[a].stats[1] - 20;
                    this.actors[a - 1].stats[4] = this.actors[a].stats[4];
                    this.actors[a - 1].partnerIndex = (byte) a;
                    this.actors[a].stats[13] = this.actors[a - 1].stats[3];
                }
                // After a row's count of actors the next waveTable row takes over, so level 2's
                // next three actors use x 146.
                if (filled >= this.waveTable[wave][4]) {
                    wave++;
                    filled = 0;
                }
            }
        }
        this.projectiles = new int[20][5];
        // The last level places four actors at the screen's corners.
        if (this.currentLevel == 46) {
            this.actors[0].stats[0] = this.actors[2].stats[0] = this.canvasWidth + 20;
            this.actors[1].stats[0] = this.actors[3].stats[0] = -20;
            this.actors[0].stats[1] = this.actors[1].stats[1] = 118;
            this.actors[2].stats[1] = this.actors[3].stats[1] = this.canvasHeight;
        }
    }

    /**
     * Saves the mount, if any, as pendingSpawn and drops all actors and hazards.
     */
    public void leaveLevel() {
        this.pendingSpawn = this.player.mounted
                ? (byte) (this.actors[this.player.partnerIndex].stats[3]
                * (this.actors[this.player.partnerIndex].wait + 1))
                : -1;
        this.player.partnerIndex = -1;
        this.actors = null;
        this.hazards = null;
        this.player.mounted = false;
        this.player.applyMove(0);
    }

    /**
     * Puts a hazard in the first free slot and records the slot in its owner's hazardIndex; with
     * all 20 slots busy it is dropped.
     */
    public void addHazard(int x, int y, int depth, int kind, int facing, int step, int owner, int life) {
        if (this.hazards == null) {
            this.hazards = new int[20][8];
        }
        for (int slot = 0; slot < this.hazards.length; slot++) {
            if (this.hazards[slot][3] == 0) {
                // Speed is twice step, so step 1 moves 2 px per frame and step 0 stays put.
                this.hazards[slot] = new int[]{x, y, depth, kind, facing, step * 2, owner, life};
                // In battle mode owner -1 is the player and any other owner is actors[0].
                if (this.fightMode) {
                    if (this.hazards[slot][6] == -1) {
                        this.player.hazardIndex = (byte) slot;
                    } else {
                        this.actors[0].hazardIndex = (byte) slot;
                    }
                } else {
                    this.actors[owner].hazardIndex = (byte) slot;
                }
                return;
            }
        }
    }

    /**
     * Moves hazards and frees those out of frames or outside the camera view.
     */
    public void updateHazards() {
        if (this.hazards == null) {
            return;
        }
        for (int i = 0; i < this.hazards.length; i++) {
            if (this.hazards[i][3] != 0) {
                // Facing 1 moves toward smaller x.
                this.hazards[i][0] = this.hazards[i][4] == 1 ? this.hazards[i][0] - this.hazards[i][5]
                        : this.hazards[i][0] + this.hazards[i][5];
                this.hazards[i][7]--;
                if (this.hazards[i][7] < 0 || this.hazards[i][0] > this.cameraX + this.canvasWidth
                        || this.hazards[i][0] < this.cameraX) {
                    // Freeing clears the owner's hazardIndex, which lets it throw again.
                    if (this.fightMode) {
                        if (this.hazards[i][6] == -1) {
                            this.player.hazardIndex = -1;
                        } else {
                            this.actors[0].hazardIndex = -1;
                        }
                    } else {
                        this.actors[this.hazards[i][6]].hazardIndex = -1;
                    }
                    this.hazards[i][3] = 0;
                }
            }
        }
    }

    /**
     * Counts slots whose kind is not 0.
     */
    public int countHazardsAlive() {
        int count = 0;
        if (null == this.hazards) {
            return 0;
        }
        for (int i = 0; i < this.hazards.length; i++) {
            if (this.hazards[i][3] != 0) {
                count++;
            }
        }
        return count;
    }

    public void drawHazard(int index) {
        // Kind 1 is a thrown item drawn from type 6's sprite 6 with a shadow at its depth; kind 6
        // is an animated effect.
        if (this.hazards[index][3] == 1) {
            this.directGraphics.drawImage(this.spriteImages[6][6], this.hazards[index][0]
                            + this.hazards[index][5] * this.facingTable[this.hazards[index][4]][2] - this.cameraX,
                    this.hazards[index][1] + this.hazards[index][6], this.facingTable[this.hazards[index][4]][1],
                    this.facingTable[this.hazards[index][4]][0]);
            this.graphics.setColor(0);
            fillEllipse(this.hazards[index][0] - 10 * this.facingTable[this.hazards[index][4]][2] - this.cameraX,
                    this.hazards[index][2] - 5, 7, 5, 0, 360);
        }
        if (this.hazards[index][3] == 6) {
            this.graphics.drawImage(this.magicImages[6 + this.tick % 3], this.hazards[index][0]
                            + this.hazards[index][5] * this.facingTable[this.hazards[index][4]][2] - this.cameraX,
                    this.hazards[index][1], Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Returns 1 when second is inside first's reach in the direction first faces (or first's span
     * lies within second's) within range px of depth, 0 when within stats[9] across, else -1.
     * Argument order matters.
     */
    public int compareActors(Actor first, Actor second, int range) {
        if (first.alive && second.alive) {
            if (abs(first.stats[1] - second.stats[1]) <= range
                    && (second.rightEdge >= first.centerX - first.stats[10] && second.leftEdge <= first.centerX
                    && first.stats[4] == 1
                    || second.leftEdge <= first.centerX + first.stats[10] && second.rightEdge >= first.centerX
                    && first.stats[4] == 0
                    || first.rightEdge <= second.rightEdge && first.leftEdge >= second.leftEdge)) {
                return 1;
            }
            // Depth is not checked for the 0 result.
            if (abs(second.centerX - first.centerX) <= first.stats[9]) {
                return 0;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Gives an actor the starting values of a type; actor.stats needs at least 14 entries.
     */
    public void applyStats(int type, Actor actor) {
        byte[] turns = {0, -1, -1, 1, 1, 1, 1, 1};
        byte[] killRewards = {1, 1, 1, 1, 1, 1, 1, 1};
        byte[] radiiX = {8, 7, 6, 8, 9, 13, 12, 6};
        byte[] radiiY = {6, 4, 4, 4, 5, 6, 6, 3};
        for (int i = 0; i < this.actorStats[type].length; i++) {
            actor.stats[i] = this.actorStats[type][i];
        }
        actor.anim = this.animSequences[type];
        actor.turn = turns[type];
        actor.killReward = killRewards[type];
        actor.attackDamage = this.damageTable[type];
        actor.radiusX = radiiX[type];
        actor.radiusY = radiiY[type];
        // In battle mode every fighter gets 50 health regardless of type.
        if (this.fightMode) {
            actor.stats[6] = 50;
            actor.stats[5] = 50;
        }
    }

    /**
     * Puts a pickup where the actor stands in the first free slot; with all 20 slots used it is
     * dropped, and projectiles must not be null.
     */
    public void addProjectile(Actor actor, int kind) {
        for (int i = 0; i < this.projectiles.length; i++) {
            if (this.projectiles[i][3] == 0) {
                this.projectiles[i][0] = actor.centerX;
                this.projectiles[i][1] = actor.stats[1];
                this.projectiles[i][2] = actor.stats[2];
                this.projectiles[i][3] = 1;
                this.projectiles[i][4] = kind;
                return;
            }
        }
    }

    public void drawProjectile(int index) {
        if (this.projectiles == null) {
            return;
        }
        if (this.projectiles[index][3] == 1) {
            if (this.projectiles[index][4] == 17) {
                this.graphics.drawImage(this.toolImages[13], this.projectiles[index][0] - this.cameraX,
                        this.projectiles[index][1], Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (this.projectiles[index][4] == 18) {
                this.graphics.drawImage(this.toolImages[12], this.projectiles[index][0] - this.cameraX,
                        this.projectiles[index][1], Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * First mount of type 5 or 6 that is neither grabbed nor dead, or -1.
     */
    private int findFreeMount() {
        for (int i = 0; i < this.actors.length; i++) {
            if ((this.actors[i].stats[3] == 5 || this.actors[i].stats[3] == 6) && !this.actors[i].grabbed
                    && !this.actors[i].dead) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when slot index is the unmounted live rider of type below 3 nearest the first free
     * mount, by across plus depth distance; ties go to the lower slot.
     */
    private boolean isNearestRider(int index) {
        int bestDist = 99999;
        int bestIndex = -1;
        int free = findFreeMount();
        if (free != -1) {
            for (int i = 0; i < this.actors.length; i++) {
                if (this.actors[i].stats[3] < 3 && this.actors[i].alive && !this.actors[i].mounted) {
                    int dist = min(bestDist, abs(this.actors[free].centerX - this.actors[i].centerX)
                            + abs(this.actors[free].stats[1] - this.actors[i].stats[1]));
                    if (bestDist > dist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
            }
        }
        return bestIndex == index;
    }

    /**
     * Integer.MIN_VALUE has no positive int counterpart, so it comes back unchanged.
     */
    public int abs(int value) {
        if (value < 0) {
            value *= -1;
        }
        return value;
    }

    public int min(int first, int second) {
        return first > second ? second : first;
    }

    public int max(int first, int second) {
        return first > second ? first : second;
    }

    /**
     * Keeps live riders of types below 5 from crowding one side: when one side has 2 more than the
     * other, the enemy just counted is marked blocked and counted on the other side.
     */
    public void spreadEnemies() {
        int ahead = 0;
        int behind = 0;
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i].alive && this.actors[i].stats[3] < 5 && !this.actors[i].mounted
                    && !this.actors[i].blocked) {
                if (this.actors[i].centerX > this.player.centerX) {
                    behind++;
                } else if (this.actors[i].centerX < this.player.centerX) {
                    ahead++;
                }
                // Three enemies all to the right: the second makes the count 2 to 0, is blocked
                // and recounted, and the third leaves it 2 to 1.
                if (behind - ahead == 2) {
                    this.actors[i].blocked = true;
                    behind--;
                    ahead++;
                } else if (ahead - behind == 2) {
                    this.actors[i].blocked = true;
                    ahead--;
                    behind++;
                }
            }
        }
    }

    public void drawFighterSelect(boolean blink) {
        short[][] slots = {{34, 34}, {16, 72}, {52, 72}, {16, 108}, {52, 108}, {16, 145}, {52, 145}};
        this.tick++;
        // The selection box pulses 3, 2, 1 pixels larger on successive ticks; drawing here
        // advances tick.
        int pulse = 3 - this.tick % 3;
        this.graphics.drawImage(this.toolImages[20], 0, 0, 0);
        this.graphics.drawImage(this.spriteImages[this.selectedHero][this.animFrames[this.selectedHero][this.tick
                % this.animFrames[this.selectedHero].length]], 128, 140, Graphics.HCENTER | Graphics.BOTTOM);
        this.graphics.setColor(39, 214, 255);
        this.graphics.drawRect(slots[this.selectedHero][0] - pulse, slots[this.selectedHero][1] - pulse,
                20 + pulse * 2, 20 + pulse * 2);
    }

    /**
     * Starts a battle round when needed: picks backgrounds and the next opponent, resets positions
     * and starts the countdown.
     */
    private void startRound() {
        // Every 6 opponents beaten the order is reshuffled.
        if (this.frameCounter / 6 > this.waitStartTick) {
            shuffleOrder();
            this.waitStartTick++;
        }
        // A new round begins when frameCounter has moved past the current slot, when shuffleOrder
        // has set cooldown to -1, or on a new battle.
        if (this.frameCounter % 6 != this.cooldown || this.needsInit) {
            this.waitCounter = 4;
            if (this.needsInit) {
                initBattle();
            }
            // battleBackgrounds is read as 5 pairs of top and floor background indices. Pick 2
            // gives top 2 and floor 4.
            int pick = abs(this.random.nextInt()) % (this.battleBackgrounds.length / 2);
            this.levelLayout[this.currentLevel][5] = this.battleBackgrounds[pick * 2];
            this.levelLayout[this.currentLevel][6] = this.battleBackgrounds[pick * 2 + 1];
            // The player gets back 5 health between rounds, up to 50.
            this.player.stats[5] = min(50, this.player.stats[5] + 5);
            this.cooldown = this.frameCounter % this.spawnOrder.length;
            this.actors[0] = null;
            this.actors[0] = new Actor();
            applyStats(this.spawnOrder[this.cooldown], this.actors[0]);
            this.player.alive = true;
            this.actors[0].alive = true;
            this.player.stats[4] = 0;
            // The player starts at x 46, depth 141, facing 0; the opponent at canvasWidth - 46,
            // depth 176, facing 1.
            this.player.stats[0] = 46;
            this.player.stats[1] = 141;
            this.player.attackPhase = 0;
            this.player.action = 0;
            this.keyCommand = -1;
            this.actors[0].stats[0] = this.canvasWidth - 46;
            this.actors[0].stats[1] = this.actors[0].stats[2] = 176;
            this.actors[0].stats[4] = 1;
            // 16 lets the opponent's death count run through its blinking values.
            this.actors[0].lifeCount = 16;
            this.actors[0].attackPhase = 0;
            this.actors[0].action = 0;
            this.actors[0].aiState = 0;
            this.actors[0].applyMove(0);
            this.actors[0].spriteIndex = this.actors[0].anim[0][0];
            this.player.spriteIndex = this.player.anim[0][0];
            this.player.applyMove(this.player.action);
            this.player.turn = -1;
            this.roundsPlayed++;
        }
    }

    /**
     * Runs both fighters' death counts in battle mode.
     */
    private void updateLives() {
        // The opponent dies only while the player has more than one life; at 0 it is parked at
        // -1000 and victoryTimer starts at 10.
        if (this.actors[0].stats[5] <= 0 && this.actors[0].action != 11 && this.actors[0].action != 8
                && this.lives > 1 && this.actors[0].stats[1] != -1000) {
            this.actors[0].moveCommand = 10;
            this.actors[0].lifeCount--;
            if (this.actors[0].lifeCount == 14 || this.actors[0].lifeCount == 10 || this.actors[0].lifeCount == 6) {
                this.actors[0].alive = true;
            }
            if (this.actors[0].lifeCount == 12 || this.actors[0].lifeCount == 8 || this.actors[0].lifeCount == 4) {
                this.actors[0].alive = false;
            }
            if (this.actors[0].lifeCount == 0) {
                this.actors[0].stats[1] = -1000;
                this.victoryTimer = 10;
            }
        }
        // When the player's count reaches 0 the battle is recorded and lives drops to 1, which
        // drawBattleHud shows as "Failures".
        if (this.player.stats[5] <= 0 && this.player.action != 11 && this.player.action != 8) {
            this.player.alive = false;
            if (this.lives > 1) {
                if (this.player.lifeCount > 0) {
                    this.player.lifeCount--;
                }
                if (this.player.lifeCount == 0) {
                    addHighScore((byte) this.player.stats[3], (byte) (this.roundsPlayed - 1));
                    this.lives = 1;
                    this.waitStartTick = 0;
                }
            }
            if (this.lives == 0) {
                this.lives = 3;
                this.levelClear = true;
            }
        }
    }

    /**
     * After "Victories", moves to the next opponent; otherwise counts the round countdown down
     * once every 3 ticks.
     */
    private void tickRound() {
        if (this.victoryTimer > 0) {
            this.victoryTimer--;
            return;
        }
        if (this.actors[0].lifeCount <= 0) {
            this.frameCounter++;
            // The next opponent is skipped once if it has the player's type.
            if (this.player.stats[3] == this.spawnOrder[this.frameCounter % this.spawnOrder.length]) {
                this.frameCounter++;
            }
        } else if (this.tick % 3 == 0) {
            this.waitCounter--;
        }
    }

    /**
     * Each high score row shows a head by type and its win count.
     */
    public void drawHighScores() {
        this.graphics.setColor(6946711);
        for (int i = 0; i < GameCanvas.highScores.length; i++) {
            this.graphics.drawImage(this.headImages[GameCanvas.highScores[i][0]], (this.canvasWidth >> 1) - 30,
                    40 + 23 * i, Graphics.HCENTER | Graphics.VCENTER);
            this.graphics.drawString("" + GameCanvas.highScores[i][1] + " Win", (this.canvasWidth >> 1) + 10,
                    35 + 23 * i, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawBattleHud() {
        this.graphics.drawImage(this.toolImages[17], 0, 0, Graphics.LEFT | Graphics.TOP);
        // The panels are mirrored: player on the left, opponent on the right.
        this.directGraphics.drawImage(this.headImages[this.player.stats[3]], 12, 12,
                Graphics.VCENTER | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
        this.directGraphics.drawImage(this.toolImages[17], this.canvasWidth, 0, Graphics.RIGHT | Graphics.TOP,
                DirectGraphics.FLIP_HORIZONTAL);
        this.graphics.drawImage(this.headImages[this.actors[0].stats[3]], this.canvasWidth - 12, 12,
                Graphics.VCENTER | Graphics.HCENTER);
        int healthWidth = this.player.stats[5] * 50 / this.player.stats[6];
        if (healthWidth < 0) {
            healthWidth = 0;
        }
        this.graphics.setColor(16711680);
        this.graphics.fillRect(25, 16, 50, 4);
        this.graphics.setColor(0);
        this.graphics.fillRect(25 + healthWidth, 16, 50 - healthWidth, 4);
        int enemyWidth = this.actors[0].stats[5] * 50 / this.actors[0].stats[6];
        if (enemyWidth < 0) {
            enemyWidth = 0;
        }
        this.graphics.setColor(16711680);
        this.graphics.fillRect(101, 16, 50, 4);
        this.graphics.setColor(0);
        // The opponent's bar is covered from the left, so it shrinks toward the right.
        this.graphics.fillRect(101, 16, 50 - enemyWidth, 4);
        for (int i = 0; i < this.drawOrder.length; i++) {
            switch (this.drawOrder[i][2]) {
                case -1:
                    drawHazard(this.drawOrder[i][0]);
                    break;
                case 0:
                    if (this.player.alive) {
                        if (this.player.stats[3] == 0) {
                            drawActor(this.player);
                            break;
                        }
                        drawEnemy(this.player);
                        break;
                    }
                    // A dead player is drawn with the first sprite of its action 10.
                    this.directGraphics.drawImage(this.spriteImages[this.player.stats[3]][this.player.anim[10][0]],
                            this.player.stats[0] + this.spriteOffsets[this.player.stats[3]][this.player.anim[10][0]]
                                    * this.facingTable[this.player.stats[4]][2] - this.cameraX,
                            this.player.stats[1], this.facingTable[this.player.stats[4]][1],
                            this.facingTable[this.player.stats[4]][0]);
                    break;
                case 1:
                    if (this.actors[0].alive) {
                        drawEnemy(this.actors[0]);
                    }
                    break;
                default:
                    break;
            }
        }
        this.graphics.setColor(16776960);
        // After the loss, "Failures" shows for 23 paints, then lives becomes 0 and updateLives
        // ends the battle.
        if (this.lives == 1) {
            this.waitStartTick++;
            this.graphics.drawString("Failures", this.canvasWidth >> 1, this.canvasHeight >> 1,
                    Graphics.HCENTER | Graphics.BOTTOM);
            if (this.waitStartTick > 22) {
                this.lives = 0;
            }
            return;
        }
        // Countdown numbers 4 to 1 show before the round starts.
        if (this.waitCounter > 0) {
            this.graphics.drawString(Integer.toString(this.waitCounter), this.canvasWidth >> 1,
                    this.canvasHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (this.victoryTimer > 0) {
            this.graphics.drawString("Victories", this.canvasWidth >> 1, this.canvasHeight >> 1,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Builds the order 1 to 6, swaps each slot with a random one, and sets cooldown to -1 so
     * startRound begins a round.
     */
    private void shuffleOrder() {
        this.spawnOrder = new byte[6];
        for (int i = 0; i < this.spawnOrder.length; i++) {
            this.spawnOrder[i] = (byte) (1 + i);
        }
        for (int i = 0; i < this.spawnOrder.length; i++) {
            int swap = abs(this.random.nextInt()) % this.spawnOrder.length;
            if (i != swap) {
                byte tmp = this.spawnOrder[i];
                this.spawnOrder[i] = this.spawnOrder[swap];
                this.spawnOrder[swap] = tmp;
            }
        }
        this.cooldown = -1;
    }

    /**
     * Replaces the player with the selected hero and makes one opponent slot; startRound fills it.
     */
    private void initBattle() {
        this.player = new Actor();
        this.player.setType(this.selectedHero);
        applyStats(this.selectedHero, this.player);
        this.actors = new Actor[1];
        this.actors[0] = new Actor();
        shuffleOrder();
        this.roundsPlayed = 0;
        this.cameraX = 0;
        this.needsInit = false;
    }

    /**
     * Inserts a score into the table assumed to be sorted by wins, highest first, dropping the
     * lowest. Wins 5, 3, 1 with 4 added become 5, 4, 3; a tie goes ahead of the existing entry.
     */
    public void addHighScore(byte first, byte second) {
        byte carryA = first;
        byte carryB = second;
        for (int i = 0; i < GameCanvas.highScores.length; i++) {
            if (GameCanvas.highScores[i][1] <= carryB) {
                byte swapA = GameCanvas.highScores[i][0];
                GameCanvas.highScores[i][0] = carryA;
                carryA = swapA;
                byte swapB = GameCanvas.highScores[i][1];
                GameCanvas.highScores[i][1] = carryB;
                carryB = swapB;
            }
        }
    }

    /**
     * Above this roll of 0 to 99 an enemy in reach backs off rather than attacks, so the chance
     * grows by level from 50 to 90; battle mode's 100 means it always attacks.
     */
    public int chanceFor(int level) {
        int chance = 90;
        if (level < 5) {
            chance = 50;
        } else if (level < 10) {
            chance = 60;
        } else if (level < 16) {
            chance = 65;
        } else if (level < 25) {
            chance = 70;
        } else if (level < 30) {
            chance = 75;
        } else if (level < 36) {
            chance = 80;
        } else if (level < 42) {
            chance = 85;
        }
        if (this.fightMode) {
            chance = 100;
        }
        return chance;
    }

    /**
     * Returns null if the image cannot be created.
     */
    public Image loadImage(String path) {
        Image image;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            image = null;
            System.out.println("error");
        }
        return image;
    }

    /**
     * Each clip is read with a fixed length from the jar and played as WAV; on failure the result
     * stays null.
     */
    private Sound loadSound(int index) {
        Sound sound = null;
        int[] sizes = {4130, 6142, 4130, 6940, 7160};
        String[] paths = {"/attack1.wav", "/attack2.wav", "/attack3.wav", "/magic.wav", "/jump.wav"};
        try {
            InputStream stream = getClass().getResourceAsStream(paths[index]);
            byte[] bytes = new byte[sizes[index]];
            stream.read(bytes);
            sound = new Sound(bytes, Sound.FORMAT_WAV);
            stream.close();
            if (sound == null) {
                System.out.println("null");
            }
            stream = null;
        } catch (Exception e) {
            System.out.println("createMusic Error!");
            e.printStackTrace();
        }
        return sound;
    }

    /**
     * Drops the references, so loadImageGroup 21 must run again before sounds play.
     */
    public void stopSounds() {
        if (this.attackSound1 != null) {
            this.attackSound1.stop();
            this.attackSound1 = null;
        }
        if (this.attackSound2 != null) {
            this.attackSound2.stop();
            this.attackSound2 = null;
        }
        if (this.attackSound3 != null) {
            this.attackSound3.stop();
            this.attackSound3 = null;
        }
        if (this.magicSound != null) {
            this.magicSound.stop();
            this.magicSound = null;
        }
    }

    /**
     * Fills an ellipse centered on x, y with radii rx and ry.
     */
    private void fillEllipse(int x, int y, int rx, int ry, int startAngle, int arcAngle) {
        this.graphics.fillArc(x - rx, y - ry, rx * 2, ry * 2, startAngle, arcAngle);
    }
}
