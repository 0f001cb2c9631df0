/*
 * Stand-in for the KNIME port object input stream, written for this project: a zip stream.
 */
package org.knime.core.node.port;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class PortObjectZipInputStream extends ZipInputStream {

    public PortObjectZipInputStream(final InputStream in) {
        super(in);
    }
}
