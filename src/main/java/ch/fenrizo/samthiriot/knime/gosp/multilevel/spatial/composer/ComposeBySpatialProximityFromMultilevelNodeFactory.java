/*
 * Builds the spatial proximity composer node for a multilevel population: each call gives a new
 * model, the dialog is the one that lists the population's entity types, and no view is offered.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the spatial proximity composer node working on a multilevel population.
 *
 */
public class ComposeBySpatialProximityFromMultilevelNodeFactory extends NodeFactory<ComposeBySpatialProximityFromMultilevelNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ComposeBySpatialProximityFromMultilevelNodeModel createNodeModel() {
        return new ComposeBySpatialProximityFromMultilevelNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Zero views are declared, which matches createNodeView below returning null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ComposeBySpatialProximityFromMultilevelNodeModel> createNodeView(final int viewIndex,
            final ComposeBySpatialProximityFromMultilevelNodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // The dialog holds the link type names, the parent and child types and the maximum
        // distance that the model reads.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ComposeBySpatialProximityFromMultilevelNodeDialog();
    }

}
