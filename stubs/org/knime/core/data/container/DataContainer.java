/*
 * Stand-in for the KNIME table API (collects rows into a table), written for this project. close()
 * computes the lower and upper bound of each int and double column into the spec, keeping the
 * columns' properties. It also writes a table to a stream and reads it back, with its spec.
 */
package org.knime.core.data.container;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnDomain;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.MissingCell;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContent;
import org.knime.core.node.config.Config;

/**
 * Keeps every row in memory, unlike KNIME's container, which can buffer rows to disk.
 */
public class DataContainer {

    private final DataTableSpec m_spec;
    private final List<DataRow> m_rows = new ArrayList<>();
    private final Set<RowKey> m_keys = new HashSet<>();
    private DataTableSpec m_closedSpec;

    public DataContainer(final DataTableSpec spec) {
        m_spec = spec;
    }

    public void addRowToTable(final DataRow row) {
        if (m_closedSpec != null) {
            throw new IllegalStateException("the container is closed");
        }
        if (row.getNumCells() != m_spec.getNumColumns()) {
            throw new IllegalArgumentException("row " + row.getKey() + " has " + row.getNumCells()
                + " cells, the table " + m_spec.getNumColumns() + " columns");
        }
        for (int i = 0; i < row.getNumCells(); i++) {
            DataCell c = row.getCell(i);
            // A cell's type must equal its column's type exactly here, so an int cell in a double
            // column is refused, unlike KNIME, which accepts any cell whose type the column type
            // is a supertype of.
            if (!c.isMissing() && !c.getType().equals(m_spec.getColumnSpec(i).getType())) {
                throw new IllegalArgumentException("cell " + i + " of row " + row.getKey() + " is of type " + c.getType()
                    + ", its column " + m_spec.getColumnSpec(i).getName() + " of type " + m_spec.getColumnSpec(i).getType());
            }
        }
        if (!m_keys.add(row.getKey())) {
            throw new IllegalArgumentException("duplicate row key " + row.getKey());
        }
        m_rows.add(row);
    }

    public long size() {
        return m_rows.size();
    }

    public DataTableSpec getTableSpec() {
        return m_closedSpec != null ? m_closedSpec : m_spec;
    }

    public void close() {
        if (m_closedSpec == null) {
            m_closedSpec = withDomains(m_spec, m_rows);
        }
    }

    protected List<DataRow> getRows() {
        if (m_closedSpec == null) {
            throw new IllegalStateException("the container is not closed");
        }
        return m_rows;
    }

    public DataTable getTable() {
        return new ContainerTable(getTableSpec(), getRows());
    }

    /** The spec with the bounds of its int and double columns computed over the rows. */
    public static DataTableSpec withDomains(final DataTableSpec spec, final List<DataRow> rows) {
        // Only numeric bounds are computed, unlike KNIME, whose container by default also collects
        // the possible values of string columns into the domain.
        DataColumnSpec[] cols = new DataColumnSpec[spec.getNumColumns()];
        for (int i = 0; i < cols.length; i++) {
            DataColumnSpec c = spec.getColumnSpec(i);
            boolean isInt = c.getType().isCompatible(IntValue.class);
            if (!isInt && !c.getType().isCompatible(DoubleValue.class)) {
                cols[i] = c;
                continue;
            }
            DataCell lower = null;
            DataCell upper = null;
            for (DataRow r : rows) {
                DataCell cell = r.getCell(i);
                if (cell.isMissing()) {
                    continue;
                }
                double v = isInt ? ((IntValue)cell).getIntValue() : ((DoubleValue)cell).getDoubleValue();
                if (lower == null || v < value(lower)) {
                    lower = cell;
                }
                if (upper == null || v > value(upper)) {
                    upper = cell;
                }
            }
            DataColumnSpecCreator creator = new DataColumnSpecCreator(c);
            creator.setDomain(new DataColumnDomain(lower, upper));
            cols[i] = creator.createSpec();
        }
        return new DataTableSpec(spec.getName(), cols);
    }

    private static double value(final DataCell c) {
        return c instanceof IntValue ? ((IntValue)c).getIntValue() : ((DoubleValue)c).getDoubleValue();
    }

    // ---- stream form: the spec as a settings tree, then the rows

    public static void writeToStream(final DataTable table, final OutputStream out, final ExecutionMonitor exec)
        throws IOException, CanceledExecutionException {
        DataOutputStream dout = new DataOutputStream(out);
        ModelContent spec = new ModelContent("spec");
        table.getDataTableSpec().save(spec);
        spec.write(dout);
        for (DataRow row : table) {
            dout.writeBoolean(true);
            Config.writeString(dout, row.getKey().getString());
            for (int i = 0; i < row.getNumCells(); i++) {
                writeCell(dout, row.getCell(i));
            }
            exec.checkCanceled();
        }
        dout.writeBoolean(false);
        dout.flush();
    }

    public static ContainerTable readFromStream(final InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        ModelContent specContent = new ModelContent("spec");
        specContent.read(din);
        DataTableSpec spec;
        try {
            spec = DataTableSpec.load(specContent);
        } catch (InvalidSettingsException e) {
            throw new IOException("unreadable table spec: " + e.getMessage(), e);
        }
        List<DataRow> rows = new ArrayList<>();
        while (din.readBoolean()) {
            String key = Config.readString(din);
            DataCell[] cells = new DataCell[spec.getNumColumns()];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = readCell(din);
            }
            rows.add(new DefaultRow(key, cells));
        }
        return new ContainerTable(spec, rows);
    }

    /**
     * Only int, double, string and missing cells can be written, and the stream has this stub's
     * own layout, unlike KNIME's writeToStream, which writes a zipped table with any cell type
     * that has a serializer.
     */
    private static void writeCell(final DataOutputStream out, final DataCell cell) throws IOException {
        if (cell instanceof IntCell) {
            out.writeByte(1);
            out.writeInt(((IntCell)cell).getIntValue());
        } else if (cell instanceof DoubleCell) {
            out.writeByte(2);
            out.writeDouble(((DoubleCell)cell).getDoubleValue());
        } else if (cell instanceof StringCell) {
            out.writeByte(3);
            Config.writeString(out, ((StringCell)cell).getStringValue());
        } else if (cell.isMissing()) {
            out.writeByte(0);
            Config.writeString(out, ((MissingCell)cell).getError());
        } else {
            throw new IOException("cannot write a cell of type " + cell.getType());
        }
    }

    private static DataCell readCell(final DataInputStream in) throws IOException {
        switch (in.readByte()) {
        case 0: return new MissingCell(Config.readString(in));
        case 1: return new IntCell(in.readInt());
        case 2: return new DoubleCell(in.readDouble());
        case 3: return new StringCell(Config.readString(in));
        default: throw new IOException("corrupted table stream");
        }
    }
}
