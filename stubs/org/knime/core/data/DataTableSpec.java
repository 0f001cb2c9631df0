/*
 * Stand-in for the KNIME data API (the spec of a table: a name and column specs), written for this
 * project. It saves to and loads from a settings tree with its types, domains and column
 * properties.
 */
package org.knime.core.data;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;
import org.knime.core.node.port.PortObjectSpec;

/**
 * equals compares only column names and types, as KNIME's equalStructure does, whereas KNIME's
 * equals also compares domains and properties. load knows only the int, double, string and missing
 * cell types and throws for any other, whereas KNIME restores any registered type. Domain bounds
 * are stored as text and read back as int, double or string cells. Domains here hold only bounds,
 * with no possible values.
 */
public final class DataTableSpec implements PortObjectSpec, Iterable<DataColumnSpec> {

    private final String m_name;
    private final DataColumnSpec[] m_columns;

    public DataTableSpec(final DataColumnSpec... columns) {
        this("default", columns);
    }

    public DataTableSpec(final String name, final DataColumnSpec... columns) {
        m_name = name;
        m_columns = columns.clone();
        for (int i = 0; i < m_columns.length; i++) {
            for (int j = 0; j < i; j++) {
                if (m_columns[i].getName().equals(m_columns[j].getName())) {
                    throw new IllegalArgumentException("duplicate column name " + m_columns[i].getName());
                }
            }
        }
    }

    public String getName() {
        return m_name;
    }

    public int getNumColumns() {
        return m_columns.length;
    }

    public DataColumnSpec getColumnSpec(final int index) {
        return m_columns[index];
    }

    public DataColumnSpec getColumnSpec(final String name) {
        int i = findColumnIndex(name);
        return i < 0 ? null : m_columns[i];
    }

    public int findColumnIndex(final String name) {
        for (int i = 0; i < m_columns.length; i++) {
            if (m_columns[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsName(final String name) {
        return findColumnIndex(name) >= 0;
    }

    public String[] getColumnNames() {
        return Arrays.stream(m_columns).map(DataColumnSpec::getName).toArray(String[]::new);
    }

    @Override
    public Iterator<DataColumnSpec> iterator() {
        return Arrays.asList(m_columns).iterator();
    }

    // ---- settings form

    public void save(final ConfigWO config) {
        config.addString("name", m_name);
        config.addInt("columns", m_columns.length);
        for (int i = 0; i < m_columns.length; i++) {
            DataColumnSpec c = m_columns[i];
            ConfigWO cc = config.addConfig("column_" + i);
            cc.addString("name", c.getName());
            cc.addString("cell_class", c.getType().getCellClass().getName());
            DataColumnDomain d = c.getDomain();
            if (d.hasBounds()) {
                cc.addString("lower", d.getLowerBound().toString());
                cc.addString("upper", d.getUpperBound().toString());
            }
            ConfigWO props = cc.addConfig("properties");
            for (String k : c.getProperties().keys()) {
                props.addString(k, c.getProperties().getProperty(k));
            }
        }
    }

    public static DataTableSpec load(final ConfigRO config) throws InvalidSettingsException {
        DataColumnSpec[] cols = new DataColumnSpec[config.getInt("columns")];
        for (int i = 0; i < cols.length; i++) {
            ConfigRO cc = config.getConfig("column_" + i);
            DataType type = typeForCellClass(cc.getString("cell_class"));
            DataColumnSpecCreator creator = new DataColumnSpecCreator(cc.getString("name"), type);
            if (cc.containsKey("lower")) {
                creator.setDomain(new DataColumnDomain(
                    parseCell(type, cc.getString("lower")), parseCell(type, cc.getString("upper"))));
            }
            ConfigRO props = cc.getConfig("properties");
            Map<String, String> map = new LinkedHashMap<>();
            for (String k : props.keySet()) {
                map.put(k, props.getString(k));
            }
            creator.setProperties(new DataColumnProperties(map));
            cols[i] = creator.createSpec();
        }
        return new DataTableSpec(config.getString("name"), cols);
    }

    private static DataType typeForCellClass(final String cellClass) throws InvalidSettingsException {
        for (DataType t : new DataType[]{IntCell.TYPE, DoubleCell.TYPE, StringCell.TYPE, MissingCell.TYPE}) {
            if (t.getCellClass().getName().equals(cellClass)) {
                return t;
            }
        }
        throw new InvalidSettingsException("unknown cell type " + cellClass);
    }

    private static DataCell parseCell(final DataType type, final String value) {
        if (type.equals(IntCell.TYPE)) {
            return new IntCell(Integer.parseInt(value));
        } else if (type.equals(DoubleCell.TYPE)) {
            return new DoubleCell(Double.parseDouble(value));
        }
        return new StringCell(value);
    }

    @Override
    public JComponent[] getViews() {
        String[][] rows = new String[m_columns.length][];
        for (int i = 0; i < m_columns.length; i++) {
            DataColumnSpec c = m_columns[i];
            rows[i] = new String[]{c.getName(), c.getType().toString(), c.getDomain().toString(),
                c.getProperties().toString()};
        }
        JScrollPane pane = new JScrollPane(
            new JTable(rows, new String[]{"column", "type", "domain", "properties"}));
        pane.setName("Spec - " + m_name);
        return new JComponent[]{pane};
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof DataTableSpec)) {
            return false;
        }
        DataTableSpec s = (DataTableSpec)o;
        if (s.m_columns.length != m_columns.length) {
            return false;
        }
        for (int i = 0; i < m_columns.length; i++) {
            if (!s.m_columns[i].getName().equals(m_columns[i].getName())
                || !s.m_columns[i].getType().equals(m_columns[i].getType())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getColumnNames());
    }

    @Override
    public String toString() {
        return m_name + " " + Arrays.toString(m_columns);
    }
}
