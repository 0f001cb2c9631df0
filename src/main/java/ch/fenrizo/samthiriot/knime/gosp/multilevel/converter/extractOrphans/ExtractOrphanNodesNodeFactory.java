/*
 * Registers the orphan-extraction node with KNIME by creating its model, which reads one
 * multilevel population and outputs one table, and its settings dialog; it offers no views.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.extractOrphans;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ExtractOrphanNodes" Node.
 *
 */
public class ExtractOrphanNodesNodeFactory 
        extends NodeFactory<ExtractOrphanNodesNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ExtractOrphanNodesNodeModel createNodeModel() {
        // Each call builds a new model with its own entity-type and link-type settings.
        return new ExtractOrphanNodesNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // No views are declared, which matches createNodeView returning null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ExtractOrphanNodesNodeModel> createNodeView(final int viewIndex,
            final ExtractOrphanNodesNodeModel nodeModel) {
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
        // The dialog fills its lists from the input spec, so it cannot be configured until that
        // spec exists.
        return new ExtractOrphanNodesNodeDialog();
    }

}
