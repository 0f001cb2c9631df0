/*
 * Stand-in for the KNIME data API (a stream wrapper whose close does not close the wrapped
 * stream), written for this project.
 */
package org.knime.core.data.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NonClosableInputStream extends FilterInputStream {

    public NonClosableInputStream(final InputStream s) {
        super(s);
    }

    @Override
    public void close() throws IOException {
        // the wrapped stream stays open
    }
}
