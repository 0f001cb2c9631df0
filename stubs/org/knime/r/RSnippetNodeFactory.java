/*
 * Stand-in for the KNIME R snippet node factory, written for this project. The script editor
 * dialog is not rebuilt: the script is the setting "script".
 */
package org.knime.r;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class RSnippetNodeFactory extends NodeFactory<RSnippetNodeModel> {

    private final RSnippetNodeConfig m_config;

    public RSnippetNodeFactory(final RSnippetNodeConfig config) {
        m_config = config;
    }

    @Override
    public RSnippetNodeModel createNodeModel() {
        return new RSnippetNodeModel(m_config);
    }

    @Override
    public int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<RSnippetNodeModel> createNodeView(final int viewIndex, final RSnippetNodeModel nodeModel) {
        return null;
    }

    @Override
    public boolean hasDialog() {
        return false;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return null;
    }
}
