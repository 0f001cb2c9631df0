/*
 * Supplies the framework with the node's parts: a new model for each call, no views, and the
 * dialog where the entity type to extract is chosen. The model and the dialog share the settings
 * key entitytype_to_extract.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.toentitytable;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ConvertMultilevelToEntitytable" Node.
 *
 */
public class ConvertMultilevelToEntitytableNodeFactory 
        extends NodeFactory<ConvertMultilevelToEntitytableNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ConvertMultilevelToEntitytableNodeModel createNodeModel() {
        return new ConvertMultilevelToEntitytableNodeModel();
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
    public NodeView<ConvertMultilevelToEntitytableNodeModel> createNodeView(
            final int viewIndex,
            final ConvertMultilevelToEntitytableNodeModel nodeModel) {
        // No view is built, which matches the view count of zero declared above.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ConvertMultilevelToEntitytableNodeDialog();
    }

}
