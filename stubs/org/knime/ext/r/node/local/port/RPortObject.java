/*
 * Stand-in for the KNIME R integration's workspace port, written for this project: an R workspace
 * file, as R's save.image writes it and load reads it.
 */
package org.knime.ext.r.node.local.port;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectZipInputStream;
import org.knime.core.node.port.PortObjectZipOutputStream;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;

public class RPortObject implements PortObject {

    public static final PortType TYPE = PortTypeRegistry.getInstance().getPortType(RPortObject.class);

    public static final class Serializer extends PortObjectSerializer<RPortObject> {

        @Override
        public void savePortObject(final RPortObject o, final PortObjectZipOutputStream out, final ExecutionMonitor exec)
            throws IOException {
            out.putNextEntry(new ZipEntry("workspace.RData"));
            Files.copy(o.m_file.toPath(), out);
            out.closeEntry();
        }

        @Override
        public RPortObject loadPortObject(final PortObjectZipInputStream in, final PortObjectSpec spec,
            final ExecutionMonitor exec) throws IOException {
            if (in.getNextEntry() == null) {
                throw new IOException("no R workspace in the port object");
            }
            File f = File.createTempFile("workspace", ".RData");
            f.deleteOnExit();
            Files.write(f.toPath(), in.readAllBytes());
            return new RPortObject(f);
        }
    }

    private final File m_file;

    public RPortObject(final File workspace) {
        m_file = workspace;
    }

    public File getFile() {
        return m_file;
    }

    @Override
    public String getSummary() {
        return "R workspace (" + m_file.length() + " bytes)";
    }

    @Override
    public RPortObjectSpec getSpec() {
        return RPortObjectSpec.INSTANCE;
    }

    @Override
    public JComponent[] getViews() {
        JLabel label = new JLabel(getSummary());
        label.setName("R workspace");
        return new JComponent[]{label};
    }
}
