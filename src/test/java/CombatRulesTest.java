/*
 * Plays the combat, magic, mount and death rules frame by frame on a real story scene. It calls
 * single GameView steps such as resolveCombat, handlePlayerInput, updateTimers, updateDeaths and
 * updateEnemies instead of running the game loop. The @Before method builds a fresh level-1 scene
 * before each test. Helpers put an enemy into slot 0 and refresh its hit edges, or force one frame
 * of a hero attack before a combat pass. Tests that need another level rebuild scene and hero
 * themselves, and private scene fields are read by reflection through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rules that fighting and dragons rest on, played frame by frame on a story level. */
public class CombatRulesTest {
    GameView scene;
    Actor hero;

    @Before
    public void levelOne() {
        // The sound switch is static on GameCanvas, so it is turned off before any scene is built
        // and stays off for every scene made later in the test.
        GameCanvas.soundEnabled = false;
        scene = level(1);
        hero = scene.player;
    }

    /**
     * Runs the start sequence in order, with fight mode off before the level data and game start.
     * currentLevel is set only after startGame, right before enterLevel, so the level entered is
     * the one asked for; LevelRulesTest reuses this method.
     */
    static GameView level(int level) {
        GameView scene = new GameView(176, 208, 176, 208, null, false);
        scene.setFightMode(false);
        scene.initLevelData();
        scene.startGame();
        scene.currentLevel = level;
        scene.enterLevel();
        return scene;
    }

    /** Puts slot 0 as a live actor of the type at dx in front of the hero, in the same lane. */
    Actor enemy(int type, int dx, int dy) {
        Actor enemy = new Actor();
        // applyStats fills the new actor's stats and anim for the type, which gives it that type's
        // health, half width and move rows.
        scene.applyStats(type, enemy);
        // Whatever the level spawned in slot 0 is replaced, so the tests know which slot the enemy
        // holds.
        scene.actors[0] = enemy;
        enemy.stats[0] = hero.stats[0] + dx;
        enemy.stats[1] = hero.stats[1] + dy;
        // Both actors are placed again because their edges follow x only through place; with dy 0
        // the two share a depth lane.
        place(hero);
        place(enemy);
        return enemy;
    }

    /**
     * Derives the hit span from x and the half width in stats[12]; x 100 with half width 10 gives
     * edges 90 and 110.
     */
    static void place(Actor actor) {
        actor.centerX = actor.stats[0];
        actor.leftEdge = actor.centerX - actor.stats[12];
        actor.rightEdge = actor.centerX + actor.stats[12];
    }

    /**
     * Sets the move, the phase and the shown sprite as applyMove would for that frame, then runs
     * one combat pass, so a hit depends only on the frame given.
     */
    void attack(int action, int phase) {
        hero.action = action;
        hero.attackPhase = phase;
        hero.spriteIndex = hero.anim[action][phase];
        scene.resolveCombat();
    }

    @Test
    public void heroHitsOnlyInsideEachAttacksWindow() {
        Actor enemy = enemy(1, 20, 0);
        attack(5, 4);
        assertEquals("action 5 hits up to phase 4", 20, enemy.stats[5]);
        // Clearing aiState drops what the first hit left behind, so the state 7 checked at the end
        // must come from attack 7.
        enemy.aiState = 0;
        enemy.stats[5] = 30;
        // The enemy is back at 30 here, so each miss below leaves 30 and the single hit at attack
        // 7, phase 4 takes 10.
        attack(5, 5);
        attack(7, 3);
        attack(7, 11);
        assertEquals("no hit outside the windows", 30, enemy.stats[5]);
        attack(7, 4);
        assertEquals(20, enemy.stats[5]);
        assertEquals("the hit knocks the enemy down", 7, enemy.aiState);
    }

    @Test
    public void heldFiveChainsTheThreeAttacksAndAReleasedKeyLetsTheAttackPlayOut() {
        hero.canAct = true;
        List<Integer> actions = new ArrayList<Integer>();
        scene.keyCommand = 5;
        // Each frame feeds the input's moveCommand into applyMove as the game loop would. With 5
        // held, attack 5 fills frames 0 to 6, attack 6 frames 7 to 13 and attack 7 frames 14 to
        // 28, so frame 29 starts attack 5 again.
        for (int frame = 0; frame < 30; frame++) {
            scene.handlePlayerInput();
            hero.applyMove(hero.moveCommand);
            actions.add(hero.action);
        }
        assertEquals(5, (int) actions.get(0));
        assertEquals("attack 5 plays its 7 frames", 5, (int) actions.get(6));
        assertEquals(6, (int) actions.get(7));
        assertEquals(7, (int) actions.get(14));
        assertEquals("attack 7 plays its 15 frames", 7, (int) actions.get(28));
        assertEquals("then the chain starts over", 5, (int) actions.get(29));
        // Whatever command the released key yields, attack 5 is not a free move and is not broken
        // off, so it steps from phase 0 to 1 instead of giving way.
        scene.keyCommand = -1;
        scene.handlePlayerInput();
        hero.applyMove(hero.moveCommand);
        assertEquals("a released key does not cut the attack", 5, hero.action);
        assertEquals(1, hero.attackPhase);
    }

