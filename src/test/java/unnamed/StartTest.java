/*
 * Starts the game and checks that the title menu's text and the sprites it uses were loaded, by
 * comparing a few labels and sprite sizes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTitleMenuWithTextAndSprites() {
        Phone.start();
        assertEquals("CONTINUE", StrongManCanvas.mainMenuLabels[0]);
        assertEquals("EXIT", StrongManCanvas.mainMenuLabels[4]);
        assertEquals("DONE", StrongManCanvas.messages[47]);
        assertEquals(168, StrongManCanvas.mainSprites[0].width);
        assertEquals(45, StrongManCanvas.mainSprites[1].height);
        assertNotNull(StrongManCanvas.mainSprites[2]);
    }
}
