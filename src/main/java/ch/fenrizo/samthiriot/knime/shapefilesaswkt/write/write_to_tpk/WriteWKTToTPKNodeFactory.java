/*
 * Registers the WriteWKTToTPK node with KNIME by giving it a new model per instance, no views and
 * a settings dialog.
 */
package ch.fenrizo.samthiriot.knime.shapefilesaswkt.write.write_to_tpk;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "WriteWKTToTPK" Node.
 */
public class WriteWKTToTPKNodeFactory 
        extends NodeFactory<WriteWKTToTPKNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public WriteWKTToTPKNodeModel createNodeModel() {
        // Each call builds a separate model, so node instances share no model state.
        return new WriteWKTToTPKNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With no views declared, no viewIndex is valid for createNodeView.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<WriteWKTToTPKNodeModel> createNodeView(final int viewIndex,
            final WriteWKTToTPKNodeModel nodeModel) {
        // Null is returned for every index, which matches the zero view count.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Returning true here must stay in step with createNodeDialogPane returning a dialog.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new WriteWKTToTPKNodeDialog();
    }

}
