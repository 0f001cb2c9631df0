/*
 * Stand-in for the KNIME data API (a cell of a table), written for this project. toString gives
 * the plain value ("?" for a missing cell); cells have value equality.
 */
package org.knime.core.data;

public abstract class DataCell {

    public boolean isMissing() {
        return false;
    }

    public abstract DataType getType();

    @Override
    public abstract String toString();

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();
}
