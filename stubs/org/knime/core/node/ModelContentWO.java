/*
 * Stand-in for the KNIME model content API (write side), written for this project.
 */
package org.knime.core.node;

import org.knime.core.node.config.ConfigWO;

public interface ModelContentWO extends ConfigWO {
}
