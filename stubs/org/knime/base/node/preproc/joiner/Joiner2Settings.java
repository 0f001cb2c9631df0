/*
 * Stand-in for the KNIME joiner settings, written for this project: the modes and options that
 * the nodes here set.
 */
package org.knime.base.node.preproc.joiner;

/**
 * The enums hold fewer values than KNIME's, which also has MatchAny, FullOuterJoin and further
 * kinds of duplicate handling. The composition mode and duplicate handling can be set but have no
 * getter here, so nothing reads them.
 */
public class Joiner2Settings {

    public enum CompositionMode {
        /** a row pair matches when every pair of join columns holds equal values */
        MatchAll
    }

    public enum JoinMode {
        InnerJoin, LeftOuterJoin, RightOuterJoin
    }

    public enum DuplicateHandling {
        AppendSuffix
    }

    private CompositionMode m_compositionMode = CompositionMode.MatchAll;
    private JoinMode m_joinMode = JoinMode.InnerJoin;
    private DuplicateHandling m_duplicateHandling = DuplicateHandling.AppendSuffix;
    private String[] m_leftJoinColumns = new String[0];
    private String[] m_rightJoinColumns = new String[0];
    private boolean m_leftIncludeAll = true;
    private boolean m_rightIncludeAll = true;
    private String[] m_leftIncludeCols = new String[0];
    private String[] m_rightIncludeCols = new String[0];
    private String m_duplicateColumnSuffix = " (#1)";

    public void setCompositionMode(final CompositionMode mode) {
        m_compositionMode = mode;
    }

    public JoinMode getJoinMode() {
        return m_joinMode;
    }

    public void setJoinMode(final JoinMode mode) {
        m_joinMode = mode;
    }

    public void setDuplicateHandling(final DuplicateHandling handling) {
        m_duplicateHandling = handling;
    }

    public String[] getLeftJoinColumns() {
        return m_leftJoinColumns;
    }

    public void setLeftJoinColumns(final String[] columns) {
        m_leftJoinColumns = columns.clone();
    }

    public String[] getRightJoinColumns() {
        return m_rightJoinColumns;
    }

    public void setRightJoinColumns(final String[] columns) {
        m_rightJoinColumns = columns.clone();
    }

    public boolean getLeftIncludeAll() {
        return m_leftIncludeAll;
    }

    public void setLeftIncludeAll(final boolean includeAll) {
        m_leftIncludeAll = includeAll;
    }

    public boolean getRightIncludeAll() {
        return m_rightIncludeAll;
    }

    public void setRightIncludeAll(final boolean includeAll) {
        m_rightIncludeAll = includeAll;
    }

    public String[] getLeftIncludeCols() {
        return m_leftIncludeCols;
    }

    public void setLeftIncludeCols(final String[] columns) {
        m_leftIncludeCols = columns.clone();
    }

    public String[] getRightIncludeCols() {
        return m_rightIncludeCols;
    }

    public void setRightIncludeCols(final String[] columns) {
        m_rightIncludeCols = columns.clone();
    }

    public String getDuplicateColumnSuffix() {
        return m_duplicateColumnSuffix;
    }

    public void setDuplicateColumnSuffix(final String suffix) {
        m_duplicateColumnSuffix = suffix;
    }
}
