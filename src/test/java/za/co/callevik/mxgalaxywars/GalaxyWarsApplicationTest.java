/*
 * Checks three static helpers of GalaxyWarsApplication: reading a boolean flag from a loosely
 * typed settings map, stepping to the next server in the game list, and looking up one server by
 * id. Each test first replaces shared static state through setSettings, setGameList or
 * setFilterModes, so every result depends on those setters running before the lookups.
 */
package za.co.callevik.mxgalaxywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.ServerInfo;

public class GalaxyWarsApplicationTest extends AppTestBase {

    private static ServerInfo server(int id, long flags) {
        return new ServerInfo(id, "S" + id, "http://h/" + id, "", flags, false, null);
    }

    @Test
    public void flagsAcceptBooleansTheirWordsAndOneOrZero() {
        Map<String, Object> settings = new HashMap<>();
        // Upper case "TRUE" still reads as true, so the text match ignores case.
        settings.put("a", "TRUE");
        settings.put("b", "0");
        settings.put("c", 1);
        settings.put("d", "yes");
        settings.put("e", 2);
        settings.put("f", false);
        GalaxyWarsApplication.setSettings(settings);

        assertTrue(GalaxyWarsApplication.getFlag("a", false));
        assertFalse(GalaxyWarsApplication.getFlag("b", true));
        assertTrue(GalaxyWarsApplication.getFlag("c", false));
        // With default true, this line shows only that "yes" is not read as false.
        assertTrue(GalaxyWarsApplication.getFlag("d", true));
        // An Integer other than 1 reads as false here.
        assertFalse(GalaxyWarsApplication.getFlag("e", false));
        assertFalse(GalaxyWarsApplication.getFlag("f", true));
        // An absent key returns the default exactly as passed.
        assertTrue(GalaxyWarsApplication.getFlag("missing", true));
    }

    @Test
    public void theNextServerSkipsClosedAndExcludedOnesAndWraps() {
        GalaxyWarsApplication.setGameList(new ArrayList<>(List.of(server(1, 0), server(2, 8), server(3, 2), server(4, 1))));

        // With no filter modes set, server 2 (flags 8) is passed over but server 3 (flags 2) is
        // not.
        assertEquals(3, GalaxyWarsApplication.findNextAvailable(1).getId());
        GalaxyWarsApplication.setFilterModes(2, 1);
        // After setFilterModes(2, 1), server 3 is passed over too, so the step from 1 lands on 4.
        assertEquals(4, GalaxyWarsApplication.findNextAvailable(1).getId());
        assertEquals(1, GalaxyWarsApplication.findNextAvailable(4).getId());
        // An id that is not in the list starts the search from the front of the list.
        assertEquals(1, GalaxyWarsApplication.findNextAvailable(99).getId());
        GalaxyWarsApplication.setFilterModes(2, 2);
        // Under (2, 2) every other server is passed over, so the search wraps all the way round
        // and returns server 1 itself.
        assertEquals(1, GalaxyWarsApplication.findNextAvailable(1).getId());
    }

    @Test
    public void aChosenServerIsFoundUnlessExcludedEvenWhenClosed() {
        GalaxyWarsApplication.setGameList(new ArrayList<>(List.of(server(1, 1), server(2, 8))));

        // A direct lookup returns server 2 even though findNextAvailable passes over its flags.
        assertEquals(2, GalaxyWarsApplication.findAvailable(2).getId());
        assertEquals(1, GalaxyWarsApplication.findAvailable(1).getId());
        GalaxyWarsApplication.setFilterModes(0, 2);
        assertNull(GalaxyWarsApplication.findAvailable(1));
        // An id that is not in the list gives null.
        assertNull(GalaxyWarsApplication.findAvailable(3));
    }
}
