/*
 * Stand-in for the KNIME execution monitor (progress, message and cancellation of a running
 * node), written for this project. A sub-monitor reports a share of its parent's progress.
 */
package org.knime.core.node;

public class ExecutionMonitor {

    private final ExecutionMonitor m_parent;
    private final double m_share;
    private final double m_offset;
    private double m_progress;
    private String m_message;
    private volatile boolean m_canceled;

    public ExecutionMonitor() {
        this(null, 1, 0);
    }

    protected ExecutionMonitor(final ExecutionMonitor parent, final double share, final double offset) {
        m_parent = parent;
        m_share = share;
        m_offset = offset;
    }

    protected ExecutionMonitor getParent() {
        return m_parent;
    }

    public void setProgress(final double progress) {
        m_progress = Math.max(0, Math.min(1, progress));
        if (m_parent != null) {
            m_parent.setProgress(m_offset + m_share * m_progress);
        }
    }

    public void setProgress(final double progress, final String message) {
        setMessage(message);
        setProgress(progress);
    }

    public void setProgress(final String message) {
        setMessage(message);
    }

    public void setMessage(final String message) {
        m_message = message;
    }

    public double getProgress() {
        return m_progress;
    }

    public String getMessage() {
        return m_message;
    }

    /** Asks the node to stop at its next check. */
    public void cancel() {
        if (m_parent != null) {
            m_parent.cancel();
        }
        m_canceled = true;
    }

    public void checkCanceled() throws CanceledExecutionException {
        if (isCanceled()) {
            throw new CanceledExecutionException("canceled");
        }
    }

    private boolean isCanceled() {
        return m_canceled || (m_parent != null && m_parent.isCanceled());
    }

    public ExecutionMonitor createSubProgress(final double share) {
        return new ExecutionMonitor(this, share, m_progress);
    }

    /**
     * Here this is the same as createSubProgress. In KNIME the silent variant keeps the
     * sub-monitor's messages out of the parent's message, but this stub never passes any message
     * to the parent.
     */
    public ExecutionMonitor createSilentSubProgress(final double share) {
        return createSubProgress(share);
    }
}
