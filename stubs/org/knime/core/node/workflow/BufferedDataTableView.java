/*
 * Stand-in for the KNIME table view, written for this project: a Swing table of a table's rows.
 */
package org.knime.core.node.workflow;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;

/**
 * Reads every row into memory and shows it in a plain JTable when built, unlike KNIME's view,
 * which loads rows lazily.
 */
public class BufferedDataTableView extends JPanel {

    private static final long serialVersionUID = 1L;

    public BufferedDataTableView(final DataTable table) {
        super(new BorderLayout());
        DataTableSpec spec = table.getDataTableSpec();
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        for (DataRow r : table) {
            Object[] cells = new Object[r.getNumCells() + 1];
            cells[0] = r.getKey();
            for (int i = 0; i < r.getNumCells(); i++) {
                cells[i + 1] = r.getCell(i);
            }
            rows.add(cells);
        }
        String[] header = new String[spec.getNumColumns() + 1];
        header[0] = "Row ID";
        System.arraycopy(spec.getColumnNames(), 0, header, 1, spec.getNumColumns());
        add(new JScrollPane(new JTable(rows.toArray(new Object[0][]), header)));
        setName("Table - " + spec.getName());
    }
}
