/*
 * Builds the spatial proximity composer node that works on separate tables: each call gives a new
 * model and a text-field dialog for link names, entity names and distance, and no view is
 * declared.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the spatial proximity composer node working on tables.
 *
 */
public class ComposeBySpatialProximityFromTablesNodeFactory extends NodeFactory<ComposeBySpatialProximityFromTablesNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ComposeBySpatialProximityFromTablesNodeModel createNodeModel() {
        return new ComposeBySpatialProximityFromTablesNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // No views are declared, which matches createNodeView below returning null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ComposeBySpatialProximityFromTablesNodeModel> createNodeView(final int viewIndex,
            final ComposeBySpatialProximityFromTablesNodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // The dialog holds the link type names, the entity names and the maximum distance that the
        // model reads.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ComposeBySpatialProximityFromTablesNodeDialog();
    }

}
