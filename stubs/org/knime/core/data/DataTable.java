/*
 * Stand-in for the KNIME data API (a table: a spec and rows), written for this project.
 */
package org.knime.core.data;

public interface DataTable extends Iterable<DataRow> {

    DataTableSpec getDataTableSpec();

    @Override
    RowIterator iterator();
}
