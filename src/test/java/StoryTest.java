/*
 * Plays the game with Phone's key helpers, which run on the emulator's own threads, then reads
 * GameView, Actor and player fields directly to check the result. Each test reaches play through
 * levelOne or Phone.toMap. Actor fields are edited only between two right soft key taps, which
 * pause and then resume play. Key codes 48 to 57 are MIDP's number keys, so 48 is 0 and 57 is 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story start and tutorial, fighting, and dragons, played with the keys. */
public class StoryTest {

    /** Into the tutorial, then 0 skips it to level 1. */
    static GameView levelOne() throws Exception {
        GameView scene = Phone.play();
        Phone.tap(48);
        // waitUntil polls every 5 ms for up to 60 seconds, so a skip that never reaches level 1
        // fails with a timeout instead of hanging.
        Phone.waitUntil("level 1", () -> scene.currentLevel == 1 && Phone.screen() == 3);
        Phone.frames(3);
        return scene;
    }

    /** Start, the map, the story scroll, the briefing, the tutorial's key lines, 0 skips. */
    @Test
    public void storyScrollBriefingAndTutorial() throws Exception {
        final GameCanvas canvas = Phone.toMap();
        Phone.tap(Phone.SELECT);
        assertEquals("the story scroll", 10, Phone.screen());
        int before = canvas.scene.frameCounter;
        Phone.tap(50);
        // The check is at least two, not exactly two, so the test still passes if the game runs
        // extra frames on a slow machine.
        assertTrue("2 scrolls on", canvas.scene.frameCounter >= before + 2);
        Phone.tap(53);
        assertEquals("5 skips to the briefing", 12, Phone.screen());
        Phone.tap(53);
        GameView scene = canvas.scene;
        assertEquals(3, Phone.screen());
        assertEquals(0, scene.currentLevel);
        assertEquals(0, scene.helpIndex);
        Phone.hold(54, 4);
        assertEquals("the right key's line is done", 1, scene.helpIndex);
        Phone.hold(56, 4);
        assertEquals("8 is not the line asked for", 1, scene.helpIndex);
        Phone.hold(52, 4);
        assertEquals(2, scene.helpIndex);
        Phone.tap(48);
        Phone.waitUntil("level 1", () -> scene.currentLevel == 1 && Phone.screen() == 3);
    }

    /** On level 1 the hero walks to the first wave and beats an enemy with the chained attacks. */
    @Test
    public void heroWalksIntoAWaveAndBeatsAnEnemy() throws Exception {
        GameView scene = levelOne();
        Phone.hold(Phone.RIGHT, 30);
        assertTrue("the wave came", scene.actors[0].alive && scene.actors[1].alive);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals("paused", 15, Phone.screen());
        Actor enemy = scene.actors[0];
        // While paused, the enemy is put 20 to the right of the player at the same stats[1], and
        // actor 1 is sent to -500 so that only actor 0 is near.
        enemy.stats[0] = scene.player.stats[0] + 20;
        enemy.stats[1] = scene.player.stats[1];
        enemy.aiState = 5;
        scene.actors[1].stats[0] = -500;
        scene.player.stats[4] = 0;
        Phone.tap(Phone.RIGHT_SOFT);
        int kills = scene.player.killReward;
        // The check also attacks: while enemy.stats[5] is above zero it holds 5 for two frames. It
        // stops once stats[1] reads -1000, which the test takes to mean the enemy has fallen.
        Phone.waitUntil("the enemy to fall", () -> {
            if (enemy.stats[5] > 0) {
                Phone.hold(53, 2);
            }
            return enemy.stats[1] == -1000;
        });
        assertEquals(kills + 1, scene.player.killReward);
        assertFalse(enemy.alive);
        // attackSound1 is the stub Sound, and its private playing flag is read through Phone.get's
        // reflection.
        assertTrue("the attack sound played", (Boolean) Phone.get(Phone.get(scene, "attackSound1"), "playing"));
    }

    /** 9 mounts a free dragon in reach, it walks and attacks with the rider, 9 gets off. */
    @Test
    public void nineRidesAFreeDragonAndNineGetsOff() throws Exception {
        GameView scene = levelOne();
        Phone.tap(57);
        assertFalse("no dragon in reach", scene.player.mounted);
        Phone.tap(Phone.RIGHT_SOFT);
        Actor dragon = new Actor();
        // applyStats(5, ...) fills a new Actor as the dragon, which then goes into slot 0, 10
        // ahead of the player.
        scene.applyStats(5, dragon);
        dragon.stats[0] = scene.player.stats[0] + 10;
        dragon.stats[1] = scene.player.stats[1];
        scene.actors[0] = dragon;
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.frames(8);
        Phone.tap(57);
        assertTrue(scene.player.mounted);
        assertEquals(99, dragon.ownerIndex);
        int x = dragon.stats[0];
        Phone.hold(Phone.RIGHT, 5);
        assertTrue("the dragon carries the rider", dragon.stats[0] > x && scene.player.stats[0] == dragon.stats[0]);
        // Each poll holds 5 for one frame and repeats until the dragon's action reads 5.
        Phone.waitUntil("the dragon's attack", () -> {
            Phone.hold(53, 1);
            return dragon.action == 5;
        });
        Phone.frames(8);
        Phone.tap(57);
        assertFalse("9 gets off", scene.player.mounted);
        assertFalse(dragon.grabbed);
    }
}
