/*
 * Stand-in for the KNIME execution context, written for this project: the monitor of a running
 * node and the factory of its tables. Every table it derives holds its own rows; clearTable
 * releases nothing, so a table that passes from an input to an output is never harmed.
 */
package org.knime.core.node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;

public class ExecutionContext extends ExecutionMonitor {

    public ExecutionContext() {
        super();
    }

    private ExecutionContext(final ExecutionMonitor parent, final double share, final double offset) {
        super(parent, share, offset);
    }

    public ExecutionContext createSubExecutionContext(final double share) {
        return new ExecutionContext(this, share, getProgress());
    }

    public BufferedDataContainer createDataContainer(final DataTableSpec spec) {
        return new BufferedDataContainer(spec);
    }

    public BufferedDataTable createBufferedDataTable(final DataTable table, final ExecutionMonitor exec)
        throws CanceledExecutionException {
        List<DataRow> rows = new ArrayList<>();
        for (DataRow r : table) {
            rows.add(r);
        }
        exec.checkCanceled();
        exec.setProgress(1);
        return new BufferedDataTable(table.getDataTableSpec(), rows);
    }

    public BufferedDataTable createVoidTable(final DataTableSpec spec) {
        return new BufferedDataTable(spec, new ArrayList<>());
    }

    public BufferedDataTable createColumnRearrangeTable(final BufferedDataTable table,
        final ColumnRearranger rearranger, final ExecutionMonitor exec) throws CanceledExecutionException {
        List<DataRow> rows = new ArrayList<>();
        for (DataRow r : table) {
            rows.add(rearranger.apply(r));
        }
        exec.checkCanceled();
        exec.setProgress(1);
        return new BufferedDataTable(rearranger.createSpec(), rows);
    }

    /** The rows of the tables one after the other; a row key met twice is refused, as in KNIME. */
    public BufferedDataTable createConcatenateTable(final ExecutionMonitor exec, final BufferedDataTable... tables)
        throws CanceledExecutionException {
        return createConcatenateTable(exec, Optional.empty(), true, tables);
    }

    /** As above, but with a suffix a row key met again gets the suffix (as often as needed). */
    public BufferedDataTable createConcatenateTable(final ExecutionMonitor exec,
        final Optional<String> rowKeyDuplicateSuffix, final boolean duplicatesPreCheck,
        final BufferedDataTable... tables) throws CanceledExecutionException {
        List<DataRow> rows = new ArrayList<>();
        Set<RowKey> keys = new HashSet<>();
        for (BufferedDataTable t : tables) {
            if (!t.getDataTableSpec().equals(tables[0].getDataTableSpec())) {
                throw new IllegalArgumentException("tables to concatenate differ in their columns");
            }
            for (DataRow r : t) {
                RowKey key = r.getKey();
                while (!keys.add(key)) {
                    if (!rowKeyDuplicateSuffix.isPresent()) {
                        throw new IllegalArgumentException("duplicate row key \"" + key + "\" in the tables to concatenate");
                    }
                    key = new RowKey(key.getString() + rowKeyDuplicateSuffix.get());
                }
                if (key == r.getKey()) {
                    rows.add(r);
                    continue;
                }
                DataCell[] cells = new DataCell[r.getNumCells()];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = r.getCell(i);
                }
                rows.add(new DefaultRow(key, cells));
            }
            exec.checkCanceled();
        }
        exec.setProgress(1);
        return new BufferedDataTable(DataContainer.withDomains(tables[0].getDataTableSpec(), rows), rows);
    }

    public BufferedDataTable createSpecReplacerTable(final BufferedDataTable table, final DataTableSpec spec) {
        if (spec.getNumColumns() != table.getDataTableSpec().getNumColumns()) {
            throw new IllegalArgumentException("the new spec has another number of columns");
        }
        List<DataRow> rows = new ArrayList<>();
        table.forEach(rows::add);
        return new BufferedDataTable(spec, rows);
    }

    public void clearTable(final BufferedDataTable table) {
        // tables live in memory and are released by the garbage collector
    }
}
