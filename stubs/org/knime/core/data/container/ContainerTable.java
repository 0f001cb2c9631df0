/*
 * Stand-in for the KNIME table API (a table read back from a stream), written for this project:
 * its rows are held in memory like those of any table of the workflow.
 */
package org.knime.core.data.container;

import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;

public class ContainerTable extends BufferedDataTable implements BufferedDataTable.KnowsRowCountTable {

    ContainerTable(final DataTableSpec spec, final List<DataRow> rows) {
        super(spec, rows);
    }
}
