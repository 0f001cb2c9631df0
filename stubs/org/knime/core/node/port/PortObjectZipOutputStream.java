/*
 * Stand-in for the KNIME port object output stream, written for this project: a zip stream.
 */
package org.knime.core.node.port;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public class PortObjectZipOutputStream extends ZipOutputStream {

    public PortObjectZipOutputStream(final OutputStream out) {
        super(out);
    }
}
