import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Rule;
import org.junit.Test;

/**
 * The bank's draw and bets, played with a hand set before the bank acts. Cards of the 32-card
 * deck: suit in the high nibble, rank from 0 for the 7 to 7 for the ace.
 */
public class BankTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void bankExchangesTheCardsOutsideItsPairWhereTheyLieInItsHand() throws Exception {
        // K, 7, Q, 7, 9 as dealt.
        drawWith(null, new short[] {0x06, 0x00, 0x15, 0x10, 0x22});
        assertArrayEquals(new short[] {0x33, 0x00, 0x34, 0x10, 0x35}, phone.cards("bankHand"));
    }

    @Test
    public void bankWithoutAPairExchangesTheCardsThatBreakItsRun() throws Exception {
        // A, 9, 7, J, 8 as dealt: in 7 8 9 J A the 9 and the J are followed by a gap. The first
        // draw of Random(1) is odd, so the bank keeps that choice.
        drawWith(new Random(1), new short[] {0x07, 0x12, 0x20, 0x34, 0x11});
        assertArrayEquals(new short[] {0x07, 0x33, 0x20, 0x34, 0x11}, phone.cards("bankHand"));
    }

    /**
     * Plays to the draw with the bank holding the hand, the next cards of the deck being 10, J
     * and Q of clubs, and the player keeping every card; a random source given replaces the
     * game's for the bank's draw.
     */
    private void drawWith(Random random, short[] bankHand) throws Exception {
        phone.choose(0);
        phone.playToDraw();
        if (random != null) {
            phone.set(Phone.GAME, "random", random);
        }
        phone.set(Phone.GAME, "bankHand", bankHand);
        short[] deck = phone.cards("shuffledDeck");
        int top = phone.num(Phone.GAME, "deckTop");
        deck[top] = 0x33;
        deck[top - 1] = 0x34;
        deck[top - 2] = 0x35;
        phone.set(Phone.GAME, "shuffledDeck", deck);
        // fire, yes, fire
        phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        phone.waitFor("the second betting round", () -> phone.num(Phone.GAME, "gameState") == 2);
    }

    @Test
    public void bankBetsThreeQuartersOfASmallPurse() throws Exception {
        phone.choose(0);
        phone.waitForTurn();
        phone.set(Phone.GAME, "bankHand", new short[] {0x03, 0x04, 0x05, 0x06, 0x07});
        phone.set(Phone.GAME, "playerMoney", 25);
        phone.press(Phone.FIRE);
        phone.waitFor("the bank's bet", () -> phone.num(Phone.GAME, "computerWaiting") == 1);
        assertEquals("Bank bets $15", phone.message());
        assertEquals(25, phone.num(Phone.GAME, "potAmount"));
    }
}
