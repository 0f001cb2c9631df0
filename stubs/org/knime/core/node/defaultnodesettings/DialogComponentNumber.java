/*
 * Stand-in for the KNIME number component (a spinner), written for this project.
 */
package org.knime.core.node.defaultnodesettings;

import java.text.ParseException;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObjectSpec;

public final class DialogComponentNumber extends DialogComponent {

    private final JSpinner m_spinner;

    public DialogComponentNumber(final SettingsModelNumber model, final String label, final Number stepSize) {
        this(model, label, stepSize, 10);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DialogComponentNumber(final SettingsModelNumber model, final String label, final Number stepSize,
        final int compWidth) {
        super(model);
        m_spinner = new JSpinner(new SpinnerNumberModel(model.getNumber(), (Comparable)model.getMinimum(),
            (Comparable)model.getMaximum(), stepSize));
        ((JSpinner.DefaultEditor)m_spinner.getEditor()).getTextField().setColumns(compWidth);
        m_spinner.addChangeListener(e -> model.setNumber((Number)m_spinner.getValue()));
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(m_spinner);
        setEnabledComponents(model.isEnabled());
    }

    public JSpinner getSpinner() {
        return m_spinner;
    }

    @Override
    public void updateComponent() {
        Number v = ((SettingsModelNumber)getModel()).getNumber();
        if (!v.equals(m_spinner.getValue())) {
            m_spinner.setValue(v);
        }
    }

    @Override
    protected void validateSettingsBeforeSave() throws InvalidSettingsException {
        try {
            m_spinner.commitEdit();
        } catch (ParseException e) {
            throw new InvalidSettingsException("not a valid number: " + e.getMessage(), e);
        }
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        m_spinner.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_spinner.setToolTipText(text);
    }
}
