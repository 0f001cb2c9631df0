/*
 * Stand-in for the KNIME exception of the same name, written for this project.
 */
package org.knime.core.node;

public class CanceledExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public CanceledExecutionException(final String message) {
        super(message);
    }

    public CanceledExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
