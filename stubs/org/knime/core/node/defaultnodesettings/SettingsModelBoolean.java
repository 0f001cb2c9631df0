/*
 * Stand-in for the KNIME boolean settings model, written for this project.
 */
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

public class SettingsModelBoolean extends SettingsModel {

    private final String m_key;
    private boolean m_value;

    public SettingsModelBoolean(final String configName, final boolean defaultValue) {
        m_key = configName;
        m_value = defaultValue;
    }

    public boolean getBooleanValue() {
        return m_value;
    }

    public void setBooleanValue(final boolean value) {
        boolean changed = value != m_value;
        m_value = value;
        if (changed) {
            notifyChangeListeners();
        }
    }

    @Override
    protected SettingsModelBoolean createClone() {
        return new SettingsModelBoolean(m_key, m_value);
    }

    @Override
    protected String getModelTypeID() {
        return "SMID_boolean";
    }

    @Override
    protected String getConfigName() {
        return m_key;
    }

    @Override
    protected void loadSettingsForDialog(final NodeSettingsRO settings, final PortObjectSpec[] specs) {
        setBooleanValue(settings.getBoolean(m_key, m_value));
    }

    @Override
    protected void saveSettingsForDialog(final NodeSettingsWO settings) {
        saveSettingsForModel(settings);
    }

    @Override
    protected void validateSettingsForModel(final NodeSettingsRO settings) throws InvalidSettingsException {
        settings.getBoolean(m_key);
    }

    @Override
    protected void loadSettingsForModel(final NodeSettingsRO settings) throws InvalidSettingsException {
        setBooleanValue(settings.getBoolean(m_key));
    }

    @Override
    protected void saveSettingsForModel(final NodeSettingsWO settings) {
        settings.addBoolean(m_key, m_value);
    }
}
