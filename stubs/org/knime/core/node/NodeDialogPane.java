/*
 * Stand-in for the KNIME node dialog, written for this project: a Swing panel of tabs that loads
 * a node's settings against its input specs and saves them back.
 */
package org.knime.core.node;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.knime.core.node.port.PortObjectSpec;

public abstract class NodeDialogPane {

    private final JTabbedPane m_tabs = new JTabbedPane();

    public JComponent getPanel() {
        return m_tabs;
    }

    protected void addTab(final String title, final Component component) {
        m_tabs.addTab(title, component);
    }

    protected void insertTab(final String title, final Component component, final int index) {
        m_tabs.insertTab(title, null, component, null, Math.min(index, m_tabs.getTabCount()));
    }

    protected abstract void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
        throws NotConfigurableException;

    protected abstract void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException;
}
