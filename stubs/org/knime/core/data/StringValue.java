/*
 * Stand-in for the KNIME data API (StringValue), written for this project.
 */
package org.knime.core.data;

public interface StringValue extends DataValue {
    String getStringValue();
}
