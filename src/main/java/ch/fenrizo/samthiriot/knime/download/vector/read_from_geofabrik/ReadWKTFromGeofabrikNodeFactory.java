/*
 * Registers the ReadWKTFromGeofabrik node with KNIME by supplying its model and settings dialog,
 * and declares that it has no views.
 */
package ch.fenrizo.samthiriot.knime.download.vector.read_from_geofabrik;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ReadWKTFromGeofabrik" Node.
 *
 * @see NodeFactory
 */
public class ReadWKTFromGeofabrikNodeFactory 
        extends NodeFactory<ReadWKTFromGeofabrikNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ReadWKTFromGeofabrikNodeModel createNodeModel() {
        // Each call builds a new model, so every node instance keeps its own state.
        return new ReadWKTFromGeofabrikNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views, createNodeView below has no valid index to serve.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ReadWKTFromGeofabrikNodeModel> createNodeView(final int viewIndex,
            final ReadWKTFromGeofabrikNodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Returning true makes KNIME call createNodeDialogPane for this node.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ReadWKTFromGeofabrikNodeDialog();
    }

}
