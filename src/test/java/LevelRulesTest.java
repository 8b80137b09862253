/*
 * Checks the exit rules of checkLevelProgress and the level order given by nextLevelOf, on scenes
 * built by CombatRulesTest.level. Each exit try sets the player's x and runs one progress check,
 * so calling it in a loop counts ticks. Enemies count as down once every actor's lifeCount is 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit rules of each kind of level and the order of the levels. */
public class LevelRulesTest {
    GameView scene;

    void level(int level) {
        scene = CombatRulesTest.level(level);
    }

    void defeatAll() {
        for (int i = 0; i < scene.actors.length; i++) {
            scene.actors[i].lifeCount = 0;
        }
    }

    void exitAt(int x) {
        scene.player.stats[0] = x;
        scene.checkLevelProgress();
    }

    @Test
    public void nextLevelJoinsTheBranchesAndTimedLevelsKeepTheirNumber() {
        level(1);
        // Each pair is a level and the level after it; 19 and 23 share 24 as their next level, and
        // 40 and 41 share 42.
        int[][] pairs = {{5, 6}, {12, 16}, {15, 20}, {19, 24}, {23, 24}, {40, 42}, {41, 42}};
        for (int[] pair : pairs) {
            assertEquals("after " + pair[0], pair[1], scene.nextLevelOf(pair[0]));
        }
        assertTrue("8 leads to the bonus level 9", scene.isBonusLevel(8));
        // Level 24 starts in game state 3 and keeps its own number as its next level.
        level(24);
        assertEquals(3, scene.gameState);
        assertEquals(24, scene.nextLevelOf(24));
    }

    @Test
    public void endLevelsNeedTheirEndAndEveryEnemyDown() {
        level(1);
        // Level 1 needs x 210 and all enemies down. When both hold it moves to level 2 at once,
        // setting needsReset without a pending level change.
        exitAt(210);
        assertEquals("enemies left", 1, scene.currentLevel);
        defeatAll();
        exitAt(200);
        assertEquals("short of the right end", 1, scene.currentLevel);
        exitAt(210);
        assertEquals("an unlisted next level follows at once", 2, scene.currentLevel);
        assertTrue(scene.needsReset);
        assertFalse(scene.pendingLevelChange);
        // Level 6 exits only at the left end, x 0; x 10 is not enough.
        level(6);
        defeatAll();
        exitAt(10);
        assertEquals(6, scene.currentLevel);
        exitAt(0);
        assertEquals("a left-end level", 7, scene.currentLevel);
    }

    @Test
    public void levelFourRepeatsItsWavesThenWaitsForTheWipe() {
        level(4);
        // Each cleared wave on level 4 lowers countdown and refills slot 0. After the third, the
        // next clearance sets pendingLevelChange, and the level stays 4 until the wipe.
        for (int wave = 3; wave > 0; wave--) {
            defeatAll();
            exitAt(0);
            assertEquals(wave - 1, scene.countdown);
            assertTrue("a new wave", scene.actors[0].alive && scene.actors[0].lifeCount > 0);
            assertFalse(scene.pendingLevelChange);
        }
        defeatAll();
        exitAt(0);
        assertTrue("level 5 is listed, so the wipe and the marker come first", scene.pendingLevelChange);
        assertEquals(4, scene.currentLevel);
    }

    @Test
    public void chargesTimedLevelsAndBranches() {
        // Level 32 exits at x 180 only after 8 passed waves.
        level(32);
        scene.wavesPassed = 7;
        exitAt(180);
        assertEquals("7 passed waves are not enough", 32, scene.currentLevel);
        scene.wavesPassed = 8;
        exitAt(180);
        assertEquals(33, scene.currentLevel);
        level(24);
        // Level 24 keeps the player through 64 checks at x 176; the 65th moves to level 25 through
        // a pending level change.
        for (int tick = 0; tick <= 63; tick++) {
            exitAt(176);
        }
        assertEquals("63 ticks first", 24, scene.currentLevel);
        exitAt(176);
        assertEquals(25, scene.currentLevel);
        assertTrue(scene.pendingLevelChange);
        // Each branch level leads right to the second number and left to the third; x 100 reaches
        // neither end.
        int[][] branches = {{9, 10, 13}, {35, 36, 41}};
        for (int[] branch : branches) {
            level(branch[0]);
            exitAt(100);
            assertEquals(branch[0], scene.currentLevel);
            exitAt(176);
            assertEquals("right from " + branch[0], branch[1], scene.currentLevel);
            level(branch[0]);
            exitAt(0);
            assertEquals("left from " + branch[0], branch[2], scene.currentLevel);
        }
    }

    @Test
    public void tutorialNeedsEveryKeyLineThenTheRightEnd() {
        // Level 0 walks through eight key lines, and key 9 never passes a line. The facing is set
        // with each key, left only for key 1.
        level(0);
        int[] keys = {6, 4, 2, 8, 5, 3, 1, 7};
        scene.player.stats[4] = 0;
        for (int line = 0; line < keys.length; line++) {
            scene.keyCommand = 9;
            exitAt(100);
            assertEquals("a wrong key leaves line " + line, line, scene.helpIndex);
            scene.keyCommand = keys[line];
            scene.player.stats[4] = keys[line] == 1 ? 1 : 0;
            exitAt(100);
            assertEquals(line + 1, scene.helpIndex);
        }
        assertEquals(0, scene.currentLevel);
        // Once every line is done, x 256 leads on to level 1.
        exitAt(256);
        assertEquals(1, scene.currentLevel);
    }

    @Test
    public void levelFiveRespawnsUntilItsClockRunsOut() {
        // With countdown 99 and startTime now, clearing the enemies refills them. Moving startTime
        // back by 100000 ms runs the clock out, after which x 0 leads to level 6 and x 10 does
        // not.
        level(5);
        scene.countdown = 99;
        scene.startTime = System.currentTimeMillis();
        defeatAll();
        exitAt(0);
        assertTrue("respawned while the clock runs", scene.actors[0].lifeCount > 0);
        assertEquals(5, scene.currentLevel);
        scene.startTime -= 100000;
        defeatAll();
        exitAt(10);
        assertEquals(5, scene.currentLevel);
        exitAt(0);
        assertEquals(6, scene.currentLevel);
    }
}
