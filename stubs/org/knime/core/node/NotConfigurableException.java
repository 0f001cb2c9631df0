/*
 * Stand-in for the KNIME exception of the same name, written for this project.
 */
package org.knime.core.node;

public class NotConfigurableException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotConfigurableException(final String message) {
        super(message);
    }

    public NotConfigurableException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
