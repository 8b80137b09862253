/*
 * Drives the emulated phone through the main menu, help, about, settings, the in-game menu and
 * pause. After each key it reads the canvas's private screen, subScreen, cursor and menuCursor
 * fields by reflection. The @Before method brings the game back to the main menu with cursor 0 and
 * switches to the faster frame rate once the splash is over. Key codes 48 to 55 are the number
 * keys 0 to 7, so 53 is the 5 key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The main menu, help and about, settings, the in-game menu and pause. */
public class MenuTest {
    GameCanvas canvas;

    /** Goes back to the main menu, items shown, from wherever the last test left the game. */
    @Before
    public void toMainMenu() throws Exception {
        canvas = Phone.start();
        // The splash runs at 60 ms a frame, the menus at 130; these tests run them faster.
        Phone.waitUntil("the splash to end", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Integer) Phone.get(canvas, "frameDelay") != 60;
            }
        });
        // The faster rate is set only after the splash delay has gone.
        Phone.fast();
        // Each pass presses one key for the screen it finds. On the main menu, up moves the cursor
        // until it wraps to 0. In play, left soft opens the in-game menu, where up reaches item 9
        // and select goes to the main menu. Key 5 leaves screens 10 and 12, screen 8 is waited
        // out, and right soft backs out of the rest.
        while (Phone.screen() != 6 || sub() != 0 || cursor() != 0) {
            int screen = Phone.screen();
            if (screen == 6 && sub() == 0) {
                Phone.toMenu();
                press(Phone.UP);
            } else if (screen == 3) press(Phone.LEFT_SOFT);
            else if (screen == 7) press(cursor() == 9 ? Phone.SELECT : Phone.UP);
            else if (screen == 10 || screen == 12) press(53);
            else if (screen != 8) press(Phone.RIGHT_SOFT);
        }
        // toMenu runs again so the menu items are showing before the test's first key.
        Phone.toMenu();
    }

    int sub() throws Exception {
        return (Integer) Phone.get(canvas, "subScreen");
    }

    int cursor() throws Exception {
        return (Integer) Phone.get(canvas, "cursor");
    }

    /**
     * The help page is held in the byte field menuCursor.
     */
    int page() throws Exception {
        return (Byte) Phone.get(canvas, "menuCursor");
    }

    void waitFor(final int screen) throws Exception {
        Phone.waitUntil("screen " + screen, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == screen;
            }
        });
    }

    void press(int... keys) throws Exception {
        for (int key : keys) Phone.tap(key);
    }

    /** Keys wait for the items at tick 40; select opens Start and Fight. */
    @Test
    public void mainMenuTakesKeysOnceItemsShowAndOpensStartAndFight() throws Exception {
        // Select on item 0 is Start, which loads the story's hero select, screen 2.
        press(Phone.SELECT);
        waitFor(2);
        assertFalse("Start loads the story", canvas.scene.fightMode);
        // Right soft leads back to the main menu. A select right away, before tick 40, is ignored;
        // only after toMenu does down then select reach Fight.
        press(Phone.RIGHT_SOFT);
        press(Phone.SELECT);
        assertTrue("before tick 40", canvas.tickCounter < 40);
        assertEquals("select before the items show does nothing", 6, Phone.screen());
        assertEquals(0, sub());
        Phone.toMenu();
        press(Phone.DOWN, Phone.SELECT);
        waitFor(2);
        assertTrue("Fight loads the battle mode", canvas.scene.fightMode);
    }

    /** Help's three pages, About, and -7 back to the main menu. */
    @Test
    public void helpPagesTurnAndAboutShowsAndRightSoftGoesBack() throws Exception {
        // Item 3 opens help, sub-screen 2, where right and 5 each turn a page, reaching page 2;
        // right soft returns to the menu.
        press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(2, sub());
        press(Phone.RIGHT, 53);
        assertEquals(2, page());
        press(Phone.RIGHT_SOFT);
        assertEquals(0, sub());
        // Two ups from the help item reach About, sub-screen 3, where select does nothing and
        // right soft returns to sub-screen 0 with cursor 0.
        press(Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals("About", 3, sub());
        press(Phone.SELECT);
        assertEquals("select does nothing on About", 3, sub());
        press(Phone.RIGHT_SOFT);
        assertEquals(0, sub());
        assertEquals(0, cursor());
    }

    /** Settings turns the sound off and on again. */
    @Test
    public void settingsTurnSoundOffAndOn() throws Exception {
        // Item 2 opens settings, sub-screen 1, and choosing item 7 turns the sound off and returns
        // to the menu. Reopening settings puts the cursor on 7 again, and up then 5 turns the
        // sound back on.
        press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(1, sub());
        press(Phone.DOWN);
        assertEquals("sound off", 7, cursor());
        press(Phone.SELECT);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals("confirming leaves settings", 0, sub());
        press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("the cursor shows the sound is off", 7, cursor());
        press(Phone.UP, 53);
        assertTrue(GameCanvas.soundEnabled);
    }

    /** Pause and resume, the in-game menu's continue, hiding the game, then main menu. */
    @Test
    public void inGameMenuAndPause() throws Exception {
        // Right soft pauses play on screen 15, where a held 5 is ignored. Left soft opens the
        // in-game menu, screen 7, on continue, item 8.
        Phone.play();
        press(Phone.RIGHT_SOFT);
        assertEquals("paused", 15, Phone.screen());
        Phone.hold(53, 3);
        assertEquals("5 does nothing in pause", 15, Phone.screen());
        press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.screen());
        press(Phone.LEFT_SOFT);
        assertEquals(7, Phone.screen());
        assertEquals("on continue", 8, cursor());
        press(Phone.SELECT);
        assertEquals(3, Phone.screen());
        // Showing another screen over the canvas sends the game to the in-game menu. Once the
        // canvas shows again, up and select choose the main menu.
        Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
        waitFor(7);
        Display.getDisplay(Phone.midlet).setCurrent(canvas);
        Phone.waitUntil("the game to show", new Phone.Check() {
            public boolean ok() {
                return canvas.isShown();
            }
        });
        press(Phone.UP, Phone.SELECT);
        assertEquals("main menu", 6, Phone.screen());
        assertEquals(0, sub());
    }

    /** Level 5's clock stands still while the game is paused. */
    @Test
    public void pauseStopsLevelFivesClock() throws Exception {
        // Level 5's clock is set 3.5 s in, and two frames let elapsedSeconds take that in before
        // the pause. The 2 s spent paused must not add to it, even after two more frames.
        GameView scene = LevelFlowTest.onLevel(5);
        scene.countdown = 99;
        scene.startTime = System.currentTimeMillis() - 3500;
        Phone.frames(2);
        press(Phone.RIGHT_SOFT);
        long elapsed = scene.elapsedSeconds;
        Thread.sleep(2000);
        press(Phone.RIGHT_SOFT);
        Phone.frames(2);
        assertEquals(elapsed, scene.elapsedSeconds);
    }

    /** The arrows wrap at both ends of each menu. */
    @Test
    public void arrowsWrapAroundEveryMenu() throws Exception {
        // Up from item 0 wraps to 5, and down returns to 0. Help's pages wrap both ways, left from
        // page 0 to 2 and down from 2 back to 0. In the in-game menu, down runs 8, 10, 11, 9 and
        // back to 8.
        press(Phone.UP);
        assertEquals(5, cursor());
        press(Phone.DOWN);
        assertEquals(0, cursor());
        press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.LEFT);
        assertEquals("help's last page", 2, page());
        press(Phone.DOWN);
        assertEquals(0, page());
        press(Phone.RIGHT_SOFT);
        Phone.play();
        press(Phone.LEFT_SOFT);
        for (int item : new int[] {10, 11, 9, 8}) {
            press(Phone.DOWN);
            assertEquals(item, cursor());
        }
        press(Phone.UP);
        assertEquals(9, cursor());
    }

    /** A short tap in the 4-frame cooldown stays pending and is taken when it ends. */
    @Test
    public void menuKeyInCooldownWaitsForIt() throws Exception {
        // The first down is held until the cursor moves. The second press and release fall inside
        // the cooldown, so two frames later the key is still pending with the cursor on 1.
        Phone.display().keyPressed(Phone.DOWN);
        Phone.waitUntil("the first key", new Phone.Check() {
            public boolean ok() throws Exception {
                return cursor() == 1;
            }
        });
        Phone.display().keyReleased(Phone.DOWN);
        Phone.display().keyPressed(Phone.DOWN);
        Phone.display().keyReleased(Phone.DOWN);
        Phone.delivered();
        Phone.frames(2);
        assertTrue("pending", (Boolean) Phone.get(canvas, "keyPending"));
        assertEquals(1, cursor());
        Phone.waitUntil("the second key", new Phone.Check() {
            public boolean ok() throws Exception {
                return cursor() == 2;
            }
        });
    }

    /** Help and settings go back to the menu they were opened from. */
    @Test
    public void helpAndSettingsGoBackWhereTheyCameFrom() throws Exception {
        // From the in-game menu, both settings and help return to it on right soft; opened from
        // the main menu, items 2 and 3 return to the main menu.
        Phone.play();
        press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("settings", 1, sub());
        press(Phone.RIGHT_SOFT);
        assertEquals("in-game menu", 7, Phone.screen());
        press(Phone.DOWN, Phone.SELECT);
        assertEquals("help", 2, sub());
        press(Phone.RIGHT_SOFT);
        assertEquals("in-game menu", 7, Phone.screen());
        press(Phone.UP, Phone.UP, Phone.SELECT);
        Phone.toMenu();
        press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.RIGHT_SOFT);
        assertEquals("main menu", 6, Phone.screen());
        assertEquals(0, sub());
        press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.RIGHT_SOFT);
        assertEquals("main menu", 6, Phone.screen());
        assertEquals(0, sub());
    }

    /** 1, 2, 2, 6, 0, 7 on the settings screen turns on the scene's sound. */
    @Test
    public void hiddenSequenceOnSettingsTurnsOnSceneSound() throws Exception {
        // Start makes the scene and sets the sequence back to its first key.
        press(Phone.SELECT);
        waitFor(2);
        press(Phone.RIGHT_SOFT);
        Phone.toMenu();
        press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        // The scene's own sound flag is cleared by reflection, so only the sequence can turn it
        // on. Keys 49, 50, 50, 54 and 48 are its first five, and 55 completes it.
        Phone.set(canvas.scene, "soundEnabled", false);
        press(49, 50, 50, 54, 48);
        assertFalse("not before the last key", (Boolean) Phone.get(canvas.scene, "soundEnabled"));
        press(55);
        assertTrue((Boolean) Phone.get(canvas.scene, "soundEnabled"));
    }
}
