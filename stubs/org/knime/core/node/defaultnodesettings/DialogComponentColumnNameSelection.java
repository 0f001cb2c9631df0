/*
 * Stand-in for the KNIME column selection component, written for this project: a combo box of the
 * columns of one input table whose type is compatible with the given value classes.
 */
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public final class DialogComponentColumnNameSelection extends DialogComponent {

    private final JComboBox<String> m_combo = new JComboBox<>();
    private final int m_specIndex;
    private final boolean m_isRequired;
    private final List<Class<? extends DataValue>> m_classFilter;
    private boolean m_updating;

    @SafeVarargs
    public DialogComponentColumnNameSelection(final SettingsModelString model, final String label,
        final int specIndex, final Class<? extends DataValue>... classFilter) {
        this(model, label, specIndex, true, classFilter);
    }

    @SafeVarargs
    public DialogComponentColumnNameSelection(final SettingsModelString model, final String label,
        final int specIndex, final boolean isRequired, final Class<? extends DataValue>... classFilter) {
        super(model);
        m_specIndex = specIndex;
        m_isRequired = isRequired;
        m_classFilter = Arrays.asList(classFilter);
        m_combo.addActionListener(e -> {
            if (!m_updating && m_combo.getSelectedItem() != null) {
                model.setStringValue(m_combo.getSelectedItem().toString());
            }
        });
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(m_combo);
    }

    public JComboBox<String> getComboBox() {
        return m_combo;
    }

    private List<String> compatibleColumns(final PortObjectSpec spec) {
        List<String> names = new ArrayList<>();
        if (spec instanceof DataTableSpec) {
            for (DataColumnSpec c : (DataTableSpec)spec) {
                if (m_classFilter.stream().anyMatch(v -> c.getType().isCompatible(v))) {
                    names.add(c.getName());
                }
            }
        }
        return names;
    }

    @Override
    public void updateComponent() {
        List<String> names = compatibleColumns(getLastTableSpec(m_specIndex));
        SettingsModelString model = (SettingsModelString)getModel();
        m_updating = true;
        try {
            m_combo.removeAllItems();
            names.forEach(m_combo::addItem);
            if (names.contains(model.getStringValue())) {
                m_combo.setSelectedItem(model.getStringValue());
            }
        } finally {
            m_updating = false;
        }
        if (!names.isEmpty() && !names.contains(model.getStringValue())) {
            model.setStringValue(names.get(0));
        }
    }

    @Override
    protected void validateSettingsBeforeSave() {
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) throws NotConfigurableException {
        if (specs == null || specs.length <= m_specIndex || !(specs[m_specIndex] instanceof DataTableSpec)) {
            throw new NotConfigurableException("no input table at port " + m_specIndex);
        }
        if (m_isRequired && compatibleColumns(specs[m_specIndex]).isEmpty()) {
            throw new NotConfigurableException("the input table at port " + m_specIndex
                + " has no column of the types " + m_classFilter);
        }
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
