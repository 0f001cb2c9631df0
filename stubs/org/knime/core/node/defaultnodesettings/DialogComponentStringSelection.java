/*
 * Stand-in for the KNIME string selection component (a combo box), written for this project.
 */
package org.knime.core.node.defaultnodesettings;

import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.knime.core.node.port.PortObjectSpec;

public final class DialogComponentStringSelection extends DialogComponent {

    private final JComboBox<String> m_combo = new JComboBox<>();
    private boolean m_updating;

    public DialogComponentStringSelection(final SettingsModelString model, final String label,
        final Collection<String> list, final boolean editable) {
        super(model);
        m_combo.setEditable(editable);
        list.forEach(m_combo::addItem);
        m_combo.addActionListener(e -> {
            if (!m_updating && m_combo.getSelectedItem() != null) {
                model.setStringValue(m_combo.getSelectedItem().toString());
            }
        });
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(m_combo);
        updateComponent();
        setEnabledComponents(model.isEnabled());
    }

    public JComboBox<String> getComboBox() {
        return m_combo;
    }

    /** Replaces the items; selects the given one, or the first when it is null or not listed. */
    public void replaceListItems(final Collection<String> items, final String select) {
        // An empty collection is accepted here and leaves the model null, and a null or unlisted
        // selection picks the first item; KNIME instead throws on empty items and, when select is
        // null, keeps the model's current value.
        m_updating = true;
        try {
            m_combo.removeAllItems();
            items.forEach(m_combo::addItem);
        } finally {
            m_updating = false;
        }
        String chosen = select != null && items.contains(select) ? select
            : items.isEmpty() ? null : items.iterator().next();
        ((SettingsModelString)getModel()).setStringValue(chosen);
        updateComponent();
    }

    @Override
    public void updateComponent() {
        String v = ((SettingsModelString)getModel()).getStringValue();
        m_updating = true;
        try {
            for (int i = 0; i < m_combo.getItemCount(); i++) {
                if (m_combo.getItemAt(i).equals(v)) {
                    m_combo.setSelectedIndex(i);
                }
            }
        } finally {
            m_updating = false;
        }
        // a value that is not listed gives way to the one shown
        if (((DefaultComboBoxModel<String>)m_combo.getModel()).getIndexOf(v) < 0 && m_combo.getSelectedItem() != null) {
            ((SettingsModelString)getModel()).setStringValue(m_combo.getSelectedItem().toString());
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
        m_combo.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_combo.setToolTipText(text);
    }
}
