/*
 * Stand-in for the KNIME data API (free string properties attached to a column), written for this
 * project.
 */
package org.knime.core.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DataColumnProperties {

    private final Map<String, String> m_props;

    public DataColumnProperties() {
        this(Collections.emptyMap());
    }

    public DataColumnProperties(final Map<String, String> props) {
        m_props = Collections.unmodifiableMap(new LinkedHashMap<>(props));
    }

    public String getProperty(final String key) {
        return m_props.get(key);
    }

    public Set<String> keys() {
        return m_props.keySet();
    }

    public int size() {
        return m_props.size();
    }

    @Override
    public String toString() {
        return m_props.toString();
    }
}
