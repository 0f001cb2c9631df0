/*
 * Stand-in for the KNIME logger, written for this project: warnings and errors go to standard
 * error; info and debug only when the system property knime.log.debug is true.
 */
package org.knime.core.node;

public final class NodeLogger {

    private final String m_name;

    private NodeLogger(final String name) {
        m_name = name;
    }

    public static NodeLogger getLogger(final Class<?> c) {
        return new NodeLogger(c.getSimpleName());
    }

    public static NodeLogger getLogger(final String name) {
        return new NodeLogger(name);
    }

    private void log(final String level, final Object o, final boolean always) {
        if (always || Boolean.getBoolean("knime.log.debug")) {
            System.err.println(level + " " + m_name + ": " + o);
        }
    }

    public void debug(final Object o) {
        log("DEBUG", o, false);
    }

    public void info(final Object o) {
        log("INFO", o, false);
    }

    public void warn(final Object o) {
        log("WARN", o, true);
    }

    public void error(final Object o) {
        log("ERROR", o, true);
    }
}
