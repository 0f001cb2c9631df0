/*
 * Stand-in for the KNIME string array settings model, written for this project.
 */
package org.knime.core.node.defaultnodesettings;

import java.util.Arrays;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

public class SettingsModelStringArray extends SettingsModel {

    private final String m_key;
    private String[] m_value;

    public SettingsModelStringArray(final String configName, final String[] defaultValue) {
        m_key = configName;
        m_value = defaultValue == null ? null : defaultValue.clone();
    }

    public String[] getStringArrayValue() {
        return m_value == null ? null : m_value.clone();
    }

    public void setStringArrayValue(final String[] value) {
        boolean changed = !Arrays.equals(value, m_value);
        m_value = value == null ? null : value.clone();
        if (changed) {
            notifyChangeListeners();
        }
    }

    @Override
    protected SettingsModelStringArray createClone() {
        return new SettingsModelStringArray(m_key, m_value);
    }

    @Override
    protected String getModelTypeID() {
        return "SMID_stringarray";
    }

    @Override
    protected String getConfigName() {
        return m_key;
    }

    @Override
    protected void loadSettingsForDialog(final NodeSettingsRO settings, final PortObjectSpec[] specs) {
        try {
            setStringArrayValue(settings.getStringArray(m_key));
        } catch (InvalidSettingsException e) {
            // keep the current value
        }
    }

    @Override
    protected void saveSettingsForDialog(final NodeSettingsWO settings) {
        saveSettingsForModel(settings);
    }

    @Override
    protected void validateSettingsForModel(final NodeSettingsRO settings) throws InvalidSettingsException {
        settings.getStringArray(m_key);
    }

    @Override
    protected void loadSettingsForModel(final NodeSettingsRO settings) throws InvalidSettingsException {
        setStringArrayValue(settings.getStringArray(m_key));
    }

    @Override
    protected void saveSettingsForModel(final NodeSettingsWO settings) {
        settings.addStringArray(m_key, m_value);
    }
}
