/*
 * Supplies the KNIME framework with the parts of the linking node: a fresh model for each node
 * instance, no views, and a configuration dialog.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toSampleSameThenRandom;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "LinkOneToSampleSameThenRandom" Node.
 * 
 */
public class LinkOneToSampleSameThenRandomNodeFactory 
        extends NodeFactory<LinkOneToSampleSameThenRandomNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public LinkOneToSampleSameThenRandomNodeModel createNodeModel() {
        return new LinkOneToSampleSameThenRandomNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views declared, the framework has no valid index to pass to createNodeView, so
        // returning null there is never reached in normal use.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<LinkOneToSampleSameThenRandomNodeModel> createNodeView(final int viewIndex,
            final LinkOneToSampleSameThenRandomNodeModel nodeModel) {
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
        return new LinkOneToSampleSameThenRandomNodeDialog();
    }

}
