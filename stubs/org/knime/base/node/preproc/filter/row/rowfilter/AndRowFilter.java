/*
 * Stand-in for the KNIME row filter of the same name, written for this project: keeps a row when
 * and of the two filters keep it.
 */
package org.knime.base.node.preproc.filter.row.rowfilter;

public class AndRowFilter extends CombinedRowFilter {

    public AndRowFilter(final IRowFilter a, final IRowFilter b) {
        super(a, b, true);
    }
}
