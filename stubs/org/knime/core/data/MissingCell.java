/*
 * Stand-in for the KNIME data API (a missing value, with the reason it is missing), written for
 * this project.
 */
package org.knime.core.data;

public final class MissingCell extends DataCell {

    public static final DataType TYPE = DataType.getType(MissingCell.class, "Missing");

    private final String m_error;

    public MissingCell(final String error) {
        m_error = error;
    }

    public String getError() {
        return m_error;
    }

    @Override
    public boolean isMissing() {
        return true;
    }

    @Override
    public DataType getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "?";
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof MissingCell;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
