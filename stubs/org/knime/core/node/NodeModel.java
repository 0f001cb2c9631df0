/*
 * Stand-in for the KNIME node model base class, written for this project: the ports of a node,
 * its configure and execute steps (table-only nodes through the DataTableSpec and
 * BufferedDataTable forms), its settings hooks and its warning message.
 */
package org.knime.core.node;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

public abstract class NodeModel {

    private final PortType[] m_inTypes;
    private final PortType[] m_outTypes;
    private final NodeLogger m_logger = NodeLogger.getLogger(getClass());
    private String m_warning;

    protected NodeModel(final int nrInDataPorts, final int nrOutDataPorts) {
        this(tablePorts(nrInDataPorts), tablePorts(nrOutDataPorts));
    }

    protected NodeModel(final PortType[] inPortTypes, final PortType[] outPortTypes) {
        m_inTypes = inPortTypes.clone();
        m_outTypes = outPortTypes.clone();
    }

    private static PortType[] tablePorts(final int n) {
        PortType[] p = new PortType[n];
        Arrays.fill(p, BufferedDataTable.TYPE);
        return p;
    }

    public int getNrInPorts() {
        return m_inTypes.length;
    }

    public int getNrOutPorts() {
        return m_outTypes.length;
    }

    public PortType getInPortType(final int i) {
        return m_inTypes[i];
    }

    public PortType getOutPortType(final int i) {
        return m_outTypes[i];
    }

    protected final NodeLogger getLogger() {
        return m_logger;
    }

    /**
     * This stub only stores the warning for getWarningMessage. KNIME's NodeModel also passes a new
     * warning on to its listeners, which is how the workbench comes to show it.
     */
    protected final void setWarningMessage(final String warning) {
        m_warning = warning;
    }

    public String getWarningMessage() {
        return m_warning;
    }

    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        DataTableSpec[] specs = new DataTableSpec[inSpecs.length];
        for (int i = 0; i < specs.length; i++) {
            specs[i] = (DataTableSpec)inSpecs[i];
        }
        return configure(specs);
    }

    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        throw new IllegalStateException("configure is not implemented by " + getClass().getName());
    }

    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
        BufferedDataTable[] tables = new BufferedDataTable[inObjects.length];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = (BufferedDataTable)inObjects[i];
        }
        return execute(tables, exec);
    }

    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
        throws Exception {
        throw new IllegalStateException("execute is not implemented by " + getClass().getName());
    }

    protected abstract void reset();

    protected abstract void saveSettingsTo(NodeSettingsWO settings);

    protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    protected abstract void saveInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;
}
