/*
 * Stand-in for the KNIME int settings model, written for this project.
 */
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

public class SettingsModelInteger extends SettingsModelNumber {

    private final String m_key;
    private int m_value;

    public SettingsModelInteger(final String configName, final int defaultValue) {
        m_key = configName;
        m_value = defaultValue;
    }

    public int getIntValue() {
        return m_value;
    }

    public void setIntValue(final int value) {
        validateValue(value);
        boolean changed = value != m_value;
        m_value = value;
        if (changed) {
            notifyChangeListeners();
        }
    }

    /** Throws IllegalArgumentException for a value this model does not accept. */
    protected void validateValue(final int value) {
    }

    @Override
    Number getNumber() {
        return m_value;
    }

    @Override
    void setNumber(final Number value) {
        setIntValue(value.intValue());
    }

    @Override
    Comparable<?> getMinimum() {
        return Integer.MIN_VALUE;
    }

    @Override
    Comparable<?> getMaximum() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected SettingsModelInteger createClone() {
        return new SettingsModelInteger(m_key, m_value);
    }

    @Override
    protected String getModelTypeID() {
        return "SMID_integer";
    }

    @Override
    protected String getConfigName() {
        return m_key;
    }

    @Override
    protected void loadSettingsForDialog(final NodeSettingsRO settings, final PortObjectSpec[] specs) {
        try {
            setIntValue(settings.getInt(m_key));
        } catch (InvalidSettingsException | IllegalArgumentException e) {
            // keep the current value
        }
    }

    @Override
    protected void saveSettingsForDialog(final NodeSettingsWO settings) {
        saveSettingsForModel(settings);
    }

    @Override
    protected void validateSettingsForModel(final NodeSettingsRO settings) throws InvalidSettingsException {
        try {
            validateValue(settings.getInt(m_key));
        } catch (IllegalArgumentException e) {
            throw new InvalidSettingsException(e.getMessage(), e);
        }
    }

    @Override
    protected void loadSettingsForModel(final NodeSettingsRO settings) throws InvalidSettingsException {
        validateSettingsForModel(settings);
        setIntValue(settings.getInt(m_key));
    }

    @Override
    protected void saveSettingsForModel(final NodeSettingsWO settings) {
        settings.addInt(m_key, m_value);
    }
}
