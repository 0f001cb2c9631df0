/*
 * Stand-in for the KNIME data API (the value interfaces a cell implements), written for this project.
 */
package org.knime.core.data;

public interface DataValue {
}
