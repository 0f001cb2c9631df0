/*
 * Stand-in for the KNIME joiner, written for this project: an in-memory equi-join of two tables on
 * their join columns (inner, left outer or right outer). The output holds the included left
 * columns, then the included right columns less the right join columns; a right column whose name
 * is taken gets the duplicate suffix. Rows come in the order of the left table, each followed by
 * its matches in the order of the right table; unmatched right rows of a right outer join come
 * last. A missing join value matches nothing.
 */
package org.knime.base.node.preproc.joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.knime.base.node.preproc.joiner.Joiner2Settings.JoinMode;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.MissingCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

/**
 * This join offers only match-all composition, suffix renaming and inner, left outer or right
 * outer joins, whereas KNIME's joiner also offers match-any composition, full outer joins and
 * other duplicate handling. The composition mode and duplicate handling held in the settings are
 * never read here, and nothing here ever adds to the configuration or runtime warning lists.
 */
public class Joiner {

    private final Joiner2Settings m_settings;
    private final int[] m_leftKeys;
    private final int[] m_rightKeys;
    private final int[] m_leftOut;
    private final int[] m_rightOut;
    private final DataTableSpec m_outSpec;
    private final List<String> m_configWarnings = new ArrayList<>();
    private final List<String> m_runtimeWarnings = new ArrayList<>();

    public Joiner(final DataTableSpec leftSpec, final DataTableSpec rightSpec, final Joiner2Settings settings) {
        m_settings = settings;
        m_leftKeys = indices(leftSpec, settings.getLeftJoinColumns());
        m_rightKeys = indices(rightSpec, settings.getRightJoinColumns());
        if (m_leftKeys.length != m_rightKeys.length || m_leftKeys.length == 0) {
            throw new IllegalArgumentException("the join needs as many left as right join columns");
        }
        m_leftOut = settings.getLeftIncludeAll() ? all(leftSpec) : indices(leftSpec, settings.getLeftIncludeCols());
        Set<String> rightIncluded = new HashSet<>(Arrays.asList(
            settings.getRightIncludeAll() ? rightSpec.getColumnNames() : settings.getRightIncludeCols()));
        Arrays.asList(settings.getRightJoinColumns()).forEach(rightIncluded::remove);
        m_rightOut = Arrays.stream(all(rightSpec))
            .filter(i -> rightIncluded.contains(rightSpec.getColumnSpec(i).getName())).toArray();
        List<DataColumnSpec> cols = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (int i : m_leftOut) {
            cols.add(leftSpec.getColumnSpec(i));
            names.add(leftSpec.getColumnSpec(i).getName());
        }
        for (int i : m_rightOut) {
            DataColumnSpec c = rightSpec.getColumnSpec(i);
            String name = c.getName();
            while (names.contains(name)) {
                name += settings.getDuplicateColumnSuffix();
            }
            if (!name.equals(c.getName())) {
                DataColumnSpecCreator creator = new DataColumnSpecCreator(c);
                creator.setName(name);
                c = creator.createSpec();
            }
            names.add(name);
            cols.add(c);
        }
        m_outSpec = new DataTableSpec(leftSpec.getName(), cols.toArray(new DataColumnSpec[0]));
    }

    private static int[] all(final DataTableSpec spec) {
        int[] res = new int[spec.getNumColumns()];
        Arrays.setAll(res, i -> i);
        return res;
    }

    private static int[] indices(final DataTableSpec spec, final String[] names) {
        return Arrays.stream(names).mapToInt(n -> {
            int i = spec.findColumnIndex(n);
            if (i < 0) {
                throw new IllegalArgumentException("no column " + n + " in " + spec.getName());
            }
            return i;
        }).toArray();
    }

    public List<String> getConfigWarnings() {
        return m_configWarnings;
    }

    public List<String> getRuntimeWarnings() {
        return m_runtimeWarnings;
    }

    private static List<DataCell> key(final DataRow row, final int[] keys) {
        List<DataCell> k = new ArrayList<>();
        for (int i : keys) {
            if (row.getCell(i).isMissing()) {
                return null;
            }
            k.add(row.getCell(i));
        }
        return k;
    }

    public BufferedDataTable computeJoinTable(final BufferedDataTable left, final BufferedDataTable right,
        final ExecutionContext exec) throws CanceledExecutionException {
        Map<List<DataCell>, List<DataRow>> rightByKey = new LinkedHashMap<>();
        for (DataRow r : right) {
            List<DataCell> k = key(r, m_rightKeys);
            if (k != null) {
                rightByKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        JoinMode mode = m_settings.getJoinMode();
        Set<DataRow> matchedRight = new HashSet<>();
        BufferedDataContainer out = exec.createDataContainer(m_outSpec);
        for (DataRow l : left) {
            List<DataCell> k = key(l, m_leftKeys);
            List<DataRow> matches = k == null ? null : rightByKey.get(k);
            if (matches != null) {
                for (DataRow r : matches) {
                    out.addRowToTable(joined(l, r));
                    matchedRight.add(r);
                }
            } else if (mode == JoinMode.LeftOuterJoin) {
                out.addRowToTable(joined(l, null));
            }
            exec.checkCanceled();
        }
        if (mode == JoinMode.RightOuterJoin) {
            for (DataRow r : right) {
                if (!matchedRight.contains(r)) {
                    out.addRowToTable(joined(null, r));
                }
            }
        }
        out.close();
        return out.getTable();
    }

    private DataRow joined(final DataRow l, final DataRow r) {
        DataCell[] cells = new DataCell[m_leftOut.length + m_rightOut.length];
        for (int i = 0; i < m_leftOut.length; i++) {
            cells[i] = l == null ? new MissingCell(null) : l.getCell(m_leftOut[i]);
        }
        for (int i = 0; i < m_rightOut.length; i++) {
            cells[m_leftOut.length + i] = r == null ? new MissingCell(null) : r.getCell(m_rightOut[i]);
        }
        return new DefaultRow((l == null ? "?" : l.getKey().getString()) + "_" + (r == null ? "?" : r.getKey().getString()),
            cells);
    }
}
