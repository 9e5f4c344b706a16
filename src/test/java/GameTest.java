/*
 * Plays games with the phone's keys through the Phone rule and checks the results. Each test picks
 * a menu entry, presses keys, reads or overwrites fields of the game module or of GameManager by
 * name, and waits for a state before asserting. Fields written before a state is reached take
 * effect only if the game has not yet read them, so each set call comes right after the wait that
 * reaches its point. restart is used to check values that GameManager reads back from the record
 * store when it starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A game played with the phone's keys. Cards of the 32-card deck: suit in the high nibble, rank
 * from 0 for the 7 to 7 for the ace.
 */
public class GameTest {
    /**
     * Name under which Phone reaches the game module's fields, as against Phone.HOST for
     * GameManager's.
     */
    private static final String GAME = Phone.GAME;

    /**
     * JUnit makes a new test instance, and so a new Phone, for each test, so no test sees
     * another's game.
     */
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void newGameDealsFromThe52CardDeckAndTakesTheBlinds() throws Exception {
        // Entry 1 starts the 52-card game, as the deck length checked below confirms.
        phone.choose(1);
        phone.waitForTurn();
        assertEquals(52, ((short[]) phone.get(GAME, "fullDeck")).length);
        short[] deck = phone.cards("shuffledDeck");
        assertEquals(10, count(deck, (short) 127));
        assertArrayEquals(new short[] {0, 0, 0, 0, 0}, phone.cards("playerCardFlipped"));
        assertArrayEquals(new short[] {1, 1, 1, 1, 1}, phone.cards("bankCardFlipped"));
        // The blinds: the player's 100 and the bank's 10000 each lose 5, so the pot holds 10.
        assertEquals(95, phone.num(GAME, "playerMoney"));
        assertEquals(9995, phone.num(GAME, "bankMoney"));
        assertEquals(10, phone.num(GAME, "potAmount"));
    }

    @Test
    public void chipsMoveBetweenStacksAndBetAndTheBankAnswers() throws Exception {
        phone.choose(0);
        phone.waitForTurn();
        // The first RIGHT selects Fold; the keys that follow set a bet of 5, taken from the 95 at
        // once, leaving 90.
        phone.press(Phone.RIGHT);
        assertEquals("Your Action:\n Fold", phone.message());
        phone.press(Phone.RIGHT, Phone.UP, Phone.UP, Phone.DOWN);
        assertEquals(5, phone.num(GAME, "betAmount"));
        assertEquals(90, phone.num(GAME, "playerMoney"));
        assertEquals("Your Action:\n Bet $5", phone.message());
        // Firing moves the bet into the pot: 10 + 5 = 15.
        phone.press(Phone.FIRE);
        assertEquals(15, phone.num(GAME, "potAmount"));
        phone.waitFor("the bank's answer", () -> phone.num(GAME, "computerWaiting") == 1);
        assertTrue(phone.message().startsWith("Bank "));
    }

    @Test
    public void betLimitNoticeShowsAt250() throws Exception {
        phone.choose(0);
        phone.waitForTurn();
        // The money code gives 1000, so the player can afford the highest bet.
        phone.press(Phone.MONEY_CODE);
        while (phone.num(GAME, "betIndex") != 6) {
            phone.press(Phone.RIGHT);
        }
        // Eleven steps up from bet index 6 reach 250, where the limit notice appears.
        for (int i = 0; i < 11; i++) {
            phone.press(Phone.UP);
        }
        assertEquals(250, phone.num(GAME, "betAmount"));
        phone.waitFor("the limit notice", () -> "Bet Limit Reached: $250".equals(phone.message()));
    }

