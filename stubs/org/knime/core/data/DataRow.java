/*
 * Stand-in for the KNIME data API (a row: a key and cells), written for this project.
 */
package org.knime.core.data;

public interface DataRow {
    RowKey getKey();
    int getNumCells();
    DataCell getCell(int index);
}
