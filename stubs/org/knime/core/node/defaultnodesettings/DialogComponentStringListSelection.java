/*
 * Stand-in for the KNIME string list selection component (a list of several choices), written for
 * this project.
 */
package org.knime.core.node.defaultnodesettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObjectSpec;

public final class DialogComponentStringListSelection extends DialogComponent {

    private final DefaultListModel<String> m_items = new DefaultListModel<>();
    private final JList<String> m_list = new JList<>(m_items);
    private final boolean m_required;
    private boolean m_updating;

    public DialogComponentStringListSelection(final SettingsModelStringArray model, final String label,
        final Collection<String> list, final boolean required, final int visibleRowCount) {
        super(model);
        m_required = required;
        list.forEach(m_items::addElement);
        m_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        m_list.setVisibleRowCount(visibleRowCount);
        m_list.addListSelectionListener(e -> {
            if (!m_updating) {
                model.setStringArrayValue(m_list.getSelectedValuesList().toArray(new String[0]));
            }
        });
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(new JScrollPane(m_list));
        updateComponent();
    }

    /** Replaces the items and selects the given ones that are listed. */
    public void replaceListItems(final Collection<String> items, final String... select) {
        m_updating = true;
        try {
            m_items.clear();
            items.forEach(m_items::addElement);
        } finally {
            m_updating = false;
        }
        ((SettingsModelStringArray)getModel()).setStringArrayValue(
            Arrays.stream(select).filter(items::contains).toArray(String[]::new));
        updateComponent();
    }

    @Override
    public void updateComponent() {
        String[] v = ((SettingsModelStringArray)getModel()).getStringArrayValue();
        List<String> selected = v == null ? List.of() : Arrays.asList(v);
        m_updating = true;
        try {
            m_list.setSelectedIndices(selected.stream().mapToInt(m_items::indexOf).filter(i -> i >= 0).toArray());
        } finally {
            m_updating = false;
        }
    }

    @Override
    protected void validateSettingsBeforeSave() throws InvalidSettingsException {
        if (m_required && m_list.getSelectedIndices().length == 0) {
            throw new InvalidSettingsException("please select at least one item");
        }
    }

    @Override
    protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) {
    }

    @Override
    protected void setEnabledComponents(final boolean enabled) {
        m_list.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(final String text) {
        m_list.setToolTipText(text);
    }
}
