/*
 * Starts the MIDlet, checks that loading has finished at the menu, then deals a 32-card game and
 * checks the opening money, pot and prompt.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

public class StartTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void loadsIntoTheMenuAndDealsA32CardGame() throws Exception {
        assertEquals(100, phone.num(Phone.HOST, "loadingProgress"));
        phone.choose(0);
        phone.waitForTurn();
        // The first menu entry is the 32-card game, so the deck must hold 32 cards.
        assertEquals(32, ((short[]) phone.get(Phone.GAME, "fullDeck")).length);
        assertEquals(95, phone.num(Phone.GAME, "playerMoney"));
        assertEquals(10, phone.num(Phone.GAME, "potAmount"));
        assertEquals("Your Action:\n Check", phone.message());
    }
}
