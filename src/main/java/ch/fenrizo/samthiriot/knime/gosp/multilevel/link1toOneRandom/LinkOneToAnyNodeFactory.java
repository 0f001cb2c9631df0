/*
 * Creates the model and the dialog of the LinkOneToAny node; the node has no views.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toOneRandom;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "LinkOneToAny" Node.
 */
public class LinkOneToAnyNodeFactory extends NodeFactory<LinkOneToAnyNodeModel> {

	@Override
	public LinkOneToAnyNodeModel createNodeModel() {
		return new LinkOneToAnyNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		// With zero views declared, createNodeView returns null for any index.
		return 0;
	}

	@Override
	public NodeView<LinkOneToAnyNodeModel> createNodeView(final int viewIndex,
			final LinkOneToAnyNodeModel nodeModel) {
		return null;
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		// A new dialog is built on each call.
		return new LinkOneToAnyNodeDialog();
	}

}
