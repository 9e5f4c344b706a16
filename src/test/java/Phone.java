/*
 * The real MIDlet in MicroEmulator without a window, started before each test and ended after it,
 * and driven as a phone drives it: key codes go through the display's event queue, and the
 * program's state is read and set by name. Each start loads the MIDlet's classes anew, as a new
 * run on the phone does.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

final class Phone extends ExternalResource {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT = -6;
    static final int STAR = 42;
    /**
     * The key sequences of cheatCodes: money to 1000, and every picture unlocked.
     */
    static final int[] MONEY_CODE = {52, 52, 56, 51, 54, 54, 54, 51, 57};
    static final int[] PICTURES_CODE = {52, 52, 56, 51, 55, 52, 57};
    static final String GAME = "VideoPokerGame";
    static final String HOST = "GameManager";

    MIDlet midlet;

    /**
     * Starts the MIDlet with an empty record store and waits for its menu.
     */
    @Override
    protected void before() throws Exception {
        Headless.main(new String[] {"GameManager"});
        attach();
    }

    /**
     * Starts the MIDlet again in the same emulator, which keeps its record store.
     */
    void restart() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        attach();
    }

    private void attach() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the menu", () -> num(HOST, "loadingProgress") == 100 && mode() == 1);
    }

    /**
     * Presses the keys one after another and returns once the MIDlet has handled them and any
     * screen they asked for is shown.
     */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        }
        onEventThread(() -> { });
        onEventThread(() -> { });
    }

    /**
     * Runs the code on the event thread, between the MIDlet's own updates and frames; a MIDlet
     * that has ended runs nothing, and this returns after 5 s.
     */
    void onEventThread(Runnable code) throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            code.run();
            done.countDown();
        });
        done.await(5L, TimeUnit.SECONDS);
    }

    Object get(String cls, String name) throws Exception {
        Field f = declared(cls, name);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : midlet);
    }

    /**
     * The named field of a class as the MIDlet's class loader loaded it.
     */
    private Field declared(String cls, String name) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A field of an object the program made, such as the score table.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    short[] cards(String name) throws Exception {
        return ((short[]) get(GAME, name)).clone();
    }

    void set(String cls, String name, Object value) throws Exception {
        Field f = declared(cls, name);
        onEventThread(() -> {
            try {
                f.set(Modifier.isStatic(f.getModifiers()) ? null : midlet, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    int mode() throws Exception {
        return num("GraphicsUtil", "mode");
    }

    String message() throws Exception {
        return (String) get(GAME, "messageText");
    }

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("waited in vain for " + what + " in state " + get(GAME, "gameState") + ": " + message());
            }
            Thread.sleep(20L);
        }
    }

    /**
     * Chooses a menu entry by its place among the entries shown, the first being 0.
     */
    void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Waits until the player can act in a hand: dealt, not animating, no bank message pending and
     * no state change waiting.
     */
    void waitForTurn() throws Exception {
        waitFor("the player's turn", () -> num(GAME, "gameActive") == 1 && num(GAME, "dealAnimRunning") == 0
                && num(GAME, "pendingDeal") == 0 && num(GAME, "messagePending") == 0 && num(GAME, "stateAdvance") == 0
                && num(GAME, "gameState") < 3);
    }

    /**
     * Checks or calls until the draw begins.
     */
    void playToDraw() throws Exception {
        for (waitForTurn(); num(GAME, "gameState") == 0; waitForTurn()) {
            press(FIRE);
            waitFor("the bank's answer", () -> num(GAME, "messagePending") == 0);
        }
    }

    /**
     * Keeps every card in the draw, then checks or calls until the showdown begins.
     */
    void playToShowdown() throws Exception {
        playToDraw();
        press(FIRE, LEFT, FIRE);
        while (num(GAME, "gameState") < 3) {
            waitFor("the player's turn or the showdown", () -> num(GAME, "gameState") >= 3
                    || num(GAME, "gameState") == 2 && num(GAME, "messagePending") == 0
                    && num(GAME, "dealAnimRunning") == 0 && num(GAME, "pendingDeal") == 0 && num(GAME, "stateAdvance") == 0);
            if (num(GAME, "gameState") == 2) {
                press(FIRE);
                waitFor("the bank's answer", () -> num(GAME, "messagePending") == 0 || num(GAME, "gameState") >= 3);
            }
        }
    }

    /**
     * Lets the player's money run out with a fold, and waits for the game-over notice.
     */
    void loseEverything() throws Exception {
        waitForTurn();
        set(GAME, "playerMoney", 0);
        while (num(GAME, "betIndex") != 1) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("game over", () -> num(GAME, "gameOver") == 1);
    }

    @Override
    protected void after() {
        try {
            if (MIDletBridge.getMIDletContext(midlet) != null) {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
        } catch (MIDletStateChangeException e) {
            throw new IllegalStateException(e);
        }
    }
}
