package ch.fenrizo.samthiriot.knime.gosp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.knime.core.node.NodeLogger;

/**
 * Gathers the warnings raised while a node runs, logs each, and builds the node's warning message.
 */
public class NodeWarningWriter {

	private final NodeLogger logger;
	private final List<String> warnings = new ArrayList<>();

	public NodeWarningWriter(NodeLogger logger) {
		this.logger = logger;
	}

	public void addWarnings(Collection<String> toAdd) {
		for (String warning : toAdd) {
			logger.warn(warning);
			warnings.add(warning);
		}
	}

	/**
	 * @return all the warnings in one message, or null when there is none
	 */
	public String buildWarnings() {
		if (warnings.isEmpty())
			return null;
		return String.join("\n", warnings);
	}

}