    @Test
    public void drawAsksBeforeKeepingEveryCardAndExchangesUpToFour() throws Exception {
        phone.choose(0);
        phone.playToDraw();
        // Firing with no card marked asks first; RIGHT answers no, so the draw goes on in state 1.
        phone.press(Phone.FIRE);
        assertEquals("Exit without changing cards?", phone.message());
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(0, phone.num(GAME, "exitConfirmPending"));
        assertEquals(1, phone.num(GAME, "gameState"));
        short[] before = phone.cards("playerHand");
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(4, phone.num(GAME, "cardCursor"));
        // UP marks the card under the cursor and LEFT steps back, so UP is pressed on cards 4, 3,
        // 2, 1 and 0. The mask 0x1e holds only bits 1 to 4, so the fifth mark is refused and card
        // 0 is kept.
        phone.press(Phone.UP, Phone.LEFT, Phone.UP, Phone.LEFT, Phone.UP, Phone.LEFT, Phone.UP, Phone.LEFT, Phone.UP);
        assertEquals(0x1e, phone.num(GAME, "playerExchangeMask"));
        phone.press(Phone.FIRE);
        phone.waitFor("the second betting round", () -> phone.num(GAME, "gameState") == 2);
        short[] after = phone.cards("playerHand");
        // Only the unmarked first card may stay; the four marked ones must all be replaced.
        assertTrue(contains(after, before[0]));
        for (int i = 1; i < 5; i++) {
            assertFalse(contains(after, before[i]));
        }
    }

    @Test
    public void showdownPaysTheWinnerAndATieKeepsThePot() throws Exception {
        phone.choose(0);
        phone.playToShowdown();
        // One pair of aces against the bank's king high.
        phone.set(GAME, "playerHand", new short[] {0x20, 0x31, 0x02, 0x07, 0x17});
        phone.set(GAME, "bankHand", new short[] {0x10, 0x21, 0x12, 0x34, 0x26});
        int money = phone.num(GAME, "playerMoney");
        int pot = phone.num(GAME, "potAmount");
        // State 4 with computerWaiting set is the shown result, during which a win sound plays.
        phone.waitFor("the result", () -> phone.num(GAME, "gameState") == 4 && phone.num(GAME, "computerWaiting") == 1);
        assertEquals("You win with:\nOne Pair", phone.message());
        assertEquals(1, phone.num(Phone.HOST, "soundPlaying"));
        // A key cuts the bank's 2.5 s wait short.
        long pressed = System.currentTimeMillis();
        phone.press(Phone.UP);
        phone.waitFor("the payout", () -> phone.num(GAME, "gameState") > 4);
        // The payout must come well before the 2.5 s wait would have ended.
        assertTrue(System.currentTimeMillis() - pressed < 2000L);
        assertEquals(money + pot, phone.num(GAME, "playerMoney"));
        assertEquals(0, phone.num(GAME, "potAmount"));
        // A hand can end on the pick screen, state 5, which STAR leaves.
        if (phone.num(GAME, "gameState") == 5) {
            phone.press(Phone.STAR);
        }
        phone.playToShowdown();
        // The same ranks in other suits.
        phone.set(GAME, "playerHand", new short[] {0x00, 0x01, 0x02, 0x14, 0x15});
        phone.set(GAME, "bankHand", new short[] {0x10, 0x11, 0x12, 0x04, 0x05});
        int tiedPot = phone.num(GAME, "potAmount");
        phone.waitFor("the result", () -> phone.num(GAME, "gameState") == 4);
        assertEquals("Game ended in a tie\nPot stays", phone.message());
        phone.waitFor("the next hand", () -> phone.num(GAME, "gameState") == 0 || phone.num(GAME, "gameState") == 5);
        if (phone.num(GAME, "gameState") == 5) {
            phone.press(Phone.STAR);
        }
        phone.waitForTurn();
        // The tied pot carries over and the next hand's blinds add 10.
        assertEquals(tiedPot + 10, phone.num(GAME, "potAmount"));
    }

    @Test
    public void pickScreenBuysTilesAndUnlocksAFinishedPicture() throws Exception {
        phone.choose(0);
        phone.waitForTurn();
        phone.press(Phone.STAR);
        assertEquals(5, phone.num(GAME, "gameState"));
        // A tile costs five times its slot's value.
        int price = ((short[]) phone.get(GAME, "slots"))[0] * 5;
        phone.press(Phone.FIRE);
        assertEquals(95 - price, phone.num(GAME, "playerMoney"));
        // Every tile but the second is bought; buying it finishes the picture.
        phone.set(GAME, "slots", new short[] {-1, 1, -1, -1, -1, -1, -1, -1, -1});
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(1, phone.num(GAME, "pickFinished"));
        // From -1, unlocking picture 0 gives 0: highest index 0 in bits 4-7 and latest 0 in bits
        // 0-3.
        assertEquals(0, phone.num(Phone.HOST, "unlockedPictures"));
        phone.press(Phone.FIRE);
        phone.waitForTurn();
        short[] prices = phone.cards("slots");
        Arrays.sort(prices);
        // The next picture's slots are priced 2 to 10 in some order.
        assertArrayEquals(new short[] {2, 3, 4, 5, 6, 7, 8, 9, 10}, prices);
        assertEquals(1, phone.num(GAME, "pictureIndex"));
        phone.restart();
        // The unlock survives the restart because saveSettings wrote it to the record store.
        assertEquals(0, phone.num(Phone.HOST, "unlockedPictures"));
    }

