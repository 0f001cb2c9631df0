/*
 * Stand-in for the KNIME settings model, written for this project: one setting (or a group) that
 * a node model and its dialog save and load under the same key, with an enabled state and change
 * listeners.
 */
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public abstract class SettingsModel {

    private boolean m_enabled = true;
    private final List<ChangeListener> m_listeners = new ArrayList<>();

    protected abstract SettingsModel createClone();

    protected abstract String getModelTypeID();

    protected abstract String getConfigName();

    protected abstract void loadSettingsForDialog(NodeSettingsRO settings, PortObjectSpec[] specs)
        throws NotConfigurableException;

    protected abstract void saveSettingsForDialog(NodeSettingsWO settings) throws InvalidSettingsException;

    protected abstract void validateSettingsForModel(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadSettingsForModel(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void saveSettingsForModel(NodeSettingsWO settings);

    /**
     * Only the value is written in this stub; KNIME also stores the enabled state and the model's
     * type ID under an internal sub-config and reads the enabled state back on load.
     */
    public final void saveSettingsTo(final NodeSettingsWO settings) {
        saveSettingsForModel(settings);
    }

    public final void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        validateSettingsForModel(settings);
    }

    public final void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        loadSettingsForModel(settings);
        notifyChangeListeners();
    }

    final void dialogLoad(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {
        loadSettingsForDialog(settings, specs);
        notifyChangeListeners();
    }

    final void dialogSave(final NodeSettingsWO settings) throws InvalidSettingsException {
        saveSettingsForDialog(settings);
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(final boolean enabled) {
        boolean changed = enabled != m_enabled;
        m_enabled = enabled;
        if (changed) {
            notifyChangeListeners();
        }
    }

    public void addChangeListener(final ChangeListener l) {
        if (!m_listeners.contains(l)) {
            m_listeners.add(l);
        }
    }

    protected void notifyChangeListeners() {
        for (ChangeListener l : new ArrayList<>(m_listeners)) {
            l.stateChanged(new ChangeEvent(this));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "('" + getConfigName() + "')";
    }
}
