/*
 * Stand-in for the KNIME data API (the key of a row), written for this project.
 */
package org.knime.core.data;

public final class RowKey {

    private final String m_key;

    public RowKey(final String key) {
        m_key = key;
    }

    public String getString() {
        return m_key;
    }

    @Override
    public String toString() {
        return m_key;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof RowKey && ((RowKey)o).m_key.equals(m_key);
    }

    @Override
    public int hashCode() {
        return m_key.hashCode();
    }
}
