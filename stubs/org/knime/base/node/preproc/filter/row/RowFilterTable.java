/*
 * Stand-in for the KNIME filtered table, written for this project: the rows of a table that a
 * filter keeps, read on demand.
 */
package org.knime.base.node.preproc.filter.row;

import java.util.ArrayList;
import java.util.List;

import org.knime.base.node.preproc.filter.row.rowfilter.IRowFilter;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.CloseableRowIterator;

public class RowFilterTable implements DataTable {

    private final DataTable m_table;
    private final IRowFilter m_filter;

    public RowFilterTable(final DataTable table, final IRowFilter filter) {
        m_table = table;
        m_filter = filter;
    }

    @Override
    public DataTableSpec getDataTableSpec() {
        return m_table.getDataTableSpec();
    }

    @Override
    public CloseableRowIterator iterator() {
        List<DataRow> kept = new ArrayList<>();
        long index = 0;
        for (DataRow r : m_table) {
            if (m_filter.matches(r, index++)) {
                kept.add(r);
            }
        }
        return CloseableRowIterator.of(kept.iterator());
    }
}
