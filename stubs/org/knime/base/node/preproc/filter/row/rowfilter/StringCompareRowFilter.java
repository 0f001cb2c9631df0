/*
 * Stand-in for the KNIME string comparison row filter, written for this project: it compares the
 * string value of a cell with the given string, exactly (case sensitive or not); wildcards and
 * regular expressions are not supported.
 */
package org.knime.base.node.preproc.filter.row.rowfilter;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;

public class StringCompareRowFilter implements IRowFilter {

    private final String m_value;
    private final String m_column;
    private final boolean m_include;
    private final boolean m_caseSensitive;
    private int m_index = -1;

    public StringCompareRowFilter(final String value, final String columnName, final boolean include,
        final boolean caseSensitive, final boolean hasWildcards, final boolean isRegExpr) {
        // This stub throws on any wildcard or regular-expression pattern, unlike KNIME's filter,
        // which supports both kinds of matching.
        if (hasWildcards || isRegExpr) {
            throw new UnsupportedOperationException("wildcards and regular expressions are not supported");
        }
        m_value = value;
        m_column = columnName;
        m_include = include;
        m_caseSensitive = caseSensitive;
    }

    @Override
    public DataTableSpec configure(final DataTableSpec inSpec) throws InvalidSettingsException {
        m_index = inSpec.findColumnIndex(m_column);
        if (m_index < 0) {
            throw new InvalidSettingsException("no column " + m_column + " to filter on");
        }
        return inSpec;
    }

    @Override
    public boolean matches(final DataRow row, final long rowIndex) {
        if (m_index < 0) {
            throw new IllegalStateException("the filter on " + m_column + " is not configured");
        }
        DataCell c = row.getCell(m_index);
        boolean equal = !c.isMissing()
            && (m_caseSensitive ? c.toString().equals(m_value) : c.toString().equalsIgnoreCase(m_value));
        return equal == m_include;
    }

    @Override
    public String toString() {
        return m_column + (m_include ? " = " : " != ") + m_value;
    }
}
