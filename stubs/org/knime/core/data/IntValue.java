/*
 * Stand-in for the KNIME data API (IntValue), written for this project.
 */
package org.knime.core.data;

public interface IntValue extends DataValue {
    int getIntValue();
}
