/*
 * Stand-in for the KNIME model content tree, written for this project.
 */
package org.knime.core.node;

import org.knime.core.node.config.Config;

public class ModelContent extends Config implements ModelContentRO, ModelContentWO {

    public ModelContent(final String key) {
        super(key);
    }

    @Override
    protected Config newChild(final String key) {
        return new ModelContent(key);
    }
}
