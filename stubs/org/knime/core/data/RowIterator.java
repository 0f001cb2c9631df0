/*
 * Stand-in for the KNIME data API (an iterator over rows), written for this project.
 */
package org.knime.core.data;

import java.util.Iterator;

public abstract class RowIterator implements Iterator<DataRow> {
}
