/*
 * Stand-in for the KNIME data API (a row held in memory), written for this project.
 */
package org.knime.core.data.def;

import java.util.Arrays;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

public class DefaultRow implements DataRow {

    private final RowKey m_key;
    private final DataCell[] m_cells;

    /**
     * Null cells are accepted here, unlike KNIME's DefaultRow, which throws a NullPointerException
     * for a null cell.
     */
    public DefaultRow(final RowKey key, final DataCell... cells) {
        m_key = key;
        m_cells = cells.clone();
    }

    public DefaultRow(final String key, final DataCell... cells) {
        this(new RowKey(key), cells);
    }

    public DefaultRow(final RowKey key, final List<DataCell> cells) {
        this(key, cells.toArray(new DataCell[0]));
    }

    @Override
    public RowKey getKey() {
        return m_key;
    }

    @Override
    public int getNumCells() {
        return m_cells.length;
    }

    @Override
    public DataCell getCell(final int index) {
        return m_cells[index];
    }

    @Override
    public String toString() {
        return m_key + " " + Arrays.toString(m_cells);
    }
}
