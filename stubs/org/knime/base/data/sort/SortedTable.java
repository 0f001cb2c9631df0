/*
 * Stand-in for the KNIME sorted table, written for this project: a table sorted on the given
 * columns when it is built.
 */
package org.knime.base.data.sort;

import java.util.List;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.data.DataTable;
import org.knime.core.data.sort.BufferedDataTableSorter;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

public class SortedTable implements DataTable {

    private final BufferedDataTable m_sorted;

    public SortedTable(final BufferedDataTable table, final List<String> columns, final boolean[] ascending,
        final ExecutionContext exec) throws CanceledExecutionException {
        m_sorted = new BufferedDataTableSorter(table, columns, ascending).sort(exec);
    }

    public BufferedDataTable getBufferedDataTable() {
        return m_sorted;
    }

    @Override
    public DataTableSpec getDataTableSpec() {
        return m_sorted.getDataTableSpec();
    }

    @Override
    public RowIterator iterator() {
        return m_sorted.iterator();
    }
}