    @Test
    public void hurtPlaysItsRowAndKnockDownBreaksOffAnAttack() {
        // The two calls start attack 5 and step it to phase 1. Knock-down 11 then restarts at
        // phase 0, because attack 5 is not one of the moves 8, 10 and 11 that resist a break-off.
        hero.applyMove(5);
        hero.applyMove(5);
        hero.applyMove(11);
        assertEquals("knock-down breaks off the attack", 11, hero.action);
        assertEquals(0, hero.attackPhase);
        Actor enemy = enemy(1, 20, 0);
        // Hurt starts at phase 0, and each applyMove(0) after it only advances the row, since a
        // free move cannot replace move 8. The case for move 8 copies each phase, 1 to 7, into
        // shieldLevel. After phase 7 the row is finished, so the ninth call lets move 0 in.
        enemy.applyMove(8);
        for (int frame = 1; frame < 8; frame++) {
            enemy.applyMove(0);
            assertEquals("hurt plays its whole row", 8, enemy.action);
            assertEquals("the shield grows with the hurt", frame, enemy.shieldLevel);
        }
        enemy.applyMove(0);
        assertEquals(0, enemy.action);
    }

    @Test
    public void enemyDamageGrowsWithTheLevelAndMissesAnAttackingHero() {
        // Type 3 deals 7 on level 1 and 11 on level 23, and each pass rebuilds the scene so the
        // test can expect 75 health before the hit.
        int[] levels = {1, 23};
        int[] damage = {7, 11};
        for (int i = 0; i < levels.length; i++) {
            scene = level(levels[i]);
            hero = scene.player;
            // The type 3 enemy stands 20 px behind the hero and is held at phase 5 of its attack
            // 5, the frame the test treats as its hit.
            Actor enemy = enemy(3, -20, 0);
            enemy.action = 5;
            enemy.attackPhase = 5;
            // Phase 2 of the hero's own attack 5 keeps it from being hit. Back in move 0, the same
            // pass lands the damage and switches the hero to hurt, move 8.
            hero.action = 5;
            hero.attackPhase = 2;
            scene.resolveCombat();
            assertEquals("a hero inside an attack window is not hit", 75, hero.stats[5]);
            hero.action = 0;
            scene.resolveCombat();
            assertEquals("type 3 on level " + levels[i], 75 - damage[i], hero.stats[5]);
            assertEquals(8, hero.action);
        }
    }

    @Test
    public void eachDeathBlinksAndCostsOneLife() {
        // Three lives and two deaths, one far below zero health and one just below, each expected
        // to take exactly one life.
        scene.lives = 3;
        int[] health = {-25, -3};
        for (int death = 0; death < health.length; death++) {
            hero.stats[5] = health[death];
            boolean blinked = false;
            // blinked turns true if some frame still finds the hero alive before the life is
            // taken, so a death must not cost its life at once. Fifty frames of deaths and timers
            // are enough for it to play out.
            for (int frame = 0; frame < 50; frame++) {
                scene.updateDeaths();
                blinked |= hero.alive && scene.lives == 3 - death;
                scene.updateTimers();
            }
            assertTrue("death " + (death + 1) + " blinks", blinked);
            assertEquals("death " + (death + 1) + " costs one life", 2 - death, scene.lives);
        }
        // A life is left, so the scene must not set levelClear, which the game-over path sets.
        assertFalse(scene.levelClear);
    }

    @Test
    public void magicPausesDrainsAndBlastsAndNeedsPoints() {
        // The enemy stands 60 px off, so only the magic can hurt it.
        Actor enemy = enemy(1, 60, 0);
        hero.canAct = true;
        // Key 7 starts magic only with points in stats[13]: at 0 the private paused flag stays
        // false, and at 8 it turns true.
        hero.stats[13] = 0;
        scene.keyCommand = 7;
        scene.handlePlayerInput();
        assertFalse("no magic without points", (Boolean) field("paused"));
        hero.stats[13] = 8;
        scene.handlePlayerInput();
        assertTrue((Boolean) field("paused"));
        // blastPower is set before the timer frames. Over 30 frames the enemy is drained by one a
        // frame and held at 1. The 31st frame ends the pause, blasts 40 and leaves 3 of the 8
        // points.
        scene.blastPower = 70;
        for (int frame = 0; frame < 30; frame++) {
            scene.updateTimers();
        }
        assertTrue("still running", (Boolean) field("paused"));
        assertEquals("drained 1 a frame, never below 1", 1, enemy.stats[5]);
        scene.updateTimers();
        assertFalse((Boolean) field("paused"));
        assertEquals("effect 8 blasts 40", 1 - 40, enemy.stats[5]);
        assertEquals("the stock drops to 3", 3, hero.stats[13]);
    }

