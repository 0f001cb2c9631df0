/*
 * Stand-in for the KNIME port object spec API, written for this project: what a node knows of a
 * port before execution, and the serializer that saves and loads it.
 */
package org.knime.core.node.port;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JComponent;

public interface PortObjectSpec {

    JComponent[] getViews();

    abstract class PortObjectSpecSerializer<T extends PortObjectSpec> {

        public abstract void savePortObjectSpec(T spec, OutputStream out) throws IOException;

        public abstract T loadPortObjectSpec(InputStream in) throws IOException;
    }
}
