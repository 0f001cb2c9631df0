/*
 * Stand-in for the KNIME text field component, written for this project.
 */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObjectSpec;

public final class DialogComponentString extends DialogComponent {

    private final JTextField m_field;
    private final boolean m_disallowEmpty;

    public DialogComponentString(final SettingsModelString model, final String label) {
        this(model, label, false, 15);
    }

    public DialogComponentString(final SettingsModelString model, final String label, final boolean disallowEmpty,
        final int compWidth) {
        super(model);
        m_disallowEmpty = disallowEmpty;
        m_field = new JTextField(model.getStringValue(), compWidth);
        m_field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                model.setStringValue(m_field.getText());
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                model.setStringValue(m_field.getText());
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                model.setStringValue(m_field.getText());
            }
        });
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(m_field);
        setEnabledComponents(model.isEnabled());
    }

    public JTextField getTextField() {
        return m_field;
    }

    @Override
    public void updateComponent() {
        String v = ((SettingsModelString)getModel()).getStringValue();
        if (!m_field.getText().equals(v == null ? "" : v)) {
            m_field.setText(v);
        }
    }

    @Override
    protected void validateSettingsBeforeSave() throws InvalidSettingsException {
        if (m_disallowEmpty && m_field.getText().trim().isEmpty()) {
            throw new InvalidSettingsException("please enter a value");
        }
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        m_field.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_field.setToolTipText(text);
    }
}
