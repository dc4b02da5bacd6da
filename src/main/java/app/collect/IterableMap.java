package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Linked list of key-value entries whose iterators stay valid when entries are removed.
 *
 */
public class IterableMap<K, V> implements Iterable<Map.Entry<K, V>> {
    Node<K,V> head;
    private Node<K,V> tail;
    /**
     * Weak keys let iterators nobody holds drop out of removal notifications after garbage
     * collection.
     */
    private WeakHashMap<RemovalListener<K,V>, Boolean> iterators = new WeakHashMap<>();
    private int count = 0;

    /**
     * Returns an iterator that starts from the tail.
     *
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> result = new DescendingIterator<>(tail, head);
        iterators.put(result, false);
        return result;
    }

    /**
     * Returns eldest entry in this map. Note that an iterator returned by
     * {@link #iterator()} begins from this element.
     *
     * @return the eldest or {@code null}, if this map is empty.
     */
    public Map.Entry<K, V> eldest() {
        return head;
    }

    @Override public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof IterableMap)) {
            return false;
        }
        IterableMap<?, ?> other = (IterableMap<?, ?>) object;
        if (size() != other.size()) {
            return false;
        }

        // Equality depends on order: the same entries in a different order are unequal. Sizes are
        // compared first, and the final check confirms both iterators ran out together.
        Iterator<Map.Entry<K, V>> i1 = this.iterator();
        Iterator<? extends Map.Entry<?, ?>> i2 = other.iterator();
        while (i1.hasNext() && i2.hasNext()) {
            Map.Entry<K, V> e1 = i1.next();
            Map.Entry<?, ?> e2 = i2.next();
            if ((e1 == null ? e2 != null : !e1.equals(e2))) {
                return false;
            }
        }

        return !(i1.hasNext() || i2.hasNext());
    }

    /**
     * Looks up the specified key in the entries and returns its associated entry.
     *
     */
    protected Node<K, V> findNode(K key) {
        // Linear scan. Stored keys must be non-null because equals is called on them; a null
        // argument simply matches nothing.
        Node<K, V> entry = head;
        while (entry != null) {
            if (entry.key.equals(key)) {
                break;
            }
            entry = entry.next;
        }
        return entry;
    }

    /**
     * Compute hash code for this map
     *
     */
    @Override public int hashCode() {
        // A sum of entry hashes, so maps that are equal always hash equal.
        int result = 0;
        for (Map.Entry<?, ?> entry : this) {
            result += entry.hashCode();
        }

        return result;
    }

    /**
     * Returns a modified version of {@link java.util.Iterator} that allows elements to be added while
     * the iterator is active.
     *
     */
    public IteratorWithAdditions iteratorWithAdditions() {
        IteratorWithAdditions result = new IteratorWithAdditions();
        iterators.put(result, false);
        return result;
    }

    /**
     * Returns an iterator that starts from the eldest element.
     *
     */
    @Override public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> result = new AscendingIterator<>(head, tail);
        iterators.put(result, false);
        return result;
    }

    /**
     * Returns most recently added entry in this map.
     *
     * @return the latest or {@code null}, if this map is empty.
     */
    public Map.Entry<K, V> newest() {
        return tail;
    }

    /**
     * Inserts an entry in the linked list
     *
     */
    protected Node<K, V> appendNode(K key, V value) {
        // No duplicate check here: callers must search first, as putIfAbsent does, or a key
        // appears twice and count overstates.
        Node<K, V> result = new Node<>(key, value);
        count++;
        if (tail == null) {
            tail = head = result;
        } else {
            tail.next = result;
            result.prev = tail;
            tail = result;
        }

        return result;
    }

    /**
     * Adds the specified value to this map for the specified key, unless the key is already present.
     *
     * @return the existing value if the key already exists, otherwise null
     */
    public V putIfAbsent(K key, V value) {
        Node<K, V> entry = findNode(key);
        if (entry != null) {
            return entry.value;
        }
        appendNode(key, value);
        return null;
    }

    /**
     * Removes an entry from this map and notifies the active iterators.
     *
     * @return the removed element or null.
     */
    public V remove(K key) {
        Node<K, V> entry = findNode(key);
        if (entry == null) {
            return null;
        }

        count--;
        // Iterators are notified before unlinking, so they can still follow the removed node's
        // prev and next links.
        if (!iterators.isEmpty()) {
            for (RemovalListener<K, V> iterator : iterators.keySet()) {
                iterator.onNodeRemoved(entry);
            }
        }

        Node<K, V> prev = entry.prev;
        if (prev != null) {
            prev.next = entry.next;
        } else {
            head = entry.next;
        }

        Node<K, V> next = entry.next;
        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }

        // Links are cleared only after every iterator has moved off the node.
        entry.next = null;
        entry.prev = null;
        return entry.value;
    }

    /**
     * Get the number of entries in this map.
     *
     * @return the number of entries, that is number of contents added in the map.
     */
    public int size() {
        return count;
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[");
        Iterator<Map.Entry<K, V>> i = iterator();
        while (i.hasNext()) {
            result.append(i.next().toString());
            if (i.hasNext()) {
                result.append(", ");
            }
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Node of the double linked list.
     *
     */
    static class Node<K, V> implements Map.Entry<K, V> {
        final K key;
        final V value;
        Node<K, V> next;
        Node<K, V> prev;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Compares the specified object with this entry, and returns {@code true} if they represent
         * the same key-value pair.
         *
         */
        @Override public boolean equals(Object object) {
            // Key and value must be non-null here and in hashCode.
            if (object == this) {
                return true;
            }

            if (!(object instanceof Node)) {
                return false;
            }

            Node<?, ?> other = (Node<?, ?>) object;
            return (key.equals(other.key) && value.equals(other.value));
        }

        @Override public K getKey() {
            return key;
        }

        @Override public V getValue() {
            return value;
        }

        /**
         * Returns the hash code value for this entry.
         *
         */
        @Override public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override public V setValue(V object) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        /**
         * Returns the string representation for this entry.
         *
         */
        @Override public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Reads head and next links live, so entries appended after the iterator has reached the tail
     * are still returned. fresh means no element has been returned yet.
     */
    private class IteratorWithAdditions implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V> {
        private Node<K, V> current;
        private boolean fresh = true;

        IteratorWithAdditions() {}

        /**
         * Moving back to prev makes the following next() return the removed node's successor. If
         * the head was removed, the iterator restarts from the new head.
         */
        @Override public void onNodeRemoved(Node<K, V> entry) {
            if (entry == current) {
                current = entry.prev;
                fresh = current == null;
            }
        }

        @Override public Map.Entry<K, V> next() {
            if (fresh) {
                current = head;
                fresh = false;
            } else {
                // Past the end this returns null instead of throwing.
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override public boolean hasNext() {
            if (fresh) {
                return head != null;
            }

            return current != null && current.next != null;
        }
    }

    /**
     * The range is fixed by first and last at creation, so entries appended later are not visited.
     */
    private static abstract class LinkedIterator<K, V> implements Iterator<Map.Entry<K, V>>,
            RemovalListener<K, V> {

        Node<K, V> last;
        Node<K, V> cursor;

        abstract Node<K, V> stepBack(Node<K, V> entry);

        abstract Node<K, V> stepForward(Node<K, V> entry);

        LinkedIterator(Node<K, V> first, Node<K, V> last) {
            this.last = last;
            this.cursor = first;
        }

        /**
         * Computes the next element to be returned by next().
         */
        private Node<K, V> computeNext() {
            Node<K, V> entry;
            if (cursor == last || last == null) {
                entry = null;
            } else {
                entry = stepForward(cursor);
            }

            return entry;
        }

        /**
         * If this removal empties the range, iteration ends. Otherwise the bound is moved back
         * before the cursor advances, so computeNext compares against the new bound.
         */
        @Override public void onNodeRemoved(Node<K, V> entry) {
            if (last == entry && entry == cursor) {
                cursor = last = null;
            }

            if (last == entry) {
                last = stepBack(last);
            }

            if (cursor == entry) {
                cursor = computeNext();
            }
        }

        /**
         * Returns null instead of throwing when exhausted.
         */
        @Override public Map.Entry<K, V> next() {
            Node<K, V> entry = cursor;
            cursor = computeNext();
            return entry;
        }

        @Override public boolean hasNext() {
            return cursor != null;
        }
    }

    static class AscendingIterator<K, V> extends LinkedIterator<K, V> {

        AscendingIterator(Node<K, V> first, Node<K, V> last) {
            super(first, last);
        }

        @Override Node<K,V> stepBack(Node<K,V> entry) {
            return entry.prev;
        }

        @Override Node<K,V> stepForward(Node<K,V> entry) {
            return entry.next;
        }
    }

    /**
     * Directions are swapped: forward follows prev and back follows next, so iteration runs from
     * tail to head.
     */
    private static class DescendingIterator<K, V> extends LinkedIterator<K, V> {

        DescendingIterator(Node<K, V> first, Node<K, V> last) {
            super(first, last);
        }

        @Override Node<K,V> stepBack(Node<K,V> entry) {
            return entry.next;
        }

        @Override Node<K,V> stepForward(Node<K,V> entry) {
            return entry.prev;
        }
    }

    interface RemovalListener<K, V> {
        void onNodeRemoved(Node<K, V> entry);
    }
}
