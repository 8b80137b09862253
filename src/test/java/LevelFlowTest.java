import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Level flow, the level map, game over and saving, played with the keys. */
public class LevelFlowTest {

    /** Pauses play, moves the scene to a level, and resumes once the level has been entered. */
    static GameView onLevel(final int level) throws Exception {
        final GameView scene = Phone.play();
        Phone.tap(Phone.RIGHT_SOFT);
        scene.currentLevel = level;
        scene.needsInit = true;
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitUntil("level " + level, () -> !scene.needsInit && Phone.screen() == 3);
        return scene;
    }

    static void defeatAll(GameView scene) throws Exception {
        Phone.tap(Phone.RIGHT_SOFT);
        for (Actor actor : scene.actors) {
            actor.lifeCount = 0;
        }
        Phone.tap(Phone.RIGHT_SOFT);
    }

    /** Level 4 cleared, the wipe, the next-level marker, the briefing, then play on level 5, which unlocks it. */
    @Test
    public void clearedLevelLeadsThroughWipeMarkerAndBriefing() throws Exception {
        GameCanvas.unlocked[1] = false;
        final GameView scene = onLevel(4);
        scene.countdown = 0;
        defeatAll(scene);
        Phone.waitUntil("the wipe", () -> Phone.screen() == 13);
        Phone.waitUntil("the next-level marker", () -> Phone.screen() == 14);
        Phone.frames(16);
        Phone.tap(53);
        assertEquals("the briefing", 12, Phone.screen());
        assertEquals(5, scene.currentLevel);
        Phone.tap(53);
        Phone.waitUntil("play on level 5", () -> Phone.screen() == 3 && GameCanvas.unlocked[1]);
    }

    /** Level 46 leads to the epilogue, the congratulations and back through the splash to the menu. */
    @Test
    public void lastLevelLeadsToEpilogueCongratulationsAndMenu() throws Exception {
        GameView scene = onLevel(46);
        defeatAll(scene);
        Phone.waitUntil("the epilogue", () -> Phone.screen() == 11);
        Phone.tap(53);
        assertEquals("the congratulations", 5, Phone.screen());
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals("the splash again", 9, Phone.screen());
        Phone.toMenu();
    }

    /** The map's arrows move between unlocked levels only, and the one chosen starts with its briefing. */
    @Test
    public void mapMovesBetweenUnlockedLevelsOnly() throws Exception {
        Phone.start();
        Phone.toMenu();
        Arrays.fill(GameCanvas.unlocked, false);
        GameCanvas.unlocked[0] = GameCanvas.unlocked[2] = true;
        Phone.toMap();
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);
        assertEquals(0, Phone.get(Phone.canvas, "selectedLevel"));
        Phone.tap(Phone.RIGHT);
        assertEquals("slot 1 is locked", 2, Phone.get(Phone.canvas, "selectedLevel"));
        Phone.tap(Phone.RIGHT);
        assertEquals("nothing unlocked further on", 2, Phone.get(Phone.canvas, "selectedLevel"));
        Phone.tap(Phone.SELECT);
        Phone.frames(2);
        assertEquals("level 10's briefing", 12, Phone.screen());
        assertEquals(10, Phone.canvas.scene.currentLevel);
        Phone.tap(53);
        Phone.waitUntil("play on level 10", () -> Phone.screen() == 3);
        Phone.tap(Phone.LEFT);
        assertEquals("back on slot 0 from play", 0, Phone.canvas.nextSelectableLevel((byte) 2));
    }

    /** Losing the last life shows the game over text, and -7 returns to the main menu. */
    @Test
    public void lastLifeLostShowsGameOver() throws Exception {
        GameView scene = Phone.play();
        Phone.tap(Phone.RIGHT_SOFT);
        scene.lives = 1;
        scene.player.stats[5] = 0;
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitUntil("game over", () -> Phone.screen() == 4);
        assertTrue(scene.levelClear);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.toMenu();
    }

    /** Unlocked levels and the results table go to the record store "save" and come back. */
    @Test
    public void saveRecordRoundTrip() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.toMenu();
        Arrays.fill(GameCanvas.unlocked, false);
        GameCanvas.unlocked[0] = true;
        GameCanvas.highScores = new byte[][] {{2, 9}, {4, 5}, {6, 1}};
        canvas.unlockLevel(25);
        assertTrue(GameCanvas.unlocked[6]);
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 9, 4, 5, 6, 1}, record);
        GameCanvas.unlocked[6] = false;
        GameCanvas.highScores[1][1] = 0;
        canvas.loadSave();
        assertTrue(GameCanvas.unlocked[6]);
        assertEquals(5, GameCanvas.highScores[1][1]);
    }
}
