/*
 * Checks IterableMap's insertion-ordered behaviour: putIfAbsent keeps a key's first value, and
 * iterators run in both directions. Iterators keep going after removals, but only
 * iteratorWithAdditions picks up entries added later. Equality, hashCode and toString follow the
 * order of the entries.
 */
package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IterableMapTest {

    /**
     * Each key's value is its index in the arguments, so map("a", "b", "c") holds a=0, b=1, c=2.
     * Because putIfAbsent is used, a repeated key keeps its first index.
     */
    private static IterableMap<String, Integer> map(String... keys) {
        IterableMap<String, Integer> map = new IterableMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.putIfAbsent(keys[i], i);
        }
        return map;
    }

    /**
     * Drains whatever the iterator has left, so a partly used iterator yields only the keys it has
     * not yet returned.
     */
    private static List<String> keys(Iterator<Map.Entry<String, Integer>> iterator) {
        List<String> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            keys.add(iterator.next().getKey());
        }
        return keys;
    }

    @Test
    public void keepsInsertionOrderAndTheFirstValueOfAKey() {
        IterableMap<String, Integer> map = map("a", "b", "c");

        // putIfAbsent on an existing key returns the current value 1 and leaves both the value and
        // the size unchanged.
        assertEquals(Integer.valueOf(1), map.putIfAbsent("b", 9));
        assertEquals(3, map.size());
        assertEquals(List.of("a", "b", "c"), keys(map.iterator()));
        assertEquals(List.of("c", "b", "a"), keys(map.descendingIterator()));
        assertEquals("a", map.eldest().getKey());
        assertEquals("c", map.newest().getKey());
    }

    @Test
    public void iteratorsSurviveRemovalsAndOnlyOneOfThemSeesAdditions() {
        IterableMap<String, Integer> map = map("a", "b", "c");
        // All three iterators are created before the map changes, and each has already returned
        // one entry when "b" is removed.
        Iterator<Map.Entry<String, Integer>> ascending = map.iterator();
        Iterator<Map.Entry<String, Integer>> descending = map.descendingIterator();
        Iterator<Map.Entry<String, Integer>> withAdditions = map.iteratorWithAdditions();

        assertEquals("a", ascending.next().getKey());
        assertEquals("c", descending.next().getKey());
        assertEquals("a", withAdditions.next().getKey());
        assertEquals(Integer.valueOf(1), map.remove("b"));
        map.putIfAbsent("d", 3);

        // After "a", the ascending iterator skips the removed "b" and does not see the added "d".
        // The descending iterator goes from "c" straight to "a", and the one with additions goes
        // on to "c" and then "d".
        assertEquals(List.of("c"), keys(ascending));
        assertEquals(List.of("a"), keys(descending));
        assertEquals(List.of("c", "d"), keys(withAdditions));
        // Removing an absent key returns null. The size is then 3: a, c and d.
        assertNull(map.remove("b"));
        assertEquals(3, map.size());
    }

    @Test
    public void equalityDependsOnOrder() {
        assertEquals(map("a", "b"), map("a", "b"));
        assertEquals(map("a", "b").hashCode(), map("a", "b").hashCode());
        IterableMap<String, Integer> reversed = new IterableMap<>();
        reversed.putIfAbsent("b", 1);
        reversed.putIfAbsent("a", 0);
        // The same entries in a different order are not equal, and neither is a map that is only a
        // prefix of another.
        assertNotEquals(map("a", "b"), reversed);
        assertFalse(map("a").equals(map("a", "b")));
        // toString lists the entries in insertion order as key=value inside brackets, giving "[]"
        // when the map is empty.
        assertTrue(map().toString().equals("[]") && map("a", "b").toString().equals("[a=0, b=1]"));
    }
}
