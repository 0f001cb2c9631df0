/*
 * Stand-in for the KNIME data API (the type of a column: the class of its cells), written for this
 * project.
 */
package org.knime.core.data;

public final class DataType {

    private final Class<? extends DataCell> m_cellClass;
    private final String m_name;

    private DataType(final Class<? extends DataCell> cellClass, final String name) {
        m_cellClass = cellClass;
        m_name = name;
    }

    public static DataType getType(final Class<? extends DataCell> cellClass, final String name) {
        return new DataType(cellClass, name);
    }

    public Class<? extends DataCell> getCellClass() {
        return m_cellClass;
    }

    /** True when the cells of this type implement the given value interface. */
    public boolean isCompatible(final Class<? extends DataValue> valueClass) {
        return valueClass.isAssignableFrom(m_cellClass);
    }

    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DataType && ((DataType)o).m_cellClass.equals(m_cellClass);
    }

    @Override
    public int hashCode() {
        return m_cellClass.hashCode();
    }

    @Override
    public String toString() {
        return m_name;
    }
}
