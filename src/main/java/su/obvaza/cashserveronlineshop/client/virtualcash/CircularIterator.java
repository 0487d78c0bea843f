/*
 * Cycles endlessly over a fixed list in round-robin order, with one atomic position shared by all
 * callers so concurrent callers each take the next slot.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CircularIterator<T> implements Iterator<T> {

    private final List<T> elements;

    private AtomicInteger index = new AtomicInteger(0);

    public CircularIterator(List<T> elements) {
        this.elements = elements;
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public T next() {
        // Returns the element at the current index and advances the index modulo size, so size 3
        // gives 0, 1, 2, 0. An empty list makes the modulo throw ArithmeticException.
        return elements.get(index.getAndUpdate(i -> (i + 1) % elements.size()));
    }

    public int size() {
        return elements.size();
    }
}
