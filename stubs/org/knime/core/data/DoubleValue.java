/*
 * Stand-in for the KNIME data API (DoubleValue), written for this project.
 */
package org.knime.core.data;

public interface DoubleValue extends DataValue {
    double getDoubleValue();
}
