/*
 * Stand-in for the KNIME model content API (read side), written for this project.
 */
package org.knime.core.node;

import org.knime.core.node.config.ConfigRO;

public interface ModelContentRO extends ConfigRO {
}
