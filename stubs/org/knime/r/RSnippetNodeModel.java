/*
 * Stand-in for the KNIME R snippet node model, written for this project: it runs the node's script
 * (the setting "script", by default the config's default script) with Rscript. Each R workspace
 * input is loaded first; other inputs are given to R by getImportScript. After the script, an R
 * workspace output saves the session, and other outputs are read back through getExportScript and
 * readExport. Tables travel as CSV files with the R class of each column.
 */
package org.knime.r;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.MissingCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.ext.r.node.local.port.RPortObject;

public class RSnippetNodeModel extends NodeModel {

    private final SettingsModelString m_script;

    public RSnippetNodeModel(final RSnippetNodeConfig config) {
        super(config.getInPortTypes().toArray(new PortType[0]), config.getOutPortTypes().toArray(new PortType[0]));
        m_script = new SettingsModelString("script", config.getDefaultScript());
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // the outputs are known once the script has run
        return new PortObjectSpec[getNrOutPorts()];
    }

    @Override
    protected PortObject[] execute(final PortObject[] inData, final ExecutionContext exec) throws Exception {
        Path dir = Files.createTempDirectory("rsnippet");
        try {
            StringBuilder script = new StringBuilder();
            for (int i = 0; i < inData.length; i++) {
                File portDir = dir.resolve("in" + i).toFile();
                portDir.mkdirs();
                script.append(getImportScript(inData[i], portDir, exec)).append('\n');
            }
            script.append(m_script.getStringValue()).append('\n');
            for (int i = 0; i < getNrOutPorts(); i++) {
                File portDir = dir.resolve("out" + i).toFile();
                portDir.mkdirs();
                script.append(getExportScript(getOutPortType(i), portDir)).append('\n');
            }
            runR(script.toString(), dir, exec);
            PortObject[] out = new PortObject[getNrOutPorts()];
            for (int i = 0; i < out.length; i++) {
                out[i] = readExport(getOutPortType(i), dir.resolve("out" + i).toFile(), exec);
            }
            return out;
        } finally {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Runs the script with Rscript; fails with what R said when it fails. */
    private static void runR(final String script, final Path dir, final ExecutionMonitor exec)
        throws IOException, InterruptedException, CanceledExecutionException {
        Path file = dir.resolve("script.R");
        Files.write(file, script.getBytes(StandardCharsets.UTF_8));
        exec.setMessage("running R");
        Process p = new ProcessBuilder("Rscript", "--vanilla", file.toString()).directory(dir.toFile())
            .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("the R script failed: " + output.trim());
        }
        exec.checkCanceled();
    }

    /** R code quoting a string. */
    protected static String quote(final String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** @return the R code that gives an input to R; an R workspace is loaded */
    protected String getImportScript(final PortObject in, final File dir, final ExecutionContext exec)
        throws Exception {
        if (in instanceof RPortObject) {
            return "load(" + quote(((RPortObject)in).getFile().getAbsolutePath()) + ")";
        }
        throw new IllegalArgumentException("this R snippet cannot take a " + in.getClass().getSimpleName());
    }

    /** @return the R code that writes an output; for an R workspace, the session */
    protected String getExportScript(final PortType type, final File dir) {
        if (type.equals(RPortObject.TYPE)) {
            return "save.image(" + quote(new File(dir, "workspace.RData").getAbsolutePath()) + ")";
        }
        throw new IllegalArgumentException("this R snippet cannot give a " + type.getName());
    }

    /** @return the output written by the code of getExportScript */
    protected PortObject readExport(final PortType type, final File dir, final ExecutionContext exec)
        throws Exception {
        File f = File.createTempFile("workspace", ".RData");
        f.deleteOnExit();
        Files.copy(new File(dir, "workspace.RData").toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return new RPortObject(f);
    }

    // ---- tables to and from R data frames

    private static String rClass(final DataType t) {
        return t.equals(IntCell.TYPE) ? "integer" : t.equals(DoubleCell.TYPE) ? "numeric" : "character";
    }

    /** @return an R expression giving the table as a data frame (the table goes to a CSV file in dir) */
    protected static String getRCodeForTable(final DataTable table, final File dir, final String name) throws IOException {
        File f = new File(dir, name + ".csv");
        DataTableSpec spec = table.getDataTableSpec();
        List<String> lines = new ArrayList<>();
        List<String> header = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        for (DataColumnSpec c : spec) {
            header.add(quote(c.getName()));
            classes.add(quote(rClass(c.getType())));
        }
        lines.add(String.join(",", header));
        for (DataRow r : table) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < r.getNumCells(); i++) {
                DataCell c = r.getCell(i);
                cells.add(c.isMissing() ? "NA" : c instanceof StringCell ? "\"" + c.toString().replace("\"", "\"\"") + "\"" : c.toString());
            }
            lines.add(String.join(",", cells));
        }
        Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
        return "read.csv(" + quote(f.getAbsolutePath()) + ", colClasses=c(" + String.join(",", classes)
            + "), check.names=FALSE, stringsAsFactors=FALSE, na.strings=\"NA\", encoding=\"UTF-8\")";
    }

    /**
     * @return R code writing the data frame of the expression to a CSV file, with its column
     * classes; the R expression path gives the path of the files, less their extension
     */
    protected static String getRCodeWritingTable(final String expression, final String path) {
        return "local({ df <- as.data.frame(" + expression + ", stringsAsFactors=FALSE); f <- " + path + "; "
            + "writeLines(vapply(df, function(c) class(c)[1], \"\"), paste0(f, \".classes\")); "
            + "write.csv(df, paste0(f, \".csv\"), row.names=FALSE, na=\"\", fileEncoding=\"UTF-8\") })";
    }

    /** @return the table written by the code of getRCodeWritingTable: int, double or string columns after the R classes */
    protected static BufferedDataTable readTable(final File dir, final String name, final String tableName,
        final ExecutionContext exec) throws IOException {
        List<String> classes = Files.readAllLines(new File(dir, name + ".classes").toPath(), StandardCharsets.UTF_8);
        try (BufferedReader in = Files.newBufferedReader(new File(dir, name + ".csv").toPath(), StandardCharsets.UTF_8)) {
            List<String> header = splitCsv(in.readLine());
            DataColumnSpec[] cols = new DataColumnSpec[header.size()];
            for (int i = 0; i < cols.length; i++) {
                String c = classes.get(i);
                cols[i] = new DataColumnSpecCreator(header.get(i), c.equals("integer") ? IntCell.TYPE
                    : c.equals("numeric") ? DoubleCell.TYPE : StringCell.TYPE).createSpec();
            }
            BufferedDataContainer container = exec.createDataContainer(new DataTableSpec(tableName, cols));
            int row = 0;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                List<String> fields = splitCsv(line);
                DataCell[] cells = new DataCell[cols.length];
                for (int i = 0; i < cells.length; i++) {
                    String v = fields.get(i);
                    cells[i] = v == null ? new MissingCell(null) : cols[i].getType().equals(IntCell.TYPE)
                        ? new IntCell(Integer.parseInt(v)) : cols[i].getType().equals(DoubleCell.TYPE)
                        ? new DoubleCell(Double.parseDouble(v)) : new StringCell(v);
                }
                container.addRowToTable(new DefaultRow("Row" + row++, cells));
            }
            container.close();
            return container.getTable();
        }
    }

    /** Splits a line of R's write.csv; an empty unquoted field (NA) is null. */
    private static List<String> splitCsv(final String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted && ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                sb.append('"');
                i++;
            } else if (ch == '"') {
                quoted = !quoted;
                wasQuoted = true;
            } else if (ch == ',' && !quoted) {
                fields.add(sb.length() == 0 && !wasQuoted ? null : sb.toString());
                sb.setLength(0);
                wasQuoted = false;
            } else {
                sb.append(ch);
            }
        }
        fields.add(sb.length() == 0 && !wasQuoted ? null : sb.toString());
        return fields;
    }

    @Override
    protected void reset() {
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        m_script.saveSettingsTo(settings);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_script.validateSettings(settings);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_script.loadSettingsFrom(settings);
    }

    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) {
    }

    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) {
    }
}
