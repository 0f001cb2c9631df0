/*
 * Stand-in for the KNIME data API (the bounds of a column's values), written for this project.
 */
package org.knime.core.data;

public final class DataColumnDomain {

    private final DataCell m_lower;
    private final DataCell m_upper;

    public DataColumnDomain(final DataCell lower, final DataCell upper) {
        m_lower = lower;
        m_upper = upper;
    }

    public DataCell getLowerBound() {
        return m_lower;
    }

    public DataCell getUpperBound() {
        return m_upper;
    }

    public boolean hasBounds() {
        return m_lower != null && m_upper != null;
    }

    @Override
    public String toString() {
        return hasBounds() ? "[" + m_lower + ", " + m_upper + "]" : "";
    }
}
