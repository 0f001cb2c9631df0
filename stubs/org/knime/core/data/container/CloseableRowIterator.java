/*
 * Stand-in for the KNIME data API (a row iterator that can be closed early), written for this
 * project.
 */
package org.knime.core.data.container;

import java.util.Iterator;

import org.knime.core.data.DataRow;
import org.knime.core.data.RowIterator;

public abstract class CloseableRowIterator extends RowIterator implements AutoCloseable {

    @Override
    public abstract void close();

    /** Wraps an iterator over rows held in memory. */
    public static CloseableRowIterator of(final Iterator<DataRow> it) {
        return new CloseableRowIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public DataRow next() {
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }
}
