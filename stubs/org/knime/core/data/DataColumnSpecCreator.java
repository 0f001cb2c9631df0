/*
 * Stand-in for the KNIME data API (builds a column spec), written for this project.
 */
package org.knime.core.data;

/**
 * No argument is checked for null here, whereas KNIME's creator rejects a null name.
 */
public final class DataColumnSpecCreator {

    private String m_name;
    private DataType m_type;
    private DataColumnDomain m_domain = new DataColumnDomain(null, null);
    private DataColumnProperties m_properties = new DataColumnProperties();

    public DataColumnSpecCreator(final String name, final DataType type) {
        m_name = name;
        m_type = type;
    }

    public DataColumnSpecCreator(final DataColumnSpec spec) {
        m_name = spec.getName();
        m_type = spec.getType();
        m_domain = spec.getDomain();
        m_properties = spec.getProperties();
    }

    public void setName(final String name) {
        m_name = name;
    }

    public void setDomain(final DataColumnDomain domain) {
        m_domain = domain;
    }

    public void setProperties(final DataColumnProperties properties) {
        m_properties = properties;
    }

    public DataColumnSpec createSpec() {
        return new DataColumnSpec(m_name, m_type, m_domain, m_properties);
    }
}
