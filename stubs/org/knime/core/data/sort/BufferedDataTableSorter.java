/*
 * Stand-in for the KNIME table sorter, written for this project: sorts the rows on the given
 * columns (numbers by value, other cells by their string; missing cells first), in memory.
 */
package org.knime.core.data.sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

/**
 * Sorts all rows in memory, unlike KNIME's sorter, which can sort in chunks on disk.
 */
public class BufferedDataTableSorter {

    private final DataTable m_table;
    private final List<String> m_columns;
    private final boolean[] m_ascending;

    public BufferedDataTableSorter(final DataTable table, final Collection<String> columns,
        final boolean[] ascending) {
        m_table = table;
        m_columns = new ArrayList<>(columns);
        m_ascending = ascending.clone();
    }

    public BufferedDataTable sort(final ExecutionContext exec) throws CanceledExecutionException {
        List<DataRow> rows = new ArrayList<>();
        m_table.forEach(rows::add);
        Comparator<DataRow> cmp = (a, b) -> 0;
        for (int k = 0; k < m_columns.size(); k++) {
            int idx = m_table.getDataTableSpec().findColumnIndex(m_columns.get(k));
            if (idx < 0) {
                throw new IllegalArgumentException("no column " + m_columns.get(k) + " to sort on");
            }
            Comparator<DataRow> byColumn = (a, b) -> compareCells(a.getCell(idx), b.getCell(idx));
            cmp = cmp.thenComparing(m_ascending[k] ? byColumn : byColumn.reversed());
        }
        rows.sort(cmp);
        exec.checkCanceled();
        exec.setProgress(1);
        return new BufferedDataTable(m_table.getDataTableSpec(), rows);
    }

    private static int compareCells(final DataCell a, final DataCell b) {
        if (a.isMissing() || b.isMissing()) {
            return Boolean.compare(!a.isMissing(), !b.isMissing());
        }
        if (isNumber(a) && isNumber(b)) {
            return Double.compare(number(a), number(b));
        }
        // Non-numeric cells compare by their toString text, unlike KNIME, which uses the
        // comparator of the column's type.
        return a.toString().compareTo(b.toString());
    }

    private static boolean isNumber(final DataCell c) {
        return c instanceof IntValue || c instanceof DoubleValue;
    }

    private static double number(final DataCell c) {
        return c instanceof IntValue ? ((IntValue)c).getIntValue() : ((DoubleValue)c).getDoubleValue();
    }
}
