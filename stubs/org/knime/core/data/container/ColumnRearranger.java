/*
 * Stand-in for the KNIME table API (keeps, removes and reorders columns of a table), written for
 * this project.
 */
package org.knime.core.data.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;

/**
 * Only removes and keeps columns of the input, unlike KNIME's ColumnRearranger, which can also
 * append, insert, replace and move columns whose cells a cell factory computes.
 */
public class ColumnRearranger {

    private final DataTableSpec m_spec;
    private final List<Integer> m_kept = new ArrayList<>();

    public ColumnRearranger(final DataTableSpec spec) {
        m_spec = spec;
        for (int i = 0; i < spec.getNumColumns(); i++) {
            m_kept.add(i);
        }
    }

    private int indexOf(final String name) {
        int i = m_spec.findColumnIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + Arrays.toString(m_spec.getColumnNames()));
        }
        return i;
    }

    public void remove(final String... names) {
        for (String n : names) {
            m_kept.remove(Integer.valueOf(indexOf(n)));
        }
    }

    public void remove(final int... indices) {
        for (int i : indices) {
            m_kept.remove(Integer.valueOf(i));
        }
    }

    public void keepOnly(final String... names) {
        List<Integer> keep = new ArrayList<>();
        for (String n : names) {
            keep.add(indexOf(n));
        }
        m_kept.retainAll(keep);
    }

    public DataTableSpec createSpec() {
        return new DataTableSpec(m_spec.getName(),
            m_kept.stream().map(m_spec::getColumnSpec).toArray(DataColumnSpec[]::new));
    }

    public DataRow apply(final DataRow row) {
        DataCell[] cells = new DataCell[m_kept.size()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = row.getCell(m_kept.get(i));
        }
        return new DefaultRow(row.getKey(), cells);
    }
}
