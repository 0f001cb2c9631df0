/*
 * Stand-in for the KNIME table API (a container whose table is a BufferedDataTable), written for
 * this project.
 */
package org.knime.core.node;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.DataContainer;

public class BufferedDataContainer extends DataContainer {

    private BufferedDataTable m_table;

    BufferedDataContainer(final DataTableSpec spec) {
        super(spec);
    }

    @Override
    public BufferedDataTable getTable() {
        if (m_table == null) {
            m_table = new BufferedDataTable(getTableSpec(), getRows());
        }
        return m_table;
    }
}
