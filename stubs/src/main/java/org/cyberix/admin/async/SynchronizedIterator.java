// Stand-in of the platform's thread-safe iterator over the items a job processes.
package org.cyberix.admin.async;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SynchronizedIterator<T> implements Iterator<T> {

    private final List<T> items;
    private int next;

    public SynchronizedIterator(Collection<T> items) {
        this.items = new ArrayList<>(items);
    }

    public synchronized int getSize() {
        return items.size();
    }

    @Override
    public synchronized boolean hasNext() {
        return next < items.size();
    }

    @Override
    public synchronized T next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return items.get(next++);
    }
}
