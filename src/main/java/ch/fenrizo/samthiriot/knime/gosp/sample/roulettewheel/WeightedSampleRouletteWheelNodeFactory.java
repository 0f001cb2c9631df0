/*
 * Registers the roulette wheel sampling node with KNIME, creating a new model and a new settings
 * dialog on request. The node has no views.
 */
package ch.fenrizo.samthiriot.knime.gosp.sample.roulettewheel;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "WeightedSampleRouletteWheel" Node.
 */
public class WeightedSampleRouletteWheelNodeFactory 
        extends NodeFactory<WeightedSampleRouletteWheelNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public WeightedSampleRouletteWheelNodeModel createNodeModel() {
        return new WeightedSampleRouletteWheelNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Zero views are declared, which matches createNodeView returning null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<WeightedSampleRouletteWheelNodeModel> createNodeView(final int viewIndex,
            final WeightedSampleRouletteWheelNodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Must stay true for createNodeDialogPane to be used.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // Returns a new dialog instance on each call.
        return new WeightedSampleRouletteWheelNodeDialog();
    }

}
