/*
 * Stand-in for the KNIME data API (an int cell), written for this project. As in KNIME, an int cell
 * is also a double value.
 */
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;

/**
 * Only IntValue and DoubleValue are implemented, unlike KNIME's IntCell, which also implements
 * LongValue and other interfaces, so checks for those fail here.
 */
public final class IntCell extends DataCell implements IntValue, DoubleValue {

    public static final DataType TYPE = DataType.getType(IntCell.class, "Number (integer)");

    private final int m_value;

    public IntCell(final int value) {
        m_value = value;
    }

    @Override
    public int getIntValue() {
        return m_value;
    }

    @Override
    public double getDoubleValue() {
        return m_value;
    }

    @Override
    public DataType getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return Integer.toString(m_value);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof IntCell && ((IntCell)o).m_value == m_value;
    }

    @Override
    public int hashCode() {
        return m_value;
    }

    public static final class IntCellFactory {
        private IntCellFactory() {
        }

        public static DataCell create(final int value) {
            return new IntCell(value);
        }
    }
}
