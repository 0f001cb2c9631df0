/*
 * Stand-in for the KNIME data API (a column: name, type, domain and properties), written for this
 * project.
 */
package org.knime.core.data;

/**
 * equals is not overridden, so these specs compare by identity, whereas KNIME column specs compare
 * by content.
 */
public final class DataColumnSpec {

    private final String m_name;
    private final DataType m_type;
    private final DataColumnDomain m_domain;
    private final DataColumnProperties m_properties;

    DataColumnSpec(final String name, final DataType type, final DataColumnDomain domain,
        final DataColumnProperties properties) {
        m_name = name;
        m_type = type;
        m_domain = domain;
        m_properties = properties;
    }

    public String getName() {
        return m_name;
    }

    public DataType getType() {
        return m_type;
    }

    public DataColumnDomain getDomain() {
        return m_domain;
    }

    public DataColumnProperties getProperties() {
        return m_properties;
    }

    @Override
    public String toString() {
        return m_name + " (" + m_type + ")";
    }
}
