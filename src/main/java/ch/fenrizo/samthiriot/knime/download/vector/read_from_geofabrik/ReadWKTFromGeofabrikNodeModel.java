/*
 * Downloads a region's OpenStreetMap extract as a zipped set of shapefiles into a fresh temporary
 * directory, unpacks only the files of the chosen layer, and turns that layer into one output
 * table with geometries as WKT. execute builds the URL, checks the HTTP status, copies the
 * archive, extracts the layer's files and hands its .shp file to readShapefile, which maps the
 * schema to columns and each feature to a row. The temporary directory is removed in a finally
 * block, whatever the outcome. The three settings models are saved, validated and loaded together
 * under the keys the dialog also uses.
 */
package ch.fenrizo.samthiriot.knime.download.vector.read_from_geofabrik;

import ch.fenrizo.samthiriot.knime.shapefilesaswkt.SpatialUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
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
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * This is the model implementation of ReadWKTFromGeofabrik: it downloads from the Geofabrik
 * download server the OpenStreetMap extract of a region as ESRI shapefiles, and reads one layer of
 * it as a table whose geometries are WKT.
 */
public class ReadWKTFromGeofabrikNodeModel extends NodeModel {

	private static final NodeLogger logger = NodeLogger.getLogger(ReadWKTFromGeofabrikNodeModel.class);

	/**
	 * These keys are shared with the dialog, which builds its own settings models from them;
	 * renaming one breaks saved workflows.
	 */
	static final String MODEL_KEY_URL = "url";
	static final String MODEL_KEY_REGION = "region";
	static final String MODEL_KEY_LAYER = "layer";

	static final String DEFAULT_URL = "https://download.geofabrik.de";
	static final String DEFAULT_LAYER = "gis_osm_buildings_a_free_1";

	private final SettingsModelString m_url = new SettingsModelString(MODEL_KEY_URL, DEFAULT_URL);
	private final SettingsModelString m_region = new SettingsModelString(MODEL_KEY_REGION, "");
	private final SettingsModelString m_layer = new SettingsModelString(MODEL_KEY_LAYER, DEFAULT_LAYER);

	protected ReadWKTFromGeofabrikNodeModel() {
		// no input, one table out
		super(0, 1);
	}

