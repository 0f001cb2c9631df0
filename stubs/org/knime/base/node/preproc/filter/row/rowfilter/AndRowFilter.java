/*
 * Stand-in for the KNIME row filter of the same name, written for this project: keeps a row when
 * and of the two filters keep it.
 */
package org.knime.base.node.preproc.filter.row.rowfilter;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;

public class AndRowFilter implements IRowFilter {

    private final IRowFilter m_a;
    private final IRowFilter m_b;

    public AndRowFilter(final IRowFilter a, final IRowFilter b) {
        m_a = a;
        m_b = b;
    }

    @Override
    public DataTableSpec configure(final DataTableSpec inSpec) throws InvalidSettingsException {
        m_a.configure(inSpec);
        m_b.configure(inSpec);
        return inSpec;
    }

    @Override
    public boolean matches(final DataRow row, final long rowIndex) {
        return m_a.matches(row, rowIndex) && m_b.matches(row, rowIndex);
    }

    @Override
    public String toString() {
        return "AND(" + m_a + ", " + m_b + ")";
    }
}
