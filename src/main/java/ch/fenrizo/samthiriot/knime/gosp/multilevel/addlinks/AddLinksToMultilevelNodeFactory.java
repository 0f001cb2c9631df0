/*
 * Plugs the link-adding node into KNIME by creating its model and its settings dialog. It declares
 * no views.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.addlinks;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the node adding links to a multilevel population.
 */
public class AddLinksToMultilevelNodeFactory extends NodeFactory<AddLinksToMultilevelNodeModel> {

	
	@Override
	public AddLinksToMultilevelNodeModel createNodeModel() {
		return new AddLinksToMultilevelNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView<AddLinksToMultilevelNodeModel> createNodeView(final int viewIndex,
			final AddLinksToMultilevelNodeModel nodeModel) {
		// With zero views declared, no valid view index exists, so this null is never used as a
		// view.
		return null;
	}

	@Override
	public boolean hasDialog() {
		// Must stay true for createNodeDialogPane to be called.
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new AddLinksToMultilevelNodeDialog();
	}

}
