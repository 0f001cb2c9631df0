/*
 * Stand-in for the KNIME table API (a table read back from a stream), written for this project.
 */
package org.knime.core.data.container;

import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;

public class ContainerTable implements BufferedDataTable.KnowsRowCountTable {

    private final DataTableSpec m_spec;
    private final List<DataRow> m_rows;

    ContainerTable(final DataTableSpec spec, final List<DataRow> rows) {
        m_spec = spec;
        m_rows = rows;
    }

    @Override
    public long size() {
        return m_rows.size();
    }

    @Override
    public DataTableSpec getDataTableSpec() {
        return m_spec;
    }

    @Override
    public CloseableRowIterator iterator() {
        return CloseableRowIterator.of(m_rows.iterator());
    }
}
