/*
 * Stand-in for the KNIME data API (a string cell), written for this project.
 */
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;

/**
 * Only StringValue is implemented, unlike KNIME's StringCell, which is also a NominalValue, so a
 * check for NominalValue fails here.
 */
public final class StringCell extends DataCell implements StringValue {

    public static final DataType TYPE = DataType.getType(StringCell.class, "String");

    private final String m_value;

    public StringCell(final String value) {
        if (value == null) {
            throw new NullPointerException("a string cell needs a value");
        }
        m_value = value;
    }

    @Override
    public String getStringValue() {
        return m_value;
    }

    @Override
    public DataType getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return m_value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StringCell && ((StringCell)o).m_value.equals(m_value);
    }

    @Override
    public int hashCode() {
        return m_value.hashCode();
    }

    public static final class StringCellFactory {
        private StringCellFactory() {
        }

        public static DataCell create(final String value) {
            return new StringCell(value);
        }
    }
}