    @Test
    public void gameOverEntersTheWinningsUnderTheTypedName() throws Exception {
        phone.choose(0);
        phone.loseEverything();
        // The name form appears only when the score beats the last row of the table
        // (GameManager.endGame).
        phone.set(Phone.HOST, "winnings", 2000);
        phone.press(Phone.FIRE);
        phone.waitFor("the name screen", () -> Display.getDisplay(phone.midlet).getCurrent() instanceof Form);
        Form form = (Form) Display.getDisplay(phone.midlet).getCurrent();
        ((TextField) form.get(0)).setString("ACE");
        // Sends OK the way the emulator would, reaching GameManager.commandAction.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess()
                .commandAction((javax.microedition.lcdui.Command) phone.get(Phone.HOST, "okCommand"), form);
        phone.waitFor("the score table", () -> phone.get(Phone.HOST, "screen") == Display.getDisplay(phone.midlet).getCurrent());
        // Mode 3 is the score table.
        assertEquals(3, phone.mode());
        phone.restart();
        Object table = phone.get(Phone.HOST, "scoreTable");
        assertEquals("ACE", ((String[]) Phone.field(table, "names"))[0]);
        assertEquals(2000, ((int[]) Phone.field(table, "scores"))[0]);
    }

    @Test
    public void cheatCodesSetTheMoneyUnlockThePicturesAndScoreNothing() throws Exception {
        phone.choose(0);
        phone.waitForTurn();
        phone.press(Phone.MONEY_CODE);
        assertEquals(1000, phone.num(GAME, "playerMoney"));
        phone.press(Phone.PICTURES_CODE);
        // 0x50 puts 5 in bits 4-7, the highest unlocked index, and 0 in bits 0-3.
        assertEquals(0x50, phone.num(Phone.HOST, "unlockedPictures"));
        phone.set(Phone.HOST, "winnings", 5000);
        phone.loseEverything();
        phone.press(Phone.FIRE);
        // Straight back to the menu, with no name form, although winnings of 5000 were set.
        assertEquals(1, phone.mode());
        assertNotNull(phone.get(Phone.HOST, "screen"));
        assertEquals(phone.get(Phone.HOST, "screen"), Display.getDisplay(phone.midlet).getCurrent());
    }

    @Test
    public void lastGamesMoneyIsOfferedAndCanBeRefused() throws Exception {
        phone.set(Phone.HOST, "savedMoney", 300);
        phone.set(Phone.HOST, "winnings", 50);
        phone.choose(0);
        phone.waitFor("the question", () -> "Use money from last game?\n$300".equals(phone.message()));
        // LEFT answers yes, so the game starts from 300 less the blind: 295.
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.waitForTurn();
        assertEquals(295, phone.num(GAME, "playerMoney"));
        phone.press(Phone.SOFT);
        phone.choose(1);
        phone.waitFor("the question", () -> phone.num(GAME, "offerLastMoney") == 1);
        // RIGHT refuses, so the game starts from 100 less the blind, and the saved money and the
        // winnings are reset.
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitForTurn();
        assertEquals(95, phone.num(GAME, "playerMoney"));
        assertEquals(100, phone.num(Phone.HOST, "savedMoney"));
        assertEquals(0, phone.num(Phone.HOST, "winnings"));
    }

    /**
     * Counts how often a card value appears; contains builds on it.
     */
    private static int count(short[] cards, short card) {
        int n = 0;
        for (short c : cards) {
            n += c == card ? 1 : 0;
        }
        return n;
    }

    private static boolean contains(short[] cards, short card) {
        return count(cards, card) > 0;
    }
}
