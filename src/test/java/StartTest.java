import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void loadsIntoTheMenuAndDealsA32CardGame() throws Exception {
        assertEquals(100, phone.num(Phone.HOST, "loadingProgress"));
        phone.choose(0);
        phone.waitForTurn();
        assertEquals(32, ((short[]) phone.get(Phone.GAME, "fullDeck")).length);
        assertEquals(95, phone.num(Phone.GAME, "playerMoney"));
        assertEquals(10, phone.num(Phone.GAME, "potAmount"));
        assertEquals("Your Action:\n Check", phone.message());
    }
}
