/*
 * Stand-in for the KNIME node view, written for this project; no node here has a view of its own.
 */
package org.knime.core.node;

public abstract class NodeView<T extends NodeModel> {

    private final T m_model;

    protected NodeView(final T model) {
        m_model = model;
    }

    protected T getNodeModel() {
        return m_model;
    }
}
