/*
 * Wires up the links-table conversion node. Each call creates a new model, the node declares zero
 * views, and its dialog is a default settings pane with no components added, because the model
 * neither reads nor writes any settings.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.tolinktable;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;

/**
 * <code>NodeFactory</code> for the "ConvertMultilevelToLinksTables" Node.
 * Convert a multilevel population to a table of links.
 *
 */
public class ConvertMultilevelToLinksTablesNodeFactory 
        extends NodeFactory<ConvertMultilevelToLinksTablesNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ConvertMultilevelToLinksTablesNodeModel createNodeModel() {
        return new ConvertMultilevelToLinksTablesNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ConvertMultilevelToLinksTablesNodeModel> createNodeView(
            final int viewIndex,
            final ConvertMultilevelToLinksTablesNodeModel nodeModel) {
        // No view is built, since the declared view count is zero.
        return null;
    }
    
	/**
	 * the dialog is empty
	 */
    @Override
    public boolean hasDialog() {
        // Returning true still gives the node a dialog, but the pane created below holds no
        // components, so there is nothing to configure.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new DefaultNodeSettingsPane();
    }

}