	/**
	 * Rejects a blank region or layer before any run, then returns a null spec because the columns
	 * depend on the schema of the downloaded layer.
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		if (m_region.getStringValue() == null || m_region.getStringValue().trim().isEmpty())
			throw new InvalidSettingsException("please name the region to download, such as europe/monaco");
		if (m_layer.getStringValue() == null || m_layer.getStringValue().trim().isEmpty())
			throw new InvalidSettingsException("please name the layer to read, such as "+DEFAULT_LAYER);
		// the columns are known once the layer is read
		return new DataTableSpec[] {null};
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {

		final String region = m_region.getStringValue().trim();
		final String layer = m_layer.getStringValue().trim();
		// Trailing slashes are stripped before joining, so a server setting ending in two slashes
		// and region europe/monaco both yield server/europe/monaco-latest-free.shp.zip with a
		// single slash.
		final URL url = new URL(m_url.getStringValue().replaceAll("/+$", "")+"/"+region+"-latest-free.shp.zip");

		Path dir = Files.createTempDirectory("geofabrik");
		try {
			exec.setMessage("downloading "+url);
			Path archive = dir.resolve("archive.zip");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// The status is checked before the body is read, so an error page is never saved as
			// the archive; a 404 gets its own message, since it usually means the region path is
			// wrong.
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND)
				throw new IOException("the server has no region "+region+" ("+url+": HTTP 404)");
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("unable to download the region "+region+" ("+url+": HTTP "+code+")");
			try (InputStream in = connection.getInputStream()) {
				Files.copy(in, archive);
			}
			// Cancellation is checked only after the whole archive has been copied, so a long
			// download cannot be interrupted by this check.
			exec.checkCanceled();

			// extract the files of the layer
			exec.setMessage("extracting the layer "+layer);
			File shp = null;
			List<String> layers = new ArrayList<>();
			try (ZipFile zip = new ZipFile(archive.toFile())) {
				for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
					// Any folder prefix is dropped, so all entries land flat in the temporary
					// directory and are matched by file name alone.
					String name = entry.getName().replaceAll(".*/", "");
					// Every .shp name is recorded, without its extension, so that a missing layer
					// can be reported together with the layers that do exist.
					if (name.endsWith(".shp"))
						layers.add(name.substring(0, name.length()-4));
					// Matching on the layer name plus a dot picks up all of the layer's sidecar
					// files (such as .dbf, .shx and .prj) that the shapefile reader needs next to
					// the .shp.
					if (name.startsWith(layer+".")) {
						Path target = dir.resolve(name);
						try (InputStream in = zip.getInputStream(entry)) {
							// Flattening can give two entries the same name; REPLACE_EXISTING lets
							// the later one overwrite the earlier instead of failing.
							Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
						}
						if (name.equals(layer+".shp"))
							shp = target.toFile();
					}
				}
			}
			if (shp == null)
				throw new IOException("the archive of the region "+region+" has no layer "+layer+"; its layers are "+layers);

			exec.setMessage("reading the layer "+layer);
			return new BufferedDataTable[] {readShapefile(shp, exec)};
		} finally {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order lists each file before its parent directory, so the directories
				// are empty by the time they are deleted.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/**
	 * @return the features of the shapefile as a table: the_geom (WKT, with the CRS of the layer),
	 * then the attributes
	 */
	protected BufferedDataTable readShapefile(File shp, ExecutionContext exec) throws IOException, CanceledExecutionException {
		// The store is disposed in the finally block, after the table has been built or the read
		// has failed.
		ShapefileDataStore store = new ShapefileDataStore(shp.toURI().toURL());
		try {
			SimpleFeatureType type = store.getSchema();
			DataColumnSpec[] columns = new DataColumnSpec[type.getAttributeCount()];
			// Attribute 0 becomes the geometry column: a plain string column when the layer has no
			// CRS, otherwise a spec that carries the CRS.
			columns[0] = type.getCoordinateReferenceSystem() == null ?
					new DataColumnSpecCreator(SpatialUtils.GEOMETRY_COLUMN, StringCell.TYPE).createSpec()
					: SpatialUtils.createGeometryColumnSpec(type.getCoordinateReferenceSystem());
			for (int i = 1; i < columns.length; i++) {
				Class<?> binding = type.getAttributeBinding(i);
				// Integer and Double attributes keep a numeric type; every other binding, dates
				// included, becomes a string column.
				columns[i] = new DataColumnSpecCreator(type.getAttributeName(i),
						binding == Integer.class ? IntCell.TYPE : binding == Double.class ? DoubleCell.TYPE : StringCell.TYPE)
						.createSpec();
			}
			BufferedDataContainer container = exec.createDataContainer(new DataTableSpec(type.getTypeName(), columns));
			try (SimpleFeatureIterator it = store.getFeatureSource().getFeatures().features()) {
				long row = 0;
				while (it.hasNext()) {
					SimpleFeature feature = it.next();
					DataCell[] cells = new DataCell[columns.length];
					for (int i = 0; i < cells.length; i++) {
						Object value = feature.getAttribute(i);
						// A null attribute becomes a missing cell; a value is converted according
						// to its own class, so it matches the column type chosen above.
						cells[i] = value == null ? new MissingCell(null)
								: value instanceof Geometry ? new StringCell(((Geometry)value).toText())
								: value instanceof Integer ? new IntCell((Integer)value)
								: value instanceof Double ? new DoubleCell((Double)value)
								: new StringCell(value.toString());
					}
					// Row keys run Row0, Row1 and so on in feature order; cancellation is checked
					// once per 1000 rows.
					container.addRowToTable(new DefaultRow("Row"+row++, cells));
					if (row % 1000 == 0)
						exec.checkCanceled();
				}
			}
			// The container must be closed before its size or table is read.
			container.close();
			logger.info("read "+container.size()+" features of "+shp.getName());
			return container.getTable();
		} finally {
			store.dispose();
		}
	}

	/**
	 * Nothing is kept between runs: the temporary files are already gone when execute returns.
	 */
	@Override
	protected void reset() {
	}

	/**
	 * Settings are saved, validated and loaded in the same order and under the same keys as the
	 * dialog.
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		m_url.saveSettingsTo(settings);
		m_region.saveSettingsTo(settings);
		m_layer.saveSettingsTo(settings);
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_url.loadSettingsFrom(settings);
		m_region.loadSettingsFrom(settings);
		m_layer.loadSettingsFrom(settings);
	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_url.validateSettings(settings);
		m_region.validateSettings(settings);
		m_layer.validateSettings(settings);
	}

	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

}
