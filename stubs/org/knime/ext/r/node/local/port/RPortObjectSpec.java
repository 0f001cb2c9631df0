/*
 * Stand-in for the KNIME R integration's workspace port spec, written for this project: a
 * workspace has no spec of its own to describe.
 */
package org.knime.ext.r.node.local.port;

import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.port.AbstractSimplePortObjectSpec;

public final class RPortObjectSpec extends AbstractSimplePortObjectSpec {

    public static final RPortObjectSpec INSTANCE = new RPortObjectSpec();

    public static final class Serializer extends AbstractSimplePortObjectSpecSerializer<RPortObjectSpec> {
    }

    @Override
    protected void save(final ModelContentWO model) {
    }

    @Override
    protected void load(final ModelContentRO model) {
    }
}
