/*
 * Stand-in for the KNIME string filter panel, written for this project: two lists (excluded,
 * included) and buttons that move the selected names between them.
 */
package org.knime.core.node.util.filter;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StringFilterPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final DefaultListModel<String> m_include = new DefaultListModel<>();
    private final DefaultListModel<String> m_exclude = new DefaultListModel<>();
    private final JList<String> m_includeList = new JList<>(m_include);
    private final JList<String> m_excludeList = new JList<>(m_exclude);
    private final JScrollPane m_includePane = new JScrollPane(m_includeList);
    private final JScrollPane m_excludePane = new JScrollPane(m_excludeList);
    /**
     * Only moving the selected names exists in this stub; KNIME's panel also has add all and
     * remove all buttons and search fields over both lists.
     */
    private final JButton m_add = new JButton("add >>");
    private final JButton m_remove = new JButton("<< remove");
    private final List<ChangeListener> m_listeners = new ArrayList<>();

    public StringFilterPanel() {
        super(new GridLayout(1, 3));
        m_excludePane.setBorder(BorderFactory.createTitledBorder("Exclude"));
        m_includePane.setBorder(BorderFactory.createTitledBorder("Include"));
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        buttons.add(m_add);
        buttons.add(m_remove);
        m_add.addActionListener(e -> move(m_excludeList, m_exclude, m_include));
        m_remove.addActionListener(e -> move(m_includeList, m_include, m_exclude));
        add(m_excludePane);
        add(buttons);
        add(m_includePane);
    }

    private void move(final JList<String> from, final DefaultListModel<String> fromModel,
        final DefaultListModel<String> toModel) {
        for (String s : from.getSelectedValuesList()) {
            fromModel.removeElement(s);
            toModel.addElement(s);
        }
        for (ChangeListener l : m_listeners) {
            l.stateChanged(new ChangeEvent(this));
        }
    }

    public void loadConfiguration(final NameFilterConfiguration config, final String[] names) {
        NameFilterConfiguration.FilterResult r = config.applyTo(names);
        m_include.clear();
        m_exclude.clear();
        for (String s : r.getIncludes()) {
            m_include.addElement(s);
        }
        for (String s : r.getExcludes()) {
            m_exclude.addElement(s);
        }
    }

    public void saveConfiguration(final NameFilterConfiguration config) {
        config.setIncludeList(Collections.list(m_include.elements()).toArray(new String[0]));
        config.setExcludeList(Collections.list(m_exclude.elements()).toArray(new String[0]));
    }

    public void addChangeListener(final ChangeListener l) {
        m_listeners.add(l);
    }

    public void setIncludeTitle(final String title) {
        ((TitledBorder)m_includePane.getBorder()).setTitle(title);
    }

    public void setExcludeTitle(final String title) {
        ((TitledBorder)m_excludePane.getBorder()).setTitle(title);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        m_includeList.setEnabled(enabled);
        m_excludeList.setEnabled(enabled);
        m_add.setEnabled(enabled);
        m_remove.setEnabled(enabled);
    }
}
