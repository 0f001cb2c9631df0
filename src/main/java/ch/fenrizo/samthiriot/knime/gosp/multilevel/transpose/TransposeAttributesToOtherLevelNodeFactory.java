/*
 * Connects the transpose node to KNIME: it creates the node model, declares that the node has no
 * views, and supplies the settings dialog defined alongside it.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.transpose;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class TransposeAttributesToOtherLevelNodeFactory extends NodeFactory<TransposeAttributesToOtherLevelNodeModel> {

    @Override
    public TransposeAttributesToOtherLevelNodeModel createNodeModel() {
         return new TransposeAttributesToOtherLevelNodeModel();
    }

    @Override
    public int getNrNodeViews() {
        // With zero views declared, no view index is valid, so createNodeView returns null.
        return 0;
    }

    @Override
    public NodeView<TransposeAttributesToOtherLevelNodeModel> createNodeView(final int viewIndex,
            final TransposeAttributesToOtherLevelNodeModel nodeModel) {
        return null;
    }

    @Override
    public boolean hasDialog() {
        // Declaring a dialog makes createNodeDialogPane the source of the settings pane.
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new TransposeAttributesToOtherLevelNodeDialog();
    }
}
