/*
 * Stand-in for the KNIME row filters that combine two filters, written for this project.
 */
package org.knime.base.node.preproc.filter.row.rowfilter;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;

abstract class CombinedRowFilter implements IRowFilter {

    private final IRowFilter m_a;
    private final IRowFilter m_b;
    private final boolean m_both;

    /** @param both whether a row must match both filters, or either */
    CombinedRowFilter(final IRowFilter a, final IRowFilter b, final boolean both) {
        m_a = a;
        m_b = b;
        m_both = both;
    }

    @Override
    public DataTableSpec configure(final DataTableSpec inSpec) throws InvalidSettingsException {
        m_a.configure(inSpec);
        m_b.configure(inSpec);
        return inSpec;
    }

    @Override
    public boolean matches(final DataRow row, final long rowIndex) {
        return m_both ? m_a.matches(row, rowIndex) && m_b.matches(row, rowIndex)
            : m_a.matches(row, rowIndex) || m_b.matches(row, rowIndex);
    }

    @Override
    public String toString() {
        return (m_both ? "AND(" : "OR(") + m_a + ", " + m_b + ")";
    }
}
