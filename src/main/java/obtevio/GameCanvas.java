/*
 * Runs a side-scrolling action game on a MIDP canvas: a worker thread repeatedly updates the game,
 * advances a pausable clock, asks for a repaint and then waits until paint has drawn the frame.
 * All game data lives in static flat int arrays: actors use 24 ints each and effects use 15. These
 * are driven by the animation rows in animData and by per-level script strings that are parsed one
 * character at a time. Key events become small action codes in pendingKey, which handleInput or
 * the menu handlers consume. The screenState and gameState bytes select both the update path and
 * what paint draws.
 */
package obtevio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The same object is both the paint target and the body of the game thread. updateState, paint and
 * the key handlers are all synchronized on it, so a key event or a frame draw cannot interleave
 * with an update.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {
    /**
     * Handshake between the two threads. run sets it and waits, and paint clears it and notifies,
     * so the game thread performs at most one update per painted frame.
     */
    static boolean repaintPending = false;
    /**
     * Set when a level is chosen. paint clears it once the splash has been drawn into the back
     * buffer, and updateState does not start the blocking loadLevel until it is clear.
     */
    static boolean levelStarting = false;
    /**
     * gameTime of the last effects pass. updateEffects does nothing until 50 ms of game time have
     * passed since this value.
     */
    static int lastAnimTime;
    /**
     * Blink deadline for the coin bar: checkPickups sets it 2000 ms ahead when a pickup changes
     * coins, and drawHud tests it through isVisibleNow.
     */
    static int coinsFlashUntil;
    /**
     * Same blink deadline for the energy bar, set when a pickup changes energy.
     */
    static int energyFlashUntil;
    /**
     * Sprite index of the HUD action icon, kept in step with the shield and the hero state by
     * updateActionIcon.
     */
    static int actionIcon;
    /**
     * Set by loadLevel only for goal types 4 and 5. It makes drawGame show the countdown to
     * timeLimitEnd.
     */
    static boolean timerEnabled;
    /**
     * Toggled from the main menu. While it is set, updateGame polls the hint queue and drawGame
     * shows the popup instead of the top overlays.
     */
    static boolean hintsOn = false;
    /**
     * Wrapped text of the hint popup now open, filled by showNextHint and drawn by drawPopup.
     */
    static String[] popupLines = null;
    /**
     * Per-hint flag that stops a hint from being shown twice. Hint i uses string 43 + i.
     */
    static boolean[] hintShown = new boolean[19];
    /**
     * Per-hint flag for hints that may be shown. resetHints sets the first five, and unlockByState
     * and unlockByItem set the rest as items appear or are picked up.
     */
    static boolean[] hintUnlocked = new boolean[19];
    static boolean popupVisible;
    static int popupTime;
    /**
     * Number of hints not yet shown. updateGame stops polling hints once it reaches 0.
     */
    static int popupQueue;
    static int nextPopupCheck;
    /**
     * Set once checkLevelGoal finds the goal met. After that updateGame stops testing the goal and
     * waits for completeDeadline instead.
     */
    static boolean levelComplete;
    /**
     * gameTime at which a completed level switches to state 32. It lies 1500 ms after the last
     * time checkLevelGoal saw the goal met.
     */
    static int completeDeadline;
    /**
     * Hero state saved by moveActor before knockback. updateActorStates restores it when the
     * knockback ends.
     */
    static int previousState;
    /**
     * Deadline of the blinking speech sprite. A value of -1 hides it, and updateGame resets it to
     * -1 at the first one-second check after the deadline.
     */
    static int speechUntil;
    /**
     * While set, marked enemies stay frozen. It is cleared 10000 ms after freezeStart, together
     * with every enemy's freeze flag.
     */
    static boolean freezeActive;
    static int freezeStart;
    /**
     * Next gameTime for the once-per-second checks in updateGame: idle item expiry, the goal test
     * and clearing the speech deadline.
     */
    static int nextPeriodicCheck;
    /**
     * Each string is one level. Char 0 selects /mapN.map, chars 2 and 3 are the goal type and its
     * argument, and chars 5-8 and 10-13 are the starting coins and energy. Then come sprite-sheet
     * digits up to '_', followed by script segments for loadLevelScript, each ended by '.' or, for
     * the last one, '!'. For example, the first string starts with 500 coins and 1000 energy and
     * loads sheets 0, 0, 1 and 2.
     */
    public static String[] levelCodes = {"1_01_0500_1000_0012_00_20_2A3020_2A3421_293022.H601.10_30_2A3020_2A3022_2A3421.H6A0_T430.20_40_203020_273001_2A3422.141_H601_H75G_T430_X53B.30_50_203021_273010.T881_X53C_X73E_H601.40_60_203020_273001_1A0022_280022.164_257_H604_X53C_X73E.50_70_203020_273021.H603_T500_X53C_X73E.60_80_203021_2A3000.H60L.70_90_203021_2A3011_1A3A22.162_H6A1_H604_T500_X53C_X73E.80_9A_2A3001_1A2020_1A3022.053_188_365_26A_T430_T420_T410_T440_T450_T460_T470!", "2_11_0200_0100_0124_00_9A_223020_233011_443000_265022_253021_4A3522_167400_243020_2A3821.H701_H839!", "3_01_0500_1000_0234_00_20_2A3020_2A3421.X030_I601_H73G_H66L.10_30_2A3022_4A3720.H640_I7A2_134_I80J_T430_XA30.20_40_203022_2A0020_4A3422.H6A3_H602_045_T430_[530.30_50_403021_273020.T881_X53C_[73E_H603_H724.40_60_203002_273021_4A0020.H681_062_X428.50_70_203020_473022.H60J_H74L_X53C_[73E.60_80_4A3021_203010_2A5022.H701_473_065.70_90_203021_4A3020_2A3A02.H60D_H742_575_T607_X53C.80_9A_2A3001_203022_3A4020.H804_065_571_[030!", "7_27_0500_1000_0126_00_40_2A3021_6A3420_1A4022.131_H60G_H73L_H631_T605_T152_T416_T456_T466_T476_T486_X496.30_50_2A3021_6A3020_1A0022.H6A1_H604_T430_XA30_[607_[634.40_80_203020_1A0020_6A4021_6A3602.H652_H60J_162_465_T430_X53B_[530.60_9A_103022_273001_6A0020_1A2020_1A3022.H837_H635_060_475_T881_X538_X739!", "4_41_0500_0000_0462_00_30_223022_4A2020_663021_4A3721_275020_2A3420_6A3420_4A3522.H6AJ_H70L_X231_X130!", "5_34_0500_1000_0124_00_50_233020_243021_2A3401_1A3020_2A3402_4A3010_144422.H605_H63D_132_012_G15_T1A0_X103_X113_X123_X133_X143_[153_T263_T203_T233_[253.40_9A_2A3020.T430!", "6_56_0500_1000_0126_00_20_2A3020_2A3421.H601_H63G_T605.10_30_2A3020_2A3021_6A3A22.182_H6A0_T430.20_40_203021_673002_2A3420.H601_H64D_T430_X53B.30_50_203020_273011.H601_I63J_T881_X53C_X73E.40_60_203020_273001.162_275_X53C_X73E.50_70_203021_273020_683022.166_H603_T500_X53C_X73E.60_80_203021_2A3000.174_H60L.70_90_203020_2A3011_2A3422_6A4020.H6A1_H604_573_T500_X53C_X73E.80_9A_203021_6A3020_1A3020_1A5022.188_H60D_363_T430_T420_T410_T440_T450_T460_T470_TX480_TX490!", "8_01_0500_1000_0146_00_30_4A3020_6A3421.151_H60G_H733_T608_T607_T506_X527_X131_X222_[322.20_50_1A3021_6A3020_4A4022.H603_064_T6A8_X030_T608_T607_T437_X527_X131_X222_[322.40_60_103021_4A0021_6A3020_105022.H622_H605_T698_X533_[140_T608_T607_T506_X527_X131_X222_[322.50_80_473000_1A3021_6A4020.H602_H601_H620_T881_X53C_X73E.70_9A_173021_4A3422_6A5022_182020.H606_I81D_385_H7A5_X53C_[73E_T608_T709_T586_X527_X131_X222_[322!", "9_35_0500_1000_0615_00_70_1A3020_6A3421_6A3521_123012_1A3021_6A7520.G12_015_H725_H50D_I636_T430_XA30.60_9A_5A3020_6A4021.H605_H706!"};
    public static final int[] levelTimeLimits = {1500, 2000, 2000, 2000, 2000, 300, 2000, 2000, 1000};
    /**
     * Level goal read from the level header: 0 clear the script, 1 reach the end, 2 take a pickup
     * type, 3 kill an enemy type, 4 survive a timer, 5 clear before a timer.
     */
    static int goalType = 0;
    static int goalPickupType = 0;
    static int goalEnemyType = 0;
    /**
     * Absolute gameTime at which the level timer ends. It is set to the goal argument in minutes
     * from level start.
     */
    static int timeLimitEnd = 0;
    /**
     * Type of the latest pickup and the latest killed enemy. checkLevelGoal compares them with the
     * goal type or enemy for goals 2 and 3.
     */
    static int lastPickupType = 0;
    static int lastKilledType = 0;
    static String levelCode;
    /**
     * Set when an attack is pressed and cleared when select is released. If it stays set for over
     * 1000 ms, updateActorStates moves the hero into state 8.
     */
    static boolean hiding;
    static int hideStart;
    /**
     * Full health by actor type. Entry 0 is also the hero's maximum coins, which is the cap for
     * pickups and the full length of the coin bar.
     */
    public static final int[] actorHealth = {500, 300, 100, 300, 300, 600, 100};
    /**
     * Action choices for performAction. Entry pattern * 2 is used for a fresh choice and pattern *
     * 2 + 1 after a knockback, and each char picks one action at random: 0 rest, 1 chase, 2
     * wander, 3 move away from the hero.
     */
    public static final String[] spawnPatterns = {"12", "112", "0122333", "1233", "1", "1112"};
    /**
     * Effect type dropped by an enemy when it dies, indexed by enemy type - 1.
     */
    public static final int[] spawnFollowType = {9, 8, 10, 2, 4, 15};
    /**
     * Score for collecting each pickup type 0 to 16.
     */
    public static int[] pointValues = {10, 6, 6, 8, 8, 10, 10, 7, 7, 2, 3, 4, 6, 4, 1, 1, 3};
    /**
     * Rows are indexed by state + type * 9. Entry 0 is the state duration in ms, entry 1 is a
     * speed divisor or damage value, and entry 2 is the frame count (filled in by initGame).
     * Per-frame blocks follow: slot s of frame f is at 3 + s * frames + f. Slot 0 holds the x
     * offset, 1 the height, 2 and 3 the right- and left-facing sprites, 4 an attack-active flag,
     * and 5 to 7 the hit-box edges and half-height. Null rows are states an actor type does not
     * have.
     */
    public static int[][] animData = {{1, 0, 0, 0, 0, 4, 10}, {600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 14, 13, 12, 11}, {1000, 0, 0, 0, 0, 0, 0, 4, 8, 10, 15}, {600, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 8, 9, 9, 10, 15, 19, 19}, {500, 25, 0, 10, 10, 0, 0, 0, 0, 7, 7, 4, 16, 16, 10, 1, 1, 0, 2, 2, 0, 22, 22, 0, 6, 6, 0}, {600, 25, 0, 3, 10, 8, 0, 0, 0, 5, 6, 6, 18, 17, 17, 0, 1, 1, 0, 8, 0, 0, 26, 26, 0, 6, 6}, {1000, 150, 0, 0, 0, 20, 22, 1, 16, 56, 20}, {850, 30, 0, 0, 5, 10, 13, 18, 24, 32, 53, 0, 4, 9, 20, 40, 20, 6, 0, 4, 29, 29, 26, 26, 28, 28, 27, 10, 30, 30, 32, 32, 31, 31, 10, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 6, 6, 6, 6, 6, 6, 0, 0, 16, 16, 16, 16, 16, 16, 0, 0, 6, 6, 6, 6, 6, 6}, {1, 15, 0, 0, 0, 35, 34, 0, 0, 0, 0}, {500, 0, 0, 0, 0, 6, 22}, {600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 18, 17, 16, 15}, {1000, 0, 0, 0, 0, 26, 27}, {1400, 0, 0, 0, 0, 0, 2, 3, 4, 1, 4, 0, 0, 0, 0, 1, 2, 0, 2, 7, 9, 5, 12, 14, 4, 23, 28, 21, 19, 13, 12, 14, 4, 23, 28}, {1000, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 8, 8, 22, 21, 20, 20, 0, 1, 1, 1, 0, 0, 10, 10, 0, 0, 23, 23, 0, 0, 6, 6}, null, {1000, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 11, 10, 10, 21, 24, 25, 25, 0, 0, 1, 1, 0, 0, 13, 13, 0, 0, 33, 33, 0, 0, 6, 6}, null, null, {500, 0, 0, 0, 0, 5, 19}, {600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4, 6, 17, 14, 13, 18}, {1000, 0, 0, 0, 0, 7, 12}, {1300, 0, 0, 0, 0, 0, 0, 0, -8, -4, -4, -3, 0, 9, 20, 10, 21, 22, 9, 20, 10, 21, 22}, {400, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 7, 8, 8, 19, 12, 11, 11, 0, 0, 1, 1, 0, 0, 10, 10, 0, 0, 20, 20, 0, 0, 6, 6}, {1000, 25, 0, 0, 0, 0, 0, 0, 0, 5, 1, 2, 19, 16, 15, 0, 1, 1, 0, 10, 10, 0, 13, 13, 0, 6, 6}, null, null, null, {500, 0, 0, 0, 0, 26, 10}, {600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 16, 17, 18, 6, 5, 4, 3}, {1000, 0, 0, 0, 0, 23, 14}, {1500, 0, 0, 0, 0, 0, 2, 3, 0, -2, -2, -5, -13, 26, 27, 29, 28, 24, 10, 13, 12, 11, 7}, {1000, 35, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 20, 20, 25, 2, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 10, 10, 0, 0, 6, 6, 0}, {1000, 35, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 21, 21, 26, 8, 9, 9, 10, 0, 1, 1, 0, 0, 3, 3, 0, 0, 10, 10, 0, 0, 6, 6, 0}, null, null, null, {500, 0, 0, 0, 0, 4, 4}, {400, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 23, 20, 21, 0, 1, 2, 3}, {1000, 0, 0, 0, 0, 17, 12}, {2250, 0, 0, 0, 1, 1, -4, 0, 0, 0, -10, 25, 15, 14, 13, 8, 6, 11, 10}, {1000, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 22, 22, 25, 9, 5, 5, 8, 0, 1, 1, 0, 0, 0, 0, 0, 0, 13, 13, 0, 0, 6, 6, 0}, {1000, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 19, 19, 25, 4, 7, 7, 8, 0, 1, 1, 0, 0, 0, 0, 0, 0, 16, 16, 0, 0, 6, 6, 0}, null, null, null, {500, 0, 0, 0, 0, 19, 10}, {600, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 20, 21, 15, 10, 3, 2, 1}, {1000, 0, 0, 0, 0, 14, 13}, {1250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 14, 4, 0, 7, 8, 10, 13, 4, 0, 7, 8}, {1000, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 23, 18, 18, 10, 12, 9, 9, 0, 0, 1, 1, 0, 0, 6, 6, 0, 0, 23, 23, 0, 0, 6, 6}, {1000, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 22, 16, 16, 10, 6, 5, 5, 0, 0, 1, 1, 0, 0, 6, 6, 0, 0, 23, 23, 0, 0, 6, 6}, null, null, null, {500, 0, 0, 0, 0, 0, 0, 21, 14, 0, 1}, {600, 15, 0, 0, 0, 0, 0, 21, 14, 0, 1}, {1000, 0, 0, 0, 0, 17, 10}, {1250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 13, 23, 34, 46, 1, 4, 8, 9, 5, 6, 5, 6, 1, 4, 8, 9, 5, 6, 5, 6}, null, {1000, 25, 0, 0, 0, 6, 10, 0, 0, 0, 0, 0, 0, 21, 14, 16, 16, 21, 0, 1, 7, 7, 0, 0, 0, 1, 1, 0, 0, 0, 6, 6, 0, 0, 0, 20, 20, 0, 0, 0, 6, 6, 0}, {1000, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 21, 18, 18, 13, 13, 16, 0, 2, 2, 3, 3, 7, 0, 0, 0, 1, 1, 0, 0, 0, 0, 6, 6, 0, 0, 0, 0, 20, 20, 0, 0, 0, 0, 6, 6, 0}, null, null};
    /**
     * Menu-chosen level from 0 to 2. Script enemies whose last digit exceeds it are not spawned.
     */
    static int difficulty = 0;
    /**
     * Sheet 0 holds the in-game glyphs and HUD. Sheet t + 1 holds actor type t and is filled by
     * loadLevel from the level header.
     */
    static Image[] images = new Image[11];
    static Rect[][] frames = new Rect[11][];
    /**
     * Trigger areas of the five hazard slots, kept parallel to the triples in effectSlots (slot i
     * / 3).
     */
    static Rect[] hitRects = new Rect[5];
    /**
     * Five triples of phase, effect type and deadline. A phase of -1 marks a free slot, and
     * updateDelayedSpawns advances the phases.
     */
    static int[] effectSlots = new int[15];
    /**
     * Pairs of sheet image path and Rect count (as text), indexed by sheet digit * 2.
     */
    static String[] resourceTable = {"/0_hero.png", "36", "/1_mag.png", "29", "/1_vampire.png", "23", "/1_bigvampire.png", "30", "/1_werewolf.png", "26", "/1_leader.png", "24", "/1_witch.png", "22"};
    /**
     * HUD icon sprite for the current enemy, indexed by actor type.
     */
    static int[] actorIcons = {42, 40, 43, 37, 36, 33, 34};
    /**
     * Read in pairs by the spiral effects in updateEffects: an even index gives the x term and the
     * next index gives the height term. The 144 entries make 72 pairs.
     */
    static int[] circleTable = {0, 100, 8, 99, 17, 98, 25, 96, 34, 93, 42, 90, 49, 86, 57, 81, 64, 76, 70, 70, 76, 64, 81, 57, 86, 50, 90, 42, 93, 34, 96, 25, 98, 17, 99, 8, 100, 0, 99, -8, 98, -17, 96, -25, 93, -34, 90, -42, 86, -49, 81, -57, 76, -64, 70, -70, 64, -76, 57, -81, 49, -86, 42, -90, 34, -93, 25, -96, 17, -98, 8, -99, 0, -100, -8, -99, -17, -98, -25, -96, -34, -93, -42, -90, -49, -86, -57, -81, -64, -76, -70, -70, -76, -64, -81, -57, -86, -50, -90, -42, -93, -34, -96, -25, -98, -17, -99, -8, -100, 0, -99, 8, -98, 17, -96, 25, -93, 34, -90, 42, -86, 50, -81, 57, -76, 64, -70, 70, -64, 76, -57, 81, -50, 86, -42, 90, -34, 93, -25, 96, -17, 98, -8, 99};
    static int textWidth;
    static String[] menuItems;
    /**
     * Read when the class initializes. recordScore reads both tables again before inserting a new
     * score.
     */
    static int[] highScores = GameUtils.loadProgress(1);
    static String[] highScoreNames = GameUtils.loadStrings(2);
    /**
     * Row at which recordScore placed the new score. handleNameEntry writes the entered name into
     * that row.
     */
    static int newScoreRank;
    /**
     * Chooses what text screen 33 shows: the score table when set, otherwise the wrapped
     * textLines.
     */
    static boolean showingScores;
    /**
     * Maps effect types to sprite indexes on sheet 0. drawEffect looks up effects[0] here, except
     * for corpses and type 23.
     */
    static int[] spriteIds = {82, 105, 104, 90, 91, 94, 95, 93, 92, 96, 97, 98, 99, 100, 102, 101, 103, 80, 81, 76, 77, 78, 79, 21, 23, 21, 23, 23, 24, 87, 88, 89, 89, 83, 84, 85, 86, 84, 89, 87, 108, 109, 110, 109, 110, 111, 112, 115, 116, 113, 114, 117, 118, 132, 133, 129, 130, 131, 126, 127, 128, 75, 124, 125, 72, 73, 74};
    /**
     * Map width indexed by the map digit - 1. loadLevel subtracts screenWidth from it to get
     * scrollLimit.
     */
    static final int[] mapWidths = {1024, 1024, 1024, 1024, 1024, 1024, 1040, 1040, 1040};
    // 10 actors of 24 ints each; slot 0 is the hero
    static int[] actors = new int[240];
    // 40 effects of 15 ints each
    static int[] effects = new int[600];
    /**
     * Walkable x range of the current script segment, from loadLevelScript. The hero is clamped to
     * it and the camera stays near it.
     */
    static int levelMinX;
    static int levelMaxX;
    /**
     * Index in levelCode of the next script segment, used when the hero reaches the right end with
     * no enemies left.
     */
    static int scriptPos;
    /**
     * Hero position seen by the last pickup check. loadLevel sets -1 so the first frame of a level
     * always checks.
     */
    static int lastPlayerX;
    static int lastPlayerY;
    /**
     * Damage reduction in percent: 50 after a shield pickup, 0 otherwise. It is reset 15000 ms
     * after shieldStart.
     */
    static int shieldTimer;
    static int shieldStart;
    /**
     * Set by pickup type 16. A bomb press still needs at least 250 energy.
     */
    static boolean hasBomb;
    /**
     * Cleared while the hero is in a timed action or a knockback. handleInput only starts new
     * moves while it is set.
     */
    static boolean inputReady = true;
    /**
     * Count of enemy slots in use, including enemies still waiting to appear. It goes down only
     * when a dying enemy is freed.
     */
    static int enemyAlive;
    static boolean levelEndFlag;
    /**
     * Last key edge: -1 for a press, 1 for a release, 0 once consumed.
     */
    static int keyEdge = 0;
    /**
     * Walk direction per axis (-1, 0 or 1). Each is set by a direction press and both are cleared
     * by a direction release.
     */
    static int walkDirY;
    static int walkDirX;
    /**
     * Slots to draw this frame. Values below 10 are actor slots and 10 + i is effect i. It is
     * sorted by y with the largest first.
     */
    static int[] drawOrder;
    /**
     * Acts as the hero's hit points: damage subtracts from it, a result of zero or less starts the
     * dying state, and drawHud shows it as a bar.
     */
    static int coins;
    static int energy;
    /**
     * Enemy slot whose icon and health bar the HUD shows. It is set by the hero's last hit and
     * moved on when that enemy dies.
     */
    static int currentActor;
    static int score = 0;
    static int levelIndex = 0;
    static int menuIndex = 0;
    /**
     * 14 means in game and 15 means menus and text screens. It chooses the branch in updateState,
     * paint and handleKeyAction.
     */
    static byte screenState;
    /**
     * Current screen or phase. States 0, 1, 6 and 32 stop gameTime and updateGame, 14 is active
     * play, and 16, 19, 29, 33 and 34 are menu-side screens.
     */
    static byte gameState;
    /**
     * State chosen by the second choice of the message box.
     */
    static byte returnState = 0;
    /**
     * State entered after the text screen, a dialog's first choice, or resuming from state 0.
     */
    static byte pendingState = 0;
    static int textLineHeight = 5;
    /**
     * x extent of the current level, copied from levelTimeLimits. Segment ranges are percentages
     * of it.
     */
    static int levelLength;
    static int scrollLimit;
    /**
     * Off-screen frame. paint draws everything here and copies it to the display in a single
     * drawImage call.
     */
    Image backBuffer;
    Graphics backGraphics;
    /**
     * Glyph order for sheet 0. initGlyphWidths pairs each character with its Rect in frames[0].
     */
    static String charset = " \u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044b\u044a\u044c\u044d\u044e\u044f:.-!,?1234567890";
    /**
     * Game thread, started by startThread and dropped on exit.
     */
    static volatile Thread thread = null;
    static boolean running;
    /**
     * Pausable clock in ms. updateTime advances it only outside states 0, 1, 6 and 32, and every
     * timer and deadline in the game compares against it.
     */
    public static int gameTime = 0;
    /**
     * Wall-clock anchor and last elapsed reading for updateTime. Their difference gives each
     * frame's step.
     */
    public static int startTime;
    /**
     * gameTime when setState last ran. The text screen ignores select for the first 2000 ms after
     * it.
     */
    private static int stateStartTime;
    /**
     * gameTime of the last menu key handled, used to limit menu input to one key per 500 ms.
     */
    private static int inputTime;
    static SceneBuffer scene = new SceneBuffer();
    public static int prevFrameTime;
    /**
     * Loaded images by resource path. clearImageCache drops the images that belong to a level or a
     * screen.
     */
    static Hashtable imageCache;
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Logical screen size. The playfield is the top 154 pixels and the HUD strip sits below it.
     */
    static int screenWidth = 132;
    static int clipHeight = 176;
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * Action code of the last key, from mapKeyCode. Handlers set it to 0 once they have used it.
     */
    static int pendingKey = 0;
    /**
     * Wrapped lines of the current text screen. 19 are visible, starting at scrollOffset.
     */
    private static String[] textLines;
    private static int scrollOffset;
    /**
     * Shown before each level starts. stageTitles are shown after a level is cleared and lead into
     * state 34.
     */
    private static String[] stageNames = {getString(17), getString(18), getString(19), getString(20), getString(21), getString(22), getString(23), getString(24), getString(25)};
    private static String[] stageTitles = {getString(28), getString(29), getString(30), getString(31), getString(32), getString(33), getString(34), getString(35), getString(36)};
    private static String dialogTitle;
    private static String dialogLine2;
    private static String dialogLine3;
    /**
     * Message box line selection: 0 for the first choice, 1 for the second.
     */
    static int dialogSelection;
    /**
     * Frame Rects per image, keyed by png path and then by frame id, as read from /gfx.obj.
     */
    static Hashtable frameTables;
    static GameUtils gameUtils = new GameUtils();
    /**
     * Ring of 64 horizontal offsets for the streak on the text screen.
     */
    static byte[] waveBuffer = new byte[64];
    static int waveOffset = 0;
    static int waveX = 20;
    static int waveIndex = 0;
    /**
     * gameTime of the next streak step.
     */
    static int nextWaveTime;
    /**
     * Attack rows found in range of the hero for one enemy during chooseAttackTargets. It holds up
     * to four.
     */
    static int[] targetBuffer = new int[4];
    static int targetCount;
    /**
     * Letters in grid order for name entry. Cursor values alphabetLength and alphabetLength + 1
     * address the two command cells.
     */
    static String alphabet = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f.";
    static final int alphabetLength = alphabet.length();
    /**
     * Name being typed, capped at 12 characters by handleNameEntry.
     */
    static String nameBuffer = "";
    static int nameCursor = 0;
    // Panel decorations as triples of sprite, x, y
    static int[] decorations;
    /**
     * Set by state changes to make drawPanel choose new decorations and re-render a cached panel.
     * drawPanel clears it after one draw.
     */
    static boolean needsRedraw;
    /**
     * Cached rendering of the last panel that is not full screen, reused until needsRedraw is set
     * again.
     */
    static Image panelImage = null;

    public GameCanvas() {
    }

    /**
     * Must run before startThread. It links GameUtils to this canvas, loads the frame tables from
     * /gfx.obj and the 136-frame sheet 0, builds the back buffer and menu, and fills column 2 of
     * animData, which every animation lookup uses as its frame count.
     */
    public final void initGame()
    {
        GameUtils.canvas = this;
        imageCache = new Hashtable();
        frameTables = new Hashtable();
        loadFrameTable("/gfx.obj");
        backBuffer = Image.createImage(screenWidth, 176);
        backGraphics = backBuffer.getGraphics();
        frames[0] = new Rect[136];
        gameUtils.loadGlyphs("/ingame.png", frames[0]);
        gameUtils.initGlyphWidths(charset, frames[0]);
        images[0] = loadImage("/ingame.png");
        buildMainMenu(true);
        setFullScreenMode(true);
        // Column 2 of each animation row receives its frame count
        for (int i3 = 0; i3 < animData.length; i3++) {
            if (animData[i3] == null)
                continue;
            // Rows with index mod 9 below 4 hold four per-frame blocks, and later rows hold eight.
            // For example, row 4 has 27 entries, giving (27 - 3) / 8 = 3 frames, and row 0 has 7
            // entries, giving (7 - 3) / 4 = 1.
            int m = 8;
            if (i3 % 9 < 4)
                m = 4;
            animData[i3][2] = (animData[i3].length - 3) / m;
        }
        textWidth = 120;
    }

    /**
     * Frees level and screen images, switches to the cover screen and rebuilds menuItems. The
     * entry for string 10 appears first only when GameUtils.playerLevel is nonzero.
     * handleMenuInput acts on an entry's text rather than its position, so both layouts work.
     */
    private final void buildMainMenu(boolean resetIndex)
    {
        clearImageCache();
        screenState = 15;
        gameState = 16;
        // The hints entry shows string 62 while hints are on and 63 while they are off. Selecting
        // either one toggles hints.
        String str = getString(63);
        if (hintsOn)
            str = getString(62);
        if (GameUtils.playerLevel != 0)
            menuItems = new String[] { getString(10), getString(0), getString(2), str, getString(3), getString(37), getString(4) };
        else
            menuItems = new String[] { getString(0), getString(2), str, getString(3), getString(37), getString(4) };
        if (resetIndex)
            menuIndex = 0;
    }

    /**
     * Adds the wall-clock ms since the last call to gameTime, except in states 0, 6, 32 and 1.
     * That way every gameTime deadline stops while those screens are up. prevFrameTime advances in
     * every state, so leaving a stopped state does not add the time spent in it.
     */
    private final void updateTime()
    {
        int i = (int)(System.currentTimeMillis() - startTime);
        if (prevFrameTime != i)
        {
            int j = i - prevFrameTime;
            if ((gameState != 0) && (gameState != 6) && (gameState != 32) && (gameState != 1))
                gameTime += j;
            prevFrameTime = i;
        }
    }

    /**
     * Re-reads the stored tables and finds the first of 11 ranks holding a lower score, then
     * shifts the entries below it down by one. For example, with stored 90, 80, 60 and a score of
     * 70, rank 2 is chosen. If no rank is lower, it goes straight to the score table. Otherwise it
     * enters name entry, state 29.
     */
    final void recordScore()
    {
        int i = 0;
        highScores = GameUtils.loadProgress(1);
        highScoreNames = GameUtils.loadStrings(2);
        GameUtils.recordStore = null;
        // Stored scores equal to the new one stay above it, because only a strictly lower score
        // stops the scan.
        while ((i < 11) && (highScores[i] >= score))
            i++;
        if (i != 11)
        {
            // Copying from 9 into j + 1 walks upward from the bottom, so each entry is moved
            // before it is overwritten, and the entry at 10 drops out.
            int j = 9;
            while (j >= i)
            {
                highScoreNames[(j + 1)] = highScoreNames[j];
                highScores[(j + 1)] = highScores[j];
                j--;
            }
            highScores[i] = score;
            newScoreRank = i;
            popupVisible = false;
            needsRedraw = true;
            gameState = 29;
        }
        else
        {
            pendingKey = 0;
            showingScores = true;
            pendingState = 16;
            setState((byte)33);
        }
    }

    /**
     * Game thread body: one update, a clock step and a repaint request, followed by a wait on this
     * object until paint clears repaintPending. Exceptions from wait are swallowed, so the loop
     * ends only when running becomes false.
     */
    public final void run()
    {
        while (running)
        {
            updateState();
            updateTime();
            synchronized (this)
            {
                repaint();
                try
                {
                    // repaint only queues the paint. Because paint is synchronized on this object,
                    // it cannot clear the flag until wait releases the lock, so setting the flag
                    // after repaint cannot miss the notify.
                    repaintPending = true;
                    while (repaintPending)
                        wait();
                }
                catch (Throwable localThrowable)
                {
                }
            }
        }
    }

    /**
     * Per-frame dispatcher. In game it runs updateGame unless a stopped state is up. Elsewhere it
     * loads the level once the splash has been painted (state 19), or in state 34 it either
     * records the score after the ninth level or moves on to the next one.
     */
    public final synchronized void updateState()
    {
        if (screenState == 14)
        {
            if ((gameState != 0) && (gameState != 6) && (gameState != 32) && (gameState != 1))
                updateGame();
        }
        else if ((gameState == 19) && (!levelStarting))
        {
            loadLevel();
            screenState = 14;
            gameState = 14;
        }
        else if (gameState == 34)
            if (levelIndex == 8)
            {
                recordScore();
            }
            else
            {
                levelIndex += 1;
                // buildMainMenu reads GameUtils.playerLevel to offer the entry that continues from
                // this level.
                GameUtils.playerLevel = levelIndex;
                GameUtils.saveProgress(highScores, 1);
                levelStarting = true;
                showDialog(stageNames[levelIndex], (byte)19);
            }
    }

    /**
     * Draws the 154-pixel playfield, then either the hint popup or the top overlays, then every
     * actor and effect in depth order, and finally the HUD strip.
     */
    final void drawGame(Graphics paramGraphics)
    {
        clipHeight = 154;
        int i2;
        // Camera positions beyond scrollLimit wrap. For example, a scrollLimit of 1024 - 132 = 892
        // and a cameraX of 900 draw the scene from 8.
        if ((i2 = cameraX) > scrollLimit)
            i2 %= scrollLimit;
        gameUtils.drawScene(scene, i2, cameraY, 0, 0, screenWidth, 154, paramGraphics);
        clipHeight = 176;
        // While popupVisible is set under hintsOn, the popup replaces the timer, speech and status
        // icons.
        if ((hintsOn) && (popupVisible))
        {
            drawPopup(paramGraphics);
        }
        else
        {
            if (timerEnabled)
                drawTimer(paramGraphics);
            // While speechUntil is set, the sprite blinks until the deadline passes.
            if ((speechUntil != -1) && (isVisibleNow(speechUntil)))
                drawSprite(paramGraphics, 135, (screenWidth - frames[0][135].width) / 2, 0, 0);
            if (hasBomb)
                drawSprite(paramGraphics, 103, 0, 0, 0);
            if (freezeActive)
                drawSprite(paramGraphics, 100, 25, 0, 0);
        }
        if (null != drawOrder)
        {
            // drawOrder is sorted with the largest y first, so walking it from the end draws
            // sprites lower on screen last, over those behind them.
            int i4 = drawOrder.length - 1;
            while (i4 >= 0)
            {
                int i5;
                if ((i5 = drawOrder[i4]) < 10)
                    drawActor(paramGraphics, i5);
                else
                    drawEffect(paramGraphics, i5 - 10);
                i4--;
            }
        }
        drawHud(paramGraphics);
    }

    /**
     * Blink test. Before the deadline the item is hidden during the second half of every 200 ms,
     * while a deadline of -1 or one already passed leaves it visible. For example, with a deadline
     * of 5000 at gameTime 4150, 4150 % 200 = 150, so it returns false.
     */
    public final boolean isVisibleNow(int deadline)
    {
        if ((gameTime < deadline) && (gameTime % 200 > 100) && (deadline != -1))
            return false;
        return true;
    }

    /**
     * Draws one to three digits 4 pixels apart using glyph indexes from GameUtils.charToIndex, and
     * shows negative values as 0. Only value % 100 feeds the lower two digits, so 75 with two
     * digits draws 7 and then 5.
     */
    public final void drawNumber(Graphics paramGraphics, int value, int x, int y, int digits)
    {
        if (value < 0)
            value = 0;
        if (digits >= 3)
        {
            drawSprite(paramGraphics, GameUtils.charToIndex((char)(48 + value / 100)), x, y, 0);
            x += 4;
        }
        int i = value % 100;
        if (digits >= 2)
        {
            drawSprite(paramGraphics, GameUtils.charToIndex((char)(48 + i / 10)), x, y, 0);
            x += 4;
        }
        drawSprite(paramGraphics, GameUtils.charToIndex((char)(48 + i % 10)), x, y, 0);
    }

    /**
     * Shows the time left until timeLimitEnd as minutes, a separator sprite that blinks each half
     * second, and seconds. For example, 125000 ms left gives 125000 / 60000 = 2 and 125000 / 1000
     * % 60 = 5, drawn as 02 and 05.
     */
    final void drawTimer(Graphics paramGraphics)
    {
        int i = timeLimitEnd - gameTime;
        int j = screenWidth - frames[0][134].width;
        drawSprite(paramGraphics, 134, j, 0, 0);
        drawNumber(paramGraphics, i / 60000, j + 3, 5, 2);
        if (gameTime % 1000 > 500)
            drawSprite(paramGraphics, 57, j + 10, 5, 0);
        drawNumber(paramGraphics, i / 1000 % 60, j + 13, 5, 2);
    }

    /**
     * Draws the HUD strip: the action icon, the coin bar against the hero's maximum, the energy
     * bar against 1000, the score capped at 999, and the icon and health bar of the currentActor
     * enemy.
     */
    final void drawHud(Graphics paramGraphics)
    {
        drawSprite(paramGraphics, 70, 0, 152, 0);
        drawSprite(paramGraphics, actionIcon, 1, 155, 0);
        if (isVisibleNow(coinsFlashUntil))
            drawBar(paramGraphics, coins, actorHealth[0], 27, 158, 69);
        if (isVisibleNow(energyFlashUntil))
            drawBar(paramGraphics, energy, 1000, 27, 167, 67);
        // currentActor is a slot number, so its record starts at slot * 24. A freed slot (state
        // -1) shows no enemy icon or bar.
        int i = currentActor * 24;
        int j = actors[(i + 0)];
        if (-1 != j)
        {
            int k = actors[(i + 1)];
            int m = actorIcons[k];
            int n = actorHealth[k];
            drawSprite(paramGraphics, m, 109, 155, 0);
            // The bar is 26 pixels at full health and grows leftward from x 104. For example, 150
            // of 300 health gives 13 pixels, so the clip keeps x 91 to 104 of the frame.
            int i1 = 26 * actors[(i + 9)] / n;
            paramGraphics.setClip(104 - i1, 162, i1, 3);
            drawFrame(paramGraphics, 69, 78, 162, 0);
        }
        int i2;
        if ((i2 = score) > 999)
            i2 = 999;
        drawNumber(paramGraphics, i2, 60, 161, 3);
    }

    /**
     * Clips the full bar sprite to the filled fraction; max must be nonzero.
     */
    final void drawBar(Graphics paramGraphics, int value, int max, int x, int y, int sprite)
    {
        // For example, 250 energy out of 1000 clips the bar to 26 * 250 / 1000 = 6 pixels.
        paramGraphics.setClip(x, y, 26 * value / max, 3);
        drawFrame(paramGraphics, sprite, x, y, 0);
    }

    /**
     * Renders the whole frame into backBuffer, copies it to the display in one drawImage call,
     * then releases the game thread. In game it overlays a title panel for states 0, 1 and 32 or
     * the message box for state 6, and elsewhere it draws the screen that belongs to gameState.
     */
    public final synchronized void paint(Graphics paramGraphics)
    {
        Graphics localGraphics = backGraphics;
        localGraphics.setClip(0, 0, screenWidth, 176);
        if (screenState == 14)
        {
            drawGame(localGraphics);
            clipHeight = 176;
            if (gameState == 0)
                drawTitle(localGraphics, getString(9));
            else if (gameState == 1)
                drawTitle(localGraphics, getString(26));
            else if (gameState == 32)
                drawTitle(localGraphics, getString(27));
            else if (gameState == 6)
                drawMessage(localGraphics);
            clipHeight = 176;
        }
        else
        {
            clipHeight = 176;
            if (gameState == 33)
                drawScoreboard(localGraphics);
            else if (gameState == 16)
                drawCover(localGraphics);
            else if ((gameState == 19) || (gameState == 31))
            {
                drawSplash(localGraphics);
                // Clearing levelStarting only after the splash is in the buffer lets updateState
                // begin the blocking loadLevel on its next pass, with the splash already on
                // screen.
                levelStarting = false;
            }
            else if (gameState == 29)
                drawNameEntry(localGraphics);
        }
        paramGraphics.setClip(0, 0, screenWidth, 176);
        paramGraphics.drawImage(backBuffer, 0, 0, 0);
        // The lock is reentrant, since paint already holds it. notifyAll wakes run, which is
        // waiting for this frame.
        synchronized (this)
        {
            repaintPending = false;
            notifyAll();
        }
    }

    /**
     * Starts the loop and resets the clock: startTime anchors updateTime, and both gameTime and
     * prevFrameTime restart at 0.
     */
    final synchronized void startThread()
    {
        running = true;
        thread = new Thread(this);
        thread.start();
        startTime = (int)System.currentTimeMillis();
        gameTime = 0;
        prevFrameTime = 0;
    }

    /**
     * Records when the state began, which the text screen needs for its 2000 ms guard on select.
     * It also makes drawPanel choose a new layout.
     */
    static final void setState(byte state)
    {
        stateStartTime = gameTime;
        gameState = state;
        needsRedraw = true;
    }

    /**
     * Returns the cached Image for a resource path and loads it only on the first request. It is
     * loaded again only after clearImageCache has removed it.
     */
    public final Image loadImage(String path)
    {
        Image localImage;
        if ((localImage = (Image)imageCache.get(path)) == null)
        {
            try
            {
                localImage = Image.createImage(path);
            }
            catch (IOException localIOException)
            {
            }
            imageCache.put(path, localImage);
            return localImage;
        }
        return localImage;
    }

    /**
     * Reads a little-endian index: a leading string, a table count, then for each table a name, a
     * frame count and five ints per frame (the id and a Rect). Each table is stored under '/' plus
     * its name with the last four characters replaced by '.png', which matches the paths loadImage
     * uses. An IOException ends reading quietly and keeps the tables read so far.
     */
    public final void loadFrameTable(String path)
    {
        int i = 0;
        try
        {
            // Cleared first so a reload replaces earlier tables instead of merging with them.
            frameTables.clear();
            InputStream localInputStream = getClass().getResourceAsStream(path);
            DataInputStream localDataInputStream = new DataInputStream(localInputStream);
            gameUtils.readString(localDataInputStream);
            int j = gameUtils.readIntLE(localDataInputStream);
            while (i != j)
            {
                Hashtable localHashtable = new Hashtable();
                String str2 = gameUtils.readString(localDataInputStream);
                int k = gameUtils.readIntLE(localDataInputStream);
                for (int m = 0; m != k; m++)
                {
                    int n = gameUtils.readIntLE(localDataInputStream);
                    int i1 = gameUtils.readIntLE(localDataInputStream);
                    int i2 = gameUtils.readIntLE(localDataInputStream);
                    int i3 = gameUtils.readIntLE(localDataInputStream);
                    int i4 = gameUtils.readIntLE(localDataInputStream);
                    localHashtable.put(new Integer(n), new Rect(i1, i2, i3, i4));
                }
                String str3 = "/" + str2.substring(0, str2.length() - 4) + ".png";
                frameTables.put(str3, localHashtable);
                i++;
            }
            localDataInputStream.close();
        }
        catch (IOException localIOException)
        {
        }
    }

    /**
     * Select test: the FIRE game action (8), key code 53 (the MIDP code for the 5 key), or codes 9
     * and 10.
     */
    final boolean isTapKey(int keyCode, int gameCode)
    {
        if ((keyCode == 10) || (keyCode == 9) || (gameCode == 8) || (keyCode == 53))
            return true;
        return false;
    }

    /**
     * Runs on the UI event thread and is synchronized with updateState. A press is marked with
     * edge -1. Menu, dialog and name-entry keys are handled here at once, while in-game movement
     * waits for handleInput on the next update.
     */
    protected final synchronized void keyPressed(int keyCode)
    {
        pendingKey = mapKeyCode(keyCode);
        keyEdge = -1;
        if (pendingKey != 0)
            handleKeyAction();
    }

    /**
     * Marks a release. handleInput stops walking only if the released code is a direction, and
     * ends hiding only if it is select.
     */
    protected final synchronized void keyReleased(int keyCode)
    {
        pendingKey = mapKeyCode(keyCode);
        keyEdge = 1;
    }

    /**
     * Turns a key into an action code: 1 up, 2 down, 3 left, 4 right, 5 and 6 the side actions, 7
     * bomb, 9 select, 10 and 11 the menu keys, 12 star, and 0 for none. Game actions are tried
     * before raw number-key codes.
     */
    private final int mapKeyCode(int keyCode)
    {
        int i = 0;
        try
        {
            // getGameAction throws IllegalArgumentException for an invalid key code. Such keys
            // keep i = 0 and fall through to the raw code table.
            i = getGameAction(keyCode);
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
        }
        switch (i)
        {
        case 1:
            return 1;
        case 2:
            return 3;
        case 5:
            return 4;
        case 6:
            return 2;
        }
        // Number keys 2, 8, 4 and 6 mirror up, down, left and right. 1 and 3 give 5 and 6, 0 gives
        // 7, 7 and 9 give 10 and 11, and the star key gives 12.
        switch (keyCode)
        {
        case 49:
            return 5;
        case 51:
            return 6;
        case 52:
            return 3;
        case 54:
            return 4;
        case 48:
            return 7;
        case 55:
            return 10;
        case 56:
            return 2;
        case 57:
            return 11;
        case 50:
            return 1;
        case 42:
            return 12;
        }
        if (isTapKey(keyCode, i))
            return 9;
        return 0;
    }

    /**
     * Draws the cover image with the selected menu entry centred on the bottom line.
     */
    final void drawCover(Graphics paramGraphics)
    {
        paramGraphics.drawImage(loadImage("/cover.png"), 0, 0, 0);
        drawCenteredText(paramGraphics, menuItems[menuIndex], 0, 167, screenWidth, textLineHeight);
    }

    /**
     * Removes the cover, the three set images and every actor sheet from the cache, along with the
     * scene's tile data, then requests garbage collection. /ingame.png is in neither list, so
     * sheet 0 stays cached.
     */
    private final synchronized void clearImageCache()
    {
        if (imageCache.containsKey("/cover.png"))
            imageCache.remove("/cover.png");
        if (imageCache.containsKey("/set1.png"))
            imageCache.remove("/set1.png");
        if (imageCache.containsKey("/set2.png"))
            imageCache.remove("/set2.png");
        if (imageCache.containsKey("/set3.png"))
            imageCache.remove("/set3.png");
        for (int i = 0; i < resourceTable.length; i += 2)
        {
            String str = resourceTable[i];
            if (imageCache.containsKey(str))
                imageCache.remove(str);
        }
        scene.tiles = null;
        scene.palette = null;
        scene.layers = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Reads one digit of a level code: '0' to '9' give 0 to 9, and characters from 'A' upward give
     * 10 and up. For example, 'A' gives 10 and 'J' gives 19.
     */
    static final int parseDigit(int ch)
    {
        if (ch < 65)
            return ch - 48;
        return ch - 65 + 10;
    }

    /**
     * For example, "0500" starting at index 5 gives 0 * 1000 + 5 * 100 + 0 + 0 = 500.
     */
    static final int parseFourDigits(String s, int i)
    {
        return 1000 * parseDigit(s.charAt(i++)) + 100 * parseDigit(s.charAt(i++)) + 10 * parseDigit(s.charAt(i++)) + parseDigit(s.charAt(i));
    }

    /**
     * A letter in the units place carries into the total. For example, "9A" gives 10 * 9 + 10 =
     * 100.
     */
    static final int parseTwoDigits(String s, int i)
    {
        return 10 * parseDigit(s.charAt(i++)) + parseDigit(s.charAt(i));
    }

    /**
     * Resets every actor and effect slot, parses the header of levelCodes[levelIndex], loads the
     * map and actor sheets, runs the first script segment and places the hero. updateState calls
     * it while holding the canvas lock, so no frame is drawn halfway through.
     */
    final void loadLevel()
    {
        clearImageCache();
        timerEnabled = false;
        updateTime();
        int i = 0;
        int j = 0;
        for (i = 0; i < 240; i += 24)
            actors[(i + 0)] = -1;
        for (i = 0; i < 600; i += 15)
            effects[(i + 7)] = -1;
        // Score carries over between levels and restarts only on the first level.
        if (0 == levelIndex)
            score = 0;
        levelCode = levelCodes[levelIndex];
        char c1 = levelCode.charAt(j++);
        gameUtils.loadLevel("/map" + c1 + ".map", scene);
        System.out.println("map loaded");
        // Map digit '1' maps to index 0. For example, map 7 gives mapWidths[6] = 1040 and a
        // scrollLimit of 1040 - 132 = 908.
        char c2 = (char)(c1 - '1');
        levelLength = levelTimeLimits[levelIndex];
        scrollLimit = mapWidths[c2] - screenWidth;
        cameraX = 0;
        cameraY = 0;
        lastPlayerX = -1;
        lastPlayerY = -1;
        shieldTimer = 0;
        hasBomb = false;
        currentActor = 1;
        j++;
        goalType = parseDigit(levelCode.charAt(j++));
        int k = parseDigit(levelCode.charAt(j++));
        j++;
        // The goal argument k is a pickup type for goal 2, an enemy type for goal 3, and minutes
        // for goals 4 and 5. For example, k = 2 under goal 4 sets the deadline 120000 ms after the
        // current gameTime.
        if (goalType == 2)
            goalPickupType = k;
        else if (goalType == 3)
            goalEnemyType = k;
        else if ((goalType == 4) || (goalType == 5))
        {
            timerEnabled = true;
            timeLimitEnd = (gameTime + k * 1000 * 60);
        }
        // Read at the fixed offsets 5 and 10 rather than through j, so the header layout is fixed;
        // j is advanced to match.
        coins = parseFourDigits(levelCode, 5);
        j += 5;
        energy = parseFourDigits(levelCode, 10);
        j += 5;
        String path;
        // Each digit up to '_' loads one actor sheet into images[d + 1] and frames[d + 1], taking
        // the Rect count from resourceTable. This matches drawActor, which draws type t from sheet
        // t + 1.
        while (levelCode.charAt(j) != '_')
        {
            i = parseDigit(levelCode.charAt(j));
            path = resourceTable[(i << 1)];
            images[(i + 1)] = loadImage(path);
            int m = Integer.parseInt(resourceTable[((i << 1) + 1)]);
            frames[(i + 1)] = new Rect[m];
            gameUtils.loadGlyphs(path, frames[(i + 1)]);
            j++;
        }
        j++;
        loadLevelScript(levelCode, j);
        // Hero record: type 0 at x 20 and y 134. These are set before setActorState, which reads
        // the type for the animation row and copies x and y as the movement origin.
        actors[1] = 0;
        actors[2] = 20;
        actors[3] = 134;
        setActorState(0, 0);
        inputReady = true;
        walkDirY = 0;
        walkDirX = 0;
        // The hero faces right. A last-drawn row of -1 differs from any real row, so
        // updateMovement recomputes the hero's sprite on the first frame.
        actors[16] = 1;
        actors[20] = -1;
        hiding = false;
        updateActionIcon();
        freezeActive = false;
        levelComplete = false;
        lastPickupType = 0;
        lastKilledType = 0;
        // The first paint comes before the first update, and the old order holds the last
        // level's slots.
        buildDrawOrder();
        System.out.println("level inited");
    }

    /**
     * Uses icon 65 while the shield runs, 66 while the hero is in knockback state 2, and 42
     * otherwise.
     */
    static final void updateActionIcon()
    {
        if (shieldTimer != 0)
            actionIcon = 65;
        else if (actors[0] == 2)
            actionIcon = 66;
        else
            actionIcon = 42;
    }

    /**
     * Reads one per-frame value for an actor. The row is the animation state (offset 17) + type *
     * 9, and slot s of frame f (offset 8) sits at 3 + s * frames + f. For example, with 3 frames,
     * slot 2 of frame 1 is index 3 + 6 + 1 = 10.
     */
    static final int getActorSprite(int base, int slot)
    {
        int i = actors[(base + 8)];
        int j = actors[(base + 1)];
        int k = actors[(base + 17)] + j * 9;
        int m = animData[k][2];
        return animData[k][(3 + slot * m + i)];
    }

    /**
     * Reads a header value of the actor's current row: slot 0 is the duration in ms, slot 1 the
     * speed divisor or damage, and slot 2 the frame count.
     */
    static final int getActorParam(int base, int slot)
    {
        int i = actors[(base + 1)];
        int j = actors[(base + 17)] + i * 9;
        return animData[j][slot];
    }

    /**
     * Draws an actor from sheet type + 1, centred on x with its base at y and lifted by the height
     * in offset 4. In state 7 the hero also draws frame 25 at ground level, before its own frame.
     */
    static final void drawActor(Graphics paramGraphics, int index)
    {
        int i = index * 24;
        int j = actors[(i + 1)];
        int k = actors[(i + 7)];
        int m = actors[(i + 2)] - cameraX;
        int n = actors[(i + 3)];
        int i1 = actors[(i + 4)];
        if ((j == 0) && (actors[(i + 0)] == 7))
        {
            Rect localRect = frames[(j + 1)][25];
            drawSprite(paramGraphics, 25, m - localRect.width / 2, n - localRect.height, j + 1);
        }
        Rect localRect = frames[(j + 1)][k];
        if (null != localRect)
            drawSprite(paramGraphics, k, m - localRect.width / 2, n - localRect.height - i1, j + 1);
    }

    /**
     * Draws one effect. Behaviour 1 sways it sideways, and behaviour 10 is a dead actor's last
     * frame drawn from the sheet stored in offset 9. Type 23 draws a random one of six sprites on
     * sheet 1, and all other types map through spriteIds on sheet 0.
     */
    static final void drawEffect(Graphics paramGraphics, int index)
    {
        int i = index * 15;
        int j = effects[(i + 7)];
        int k = effects[(i + 0)];
        int m = effects[(i + 4)];
        int n = effects[(i + 5)];
        int i1 = effects[(i + 6)];
        if (j == 1)
        {
            int i2;
            // Triangle wave over 500 ms: 10 - t / 50 runs from 10 down to 1, and values above 5
            // fold back, giving a sway of 0 to 5 pixels. For example, t = 100 gives 8, which folds
            // to 2.
            if ((i2 = 10 - gameTime % 500 / 50) > 5)
                i2 = 10 - i2;
            m += i2;
        }
        int sheet = 0;
        int sprite;
        if (j == 10)
        {
            sheet = effects[(i + 9)];
            sprite = k;
            int age;
            // Dead-actor sprites expire here in the draw pass, since updateEffects has no case for
            // behaviour 10. They blink after 5000 ms and are freed after 7000 ms.
            if ((age = gameTime - effects[(i + 8)]) > 7000)
            {
                effects[(i + 7)] = -1;
                return;
            }
            if ((age > 5000) && (gameTime % 200 > 100))
                return;
        }
        else if (k == 23)
        {
            int i3 = k + nextRandom() % 6;
            sheet = 1;
            sprite = spriteIds[i3];
        }
        else
        {
            sprite = spriteIds[k];
        }
        Rect localRect = frames[sheet][sprite];
        drawSprite(paramGraphics, sprite, m - localRect.width / 2 - cameraX, n - localRect.height - i1, sheet);
    }

    static final void drawSprite(Graphics paramGraphics, int index, int x, int y, int sheet)
    {
        GameUtils.drawTile(paramGraphics, index, x, y, sheet);
    }

    /**
     * Parses one segment starting at pos. It holds two 2-digit percentages of levelLength for
     * the walkable x range, then enemy entries up to '.', then item entries up to '.' or '!'.
     * Entries are separated by '_'.
     */
    static final void loadLevelScript(String code, int pos)
    {
        int i = 0;
        int j = 0;
        // For example, with levelLength 1500, "20" and "40" give levelMinX 300 and levelMaxX 600,
        // while "9A" parses as 100 and reaches the full length.
        levelMinX = (levelLength * parseTwoDigits(code, pos) / 100);
        pos += 3;
        levelMaxX = (levelLength * parseTwoDigits(code, pos) / 100);
        pos += 3;
        int k = levelMaxX - levelMinX;
        // Each segment starts with no hazards queued and frees every enemy slot, so enemies left
        // over from the previous segment disappear. spawnActor then counts enemyAlive again from
        // 0.
        for (i = 0; i < 15; i += 3)
            effectSlots[(i + 0)] = -1;
        for (i = 24; i < 240; i += 24)
            actors[(i + 0)] = -1;
        enemyAlive = 0;
        // Each enemy entry has six digits: type, x in tenths of the range, y in tenths of the
        // 40-pixel band from 114, a delay-or-trigger digit, pattern, and minimum difficulty. For
        // example, "2A3020" places type 2 at the right end of the range, y 114 + 12 = 126, with no
        // delay and pattern 2.
        while (code.charAt(pos) != '.')
        {
            int m = parseDigit(code.charAt(pos++));
            int n = levelMinX + k * parseDigit(code.charAt(pos++)) / 10;
            int i1 = 114 + 40 * parseDigit(code.charAt(pos++)) / 10;
            int i2 = parseDigit(code.charAt(pos++));
            int i3 = 0;
            int i4 = 0;
            // A digit from 1 to 3 makes the enemy wait until enemyAlive equals it. Any other value
            // delays the enemy by that many seconds.
            if ((i2 != 0) && (i2 <= 3))
                i4 = i2;
            else
                i3 = 1000 * i2;
            i2 = parseDigit(code.charAt(pos++));
            int i5;
            if ((i5 = parseDigit(code.charAt(pos++))) <= difficulty)
                spawnActor(m, n, i1, i3, i2, i4);
            if (code.charAt(pos) == '_')
                pos++;
        }
        pos++;
        // Effects at or left of the new levelMinX are freed, so items left behind are dropped when
        // the range moves on.
        for (i = 0; i < 600; i += 15)
            if ((effects[(i + 7)] == -1) || (effects[(i + 1)] <= levelMinX))
                effects[(i + 7)] = -1;
        // Item entries are type, x tenth and y tenth. Types 17 and 18 add a content digit and
        // become containers with behaviour 9. Types 29, 33 and 36 add a digit that becomes a delay
        // in seconds, and these are queued as hazard areas instead of effects.
        while ((code.charAt(pos) != '.') && (code.charAt(pos) != '!'))
        {
            j = parseDigit(code.charAt(pos++));
            i = levelMinX + k * parseDigit(code.charAt(pos++)) / 10;
            int i2 = 114 + 40 * parseDigit(code.charAt(pos++)) / 10;
            int i3 = 0;
            int i4 = 0;
            if ((j == 17) || (j == 18) || (j == 29) || (j == 33) || (j == 36))
            {
                i3 = parseDigit(code.charAt(pos++));
                i4 = 9;
            }
            if ((j != 29) && (j != 33) && (j != 36))
            {
                unlockByState(j);
                addEffect(j, i, i2, 0, i3, i4);
            }
            else
            {
                queueEffectSlot(0, 1000 * i3, i, i2, j);
            }
            if (code.charAt(pos) == '_')
                pos++;
        }
        levelEndFlag = false;
        // '!' marks the final segment, which allows the clear goals to complete. Any other ending
        // starts the 3000 ms speech blink.
        if (code.charAt(pos) == '!')
            levelEndFlag = true;
        else
            speechUntil = (gameTime + 3000);
        // Stepping past the terminator leaves scriptPos at the start of the next segment for
        // updatePlayerMove to load.
        scriptPos = (pos + 1);
    }

    /**
     * Claims the first free enemy slot (1 to 9) in waiting state -2 with the full health of its
     * type. It counts the enemy in enemyAlive at once, so waiting enemies also hold off the clear
     * goals. If all nine slots are busy, the spawn is dropped without being counted.
     */
    static final void spawnActor(int type, int x, int y, int delay, int pattern, int trigger)
    {
        for (int i = 24; i < 240; i += 24)
            if (actors[(i + 0)] == -1)
            {
                actors[(i + 0)] = -2;
                actors[(i + 1)] = type;
                actors[(i + 9)] = actorHealth[type];
                actors[(i + 2)] = x;
                actors[(i + 3)] = y;
                // Activation time for delayed spawns. updateSpawnTimers compares gameTime with it
                // only when the trigger in offset 21 is 0.
                actors[(i + 14)] = (gameTime + delay);
                actors[(i + 15)] = pattern;
                actors[(i + 21)] = trigger;
                actors[(i + 23)] = 0;
                enemyAlive += 1;
                return;
            }
    }

    /**
     * Adds two type-23 effects with behaviour 3 at the corner of the hero's hit box. Behaviour 3
     * scatters them within 60 pixels for one second.
     */
    static final void spawnBombFlash()
    {
        Rect box = getHitBox(0);
        for (int j = 0; j < 2; j++)
            addEffect(23, box.x, box.y, 0, 0, 3);
    }

    /**
     * Adds a behaviour-6 marker that buildDrawOrder never draws, due 500 ms later. When it fires,
     * updateEffects releases three staggered particles at the hero for an attacker of type 1, and
     * five particles for any other type.
     */
    static final void spawnAttackEffect(int index)
    {
        int i = 0;
        int j = actors[(index + 1)];
        if (j == 6)
            i = 0;
        else if (j == 1)
            i = 1;
        for (int k = 0; k < 600; k += 15)
            if (effects[(k + 7)] == -1)
            {
                effects[(k + 0)] = i;
                effects[(k + 7)] = 6;
                effects[(k + 8)] = (gameTime + 500);
                effects[(k + 9)] = index;
                return;
            }
    }

    /**
     * Adds fifteen behaviour-5 particles within 30 x 20 pixels of the point. Each starts at height
     * y plus up to 99 and drops one unit per 5 ms of age until it reaches 0.
     */
    static final void spawnBurst(int x, int y, int type)
    {
        for (int i = 0; i < 15; i++)
            addEffect(type, x + nextRandom() % 30, y + nextRandom() % 20, y + nextRandom() % 100, 0, 5);
    }

    /**
     * Stores a hazard in the first free of the five slots, with a 30 x 20 area starting at (x, y).
     * If all five slots are busy, the request is dropped.
     */
    static final void queueEffectSlot(int phase, int delay, int x, int y, int type)
    {
        for (int i = 0; i < 15; i += 3)
            if (effectSlots[(i + 0)] == -1)
            {
                hitRects[(i / 3)] = new Rect(x, y, 30, 20);
                effectSlots[(i + 0)] = phase;
                effectSlots[(i + 1)] = type;
                effectSlots[(i + 2)] = (gameTime + delay);
                return;
            }
    }

    /**
     * Fills the first free effect slot (behaviour -1). Base and current copies of the position and
     * height let behaviours animate from the base values. It returns the slot's start index, or -1
     * when all 40 slots are in use. Types 17 and 18 start with 3 and 2 hits in offset 14.
     */
    static final int addEffect(int type, int x, int y, int height, int param, int behaviour)
    {
        for (int i = 0; i < 600; i += 15)
            if (effects[(i + 7)] == -1)
            {
                effects[(i + 0)] = type;
                effects[(i + 10)] = type;
                effects[(i + 1)] = x;
                effects[(i + 4)] = x;
                effects[(i + 2)] = y;
                effects[(i + 5)] = y;
                effects[(i + 3)] = height;
                effects[(i + 6)] = height;
                effects[(i + 9)] = param;
                effects[(i + 7)] = behaviour;
                effects[(i + 8)] = gameTime;
                if (type == 17)
                    effects[(i + 14)] = 3;
                else if (type == 18)
                    effects[(i + 14)] = 2;
                return i;
            }
        return -1;
    }

    /**
     * Stores the per-step x drift used by behaviour 8 and a spare value, but only when the effect
     * was actually added.
     */
    static final void addEffectWithParams(int type, int x, int y, int height, int driftX, int extra, int behaviour)
    {
        int i = addEffect(type, x, y, height, 0, behaviour);
        if (-1 != i)
        {
            effects[(i + 12)] = driftX;
            effects[(i + 13)] = extra;
        }
    }

    /**
     * Black screen with string 5 centred, shown while a level is loading.
     */
    private final void drawSplash(Graphics paramGraphics)
    {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, screenWidth, 176);
        drawCenteredText(paramGraphics, getString(5), 0, 0, screenWidth, 176);
    }

    /**
     * Shows either the 11-row score table (rank, centred name, score ending at x 126) or 19 lines
     * of textLines from scrollOffset, with the first line centred. It then advances and draws the
     * red streak and the blinking scroll arrows.
     */
    private final void drawScoreboard(Graphics paramGraphics)
    {
        int i = 0;
        drawBackground(paramGraphics);
        if (showingScores)
        {
            drawCenteredText(paramGraphics, getString(38), 0, 0, screenWidth, 16);
            for (i = 0; i < 11; i++)
            {
                // Ranks 1 to 9 get a leading zero, such as "05", so every rank is two characters
                // wide.
                String str = "0" + (i + 1);
                if (i >= 9)
                    str = "" + (i + 1);
                int j = (i + 2) * 8;
                gameUtils.drawText(paramGraphics, 0, 6, j, str);
                drawCenteredText(paramGraphics, highScoreNames[i], 0, j, screenWidth, 8);
                drawText(paramGraphics, "" + highScores[i], 126, j);
            }
        }
        else
            for (i = 0; i < 19; i++)
                if ((i + scrollOffset < textLines.length) && (i + scrollOffset >= 0))
                    if (i + scrollOffset == 0)
                        drawCenteredText(paramGraphics, textLines[(i + scrollOffset)], 0, 10, screenWidth, 8);
                    else
                        gameUtils.drawText(paramGraphics, 0, 6, 10 + i * 8, textLines[(i + scrollOffset)]);

        // The streak moves down one row every 0, 10, 20 or 30 ms, picked at random. On reaching
        // row 176 it restarts at -64, above the top, at a new x.
        if (gameTime > nextWaveTime)
        {
            nextWaveTime = (gameTime + nextRandom() % 4 * 10);
            waveIndex += 1;
            if (waveIndex == 64)
                waveIndex = 0;
            // 1 - gameTime % 3 gives an offset of 1, 0 or -1 for the newest row.
            waveBuffer[waveIndex] = ((byte)(1 - gameTime % 3));
            waveOffset += 1;
            if (waveOffset == 176)
            {
                waveOffset = -64;
                waveX = (2 + nextRandom() % 128);
            }
        }
        int j = 0;
        // Line k gets 4 * k of red. The ring is read from waveIndex and wrapped at 64, so older
        // offsets trail behind the newest one.
        for (int k = 0; k < 64; k++)
        {
            paramGraphics.setColor(j, 0, 0);
            j += 4;
            byte b1 = waveBuffer[(k + waveIndex & 0x3F)];
            if (waveOffset + k < 174)
                paramGraphics.drawLine(waveX, waveOffset + k, waveX + b1, waveOffset + k);
        }
        // The arrow size cycles over 1200 ms through 0, 0, 1, 2, 1, 0 pixels.
        int k = gameTime % 1200 / 200;
        int m = 0;
        if ((k == 2) || (k == 4))
            m = 1;
        if (k == 3)
            m = 2;
        if (null != textLines)
        {
            paramGraphics.setColor(16711680);
            // The up arrow appears once the text has scrolled, and the down arrow while lines
            // remain below the 19 on screen.
            if (scrollOffset != 0)
            {
                paramGraphics.drawLine(66, 165, 66 - m, 165 + m);
                paramGraphics.drawLine(66, 165, 66 + m, 165 + m);
            }
            if (scrollOffset + 19 < textLines.length)
            {
                paramGraphics.drawLine(66, 171, 66 - m, 171 - m);
                paramGraphics.drawLine(66, 171, 66 + m, 171 - m);
            }
        }
    }

    /**
     * Frame pass in a fixed order: spawns activate, input sets the hero's state, frames advance,
     * finished states resolve, then the hero and the enemies move. After that come the camera,
     * hazards, effects, pickups and attack choice, and depth order is rebuilt from the final
     * positions. Timed checks follow: the shield, hints, the end of a freeze, and once a second
     * item expiry and the goal test.
     */
    private final void updateGame()
    {
        updateSpawnTimers();
        handleInput();
        updateMovement();
        updateActorStates();
        updatePlayerMove();
        interpolateActors();
        updateCamera();
        updateDelayedSpawns();
        updateEffects();
        checkPickups();
        chooseAttackTargets();
        buildDrawOrder();
        // The shield lasts 15000 ms of game time from the moment it is picked up.
        if ((shieldTimer != 0) && (gameTime - shieldStart > 15000))
        {
            shieldTimer = 0;
            updateActionIcon();
        }
        // Hints are polled once a second. An open popup closes at the first check more than 2000
        // ms after it appeared.
        if ((hintsOn) && (popupQueue != 0) && (nextPopupCheck < gameTime))
        {
            nextPopupCheck = (gameTime + 1000);
            if (!popupVisible)
                showNextHint();
            else if (gameTime - popupTime > 2000)
                popupVisible = false;
        }
        if ((freezeActive) && (gameTime - freezeStart > 10000))
        {
            // Unfreezing restarts enemies in walk state 1 from where they stand. interpolateActors
            // measures movement from offset 13, so without this reset they would jump ahead by the
            // time they spent frozen.
            for (int i = 24; i < 240; i += 24)
            {
                int j;
                if (((j = actors[(i + 0)]) != -1) && (j != -2) && (actors[(i + 23)] == 1))
                {
                    actors[(i + 23)] = 0;
                    if (j == 1)
                    {
                        actors[(i + 5)] = actors[(i + 2)];
                        actors[(i + 6)] = actors[(i + 3)];
                        actors[(i + 13)] = gameTime;
                    }
                }
            }
            freezeActive = false;
        }
        if (gameTime > nextPeriodicCheck)
        {
            nextPeriodicCheck = (gameTime + 1000);
            for (int i = 0; i < 600; i += 15)
            {
                int j;
                // Pickups (types 0 to 16) lying idle in behaviour 0 for over 20000 ms switch to
                // behaviour 1, which lifts them away and frees them.
                if (((j = effects[(i + 0)]) >= 0) && (j <= 16) && (effects[(i + 7)] == 0) && (gameTime - effects[(i + 8)] > 20000))
                {
                    effects[(i + 7)] = 1;
                    effects[(i + 8)] = gameTime;
                }
            }
            // After the goal is met, the level switches to state 32 once completeDeadline passes.
            // Goal 5 can instead fail into state 1 when its timer runs out.
            if (!levelComplete)
                checkLevelGoal();
            else if (completeDeadline < gameTime)
            {
                gameState = 32;
                needsRedraw = true;
                popupVisible = false;
            }
            if (speechUntil < gameTime)
                speechUntil = -1;
        }
    }

    /**
     * Steps each hazard slot through its phases. Phase 0 waits for its delay, then releases a
     * 15-particle burst; phase 1 lasts 500 ms; phase 2 lasts 600 ms and deals damage; then the
     * slot is freed. A hazard queued in phase 1 skips the burst.
     */
    static final void updateDelayedSpawns()
    {
        for (int i = 0; i < 15; i += 3)
        {
            int j;
            if ((j = effectSlots[(i + 0)]) != -1)
            {
                if (gameTime > effectSlots[(i + 2)])
                {
                    int k = 0;
                    int m = 0;
                    if (j == 0)
                    {
                        k = 1;
                        m = 500;
                        Rect area = hitRects[(i / 3)];
                        spawnBurst(area.x, area.y, effectSlots[(i + 1)]);
                    }
                    else if (j == 1)
                    {
                        k = 2;
                        m = 600;
                    }
                    else if (j == 2)
                    {
                        k = -1;
                    }
                    effectSlots[(i + 0)] = k;
                    effectSlots[(i + 2)] = (gameTime + m);
                }
                // j is the phase read before advancing, so the frame on which phase 2 ends still
                // deals damage. The shield halves the damage: shieldTimer 50 gives 200 - 200 * 50
                // / 100 = 100.
                if ((j == 2) && (actors[0] != 2) && hitRects[(i / 3)].contains(actors[2], actors[3]))
                {
                    int m = 200 - 200 * shieldTimer / 100;
                    coins -= m;
                    if (coins > 0)
                    {
                        inputReady = false;
                        // moveActor(0) puts the hero into knockback state 2, which this check
                        // skips, so the damage is not repeated until the knockback ends.
                        moveActor(0);
                    }
                    else
                    {
                        inputReady = false;
                        setActorState(0, 3);
                    }
                }
            }
        }
    }

    /**
     * Sets levelComplete according to goalType. Goals 0 and 5 need the final segment loaded with
     * no enemy left. Goal 1 needs the hero past levelLength - 30. Goals 2 and 3 compare the last
     * pickup or kill with the goal type, and goal 4 needs the timer passed.
     */
    static final void checkLevelGoal()
    {
        if (goalType == 0)
        {
            if ((levelEndFlag) && (0 == enemyAlive))
                levelComplete = true;
        }
        else if (goalType == 1)
        {
            if (actors[2] > levelLength - 30)
                levelComplete = true;
        }
        else if (goalType == 2)
        {
            if (lastPickupType == goalPickupType)
                levelComplete = true;
        }
        else if (goalType == 3)
        {
            if (lastKilledType == goalEnemyType)
                levelComplete = true;
        }
        else if (goalType == 4)
        {
            if (gameTime > timeLimitEnd)
                levelComplete = true;
        }
        else if (goalType == 5)
        {
            if ((levelEndFlag) && (0 == enemyAlive))
                levelComplete = true;
            if (gameTime > timeLimitEnd)
            {
                gameState = 1;
                popupVisible = false;
                needsRedraw = true;
            }
        }
        // checkPickups calls this after every pickup, so while levelComplete is set each such call
        // moves the deadline 1500 ms further out.
        if (levelComplete)
            completeDeadline = (gameTime + 1500);
    }

    /**
     * Runs at most once per 50 ms and animates each effect by its behaviour: 0 bob, 1 rise away, 2
     * dust, 8 debris, 3 jitter for a second, 4 a struck container returning to 9 after a second, 5
     * falling particles, 6 delayed particle spawn, and 7 particle motion. k is the age from offset
     * 8 and can be negative for staggered particles.
     */
    static final void updateEffects()
    {
        if (gameTime - lastAnimTime >= 50)
        {
            lastAnimTime = gameTime;
            for (int i = 0; i < 600; i += 15)
            {
                int j;
                if ((j = effects[(i + 7)]) != -1)
                {
                    int k = gameTime - effects[(i + 8)];
                    int m = effects[(i + 1)];
                    int n = effects[(i + 2)];
                    int i1 = effects[(i + 3)];
                    if (j == 0)
                    {
                        int i2;
                        // Bob over 600 ms: 6 - t / 100 gives 6 down to 1, and values above 3 fold
                        // back, giving a lift of 0 to 3. For example, t = 150 gives 5, which folds
                        // to 1.
                        if ((i2 = 6 - gameTime % 600 / 100) > 3)
                            i2 = 6 - i2;
                        effects[(i + 6)] = (i1 + i2);
                    }
                    else if (j == 1)
                    {
                        int i2;
                        if ((i2 = i1 + k / 20) > 176)
                            effects[(i + 7)] = -1;
                        else
                            effects[(i + 6)] = i2;
                    }
                    else if (j == 2)
                    {
                        int i2 = i1 - k / 20;
                        int i3 = effects[(i + 0)];
                        if (i2 < 0)
                            effects[(i + 7)] = -1;
                        else
                        {
                            effects[(i + 6)] = i2;
                            effects[(i + 4)] = (m + (nextRandom() & 0x7));
                        }
                        // Dust of types 19 and 21 steps to the next type on every pass once it is
                        // older than 500 ms.
                        if (((i3 == 19) || (i3 == 21)) && (k > 500))
                            effects[(i + 0)] += 1;
                    }
                    else if (j == 8)
                    {
                        // Debris falls one unit per 20 ms of age. On each change of height it
                        // moves by its drift and cycles through three types from its base, and it
                        // is freed below -5.
                        int i2 = i1 - k / 20;
                        int i3 = effects[(i + 0)];
                        if (i2 < -5)
                            effects[(i + 7)] = -1;
                        else
                        {
                            int i4;
                            if ((i4 = effects[(i + 6)]) != i2)
                            {
                                effects[(i + 6)] = i2;
                                effects[(i + 1)] += effects[(i + 12)];
                                effects[(i + 4)] = effects[(i + 1)];
                                if (++i3 > effects[(i + 10)] + 2)
                                    i3 = effects[(i + 10)];
                                effects[(i + 0)] = i3;
                            }
                        }
                    }
                    else if (j == 3)
                    {
                        if (k > 1000)
                            effects[(i + 7)] = -1;
                        else
                        {
                            effects[(i + 4)] = (m + nextRandom() % 60);
                            effects[(i + 5)] = (n + nextRandom() % 60);
                        }
                    }
                    else if ((j == 4) && (k > 1000))
                        effects[(i + 7)] = 9;
                    else if (j == 5)
                    {
                        int i2;
                        if ((i2 = i1 - k / 5) <= 0)
                        {
                            effects[(i + 7)] = -1;
                        }
                        else
                        {
                            effects[(i + 6)] = i2;
                            effects[(i + 4)] = (m + (nextRandom() & 0x3));
                            effects[(i + 0)] = (effects[(i + 10)] + nextRandom() % 4);
                        }
                    }
                    else if (j == 6)
                    {
                        // The age turns positive only after the 500 ms delay set by
                        // spawnAttackEffect. The particles appear at the hero's position at that
                        // moment.
                        if (k > 0)
                        {
                            int i2 = 0;
                            int i3 = effects[(i + 0)];
                            int i4 = actors[2];
                            int i5 = actors[3];
                            i5 += 1;
                            if (i3 == 0)
                                for (i2 = 0; i2 < 5; i2++)
                                {
                                    int i6 = i4 - 10 + nextRandom() % 20;
                                    int i7 = 10 + nextRandom() % 20;
                                    addEffect(40 + nextRandom() % 7, i6, i5, i7, 0, 7);
                                }
                            else if (i3 == 1)
                                for (i2 = 0; i2 < 3; i2++)
                                {
                                    int i6;
                                    // The three particles get start times 0, 100 and 200 ms in the
                                    // future. Their age begins negative and is treated as 0 in the
                                    // spiral branch.
                                    if (-1 != (i6 = addEffect(47, i4, i5, 0, 0, 7)))
                                        effects[(i6 + 8)] = (gameTime + i2 * 100);
                                }
                            effects[(i + 7)] = -1;
                        }
                    }
                    else if (j == 7)
                    {
                        int i2;
                        // Types 40 to 46 step their sprite every 100 ms, wrap back to 40, and are
                        // freed after 1000 ms. Types 47 and 48 spiral for 1000 ms instead.
                        if ((i2 = effects[(i + 0)]) < 47)
                        {
                            if (gameTime - effects[(i + 11)] > 100)
                            {
                                i2++;
                                effects[(i + 11)] = gameTime;
                            }
                            if (i2 == 47)
                                i2 = 40;
                            effects[(i + 0)] = i2;
                            if (gameTime - effects[(i + 8)] > 1000)
                            {
                                effects[(i + 7)] = -1;
                            }
                        }
                        else if (i2 < 49)
                        {
                            if (k < 0)
                                k = 0;
                            if (k >= 1000)
                            {
                                effects[(i + 7)] = -1;
                            }
                            else
                            {
                                // The age picks a table pair: k % 72, doubled to an even index.
                                // For example, k = 100 gives pair 28 = (64, -76), so x = m + 64 *
                                // 100 / 5000 = m + 1 and height = 15 + (-76 * 100 / 7000) = 14.
                                int i3 = k % (circleTable.length >> 1) << 1;
                                int i4 = m + circleTable[i3] * k / 5000;
                                int i5 = circleTable[(i3 + 1)] * k / 7000;
                                effects[(i + 4)] = i4;
                                effects[(i + 6)] = (15 + i5);
                                effects[(i + 0)] = (47 + (gameTime & 0x1));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only when the hero has moved since the last check. It collects every idle pickup (types
     * 0 to 16, behaviour 0) within 10 pixels of the hero in both x and y. Each pickup applies its
     * bonus, adds pointValues to the score, starts rising away, caps the bars, tests the goal,
     * sets the bars blinking if they changed and unlocks its hint.
     */
    static final void checkPickups()
    {
        int m = actors[2];
        int n = actors[3];
        int i1 = coins;
        int i2 = energy;
        if ((lastPlayerX != m) || (lastPlayerY != n))
        {
            lastPlayerX = m;
            lastPlayerY = n;
            for (int k = 0; k < 600; k += 15)
            {
                int type;
                if (((type = effects[(k + 0)]) >= 0) && (type <= 16) && (effects[(k + 7)] == 0))
                {
                    int j = effects[(k + 4)];
                    int i3 = effects[(k + 5)];
                    int i4 = actorHealth[0];
                    if ((m >= j - 10) && (m <= j + 10) && (n >= i3 - 10) && (n <= i3 + 10))
                    {
                        if (type == 0)
                        {
                            // 50 is the damage reduction in percent that the hit code applies.
                            shieldTimer = 50;
                            shieldStart = gameTime;
                            updateActionIcon();
                        }
                        else if (type == 1)
                            coins += (i4 >> 2);
                        else if (type == 2)
                            energy += 250;
                        else if (type == 3)
                            coins += (i4 >> 1);
                        else if (type == 4)
                            energy += 500;
                        else if (type == 5)
                            coins = i4;
                        else if (type == 6)
                            energy = 1000;
                        else if (type == 13)
                        {
                            // Marks every enemy that is neither free nor waiting as frozen.
                            // updateGame clears the marks 10000 ms later.
                            for (int i5 = 24; i5 < 240; i5 += 24)
                            {
                                int state;
                                if (((state = actors[(i5 + 0)]) != -1) && (state != -2))
                                    actors[(i5 + 23)] = 1;
                            }
                            freezeStart = gameTime;
                            freezeActive = true;
                        }
                        else if (type == 16)
                            hasBomb = true;
                        score += pointValues[type];
                        effects[(k + 7)] = 1;
                        effects[(k + 8)] = gameTime;
                        // Caps are applied after adding: coins at actorHealth[0], energy at 1000.
                        if (coins > i4)
                            coins = i4;
                        if (energy > 1000)
                            energy = 1000;
                        lastPickupType = type;
                        checkLevelGoal();
                        if (i1 != coins)
                            coinsFlashUntil = (gameTime + 2000);
                        if (i2 != energy)
                            energyFlashUntil = (gameTime + 2000);
                        unlockByItem(type);
                    }
                }
            }
        }
    }

    /**
     * Scrolls 3 pixels per frame to keep the hero between 33 and 99 pixels from the view's left
     * edge. It scrolls left only while cameraX is right of levelMinX, and right only while the
     * view's right edge is short of levelMaxX.
     */
    static final void updateCamera()
    {
        int i = actors[2];
        if ((i - cameraX < 33) && (cameraX > levelMinX))
            cameraX -= 3;
        if ((i - cameraX > 99) && (cameraX < levelMaxX - screenWidth))
            cameraX += 3;
    }

    /**
     * True when the hero can hit the slot: the enemy is in state 0 or 1, or it is frozen in an
     * attack state from 4 to 7. Unfrozen attackers, knocked-back, dying, waiting and free slots
     * return false.
     */
    static final boolean isSolidTarget(int index)
    {
        int i = actors[index];
        if ((i != 1) && (i != 0))
            if ((actors[(index + 23)] != 1) || ((i != 4) && (i != 5) && (i != 7) && (i != 6)))
                return false;
        return true;
    }

    /**
     * Decides whether an enemy's attack frame hits the hero. It does so whenever the hero is in
     * state 0 or 1, never in states 2 or 3, and in any other state only when the enemy is behind
     * the direction the hero faces.
     */
    static final boolean isEnemyAhead(int index)
    {
        int i = actors[(index + 2)];
        int j = actors[0];
        if ((j != 1) && (j != 0))
        {
            if ((j != 2) && (j != 3))
            {
                int k = actors[2];
                if (actors[16] == -1)
                {
                    if (i > k)
                        return true;
                }
                else if (i < k)
                    return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Rebuilds drawOrder: the hero first, then each active enemy slot and each effect except the
     * hidden behaviour 6, with effects coded as 10 + index. It then bubble-sorts the list by
     * ground y, offset 3 for actors and offset 5 for effects.
     */
    final void buildDrawOrder()
    {
        // The hero is counted without checking its state.
        int m = 1;
        for (int j = 24; j < 240; j += 24)
            if ((actors[j] != -2) && (actors[j] != -1))
                m++;
        for (int j = 0; j < 600; j += 15)
        {
            int state;
            if (((state = effects[(j + 7)]) != -1) && (state != 6))
                m++;
        }
        drawOrder = new int[m];
        drawOrder[0] = 0;
        if (1 == m)
            return;
        int i1 = 1;
        for (int i = 1; i < 10; i++)
            if ((actors[(i * 24)] != -2) && (actors[(i * 24)] != -1))
                drawOrder[i1++] = i;
        for (int i = 0; i < 40; i++)
        {
            int state;
            if (((state = effects[(i * 15 + 7)]) != -1) && (state != 6))
                drawOrder[i1++] = (i + 10);
        }
        // m becomes the last index. Each pass moves the smallest y to the end, so the compared
        // range shrinks by one per pass.
        m--;
        // Bubble sort by depth, farthest first
        int swapped = 1;
        while (swapped != 0)
        {
            swapped = 0;
            for (int k = 0; k < m; k++)
            {
                int i2 = drawOrder[k];
                int i3 = drawOrder[(k + 1)];
                int i4;
                if (i2 >= 10)
                    i4 = effects[((i2 - 10) * 15 + 5)];
                else
                    i4 = actors[(i2 * 24 + 3)];
                int i5;
                if (i3 >= 10)
                    i5 = effects[((i3 - 10) * 15 + 5)];
                else
                    i5 = actors[(i3 * 24 + 3)];
                if (i4 < i5)
                {
                    drawOrder[k] = i3;
                    drawOrder[(k + 1)] = i2;
                    swapped = 1;
                }
            }
            m--;
        }
    }

    static final int absoluteValue(int value)
    {
        if (value > 0)
            return value;
        return -value;
    }

    /**
     * Faces the actor toward targetX (a target at the same x counts as left), stores the target
     * and restarts walk state 1 from the current position. interpolateActors then moves the actor
     * toward it.
     */
    static final void setActorTarget(int base, int targetX, int targetY)
    {
        int n = actors[(base + 2)];
        if (targetX > n)
            actors[(base + 16)] = 1;
        else
            actors[(base + 16)] = -1;
        actors[(base + 10)] = targetX;
        actors[(base + 11)] = targetY;
        setActorState(base, 1);
    }

    /**
     * Puts an actor into knockback state 2. For the hero it first ends hiding and remembers the
     * previous state. It then adds four dust effects at mid-body height: type 19 for the hero and
     * 21 for enemies.
     */
    static final void moveActor(int index)
    {
        int i = 0;
        int j = 0;
        if (0 == index)
        {
            if ((i = actors[0]) == 8)
                hiding = false;
            previousState = i;
        }
        setActorState(index, 2);
        if (0 == index)
            updateActionIcon();
        int k = actors[(index + 1)];
        int m = getActorSprite(index, 3);
        j = actors[(index + 2)];
        i = actors[(index + 3)];
        // The dust height is the actor's lift plus half the height of its left-facing frame on its
        // own sheet.
        int n = actors[(index + 4)] + (frames[(k + 1)][m].height >> 1);
        int i1 = 21;
        if (0 == index)
            i1 = 19;
        i++;
        for (int i2 = 0; i2 < 4; i2++)
            addEffect(i1, j + (nextRandom() & 0x7), i + (nextRandom() & 0x3), n + (nextRandom() & 0x7), 0, 2);
        actors[(index + 14)] = (gameTime + getActorParam(index, 0));
    }

    /**
     * Switches the state and the animation row together. Except for -1, it restarts the state
     * clock (offset 13), sets the end time to now plus the row's duration (offset 14), saves the
     * position as the movement origin, and sets the frame to -1 so updateMovement redraws the
     * actor.
     */
    static final void setActorState(int base, int state)
    {
        actors[(base + 0)] = state;
        actors[(base + 17)] = state;
        // Any state change ends a chase, so a hit, dying or freed chaser is not sent to attack.
        actors[(base + 22)] = 0;
        // A freed slot keeps its old clock and origin, because nothing below runs for it.
        if (state == -1)
            return;
        actors[(base + 5)] = actors[(base + 2)];
        actors[(base + 6)] = actors[(base + 3)];
        actors[(base + 13)] = gameTime;
        actors[(base + 14)] = (gameTime + getActorParam(base, 0));
        actors[(base + 8)] = -1;
    }

    /**
     * Activates waiting enemies. Delayed ones start once gameTime passes offset 14, and triggered
     * ones start when enemyAlive falls to their trigger. For example, trigger 1 with three enemies
     * counted waits until the other two have died.
     */
    final void updateSpawnTimers()
    {
        for (int i = 24; i < 240; i += 24)
            if (actors[i] == -2)
                if (0 == actors[(i + 21)])
                {
                    if (gameTime > actors[(i + 14)])
                        setActorState(i, 0);
                }
                else if (enemyAlive == actors[(i + 21)])
                {
                    setActorState(i, 0);
                }
    }

    /**
     * Advances animation frames for every active actor. frame = frames * elapsed / duration,
     * clamped to the last frame, with walk state 1 looping. When the frame or row changes it
     * applies that frame's x offset from the origin, its height and its sprite for the facing. In
     * attack rows (state 4 and up), a frame whose slot 4 is set calls updateActorAction.
     */
    private final void updateMovement()
    {
        for (int i = 0; i < 240; i += 24)
        {
            int j;
            if (((j = actors[(i + 0)]) != -1) && (j != -2))
            {
                int k = actors[(i + 23)] == 1 ? 1 : 0;
                // Unfrozen actors animate in states 0 and 1 and in any state before its end time.
                // Frozen actors animate only in states 0, 2 and 3, so a frozen attacker keeps its
                // pose.
                if ((((j == 1) || (j == 0) || (gameTime < actors[(i + 14)])) && (k == 0)) || ((k != 0) && ((j == 2) || (j == 3) || (j == 0))))
                {
                    int duration = getActorParam(i, 0);
                    int m = actors[(i + 16)];
                    int n = gameTime - actors[(i + 13)];
                    if ((j == 1) && (k == 0))
                        n %= duration;
                    int i1 = getActorParam(i, 2);
                    int i2;
                    // For example, 4 frames over 600 ms at 450 ms elapsed give 4 * 450 / 600 = 3.
                    // Past the end the frame stays at 3.
                    if ((i2 = i1 * n / duration) >= i1)
                        i2 = i1 - 1;
                    int i3 = actors[(i + 8)];
                    int i4 = actors[(i + 20)];
                    int i5;
                    if (((i5 = actors[(i + 17)]) != i4) || (i2 != i3))
                    {
                        actors[(i + 20)] = i5;
                        actors[(i + 8)] = i2;
                        if (j != 1)
                        {
                            // x = origin + facing * offset, so left-facing actors move in mirror
                            // image.
                            int offset = m * getActorSprite(i, 0);
                            if (0 == i)
                            {
                                // The hero's offset move is skipped when it would leave the
                                // walkable range. Enemies are not clamped here.
                                int i6 = actors[(i + 5)] + offset;
                                if ((levelMinX <= i6) && (i6 <= levelMaxX))
                                    actors[(i + 2)] = i6;
                            }
                            else
                                actors[(i + 2)] = (actors[(i + 5)] + offset);
                        }
                        actors[(i + 4)] = getActorSprite(i, 1);
                        if ((j >= 4) && (0 != getActorSprite(i, 4)))
                            updateActorAction(i);
                        int slot = 2;
                        if (m == -1)
                            slot = 3;
                        actors[(i + 7)] = getActorSprite(i, slot);
                    }
                }
            }
        }
    }

    /**
     * Resolves one attack frame. For the hero, each hittable enemy standing in the hero's hit box
     * loses the row's damage (slot 1) and becomes the HUD target, then is knocked back or killed;
     * each container in the box loses a hit. For an enemy, if isEnemyAhead allows the hit, the
     * hero loses coins reduced by the shield and is knocked back or killed.
     */
    static final void updateActorAction(int index)
    {
        Rect r = getHitBox(index);
        int m = getActorParam(index, 1);
        if (0 == index)
        {
            for (int n = 24; n < 240; n += 24)
                if (isSolidTarget(n) && r.contains(actors[(n + 2)], actors[(n + 3)]))
                {
                    int i2 = actors[(n + 9)] - m;
                    actors[(n + 9)] = i2;
                    currentActor = (n / 24);
                    if (i2 > 0)
                        moveActor(n);
                    else
                        setActorState(n, 3);
                }
            for (int n = 0; n < 600; n += 15)
            {
                if ((effects[(n + 7)] == 9) && r.contains(effects[(n + 4)], effects[(n + 5)]))
                {
                    // Hit counter: type 17 starts at 3 and type 18 at 2. When 2 hits remain the
                    // sprite becomes 18, and at 0 the content is released.
                    int i1 = effects[(n + 14)];
                    if (--i1 == 2)
                        effects[(n + 0)] = 18;
                    if (0 != i1)
                    {
                        int i3 = effects[(n + 4)];
                        int i2 = effects[(n + 5)];
                        int j = frames[0][80].height + 10;
                        i2++;
                        for (int i5 = 0; i5 < 8; i5++)
                            addEffectWithParams(55 + i5 % 4 * 3, i3 + (nextRandom() & 0xF), i2 + (nextRandom() & 0x3), j + nextRandom() % 10, 2 - nextRandom() % 5, 0, 8);
                        // Behaviour 4 keeps the container out of these hit tests until
                        // updateEffects sets it back to 9 after 1000 ms, so one swing counts as
                        // one hit.
                        effects[(n + 7)] = 4;
                        effects[(n + 8)] = gameTime;
                        effects[(n + 14)] = i1;
                        continue;
                    }
                    int content;
                    // Content below 20 is a pickup type, except 19, which releases nothing.
                    // Content of 20 and above spawns enemy type content - 19 on the spot.
                    if ((content = effects[(n + 9)]) < 20)
                    {
                        if (content != 19)
                        {
                            effects[(n + 0)] = content;
                            effects[(n + 8)] = gameTime;
                            effects[(n + 7)] = 0;
                            unlockByState(content);
                        }
                        else
                        {
                            effects[(n + 7)] = -1;
                        }
                    }
                    else
                    {
                        effects[(n + 7)] = -1;
                        spawnActor(content - 20 + 1, effects[(n + 4)], effects[(n + 5)], 0, 0, 0);
                    }
                }
            }
            return;
        }
        if (isEnemyAhead(index))
        {
            // For example, damage 30 with shieldTimer 50 costs 30 - 15 = 15 coins.
            int i2 = m - m * shieldTimer / 100;
            coins -= i2;
            if (coins > 0)
            {
                inputReady = false;
                moveActor(0);
                return;
            }
            inputReady = false;
            setActorState(0, 3);
        }
    }

    /**
     * Ends timed states. For the hero, hiding held past 1000 ms enters state 8 and releasing
     * leaves it; a finished knockback restores the previous state, a finished death ends the game
     * in state 1, and other states return to 0. Enemies past their end time are freed if dying,
     * choose an action after knockback or from other non-attack states, and rest after an attack.
     */
    private final void updateActorStates()
    {
        int i = actors[0];
        if ((hiding) && (gameTime - hideStart > 1000) && (i != 8))
            setActorState(0, 8);
        else if ((!hiding) && (i == 8))
        {
            setActorState(0, 0);
            inputReady = true;
        }
        else if ((i != 8) && (i != 0) && (i != 1) && (gameTime > actors[14]))
        {
            if (i == 3)
            {
                gameState = 1;
                popupVisible = false;
                needsRedraw = true;
                return;
            }
            if (i == 2)
            {
                // Returning to walking restarts both walk clocks, so updatePlayerMove measures
                // from now instead of from before the hit.
                setActorState(0, previousState);
                if (previousState == 1)
                {
                    actors[19] = gameTime;
                    actors[18] = gameTime;
                }
            }
            else
            {
                setActorState(0, 0);
            }
            inputReady = true;
            updateActionIcon();
        }
        for (int i5 = 24; i5 < 240; i5 += 24)
        {
            int state;
            if (((state = actors[(i5 + 0)]) != -1) && (state != 1) && (state != -2))
            {
                int i6 = actors[(i5 + 23)] == 1 ? 1 : 0;
                int m = actors[(i5 + 14)];
                if (gameTime > m)
                {
                    int k = actors[(i5 + 15)];
                    if (state == 3)
                    {
                        // Counts the death and records the type for goal 3 before the slot is
                        // freed.
                        enemyAlive -= 1;
                        int type;
                        lastKilledType = (type = actors[(i5 + 1)]);
                        int i7 = actors[(i5 + 2)];
                        int i8 = actors[(i5 + 3)];
                        int i9 = actors[(i5 + 4)];
                        // Type 6 leaves no dead sprite. It bursts into type-29 particles and
                        // queues a hazard straight into phase 1, which deals damage 500 ms later.
                        if (type == 6)
                        {
                            spawnBurst(i7 - 15, i8 - 10, 29);
                            queueEffectSlot(1, 500, i7 - 15, i8 - 10, 0);
                        }
                        if (type != 6)
                            addEffect(actors[(i5 + 7)], i7, i8, i9, type + 1, 10);
                        i8++;
                        // The dropped item lies at y + 1, so the depth sort draws it over the dead
                        // sprite.
                        addEffect(spawnFollowType[(type - 1)], i7, i8, 0, 0, 0);
                        unlockByState(spawnFollowType[(type - 1)]);
                        setActorState(i5, -1);
                        // Pick another live enemy as the HUD target
                        if ((enemyAlive == 1) || (i5 / 24 == currentActor))
                        {
                            // Takes the last active slot found. If none is left, currentActor
                            // keeps the freed slot, whose state of -1 hides the bar.
                            for (int i12 = 24; i12 < 240; i12 += 24)
                            {
                                int other;
                                if (((other = actors[(i12 + 0)]) != -1) && (other != -2))
                                    currentActor = (i12 / 24);
                            }
                        }
                    }
                    else if (state == 2)
                    {
                        // A frozen enemy coming out of knockback goes straight to idle instead of
                        // choosing an action.
                        if (i6 == 0)
                            performAction(i5, 1 + (k << 1));
                        else
                            setActorState(i5, 0);
                    }
                    else if (((state != 4) && (state != 5) && (state != 6) && (state != 7)) || (i6 != 0))
                    {
                        if (i6 == 0)
                            performAction(i5, k << 1);
                    }
                    else
                    {
                        setActorState(i5, 0);
                        // Random rest of 1000 to 1999 ms before the enemy picks its next action.
                        actors[(i5 + 14)] = (gameTime + 1000 + nextRandom() % 1000);
                    }
                }
            }
        }
    }

    /**
     * Picks one character of spawnPatterns[sub] at random. 0 rests for 1000 ms. 1 chases the hero,
     * offset by 0 to 7 pixels, and sets the chase flag. 2 walks to a random spot in the range and
     * the band. 3 walks to a spot more than 100 pixels from the hero.
     */
    static final void performAction(int base, int sub)
    {
        String localObject;
        int i = (localObject = spawnPatterns[sub]).charAt(nextRandom() % localObject.length()) - '0';
        int k = actors[2];
        int m = actors[3];
        if (0 == i)
        {
            setActorState(base, 0);
            actors[(base + 14)] = (gameTime + 1000);
        }
        else if (1 == i)
        {
            setActorTarget(base, k + (nextRandom() & 0x7), m + (nextRandom() & 0x7));
            actors[(base + 22)] = 1;
        }
        else if (2 == i)
        {
            setActorTarget(base, levelMinX + nextRandom() % (levelMaxX - levelMinX), 114 + nextRandom() % 40);
        }
        else if (3 == i)
        {
            // Look for a random spot far enough from the hero
            int searching = 1;
            int n = k;
            int i2 = m;
            // Up to 10 tries. If no spot is farther than 100 pixels (squared distance 10000), the
            // last try is used.
            for (int i3 = 0; (searching & (i3 < 10 ? 1 : 0)) != 0; i3++)
            {
                n = levelMinX + nextRandom() % (levelMaxX - levelMinX);
                i2 = 114 + nextRandom() % 40;
                if ((n - k) * (n - k) + (i2 - m) * (i2 - m) > 10000)
                    searching = 0;
            }
            setActorTarget(base, n, i2);
        }
    }

    /**
     * Moves the hero from the origin in offsets 5 and 6 by elapsed time divided by the row's
     * slot-1 value, separately per axis. For example, a value of 20 and 100 ms move 5 pixels. A
     * step of more than 6 pixels is capped at 6 and the origin is reset. x is clamped to the
     * range, and a y outside the band cancels the step.
     */
    private final void updatePlayerMove()
    {
        if ((actors[0] == 1) && ((walkDirY != 0) || (walkDirX != 0)))
        {
            int i = actors[2];
            int j = actors[3];
            int k = 0;
            int n = getActorParam(0, 1);
            if (walkDirX != 0)
            {
                int i1 = gameTime - actors[19];
                int i2 = actors[16];
                i = actors[5] + i2 * i1 / n;
                if (absoluteValue(k = i - actors[2]) > 6)
                {
                    actors[19] = gameTime;
                    i = actors[2] + i2 * 6;
                    actors[5] = i;
                    k = 6;
                }
            }
            if (walkDirY != 0)
            {
                int i1 = gameTime - actors[18];
                j = actors[6] + walkDirY * i1 / n;
            }
            // Fires when the view's right edge plus this frame's step passes levelMaxX while no
            // enemy is left and more script remains; it then loads the next segment.
            if ((0 == enemyAlive) && (k + cameraX + screenWidth > levelMaxX) && (!levelEndFlag))
            {
                // Brings the hero back to at most 99 pixels from the left edge before the new
                // segment changes the range.
                if (actors[2] - cameraX > 99)
                    cameraX += actors[2] - cameraX - 99;
                loadLevelScript(levelCode, scriptPos);
            }
            if (i < levelMinX)
            {
                i = levelMinX;
                actors[19] = gameTime;
                actors[5] = i;
            }
            if (i > levelMaxX)
            {
                i = levelMaxX;
                actors[19] = gameTime;
                actors[5] = i;
            }
            // The walkable band is y 115 to 153. A step outside it keeps the old position and
            // restarts both axes from there.
            if ((j >= 154) || (j <= 114))
            {
                actors[18] = gameTime;
                actors[19] = gameTime;
                actors[5] = actors[2];
                actors[6] = actors[3];
            }
            else
            {
                actors[2] = i;
                actors[3] = j;
            }
        }
    }

    /**
     * Moves each unfrozen walking enemy straight from its origin toward its target, or toward the
     * hero's current position while chasing, by elapsed / rate pixels on each axis, stopping at
     * the target. For example, a rate of 10 and 250 ms elapsed move it 25 pixels on each axis. On
     * arrival a chaser picks a new spot near the hero, and any other enemy chooses its next
     * action.
     */
    private final void interpolateActors()
    {
        for (int i = 24; i < 240; i += 24)
            if (actors[(i + 0)] == 1)
                if (actors[(i + 23)] == 0)
                {
                    int j = getActorParam(i, 1);
                    int k = gameTime - actors[(i + 13)];
                    int m = actors[(i + 10)];
                    int n = actors[(i + 11)];
                    if (actors[(i + 22)] == 1)
                    {
                        m = actors[2];
                        n = actors[3];
                    }
                    int i1;
                    if (actors[(i + 5)] > m)
                    {
                        if ((i1 = actors[(i + 5)] - k / j) < m)
                            i1 = m;
                    }
                    else if ((i1 = actors[(i + 5)] + k / j) > m)
                        i1 = m;
                    int i2;
                    if (actors[(i + 6)] > n)
                    {
                        if ((i2 = actors[(i + 6)] - k / j) < n)
                            i2 = n;
                    }
                    else if ((i2 = actors[(i + 6)] + k / j) > n)
                        i2 = n;
                    actors[(i + 2)] = i1;
                    actors[(i + 3)] = i2;
                    if ((i1 != m) || (i2 != n))
                        continue;
                    // A chaser picks a random spot within 32 x 15 pixels of the hero, trying up to
                    // 10 times for one inside the range and the band. If every try fails, y is
                    // clamped to 114 to 154.
                    if (actors[(i + 22)] != 0)
                    {
                        int i3 = 1;
                        for (int i4 = 0; (i3 & (i4 < 10 ? 1 : 0)) != 0; i4++)
                        {
                            i1 = m - 32 + nextRandom() % 63;
                            i2 = n - 15 + nextRandom() % 31;
                            if ((i1 <= levelMaxX) && (i1 >= levelMinX) && (i2 <= 154) && (i2 > 114))
                                i3 = 0;
                        }
                        if (i2 > 154)
                            i2 = 154;
                        if (i2 < 114)
                            i2 = 114;
                        setActorTarget(i, i1, i2);
                        actors[(i + 22)] = 0;
                    }
                    else
                    {
                        performAction(i, actors[(i + 15)] << 1);
                    }
                }
    }

    /**
     * Applies the last key edge to the hero. Releasing select ends hiding. A press, while input is
     * allowed, starts walking on a still axis (from states 0 or 1), an attack that also arms
     * hiding, a side action in state 7, or a bomb in state 6 costing 250 energy. Releasing a
     * direction stops both axes.
     */
    private final void handleInput()
    {
        int i = actors[0];
        if ((pendingKey == 9) && (hiding) && (keyEdge == 1))
        {
            hiding = false;
            hideStart = -1;
        }
        if ((inputReady) && (keyEdge == -1) && (pendingKey != 0))
        {
            // An axis starts only while it is still, so a second direction adds the other axis.
            // The shared clock in offset 13 restarts only when the other axis is still.
            if (((pendingKey == 4) || (pendingKey == 3)) && (walkDirX == 0) && ((i == 0) || (i == 1)))
            {
                actors[0] = 1;
                actors[17] = 1;
                actors[19] = gameTime;
                actors[5] = actors[2];
                walkDirX = 1;
                if (pendingKey == 3)
                    walkDirX = -1;
                actors[16] = walkDirX;
                if (walkDirY == 0)
                    actors[13] = gameTime;
            }
            if (((pendingKey == 1) || (pendingKey == 2)) && (walkDirY == 0) && ((i == 0) || (i == 1)))
            {
                actors[0] = 1;
                actors[17] = 1;
                actors[18] = gameTime;
                actors[6] = actors[3];
                walkDirY = -1;
                if (pendingKey == 2)
                    walkDirY = 1;
                if (walkDirX == 0)
                    actors[13] = gameTime;
            }
            if (pendingKey == 9)
            {
                // The attack uses row 4 or 5 at random. Hiding armed here becomes state 8 if
                // select is still held 1000 ms later.
                setActorState(0, (nextRandom() & 0x1) == 0 ? 4 : 5);
                actors[5] = actors[2];
                actors[6] = actors[3];
                actors[13] = gameTime;
                actors[14] = (gameTime + getActorParam(0, 0));
                walkDirX = walkDirY = 0;
                inputReady = false;
                hiding = true;
                hideStart = gameTime;
            }
            else if ((pendingKey == 5) || (pendingKey == 6))
            {
                if (pendingKey == 5)
                    actors[16] = -1;
                else
                    actors[16] = 1;
                setActorState(0, 7);
                actors[0] = 7;
                walkDirX = walkDirY = 0;
                inputReady = false;
            }
            else if ((pendingKey == 7) && (energy >= 250) && (hasBomb))
            {
                energy -= 250;
                setActorState(0, 6);
                walkDirX = walkDirY = 0;
                inputReady = false;
                spawnBombFlash();
            }
            // A press handled here is consumed. A press made while input is blocked stays pending
            // and takes effect once inputReady returns, unless it is released or replaced first.
            pendingKey = 0;
            keyEdge = 0;
        }
        if (keyEdge == 1)
        {
            if ((pendingKey == 4) || (pendingKey == 3) || (pendingKey == 1) || (pendingKey == 2))
            {
                walkDirX = 0;
                walkDirY = 0;
                keyEdge = 0;
                if (actors[0] == 1)
                    setActorState(0, 0);
            }
            pendingKey = 0;
        }
    }

    /**
     * For each enemy with the chase flag, it collects the attack rows (4, 5, 7, 6) whose active
     * frames, facing either way, contain the hero, and starts one of them at random. This sets the
     * state and its end time, clears the chase, saves the origin and turns the enemy toward the
     * hero. Row 6 also queues spawnAttackEffect.
     */
    static final void chooseAttackTargets()
    {
        int j = 0;
        int m = actors[2];
        int k = actors[3];
        int i = 24;
        while (i < 240)
        {
            if ((0 != actors[(i + 22)]) && (-1 != actors[(i + 0)]))
            {
                targetCount = 0;
                if (isTargetInRange(i, 4, m, k))
                    targetBuffer[(targetCount++)] = 4;
                if (isTargetInRange(i, 5, m, k))
                    targetBuffer[(targetCount++)] = 5;
                if (isTargetInRange(i, 7, m, k))
                    targetBuffer[(targetCount++)] = 7;
                if (isTargetInRange(i, 6, m, k))
                    targetBuffer[(targetCount++)] = 6;
                if (0 != targetCount)
                {
                    int n = targetBuffer[0];
                    if (targetCount > 1)
                        n = targetBuffer[(j = nextRandom() % targetCount)];
                    setActorState(i, n);
                    actors[(i + 17)] = n;
                    if (n == 6)
                        spawnAttackEffect(i);
                    actors[(i + 14)] = (gameTime + getActorParam(i, 0));
                    actors[(i + 22)] = 0;
                    actors[(i + 5)] = actors[(i + 2)];
                    actors[(i + 6)] = actors[(i + 3)];
                    j = 1;
                    if (m < actors[(i + 2)])
                        j = -1;
                    actors[(i + 16)] = j;
                }
            }
            i += 24;
        }
    }

    /**
     * True if any frame of the row with its slot-4 flag set has a hit box, facing right or left,
     * that contains (x, y). A missing row never matches.
     */
    static final boolean isTargetInRange(int base, int slot, int x, int y)
    {
        int i = slot + actors[(base + 1)] * 9;
        if (animData[i] != null)
        {
            int j = animData[i][2];
            for (int k = 0; k < j; k++)
            {
                if (animData[i][(3 + j * 4 + k)] == 0)
                    continue;
                Rect r = computeHitBox(base, slot, k, 1);
                if (r.contains(x, y))
                    return true;
                r = computeHitBox(base, slot, k, -1);
                if (r.contains(x, y))
                    return true;
            }
        }
        else
        {
            return false;
        }
        return false;
    }

    /**
     * Hit box of the actor's current row and frame for the direction it faces.
     */
    static final Rect getHitBox(int index)
    {
        Rect r = computeHitBox(index, actors[(index + 17)], actors[(index + 8)], actors[(index + 16)]);
        return r;
    }

    /**
     * Builds the box of one frame. Slots 5 and 6 are the near and far x edges and slot 7 is half
     * the height around y; facing left mirrors the edges. For example, x 100, edges 10 and 22,
     * half-height 5 and y 130 give 110..122 by 125..135 facing right, and 78..90 facing left.
     */
    static final Rect computeHitBox(int base, int spriteSlot, int frameIdx, int dir)
    {
        int i = actors[(base + 2)];
        int j = actors[(base + 3)];
        int k = actors[(base + 1)];
        if (-1 == frameIdx)
            frameIdx = 0;
        int m = k * 9 + spriteSlot;
        int n = animData[m][2];
        int i1 = animData[m][(3 + n * 5 + frameIdx)];
        int i2 = animData[m][(3 + n * 6 + frameIdx)];
        int i3 = animData[m][(3 + n * 7 + frameIdx)];
        int i4 = j + i3;
        int i5 = j - i3;
        int i6;
        int i7;
        if (dir == 1)
        {
            i6 = i1 + i;
            i7 = i2 + i;
        }
        else
        {
            i6 = i - i2;
            i7 = i - i1;
        }
        return new Rect(i6, i5, i7 - i6, i4 - i5);
    }

    /**
     * Handles screen-level keys on the event thread: name entry, menus, and in play the keys that
     * open the message box (10) or enter state 0 (11). In other in-game states, select resumes
     * from state 0, returns to the menu from state 1 after 2000 ms, or after a clear shows the
     * stage title that leads to state 34.
     */
    private final void handleKeyAction()
    {
        if (gameState == 29)
        {
            handleNameEntry();
            return;
        }
        if ((screenState == 15) && (pendingKey != 0))
        {
            handleMenuInput();
            return;
        }
        if (gameState == 14)
        {
            if (pendingKey == 10)
            {
                pendingKey = 0;
                needsRedraw = true;
                popupVisible = false;
                // The first choice returns to play in state 14. The second leads to state 22,
                // which handleMessageInput turns into the main menu.
                showMessage((byte)22, gameState, getString(13), getString(8), getString(7));
                return;
            }
            if (pendingKey == 11)
            {
                pendingState = gameState;
                gameState = 0;
                pendingKey = 0;
                popupVisible = false;
                needsRedraw = true;
                return;
            }
        }
        else
        {
            if (gameState == 6)
            {
                handleMessageInput();
                return;
            }
            if (pendingKey == 9)
            {
                if (gameState == 0)
                {
                    gameState = pendingState;
                    // Resuming puts the hero into idle state 0.
                    setActorState(0, 0);
                }
                else if ((gameState == 1) && (gameTime - stateStartTime > 2000))
                {
                    buildMainMenu(true);
                }
                else if ((gameState == 32) && (pendingKey == 9) && (gameTime - stateStartTime > 2000))
                {
                    screenState = 15;
                    showDialog(stageTitles[levelIndex], (byte)34);
                }
                pendingKey = 0;
            }
        }
    }

    /**
     * A text screen (state 33) that moves to nextState when select is pressed.
     */
    final void showDialog(String text, byte nextState)
    {
        showingScores = false;
        scrollOffset = 0;
        // The text is wrapped to textWidth, 120 pixels. The text screen shows 19 of the wrapped
        // lines at a time.
        textLines = GameUtils.wrapText(text, textWidth);
        pendingState = nextState;
        setState((byte)33);
    }

    static final void drawCenteredText(Graphics paramGraphics, String text, int x, int y, int width, int height)
    {
        // Centres text using its measured width and textLineHeight. For example, 40-pixel text in
        // a 132-pixel box starts at x + 46.
        gameUtils.drawText(paramGraphics, 0, x + (width - GameUtils.measureText(text) >> 1), y + (height - textLineHeight >> 1), text);
    }

    final void drawText(Graphics paramGraphics, String text, int x, int y)
    {
        // Right-aligns the text so that it ends at x.
        gameUtils.drawText(paramGraphics, 0, x - GameUtils.measureText(text), y, text);
    }

    final void drawFrameCentered(Graphics paramGraphics, int index, int x, int y, int width, int height, int sheet)
    {
        Rect localRect = frames[sheet][index];
        x = x + (width - localRect.width >> 1);
        y = y + (height - localRect.height >> 1);
        drawSprite(paramGraphics, index, x, y, sheet);
    }

    final void drawFrame(Graphics paramGraphics, int index, int x, int y, int sheet)
    {
        Rect localRect = frames[sheet][index];
        // Draws the whole sheet image, shifted so the frame's top-left corner lands at (x, y).
        // Callers set the clip, as drawHud and drawBar do.
        paramGraphics.drawImage(images[sheet], x - localRect.x, y - localRect.y, 0);
    }

    /**
     * Opens the two-choice message box: selection 0 leads to nextState and 1 to backState. Missing
     * lines default to strings 14 and 15.
     */
    final void showMessage(byte backState, byte nextState, String title, String line2, String line3)
    {
        if (null == line2)
            line2 = getString(14);
        if (null == line3)
            line3 = getString(15);
        returnState = backState;
        pendingState = nextState;
        dialogTitle = title;
        dialogLine2 = line2;
        dialogLine3 = line3;
        dialogSelection = 0;
        gameState = 6;
        needsRedraw = true;
    }

    final void handleMessageInput()
    {
        // Down selects the second choice and up selects the first.
        if (pendingKey == 2)
        {
            dialogSelection = 1;
            return;
        }
        if (pendingKey == 1)
        {
            dialogSelection = 0;
            return;
        }
        if (pendingKey == 9)
        {
            // Consumed here, so the next update does not read the press as an attack.
            pendingKey = 0;
            if (dialogSelection == 0)
                gameState = pendingState;
            else
                gameState = returnState;
            // State 22 has no screen of its own and is replaced by the main menu immediately.
            if (gameState == 22)
                buildMainMenu(true);
        }
    }

    /**
     * Handles menu keys at most once per 500 ms of game time. On the cover (16), left and right
     * move through menuItems and select acts on the entry's text. On the text screen (33), select
     * continues after 2000 ms and up and down scroll.
     */
    final void handleMenuInput()
    {
        String str = null;
        if (gameTime - inputTime < 500)
            return;
        inputTime = gameTime;
        if (gameState == 16)
        {
            if ((pendingKey == 3) && (menuIndex != 0))
                menuIndex -= 1;
            else if ((pendingKey == 4) && (menuIndex != menuItems.length - 1))
                menuIndex += 1;
            else if (pendingKey == 9)
            {
                str = menuItems[menuIndex];
                if ((str.equals(getString(62))) || (str.equals(getString(63))))
                {
                    hintsOn = !hintsOn;
                    buildMainMenu(false);
                }
                else if (str.equals(getString(10)))
                {
                    // GameUtils.playerScore holds the difficulty, which the new-game branch below
                    // stores there.
                    levelIndex = GameUtils.playerLevel;
                    difficulty = GameUtils.playerScore;
                    levelStarting = true;
                    showDialog(stageNames[levelIndex], (byte)19);
                }
                else if (str.equals(getString(0)))
                {
                    // Replaces the menu with three entries whose index becomes the difficulty.
                    menuItems = new String[] { getString(40), getString(41), getString(42) };
                    menuIndex = 0;
                }
                else if ((str.equals(getString(40))) || (str.equals(getString(41))) || (str.equals(getString(42))))
                {
                    difficulty = menuIndex;
                    GameUtils.playerScore = menuIndex;
                    levelIndex = 0;
                    levelStarting = true;
                    showDialog(stageNames[0], (byte)19);
                    resetHints();
                }
                else if (str.equals(getString(4)))
                {
                    try
                    {
                        // Stops the game loop before destroying the MIDlet. A
                        // MIDletStateChangeException is ignored.
                        running = false;
                        thread = null;
                        Obtevio.getInstance().destroyApp(true);
                        Obtevio.getInstance().notifyDestroyed();
                    }
                    catch (MIDletStateChangeException localMIDletStateChangeException)
                    {
                    }
                }
                else if (str.equals(getString(3)))
                    showDialog(getString(12), (byte)16);
                else if (str.equals(getString(37)))
                {
                    showingScores = true;
                    pendingState = 16;
                    setState((byte)33);
                }
                else if (str.equals(getString(2)))
                    showDialog(getString(11), (byte)16);
            }
        }
        else if (gameState == 33)
        {
            if ((pendingKey == 9) && (gameTime - stateStartTime > 2000))
            {
                if (pendingState == 16)
                    buildMainMenu(true);
                gameState = pendingState;
            }
            else if ((pendingKey == 1) && (scrollOffset != 0))
            {
                scrollOffset -= 1;
            }
            else if ((!showingScores) && (pendingKey == 2) && (scrollOffset != textLines.length - 19) && (textLines.length > 19))
            {
                scrollOffset += 1;
            }
        }
        pendingKey = 0;
    }

    /**
     * Draws the name in a box, an 8-column letter grid from y 88 with 15 x 11 cells, and the two
     * command sprites on the row at y 132. The cursor frame sits on a letter, on the cell at x 51
     * for alphabetLength, or on the cell at x 66 for alphabetLength + 1.
     */
    final void drawNameEntry(Graphics paramGraphics)
    {
        drawBackground(paramGraphics);
        drawCenteredText(paramGraphics, getString(39), 0, 0, screenWidth, 44);
        paramGraphics.setColor(0);
        paramGraphics.fillRect(33, 43, 66, 35);
        paramGraphics.setColor(13369344);
        paramGraphics.drawRect(33, 43, 66, 35);
        drawCenteredText(paramGraphics, nameBuffer, 0, 43, screenWidth, 35);
        for (int row = 0; row < 4; row++)
        {
            int k = 88 + 11 * row;
            for (int n = 0; n < 8; n++)
            {
                int index = row * 8 + n;
                char c = ' ';
                if (index < alphabetLength)
                    c = alphabet.charAt(index);
                drawCenteredText(paramGraphics, "" + c, 6 + 15 * n, k, 15, 11);
            }
        }
        int k2 = 132;
        int k3 = 51;
        drawFrameCentered(paramGraphics, 107, 51, 132, 15, 11, 0);
        drawFrameCentered(paramGraphics, 106, 66, 132, 15, 11, 0);
        if (nameCursor < alphabetLength)
        {
            k3 = 6 + 15 * (nameCursor % 8);
            k2 = 88 + 11 * (nameCursor / 8);
        }
        else if (nameCursor == alphabetLength + 1)
        {
            k3 += 15;
        }
        paramGraphics.setColor(13369344);
        paramGraphics.drawRect(k3, k2, 15, 11);
    }

    /**
     * Moves the cursor by one to the right or left, or by a row of 8 down or up. Select appends a
     * letter (up to 12), deletes the last letter at alphabetLength, or at alphabetLength + 1
     * stores the name at newScoreRank, saves both tables and shows the score table.
     */
    static final void handleNameEntry()
    {
        if ((pendingKey == 4) && (nameCursor != alphabetLength + 1))
            nameCursor += 1;
        if ((pendingKey == 3) && (nameCursor != 0))
            nameCursor -= 1;
        // Moving down from the last row jumps to the save cell at alphabetLength + 1.
        if (pendingKey == 2)
            if (nameCursor < alphabetLength - 8)
                nameCursor += 8;
            else if (nameCursor < alphabetLength)
                nameCursor = (alphabetLength + 1);
        // Moving up from a command cell lands on the last row: alphabetLength goes to
        // alphabetLength - 5 and alphabetLength + 1 goes to alphabetLength - 4.
        if (pendingKey == 1)
            if (nameCursor >= alphabetLength)
                nameCursor = (alphabetLength - 4 - 1 + (nameCursor - alphabetLength));
            else if (nameCursor >= 8)
                nameCursor -= 8;
        if (pendingKey == 9)
        {
            if ((nameCursor < alphabetLength) && (nameBuffer.length() < 12))
                nameBuffer = nameBuffer + alphabet.charAt(nameCursor);
            if ((nameCursor == alphabetLength) && (nameBuffer.length() != 0))
                nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
            if (nameCursor == alphabetLength + 1)
            {
                highScoreNames[newScoreRank] = nameBuffer;
                GameUtils.saveProgress(highScores, 1);
                GameUtils.saveStrings(highScoreNames, 2);
                GameUtils.recordStore = null;
                pendingKey = 0;
                showingScores = true;
                pendingState = 16;
                setState((byte)33);
            }
        }
        pendingKey = 0;
    }

    private final void drawMessage(Graphics paramGraphics)
    {
        drawPanel(paramGraphics, 22, 61, 88, 32, 4, new String[]{dialogTitle, dialogLine2, dialogLine3}, 8);
        paramGraphics.setClip(0, 0, screenWidth, 176);
        paramGraphics.setColor(16711680);
        if (0 == dialogSelection)
        {
            paramGraphics.drawRect(24, 72, 84, 8);
            return;
        }
        paramGraphics.drawRect(24, 80, 84, 8);
    }

    private final void drawTitle(Graphics paramGraphics, String text)
    {
        paramGraphics.setClip(0, 0, screenWidth, 176);
        // Sizes a one-line panel to the text plus 20 pixels and centres it across the screen at y
        // 69.
        int i = GameUtils.measureText(text) + 20;
        int j = (screenWidth - i) / 2;
        drawPanel(paramGraphics, j, 69, i, 15, 0, new String[]{text}, 7);
    }

    static final int nextRandom()
    {
        // Magnitude of a random int. Callers reduce it with % or &, so nextRandom() % 6 gives 0 to
        // 5.
        return absoluteValue(random.nextInt());
    }

    final void drawBackground(Graphics paramGraphics)
    {
        // Full-screen panel with ten random decorations. Its height of 176 makes drawPanel draw it
        // straight onto the target every frame.
        drawPanel(paramGraphics, 0, 0, screenWidth, 176, 10, null, 0);
    }

    static final void setDecoration(int i, int sprite, int x, int y)
    {
        // i is the start of a triple, so it is a multiple of 3.
        decorations[i] = sprite;
        decorations[i + 1] = x;
        decorations[i + 2] = y;
    }

    /**
     * Draws decorationCount random inner decorations relative to the panel, plus four edge
     * decorations in screen coordinates. The layout changes only while needsRedraw is set.
     */
    static final void drawPanel(Graphics paramGraphics, int x, int y, int width, int height, int decorationCount, String[] lines, int lineHeight)
    {
        Graphics localGraphics = null;
        if (needsRedraw)
        {
            // The 12 extra ints hold the four edge decorations after the inner ones.
            decorations = new int[3 * decorationCount + 12];
            int i;
            for (i = 0; i < decorationCount * 3; i += 3)
            {
                int k = 119 + nextRandom() % 3;
                Rect localRect = frames[0][k];
                int m;
                // The modulo range is kept at 1 or more, so a sprite as large as the panel cannot
                // cause a division by zero.
                if ((m = width - localRect.width) < 1)
                    m = 1;
                int n;
                if ((n = height - localRect.height) < 1)
                    n = 1;
                setDecoration(i, k, nextRandom() % m, nextRandom() % n);
            }
            int m = frames[0][123].width / 2;
            setDecoration(i, 123, x + width - m, y + nextRandom() % height);
            i += 3;
            setDecoration(i, 123, x - m, y + nextRandom() % height);
            i += 3;
            int n = frames[0][122].width;
            setDecoration(i, 122, x + nextRandom() % (width - n + 1), y);
            i += 3;
            setDecoration(i, 122, x + nextRandom() % (width - n + 1), y + height);
            // Panels shorter than the screen are rendered once into panelImage and reused until
            // needsRedraw is set again. Full-height panels are drawn straight onto the target
            // every frame.
            if (height != 176)
            {
                panelImage = Image.createImage(width, height);
                localGraphics = panelImage.getGraphics();
            }
        }
        if (height == 176)
            localGraphics = paramGraphics;
        if ((needsRedraw) || (height == 176))
        {
            localGraphics.setColor(1118481);
            localGraphics.fillRect(0, 0, width, height);
            localGraphics.setColor(8388608);
            localGraphics.drawRect(0, 0, width - 1, height - 1);
            localGraphics.drawRect(1, 1, width - 3, height - 3);
            for (int i = 0; i < decorationCount * 3; i += 3)
                drawSprite(localGraphics, decorations[i], decorations[i + 1], decorations[i + 2], 0);
            if (null != lines)
            {
                int m = 4;
                for (int k = 0; k < lines.length; k++)
                {
                    drawCenteredText(localGraphics, lines[k], 0, m, width, lineHeight);
                    m += lineHeight;
                }
            }
        }
        // Anchor 20 is TOP | LEFT, which places the cached panel at (x, y).
        if ((height != 176) && (null != panelImage))
            paramGraphics.drawImage(panelImage, x, y, 20);
        // Edge decorations are drawn in screen coordinates
        for (int i = decorationCount * 3; i < decorationCount * 3 + 12; i += 3)
            drawSprite(paramGraphics, decorations[i], decorations[i + 1], decorations[i + 2], 0);
        // Cleared so later frames reuse this layout and cached image.
        if (needsRedraw)
            needsRedraw = false;
    }

    static final String getString(int id)
    {
        // Looks up text by id through GameUtils.getText.
        return GameUtils.getText(id);
    }

    /**
     * Only while hintsOn is set: the first five hints are unlocked at once and all 19 are
     * queued.
     */
    static final void resetHints()
    {
        if (hintsOn)
        {
            for (int i = 0; i < 19; i++)
            {
                hintShown[i] = false;
                if (i < 5)
                    hintUnlocked[i] = true;
                else
                    hintUnlocked[i] = false;
            }
            popupVisible = false;
            popupQueue = 19;
            popupTime = gameTime;
        }
    }

    static final void unlockByState(int type)
    {
        // Maps an item or container type to a hint string id and unlocks hint id - 43. For
        // example, type 13 unlocks hint 51 - 43 = 8, and type 16 also unlocks hint 6.
        int i = -1;
        if (type == 0)
            i = 54;
        else if ((type == 1) || (type == 3) || (type == 5))
            i = 52;
        else if ((type == 2) || (type == 4) || (type == 6))
            i = 53;
        else if (type == 13)
            i = 51;
        else if (type == 16)
        {
            i = 48;
            hintUnlocked[6] = true;
        }
        else if ((type == 17) || (type == 18))
            i = 50;
        if (-1 != i)
            hintUnlocked[(i - 43)] = true;
    }

    static final void unlockByItem(int type)
    {
        // Unlocks the hint for a collected pickup. String ids 55 to 61 correspond to hints 12 to
        // 18.
        int i = -1;
        if (type == 5)
            i = 55;
        else if (type == 3)
            i = 56;
        else if (type == 1)
            i = 57;
        else if (type == 6)
            i = 58;
        else if (type == 4)
            i = 59;
        else if (type == 2)
            i = 60;
        else if (type == 13)
            i = 61;
        if (-1 != i)
            hintUnlocked[(i - 43)] = true;
    }

    /**
     * More than 2064 ms after the last popup, opens the lowest unlocked hint not yet shown,
     * wrapped to 124 pixels. It sets needsRedraw so drawPopup renders a panel for the new text.
     */
    static final void showNextHint()
    {
        if (gameTime - popupTime > 2064)
            for (int i = 0; i < 19; i++)
                if ((hintUnlocked[i]) && (!hintShown[i]))
                {
                    hintShown[i] = true;
                    popupLines = GameUtils.wrapText(getString(43 + i), 124);
                    popupTime = gameTime;
                    popupVisible = true;
                    popupQueue -= 1;
                    needsRedraw = true;
                    return;
                }
    }

    static final void drawPopup(Graphics paramGraphics)
    {
        // Panel at the top of the screen, 7 pixels per line plus 8. For example, three lines give
        // a height of 29.
        drawPanel(paramGraphics, 0, 0, screenWidth, popupLines.length * 7 + 8, 3, popupLines, 7);
    }
}
