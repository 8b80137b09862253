import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The MIDlet shows GameCanvas, the splash loads the images and opens the main menu. */
public class StartTest {

    @Test
    public void splashLoadsImagesAndOpensMainMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.toMenu();
        Image[] images = (Image[]) Phone.get(canvas, "images");
        assertNotNull("the 41 images decoded", images);
        assertEquals(41, images.length);
        assertEquals(176, images[8].getWidth());
        assertEquals(0, Phone.get(canvas, "cursor"));
    }
}
