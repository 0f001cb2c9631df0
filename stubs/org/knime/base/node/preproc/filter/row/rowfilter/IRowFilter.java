/*
 * Stand-in for the KNIME row filter interface, written for this project.
 */
package org.knime.base.node.preproc.filter.row.rowfilter;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;

public interface IRowFilter {

    /** Binds the filter to the columns of a table; returns the spec of the filtered table. */
    DataTableSpec configure(DataTableSpec inSpec) throws InvalidSettingsException;

    boolean matches(DataRow row, long rowIndex);
}
