package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.joinLinkedEntities;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "JoinLinkedEntities" Node.
 * 
 *
 * This node joins the entities of two types of a multilevel population
 * along the links between them into a single table.
 */
public class JoinLinkedEntitiesNodeFactory 
        extends NodeFactory<JoinLinkedEntitiesNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public JoinLinkedEntitiesNodeModel createNodeModel() {
        return new JoinLinkedEntitiesNodeModel();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // No views are offered, so createNodeView returns null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<JoinLinkedEntitiesNodeModel> createNodeView(final int viewIndex, final JoinLinkedEntitiesNodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Returning true makes the framework use createNodeDialogPane.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new JoinLinkedEntitiesNodeDialog();
    }

}