    @Test
    public void nineGrabsAFreeDragonWithinReachAndTheGrabHoldsFiveTicks() {
        // The type 5 dragon at 21 px is one pixel beyond reach, so key 9 mounts nothing.
        Actor dragon = enemy(5, 21, 0);
        hero.canAct = true;
        scene.keyCommand = 9;
        scene.handlePlayerInput();
        assertFalse("21 px is out of reach", hero.mounted);
        scene.updateTimers();
        scene.updateTimers();
        scene.updateTimers();
        scene.updateTimers();
        scene.updateTimers();
        // At 20 px and 8 in depth the dragon is within reach. place refreshes its edges, and tick
        // 100 fixes the grab time for the release checks.
        dragon.stats[0] = hero.stats[0] + 20;
        dragon.stats[1] = hero.stats[1] + 8;
        place(dragon);
        scene.tick = 100;
        scene.handlePlayerInput();
        assertTrue("20 px and 8 in depth is in reach", hero.mounted);
        assertTrue(dragon.grabbed);
        assertEquals(99, dragon.ownerIndex);
        // releaseGrab at tick 105, five ticks after the grab, keeps the mount. At 106 it frees
        // both sides, and ownerIndex returns to -1, none.
        scene.tick = 105;
        scene.releaseGrab(hero);
        assertTrue("held for 5 ticks", hero.mounted);
        scene.tick = 106;
        scene.releaseGrab(hero);
        assertFalse(hero.mounted);
        assertFalse(dragon.grabbed);
        assertEquals(-1, dragon.ownerIndex);
    }

    @Test
    public void dragonFireKnocksTheHeroDownFacingItsShooter() {
        // Slot 0 holds an enemy 60 px behind the hero, out of the shots' way.
        enemy(1, -60, 0).stats[4] = 0; // slot 0 faces the other way
        // A type 6 dragon facing left, with a type 1 rider, fills slot 1 as the shooter the hero
        // is expected to face.
        Actor dragon = new Actor();
        scene.applyStats(6, dragon);
        dragon.stats[4] = 1;
        dragon.stats[13] = 1; // ridden by a type 1 enemy
        scene.actors[1] = dragon;
        for (int h = 0; h < scene.actors.length; h++) { // shots out of reach take the lower slots
            scene.addHazard(hero.stats[0] + 100, hero.stats[1] - 28, hero.stats[1], 1, 1, 6, 1, 30);
        }
        // This last shot, 14 px ahead of the hero at its depth, is the one in reach. The hero is
        // knocked down to move 11 and turns to facing 0, opposite the dragon's 1.
        scene.addHazard(hero.stats[0] + 14, hero.stats[1] - 28, hero.stats[1], 1, 1, 6, 1, 30);
        scene.resolveCombat();
        assertEquals("knocked down", 11, hero.action);
        assertEquals("facing the dragon in slot 1", 0, hero.stats[4]);
    }

    @Test
    public void riddenDragonIsCarriedIntoTheNextLevelOfItsGroup() {
        // The hero mounts a type 6 dragon with wait 1 through slot 0, with owner 99, before the
        // level is reset.
        Actor dragon = enemy(6, 10, 0);
        dragon.wait = 1;
        scene.grabMount(hero, dragon, 0, 99);
        // resetForLevel records the carried dragon as pendingSpawn, 12 for type 6 with wait 1.
        // Entering level 2 then places it in the last actor slot with its type, wait and owner
        // kept, and with the hero still mounted on it.
        scene.resetForLevel();
        assertEquals("type 6 with wait 1", 12, scene.pendingSpawn);
        scene.currentLevel = 2;
        scene.enterLevel();
        Actor carried = scene.actors[scene.actors.length - 1];
        assertTrue(hero.mounted);
        assertEquals(scene.actors.length - 1, hero.partnerIndex);
        assertEquals(6, carried.stats[3]);
        assertEquals(1, carried.wait);
        assertEquals(99, carried.ownerIndex);
    }

    @Test
    public void enemyRiderTakesTheFreeDragon() {
        // A free type 5 dragon in slot 0 and a type 1 rider in slot 1, 15 px left and 10 deeper,
        // are both able to act. One updateEnemies pass makes the rider mount the dragon, linking
        // the two slots both ways.
        Actor dragon = enemy(5, 100, 0);
        Actor rider = new Actor();
        scene.applyStats(1, rider);
        rider.stats[0] = dragon.stats[0] - 15;
        rider.stats[1] = dragon.stats[1] + 10;
        place(rider);
        scene.actors[1] = rider;
        rider.canAct = dragon.canAct = true;
        scene.updateEnemies();
        assertTrue(rider.mounted);
        assertEquals(0, rider.partnerIndex);
        assertTrue(dragon.grabbed);
        assertEquals(1, dragon.ownerIndex);
    }

    /**
     * Reads a private scene field by name; any reflection failure becomes an AssertionError that
     * carries the cause.
     */
    Object field(String name) {
        try {
            return Phone.get(scene, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
