import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AxeMIDlet in MicroEmulator's headless mode, in this JVM, and drives the real GameCanvas
 * with the phone's keys while its own thread runs the game.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    static AxeMIDlet midlet;
    static GameCanvas canvas;

    /** Starts the MIDlet once per JVM and waits for the main menu to take keys. */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AxeMIDlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 30000;
            while (!(MIDletBridge.getCurrentMIDlet() instanceof AxeMIDlet)
                    || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
                Thread.sleep(20);
            }
            midlet = (AxeMIDlet) MIDletBridge.getCurrentMIDlet();
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    /** Waits for the main menu (screen 6, sub-screen 0) with its items shown. */
    static void toMenu() throws Exception {
        quitToMenu();
        waitUntil("the main menu", new Check() {
            public boolean ok() throws Exception {
                return screen() == 6 && (Integer) get(canvas, "subScreen") == 0 && canvas.tickCounter >= 40;
            }
        });
    }

    /** Shortens the frame delay so that tests play faster than real time. */
    static void fast() throws Exception {
        set(canvas, "frameDelay", 15);
    }

    /** From play or pause, back to the main menu through the in-game menu's main menu item. */
    static void quitToMenu() throws Exception {
        if (screen() == 15) tap(RIGHT_SOFT);
        if (screen() == 3) {
            tap(LEFT_SOFT);
            tap(UP);
            tap(SELECT);
        }
    }

    /** From the main menu or from play: Start, on to the level map, the game running fast. */
    static GameCanvas toMap() throws Exception {
        start();
        toMenu();
        fast();
        tap(SELECT);
        waitUntil("the level map", new Check() {
            public boolean ok() throws Exception {
                return screen() == 2;
            }
        });
        return canvas;
    }

    /** From the main menu or from play: Start, the map's first level, the story and the briefing, into the tutorial. */
    static GameView play() throws Exception {
        toMap();
        tap(SELECT);
        tap(53);
        tap(53);
        waitUntil("play", new Check() {
            public boolean ok() throws Exception {
                return screen() == 3;
            }
        });
        return canvas.scene;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A short tap: once the phone's event thread has handed it to the canvas, the key is down until the game thread has taken it. */
    static void tap(int key) throws Exception {
        display().keyPressed(key);
        delivered();
        letGo(key);
    }

    /** Waits until the game thread has taken the key, then lets it go. */
    private static void letGo(int key) throws Exception {
        waitUntil("the key " + key + " to be taken", new Check() {
            public boolean ok() throws Exception {
                return (Integer) get(canvas, "keyCode") == key && (!(Boolean) get(canvas, "keyPending")
                        || screen() == 3 || screen() != 6 && (Boolean) get(canvas, "inputReady"));
            }
        });
        display().keyReleased(key);
        frames(2);
    }

    /** Waits until the phone's event thread has handed the canvas every key sent so far. */
    static void delivered() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS)) throw new AssertionError("the key events did not arrive");
    }

    /** Holds a key down for some frames. */
    static void hold(int key, int frameCount) throws Exception {
        display().keyPressed(key);
        frames(frameCount);
        display().keyReleased(key);
        frames(3);
    }

    static void frames(int count) throws Exception {
        final int from = (Integer) get(canvas, "frameCount");
        final int to = from + count;
        waitUntil(count + " frames", new Check() {
            public boolean ok() throws Exception {
                return (Integer) get(canvas, "frameCount") >= to;
            }
        });
    }

    static int screen() throws Exception {
        return (Integer) get(canvas, "screen");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
