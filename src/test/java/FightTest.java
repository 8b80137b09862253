/*
 * Checks fight mode in two ways. One test plays it on the emulated phone from the main menu
 * through rounds, a loss and the results. The others build a fight-mode GameView directly and call
 * its private round methods by reflection. GameCanvas.highScores is a static table of rows of
 * fighter type and wins, so each test that checks it sets it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Fight mode, from the main menu through rounds and a loss to the results and back. */
public class FightTest {

    @Test
    public void dragonWinsARoundLosesTheNextAndIsEnteredInTheResults() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.toMenu();
        Phone.fast();
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.SELECT);
        // Right then select on the main menu opens fight mode's hero select, screen 2; left from
        // fighter 0 wraps round to the dragon, type 6.
        Phone.waitUntil("the hero select", () -> Phone.screen() == 2);
        final GameView scene = canvas.scene;
        assertTrue(scene.fightMode);
        Phone.tap(Phone.LEFT);
        assertEquals("fighter 0 wraps round to the dragon 6", 6, scene.selectedHero);
        // The table is set before the hero is chosen so the result row can be checked against
        // known rows.
        GameCanvas.highScores = new byte[][] {{5, 15}, {6, 8}, {4, 0}};
        Phone.tap(Phone.SELECT);
        Phone.waitUntil("the countdown to end", () -> Phone.screen() == 3 && (Integer) Phone.get(scene, "waitCounter") < 0);
        scene.actors[0].stats[5] = 8; // one hazard (key 7) or bite fells it
        // Key 55 is tapped at most 100 times, stopping once victoryTimer starts.
        for (int i = 0; i < 100 && (Integer) Phone.get(scene, "victoryTimer") == 0; i++) Phone.tap(55);
        assertTrue("Victories", (Integer) Phone.get(scene, "victoryTimer") > 0);
        // The next round has begun once frameCounter is past 0 and slot 0 lives again.
        Phone.waitUntil("the next round", () -> scene.frameCounter > 0 && scene.actors[0].lifeCount > 0);
        Phone.waitUntil("Failures", () -> { // the idle player, kept at 1 health, is beaten
            if (scene.player.stats[5] > 1) scene.player.stats[5] = 1;
            return scene.lives == 1;
        });
        Phone.waitUntil("the results", () -> Phone.screen() == 4);
        // The dragon's single win sorts below {6, 8} and above {4, 0}, which it pushes out of the
        // last row.
        assertArrayEquals(new byte[] {6, 1}, GameCanvas.highScores[2]);
        // Right soft leaves the results for a new hero select, still in fight mode and with
        // levelClear off.
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitUntil("the hero select again", () -> Phone.screen() == 2);
        assertTrue(scene.fightMode);
        assertFalse(scene.levelClear);
    }

    @Test
    public void aLossGoesInByWinsAndPushesTheLowestRowOut() {
        GameCanvas.highScores = new byte[][] {{5, 15}, {6, 8}, {4, 3}};
        GameView scene = new GameView(176, 208, 176, 208, null, true);
        // A row with 8 wins goes in ahead of the older row with 8, and the {4, 3} row drops off; 7
        // wins beat no row, so the table stays as it is.
        scene.addHighScore((byte) 2, (byte) 8);
        assertArrayEquals(new byte[][] {{5, 15}, {2, 8}, {6, 8}}, GameCanvas.highScores);
        scene.addHighScore((byte) 1, (byte) 7);
        assertArrayEquals("fewer wins than every row", new byte[][] {{5, 15}, {2, 8}, {6, 8}}, GameCanvas.highScores);
    }

    @Test
    public void aBeatenOpponentGivesWayToTheNextSkippingThePlayersType() throws Exception {
        // spawnOrder is set by reflection. With slot 0 down and the Victories timer at 1, the
        // first tickRound holds. The second moves frameCounter past index 1, whose type 3 is the
        // player's own.
        GameView scene = battle(3);
        Phone.set(scene, "spawnOrder", new byte[] {1, 3, 2, 4, 5, 6});
        scene.actors[0].lifeCount = 0;
        Phone.set(scene, "victoryTimer", 1);
        call(scene, "tickRound");
        assertEquals("held while Victories shows", 0, scene.frameCounter);
        call(scene, "tickRound");
        assertEquals("slot 1 holds type 3, the player's own", 2, scene.frameCounter);
        call(scene, "tickRound");
        assertEquals(3, scene.frameCounter);
    }

    @Test
    public void aRoundHealsFiveUpTo50HoldsBothFightersThroughTheCountdownAndIsCounted() throws Exception {
        // Each new round heals 5, capped at 50: 47 becomes 50 and 20 becomes 25, and the countdown
        // starts at 4.
        GameView scene = battle(2);
        scene.player.stats[5] = 47;
        scene.frameCounter = 1;
        call(scene, "startRound");
        assertEquals(50, scene.player.stats[5]);
        scene.player.stats[5] = 20;
        scene.frameCounter = 2;
        call(scene, "startRound");
        assertEquals(25, scene.player.stats[5]);
        assertEquals(4, Phone.get(scene, "waitCounter"));
        // The test expects the countdown at 0 after twelve ticks, with neither fighter able to
        // act, and past 0 after three more, when both may act.
        for (int i = 0; i < 12; i++) {
            scene.tick++;
            call(scene, "tickRound");
        }
        scene.updateEnemyAi();
        assertFalse("at 0 nobody moves", scene.player.canAct || scene.actors[0].canAct);
        scene.tick += 3;
        call(scene, "tickRound");
        scene.updateEnemyAi();
        assertTrue(scene.player.canAct && scene.actors[0].canAct);
        // The two calls above and the one in battle make three rounds; setFightMode(true) restarts
        // the count.
        assertEquals(3, Phone.get(scene, "roundsPlayed"));
        scene.setFightMode(true);
        call(scene, "startRound");
        assertEquals("a new battle counts from its first round", 1, Phone.get(scene, "roundsPlayed"));
    }

    /** A battle scene with its first round started, outside the phone. */
    private static GameView battle(int hero) throws Exception {
        // Builds a fight-mode scene, its level data and the hero type, then starts the first
        // round, without the phone or its menus.
        GameView scene = new GameView(176, 208, 176, 208, null, true);
        scene.initLevelData();
        scene.selectedHero = (byte) hero;
        call(scene, "startRound");
        return scene;
    }

    /**
     * Reaches a private no-argument GameView method; any exception it throws passes on to the
     * test.
     */
    private static void call(GameView scene, String name) throws Exception {
        Method method = GameView.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(scene);
    }
}
