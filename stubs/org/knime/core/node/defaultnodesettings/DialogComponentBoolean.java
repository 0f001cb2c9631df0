/*
 * Stand-in for the KNIME check box component, written for this project.
 */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JCheckBox;

import org.knime.core.node.port.PortObjectSpec;

public final class DialogComponentBoolean extends DialogComponent {

    private final JCheckBox m_checkbox;

    public DialogComponentBoolean(final SettingsModelBoolean model, final String label) {
        super(model);
        m_checkbox = new JCheckBox(label, model.getBooleanValue());
        m_checkbox.addItemListener(e -> model.setBooleanValue(m_checkbox.isSelected()));
        getComponentPanel().add(m_checkbox);
        setEnabledComponents(model.isEnabled());
    }

    public JCheckBox getCheckBox() {
        return m_checkbox;
    }

    @Override
    public void updateComponent() {
        boolean v = ((SettingsModelBoolean)getModel()).getBooleanValue();
        if (m_checkbox.isSelected() != v) {
            m_checkbox.setSelected(v);
        }
    }

    @Override
    protected void validateSettingsBeforeSave() {
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        m_checkbox.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_checkbox.setToolTipText(text);
    }
}
