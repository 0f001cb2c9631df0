/*
 * Stand-in for the KNIME R snippet configuration, written for this project: the ports of an R
 * snippet node and its default script.
 */
package org.knime.r;

import java.util.Collection;
import java.util.Collections;

import org.knime.core.node.port.PortType;
import org.knime.ext.r.node.local.port.RPortObject;

public abstract class RSnippetNodeConfig {

    public Collection<PortType> getInPortTypes() {
        return Collections.singleton(RPortObject.TYPE);
    }

    public Collection<PortType> getOutPortTypes() {
        return Collections.singleton(RPortObject.TYPE);
    }

    protected String getDefaultScript() {
        return "";
    }
}
