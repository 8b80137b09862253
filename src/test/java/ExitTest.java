import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the game loop, stops the scene and closes the MIDlet. */
public class ExitTest {

    @Test
    public void exitStopsTheSceneAndClosesTheMidlet() throws Exception {
        // Start makes the scene that Exit has to stop.
        final GameCanvas canvas = Phone.toMap();
        GameView scene = canvas.scene;
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.toMenu();
        Phone.tap(Phone.UP);
        Phone.display().keyPressed(Phone.SELECT);
        final Thread game = (Thread) Phone.get(canvas, "thread");
        Phone.waitUntil("the game loop to end", new Phone.Check() {
            public boolean ok() {
                return !game.isAlive();
            }
        });
        assertNull("the scene is released", canvas.scene);
        assertNull("its sounds are stopped", Phone.get(scene, "magicSound"));
        assertNull("the MIDlet is closed", MIDletBridge.getMIDletContext(Phone.midlet));
    }
}
