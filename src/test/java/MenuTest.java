/*
 * Drives the real MIDlet through the Phone rule from its menu into the picture viewer, a game, the
 * exit entry and a resize, and back again. Each test starts a fresh MIDlet and presses keys
 * through the display's event queue. It reads or sets the program's fields by name, and waits
 * wherever the MIDlet answers on its own threads. Mode 1 is the menu and mode 0 is the game, as
 * attach in Phone and these assertions show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Round trips from the menu, whose entries without a game to continue are: 32 cards, 52 cards,
 * Pictures, High Scores, Exit.
 */
public class MenuTest {
    private static final String GAME = Phone.GAME;

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void viewerStepsThroughTheUnlockedPicturesAndWraps() throws Exception {
        phone.choose(2);
        // With no picture unlocked, the Pictures entry shows a notice instead of the viewer, and
        // the soft key below dismisses it back to the menu.
        phone.waitFor("the notice", () -> "No Picture Unlocked".equals(phone.message()));
        phone.press(Phone.SOFT);
        assertEquals(1, phone.mode());
        // Pictures 0 to 2 unlocked.
        phone.set(Phone.HOST, "unlockedPictures", (short) 0x21);
        phone.choose(2);
        phone.waitFor("the picture", () -> phone.get(GAME, "viewerPicture") != null);
        // Left from the first picture wraps to the last unlocked one, 2, and right from there
        // wraps back to 0.
        phone.press(Phone.LEFT);
        assertEquals(2, phone.num(Phone.HOST, "shownPicture"));
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.num(Phone.HOST, "shownPicture"));
        // The banner has slid away; the next change brings it back.
        phone.set(GAME, "pictureTimer", System.currentTimeMillis() - 20000L);
        phone.waitFor("the banner to go", () -> phone.num(GAME, "pictureAnimating") == 0);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num(Phone.HOST, "shownPicture"));
        phone.waitFor("the banner", () -> phone.num(GAME, "pictureAnimating") == 1);
        phone.press(Phone.SOFT);
        assertEquals(1, phone.mode());
    }

    @Test
    public void leavingOrHidingAGamePausesItUntilContinue() throws Exception {
        phone.choose(0);
        phone.waitForTurn();
        // A copy of the hand taken now, so each later comparison proves the same deal is continued
        // rather than a new one.
        short[] hand = phone.cards("playerHand");
        phone.press(Phone.SOFT);
        assertEquals(1, phone.mode());
        // The table image is dropped while the menu shows, and rebuilt when the game continues.
        assertNull(phone.get(GAME, "tableImage"));
        // With a game to continue, entry 0 resumes it, and the assertion below shows the game mode
        // is back.
        phone.choose(0);
        assertEquals(0, phone.mode());
        phone.waitFor("the table", () -> phone.get(GAME, "tableImage") != null);
        assertArrayEquals(hand, phone.cards("playerHand"));
        // The phone pauses the MIDlet.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(1, phone.mode());
        phone.choose(0);
        assertEquals(0, phone.mode());
        // Another screen hides the canvas.
        Display display = Display.getDisplay(phone.midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("Call"));
        // Hiding arrives through the event queue, so the menu mode is polled rather than asserted
        // at once.
        phone.waitFor("the menu", () -> phone.mode() == 1);
        display.setCurrent(canvas);
        // The canvas must be current again before the next key, or choose would press keys on the
        // form.
        phone.waitFor("the canvas", () -> display.getCurrent() == canvas);
        phone.choose(0);
        assertEquals(0, phone.mode());
        assertArrayEquals(hand, phone.cards("playerHand"));
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        phone.set(Phone.HOST, "winnings", 40);
        phone.choose(0);
        phone.waitForTurn();
        // The pictures cheat code changes the unlocked pictures that the restart below must
        // restore.
        phone.press(Phone.PICTURES_CODE);
        // Leaving for the menu saves the changed money with the rest of the settings.
        phone.press(Phone.SOFT);
        phone.waitFor("the saved money", () -> phone.num(Phone.HOST, "savedMoney") == 95);
        phone.restart();
        assertEquals(0x50, phone.num(Phone.HOST, "unlockedPictures"));
        // The viewer opening, rather than the notice, shows the restored pictures are in effect.
        phone.choose(2);
        phone.waitFor("the picture", () -> phone.get(GAME, "viewerPicture") != null);
        phone.press(Phone.SOFT);
        phone.choose(0);
        phone.waitFor("the question", () -> "Use money from last game?\n$95".equals(phone.message()));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // Four downs move from the first entry, 32 cards, to the fifth, Exit.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Fire on Exit, with no wait on the event thread of a MIDlet that ends.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.FIRE);
        phone.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // The program's running flag is read from the ended instance's classes, which the
        // reflection here still reaches.
        assertEquals(0, phone.num(Phone.HOST, "running"));
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void sizeChangedReachesTheGame() throws Exception {
        Object screen = phone.get(Phone.HOST, "screen");
        // The screen's sizeChanged method is reached by reflection and run on the event thread, as
        // the platform would call it between frames.
        Method sizeChanged = screen.getClass().getDeclaredMethod("sizeChanged", int.class, int.class);
        sizeChanged.setAccessible(true);
        phone.onEventThread(() -> {
            try {
                sizeChanged.invoke(screen, 160, 200);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(160, phone.num(GAME, "screenWidth"));
        assertEquals(200, phone.num(GAME, "screenHeight"));
        // The banner sits on the new bottom edge; for example, a banner of height h lands at 200 -
        // h.
        assertEquals(200 - phone.num(Phone.HOST, "bannerHeight"), phone.num(Phone.HOST, "bannerY"));
    }
}
