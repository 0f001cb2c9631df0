/*
 * Stand-in for the KNIME dialog component, written for this project: a Swing panel that edits one
 * settings model and follows its changes and its enabled state.
 */
package org.knime.core.node.defaultnodesettings;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public abstract class DialogComponent {

    private final SettingsModel m_model;
    private final JPanel m_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private PortObjectSpec[] m_lastSpecs;

    public DialogComponent(final SettingsModel model) {
        m_model = model;
        model.addChangeListener(e -> {
            updateComponent();
            setEnabledComponents(model.isEnabled());
        });
    }

    public final SettingsModel getModel() {
        return m_model;
    }

    public final JPanel getComponentPanel() {
        return m_panel;
    }

    /** The specs of the last load, or null. */
    protected final PortObjectSpec getLastTableSpec(final int index) {
        return m_lastSpecs == null || index >= m_lastSpecs.length ? null : m_lastSpecs[index];
    }

    public final void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
        throws NotConfigurableException {
        m_lastSpecs = specs;
        checkConfigurabilityBeforeLoad(specs);
        m_model.dialogLoad(settings, specs);
        updateComponent();
        setEnabledComponents(m_model.isEnabled());
    }

    public final void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        validateSettingsBeforeSave();
        m_model.dialogSave(settings);
    }

    public abstract void updateComponent();

    protected abstract void validateSettingsBeforeSave() throws InvalidSettingsException;

    protected abstract void checkConfigurabilityBeforeLoad(PortObjectSpec[] specs) throws NotConfigurableException;

    protected abstract void setEnabledComponents(boolean enabled);

    public abstract void setToolTipText(String text);
}
