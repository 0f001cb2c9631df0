/*
 * Stand-in for the KNIME data API (a stream wrapper whose close does not close the wrapped
 * stream), written for this project.
 */
package org.knime.core.data.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NonClosableOutputStream extends FilterOutputStream {

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        out.write(b, off, len);
    }

    public NonClosableOutputStream(final OutputStream s) {
        super(s);
    }

    @Override
    public void close() throws IOException {
        // the wrapped stream stays open
    }
}
