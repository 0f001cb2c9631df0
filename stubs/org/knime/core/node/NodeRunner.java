/*
 * Stand-in for the KNIME workbench running one node, written for this project:
 *
 *   NodeRunner <NodeFactory class> [-s key=value]... [-o DIR] [--dialog] [--view] [input files]
 *
 * Inputs, one per input port: *.csv (header row; a column is int when every value is an integer,
 * double when every value is a number, else string; an empty field is a missing cell), *.table (a
 * table this runner wrote), *.RData (an R workspace), anything else a port object this runner wrote. -s sets a node setting
 * by key ('/' reaches into nested configs), read as the type of the entry the model saves by
 * default. The runner starts the bundle activators of the parts, prints configure's output specs,
 * executes, prints the warning message and each output, and with -o saves each output so that it
 * can be an input of the next run. --dialog opens the node's dialog instead and prints the settings
 * chosen on OK (or says that the node has none); --view shows each output's views in a window.
 */
package org.knime.core.node;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.MissingCell;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.config.Config;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectZipInputStream;
import org.knime.core.node.port.PortObjectZipOutputStream;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public final class NodeRunner {

    /** What one run of a node gives. */
    public static final class Result {
        public final PortObjectSpec[] specs;
        public final PortObject[] outputs;
        public final String warning;

        Result(final PortObjectSpec[] specs, final PortObject[] outputs, final String warning) {
            this.specs = specs;
            this.outputs = outputs;
            this.warning = warning;
        }
    }

    /** the referencing library warns that it has no EPSG database; its built-in subset serves */
    private static final java.util.logging.Logger SIS_LOGGER = java.util.logging.Logger.getLogger("org.apache.sis");

    private NodeRunner() {
    }

    // ---- the node's life: settings, configure, execute

    /** The settings the model of the factory saves by default, with the given values set. */
    public static NodeSettings settingsFor(final NodeModel model, final Map<String, String> values)
        throws InvalidSettingsException {
        NodeSettings settings = new NodeSettings("model");
        model.saveSettingsTo(settings);
        for (Map.Entry<String, String> e : values.entrySet()) {
            set(settings, e.getKey(), e.getValue());
        }
        return settings;
    }

    private static void set(final Config settings, final String path, final String value)
        throws InvalidSettingsException {
        String[] keys = path.split("/");
        Config c = settings;
        for (int i = 0; i < keys.length - 1; i++) {
            c = c.getConfig(keys[i]);
        }
        String key = keys[keys.length - 1];
        if (!c.containsKey(key)) {
            throw new InvalidSettingsException("unknown setting \"" + path + "\"; the node has " + flatten(settings));
        }
        Object old = c.getEntry(key);
        try {
            if (old instanceof Integer) {
                c.putEntry(key, Integer.parseInt(value));
            } else if (old instanceof Double) {
                c.putEntry(key, Double.parseDouble(value));
            } else if (old instanceof Boolean) {
                if (!value.equals("true") && !value.equals("false")) {
                    throw new NumberFormatException("not a boolean: " + value);
                }
                c.putEntry(key, Boolean.parseBoolean(value));
            } else if (old instanceof String[]) {
                c.putEntry(key, value.isEmpty() ? new String[0] : value.split(","));
            } else if (old instanceof Config) {
                throw new InvalidSettingsException("setting \"" + path + "\" is a group; name one of its entries");
            } else {
                c.putEntry(key, value);
            }
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("setting \"" + path + "\": " + e.getMessage(), e);
        }
    }

    /** The settings as key=value pairs, nested keys joined with '/'. */
    public static Map<String, String> flatten(final Config settings) {
        Map<String, String> res = new LinkedHashMap<>();
        flatten(settings, "", res);
        return res;
    }

    private static void flatten(final Config c, final String prefix, final Map<String, String> res) {
        for (String k : c.keySet()) {
            Object v = c.getEntry(k);
            if (v instanceof Config) {
                flatten((Config)v, prefix + k + "/", res);
            } else {
                res.put(prefix + k, v instanceof String[] ? String.join(",", (String[])v) : v == null ? "" : v.toString());
            }
        }
    }

    /** Runs a node as the workbench does: settings, configure, then execute. */
    public static Result run(final NodeFactory<? extends NodeModel> factory, final Map<String, String> settings,
        final PortObject... inputs) throws Exception {
        NodeModel model = factory.createNodeModel();
        NodeSettings s = settingsFor(model, settings);
        model.validateSettings(s);
        model.loadValidatedSettingsFrom(s);
        if (inputs.length != model.getNrInPorts()) {
            throw new IllegalArgumentException(
                "the node takes " + model.getNrInPorts() + " inputs, " + inputs.length + " were given");
        }
        PortObjectSpec[] inSpecs = new PortObjectSpec[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            inSpecs[i] = inputs[i].getSpec();
        }
        PortObjectSpec[] specs = model.configure(inSpecs);
        PortObject[] outputs = model.execute(inputs, new ExecutionContext());
        return new Result(specs, outputs, model.getWarningMessage());
    }

    /** Creates the node's dialog and loads the given settings into it against the input specs. */
    public static NodeDialogPane openDialog(final NodeFactory<? extends NodeModel> factory,
        final Map<String, String> settings, final PortObjectSpec... specs) throws Exception {
        NodeModel model = factory.createNodeModel();
        if (!factory.hasDialog()) {
            throw new NotConfigurableException(factory.getClass().getSimpleName() + " has no dialog; set its settings"
                + " with -s: " + String.join(", ", flatten(settingsFor(model, settings)).keySet()));
        }
        NodeDialogPane dialog = factory.createNodeDialogPane();
        dialog.loadSettingsFrom(settingsFor(model, settings), specs);
        return dialog;
    }

    /** What the dialog saves on OK. */
    public static Map<String, String> dialogSettings(final NodeDialogPane dialog) throws InvalidSettingsException {
        NodeSettings s = new NodeSettings("model");
        dialog.saveSettingsTo(s);
        return flatten(s);
    }

    // ---- inputs and outputs

    public static PortObject readInput(final File f) throws IOException {
        String name = f.getName();
        if (name.endsWith(".csv")) {
            try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                return readCsv(name.substring(0, name.length() - 4), r);
            }
        }
        if (name.endsWith(".RData")) {
            return new org.knime.ext.r.node.local.port.RPortObject(f);
        }
        try (InputStream in = new FileInputStream(f)) {
            if (name.endsWith(".table")) {
                return DataContainer.readFromStream(in);
            }
            return readPortObject(in);
        }
    }

    public static BufferedDataTable readCsv(final String tableName, final BufferedReader in) throws IOException {
        String header = in.readLine();
        if (header == null) {
            throw new IOException("the CSV file " + tableName + " has no header row");
        }
        List<String> names = splitCsv(header);
        List<List<String>> lines = new ArrayList<>();
        for (String l = in.readLine(); l != null; l = in.readLine()) {
            if (!l.isEmpty()) {
                List<String> fields = splitCsv(l);
                if (fields.size() != names.size()) {
                    throw new IOException("line " + (lines.size() + 2) + " of " + tableName + " has "
                        + fields.size() + " fields, the header " + names.size());
                }
                lines.add(fields);
            }
        }
        DataType[] types = new DataType[names.size()];
        DataColumnSpec[] cols = new DataColumnSpec[names.size()];
        for (int c = 0; c < types.length; c++) {
            boolean allInt = true;
            boolean allNumber = true;
            for (List<String> l : lines) {
                String v = l.get(c);
                if (v.isEmpty()) {
                    continue;
                }
                allInt &= v.matches("[-+]?\\d{1,9}");
                allNumber &= v.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
            }
            types[c] = allInt ? IntCell.TYPE : allNumber ? DoubleCell.TYPE : StringCell.TYPE;
            cols[c] = new DataColumnSpecCreator(names.get(c), types[c]).createSpec();
        }
        BufferedDataContainer container = new ExecutionContext().createDataContainer(new DataTableSpec(tableName, cols));
        int rowIndex = 0;
        for (List<String> l : lines) {
            DataCell[] cells = new DataCell[types.length];
            for (int c = 0; c < cells.length; c++) {
                String v = l.get(c);
                cells[c] = v.isEmpty() ? new MissingCell(null)
                    : types[c] == IntCell.TYPE ? new IntCell(Integer.parseInt(v))
                    : types[c] == DoubleCell.TYPE ? new DoubleCell(Double.parseDouble(v)) : new StringCell(v);
            }
            container.addRowToTable(new DefaultRow("Row" + rowIndex++, cells));
        }
        container.close();
        return container.getTable();
    }

    private static List<String> splitCsv(final String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else if (ch == '"') {
                    quoted = false;
                } else {
                    sb.append(ch);
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                fields.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        fields.add(sb.toString());
        return fields;
    }

    private static String csvField(final String s) {
        return s.matches("(?s).*[,\"\\n\\r].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    public static void printCsv(final DataTable table, final PrintStream out) {
        List<String> header = new ArrayList<>();
        for (String n : table.getDataTableSpec().getColumnNames()) {
            header.add(csvField(n));
        }
        out.println(String.join(",", header));
        for (DataRow r : table) {
            List<String> fields = new ArrayList<>();
            for (int i = 0; i < r.getNumCells(); i++) {
                DataCell c = r.getCell(i);
                fields.add(c.isMissing() ? "" : csvField(c.toString()));
            }
            out.println(String.join(",", fields));
        }
    }

    /** Saves an output: a table as a .table file, another port object with its spec. */
    public static void saveOutput(final PortObject o, final File f) throws IOException, CanceledExecutionException {
        try (OutputStream out = new FileOutputStream(f)) {
            if (o instanceof BufferedDataTable) {
                DataContainer.writeToStream((BufferedDataTable)o, out, new ExecutionMonitor());
                return;
            }
            PortType type = PortTypeRegistry.getInstance().getPortType(o.getClass());
            PortObjectZipOutputStream zip = new PortObjectZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("type"));
            zip.write(o.getClass().getName().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("spec"));
            type.getPortObjectSpecSerializer().savePortObjectSpec(o.getSpec(), zip);
            zip.closeEntry();
            type.getPortObjectSerializer().savePortObject(o, zip, new ExecutionMonitor());
            zip.finish();
        }
    }

    private static PortObject readPortObject(final InputStream in) throws IOException {
        PortObjectZipInputStream zip = new PortObjectZipInputStream(in);
        ZipEntry e = zip.getNextEntry();
        if (e == null || !e.getName().equals("type")) {
            throw new IOException("not a port object file written by the runner");
        }
        String className = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        try {
            Class<?> c = Class.forName(className, false, NodeRunner.class.getClassLoader());
            if (!PortObject.class.isAssignableFrom(c)) {
                throw new IOException(className + " is not a port object");
            }
            PortType type = PortTypeRegistry.getInstance().getPortType(c.asSubclass(PortObject.class));
            zip.getNextEntry();
            PortObjectSpec spec = type.getPortObjectSpecSerializer().loadPortObjectSpec(zip);
            return type.getPortObjectSerializer().loadPortObject(zip, spec, new ExecutionMonitor());
        } catch (ClassNotFoundException | CanceledExecutionException ex) {
            throw new IOException("cannot load the port object " + className, ex);
        }
    }

    // ---- the bundle activators of the parts

    /** Starts, as Eclipse would, each activator that a part's META-INF/MANIFEST.MF names. */
    public static List<Runnable> startBundleActivators() throws Exception {
        List<String> activators = new ArrayList<>();
        for (URL u : Collections.list(NodeRunner.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            if (!u.getProtocol().equals("file")) {
                continue; // the libraries' own bundles
            }
            try (InputStream in = u.openStream()) {
                String a = new Manifest(in).getMainAttributes().getValue("Bundle-Activator");
                if (a != null) {
                    activators.add(a.trim());
                }
            }
        }
        List<Runnable> stops = new ArrayList<>();
        if (activators.isEmpty()) {
            return stops;
        }
        Map<String, String> config = new LinkedHashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("osgi").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        // This is the system bundle's context. Every activator below gets it, whereas in Eclipse
        // the framework creates each bundle's activator itself and hands it that bundle's own
        // context, so getBundle() on this context names the system bundle rather than the part.
        BundleContext context = framework.getBundleContext();
        for (String a : activators) {
            BundleActivator activator = (BundleActivator)Class.forName(a).getDeclaredConstructor().newInstance();
            activator.start(context);
            stops.add(() -> {
                try {
                    activator.stop(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
        stops.add(() -> {
            try {
                framework.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        return stops;
    }

    // ---- the command line

    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: NodeRunner <NodeFactory class> [-s key=value]... [-o DIR] [--dialog] [--view]"
                + " [input files]");
            System.exit(2);
        }
        Map<String, String> values = new LinkedHashMap<>();
        List<File> inputs = new ArrayList<>();
        File outDir = null;
        boolean dialog = false;
        boolean view = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-s")) {
                String kv = args[++i];
                int eq = kv.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("-s takes key=value, not " + kv);
                }
                values.put(kv.substring(0, eq), kv.substring(eq + 1));
            } else if (args[i].equals("-o")) {
                outDir = new File(args[++i]);
            } else if (args[i].equals("--dialog")) {
                dialog = true;
            } else if (args[i].equals("--view")) {
                view = true;
            } else {
                inputs.add(new File(args[i]));
            }
        }
        SIS_LOGGER.setLevel(java.util.logging.Level.SEVERE);
        List<Runnable> stops = startBundleActivators();
        int rc = 0;
        try {
            @SuppressWarnings("unchecked")
            NodeFactory<NodeModel> factory = (NodeFactory<NodeModel>)Class.forName(args[0])
                .getDeclaredConstructor().newInstance();
            PortObject[] in = new PortObject[inputs.size()];
            for (int i = 0; i < in.length; i++) {
                in[i] = readInput(inputs.get(i));
            }
            if (dialog) {
                rc = showDialog(factory, values, in);
            } else {
                runAndPrint(factory, values, in, outDir, view);
            }
        } catch (NotConfigurableException e) {
            System.err.println(e.getMessage());
            rc = 1;
        } catch (InvalidSettingsException e) {
            System.err.println("ERROR: " + e.getMessage());
            rc = 1;
        } catch (Exception e) {
            System.err.println("ERROR: " + e);
            if (e.getCause() != null) {
                System.err.println("  caused by: " + e.getCause());
            }
            rc = 1;
        } finally {
            stops.forEach(Runnable::run);
        }
        System.exit(rc);
    }

    private static void runAndPrint(final NodeFactory<NodeModel> factory, final Map<String, String> values,
        final PortObject[] in, final File outDir, final boolean view) throws Exception {
        Result r = run(factory, values, in);
        for (int i = 0; i < r.specs.length; i++) {
            System.out.println("configure, output " + i + ": "
                + (r.specs[i] == null ? "known after execution"
                    : r.specs[i] instanceof DataTableSpec ? r.specs[i] : r.specs[i].getClass().getSimpleName()));
        }
        if (r.warning != null) {
            System.out.println("WARNING: " + r.warning);
        }
        for (int i = 0; i < r.outputs.length; i++) {
            PortObject o = r.outputs[i];
            System.out.println("=== output " + i + ": " + o.getSummary());
            if (o instanceof DataTable) {
                printCsv((DataTable)o, System.out);
            }
            if (outDir != null) {
                outDir.mkdirs();
                File f = new File(outDir, "out" + i + (o instanceof BufferedDataTable ? ".table" : ".port"));
                saveOutput(o, f);
                System.out.println("saved to " + f);
            }
        }
        if (view) {
            showViews(r.outputs);
        }
    }

    private static void showViews(final PortObject[] outputs) throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = new JTabbedPane();
            for (int i = 0; i < outputs.length; i++) {
                JComponent[] views = outputs[i].getViews();
                for (int j = 0; j < views.length; j++) {
                    String name = views[j].getName();
                    tabs.addTab("output " + i + (name == null ? " view " + j : ": " + name), views[j]);
                }
            }
            JFrame frame = new JFrame("node outputs");
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(final java.awt.event.WindowEvent e) {
                    closed.countDown();
                }
            });
            frame.getContentPane().add(tabs);
            frame.setSize(900, 600);
            frame.setVisible(true);
        });
        closed.await();
    }

    private static int showDialog(final NodeFactory<NodeModel> factory, final Map<String, String> values,
        final PortObject[] in) throws Exception {
        PortObjectSpec[] specs = new PortObjectSpec[in.length];
        for (int i = 0; i < in.length; i++) {
            specs[i] = in[i].getSpec();
        }
        NodeDialogPane pane = openDialog(factory, values, specs);
        int[] rc = {1};
        CountDownLatch closed = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> {
            JDialog d = new JDialog((JFrame)null, factory.getClass().getSimpleName(), false);
            JPanel buttons = new JPanel();
            JButton ok = new JButton("OK");
            JButton cancel = new JButton("Cancel");
            ok.addActionListener(e -> {
                try {
                    StringBuilder sb = new StringBuilder();
                    dialogSettings(pane).forEach((k, v) -> sb.append("-s '").append(k).append('=')
                        .append(v.replace("'", "'\\''")).append("' "));
                    System.out.println(sb.toString().trim());
                    rc[0] = 0;
                    d.dispose();
                } catch (InvalidSettingsException ex) {
                    JOptionPane.showMessageDialog(d, ex.getMessage(), "Invalid settings", JOptionPane.ERROR_MESSAGE);
                }
            });
            cancel.addActionListener(e -> d.dispose());
            buttons.add(ok);
            buttons.add(cancel);
            d.getContentPane().add(pane.getPanel(), BorderLayout.CENTER);
            d.getContentPane().add(buttons, BorderLayout.SOUTH);
            d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            d.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(final java.awt.event.WindowEvent e) {
                    closed.countDown();
                }
            });
            d.pack();
            d.setVisible(true);
        });
        closed.await();
        return rc[0];
    }
}
