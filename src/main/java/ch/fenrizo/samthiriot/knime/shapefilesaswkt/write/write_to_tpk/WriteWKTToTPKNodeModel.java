/*
 * Renders the geometries of a table into a tile package, a zip file. execute reads each WKT
 * geometry, turns it into longitudes and latitudes and then Web Mercator, and indexes it in an
 * STRtree while growing the extent of all geometries. It then writes conf.xml, the tiling scheme
 * built from the level range, and conf.cdi, the extent, and for each level calls writeLevel, which
 * draws every tile over the extent with drawTile and packs the PNGs into bundles of 128 by 128
 * tiles with getBundle. The three settings models are the node's only state; configure checks them
 * before execution.
 */
package ch.fenrizo.samthiriot.knime.shapefilesaswkt.write.write_to_tpk;

import ch.fenrizo.samthiriot.knime.shapefilesaswkt.SpatialUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygonal;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.io.WKTReader;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * This is the model implementation of WriteWKTToTPK: it draws the geometries of a spatial table
 * onto the 256 x 256 PNG tiles of the Web Mercator tiling, for a range of levels, and writes them
 * as a tile package (a zip holding the tiling scheme and compact cache V2 bundles).
 */
public class WriteWKTToTPKNodeModel extends NodeModel {

	/**
	 * These keys are shared with the dialog; both must use the same strings.
	 */
	static final String MODEL_KEY_FILE = "file";
	static final String MODEL_KEY_LEVEL_MIN = "level_min";
	static final String MODEL_KEY_LEVEL_MAX = "level_max";

	/** the top left corner of the Web Mercator tiling */
	static final double ORIGIN = 20037508.342787;
	/**
	 * TILE_SIZE is the side of a tile in pixels, BUNDLE_SIZE the rows and columns of tiles per
	 * bundle, and DPI turns a resolution into a scale in getConfXml.
	 */
	static final int TILE_SIZE = 256;
	static final int BUNDLE_SIZE = 128;
	static final int DPI = 96;

	private final SettingsModelString m_file = new SettingsModelString(MODEL_KEY_FILE, "");
	/**
	 * Defaults and bounds match those of the dialog.
	 */
	private final SettingsModelIntegerBounded m_levelMin = new SettingsModelIntegerBounded(MODEL_KEY_LEVEL_MIN, 10, 0, 20);
	private final SettingsModelIntegerBounded m_levelMax = new SettingsModelIntegerBounded(MODEL_KEY_LEVEL_MAX, 12, 0, 20);

	protected WriteWKTToTPKNodeModel() {
		// one table in, nothing out
		super(1, 0);
	}

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		if (!SpatialUtils.hasGeometry(inSpecs[0]))
			throw new InvalidSettingsException("the input table contains no spatial data (no column named the_geom)");
		if (!SpatialUtils.hasCRS(inSpecs[0]))
			throw new InvalidSettingsException("the input table contains spatial data but no Coordinate Reference System");
		if (m_file.getStringValue() == null || m_file.getStringValue().trim().isEmpty())
			throw new InvalidSettingsException("please name the file to write");
		if (m_levelMin.getIntValue() > m_levelMax.getIntValue())
			throw new InvalidSettingsException("the first level ("+m_levelMin.getIntValue()+") is above the last one ("+m_levelMax.getIntValue()+")");
		// The node has no output port, hence the empty array.
		return new DataTableSpec[0];
	}

	/** @return the resolution of a level, in meters per pixel */
	static double resolution(int level) {
		// Example: level 0 gives 2*20037508.34/256, about 156543.03 meters per pixel; each level
		// halves it, so level 10 gives about 152.87.
		return 2*ORIGIN/(TILE_SIZE*Math.pow(2, level));
	}

	/** Projects a geometry in longitudes and latitudes into Web Mercator. */
	static Geometry toWebMercator(Geometry lonLat) {
		Geometry res = lonLat.copy();
		res.apply((CoordinateFilter)c -> {
			// The latitude is clamped because tan grows without bound towards the poles; at
			// 85.05112878 degrees y reaches about ORIGIN, which keeps the tiling square.
			double lat = Math.max(-85.05112878, Math.min(85.05112878, c.y));
			// x is the longitude in radians times the sphere radius: 180 degrees gives about
			// 20037508.34, the value of ORIGIN.
			c.x = Math.toRadians(c.x)*6378137;
			c.y = Math.log(Math.tan(Math.PI/4 + Math.toRadians(lat)/2))*6378137;
		});
		res.geometryChanged();
		return res;
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {

		BufferedDataTable table = inData[0];
		CoordinateReferenceSystem crs = SpatialUtils.decodeCRS(table.getDataTableSpec());
		int idxGeom = table.getDataTableSpec().findColumnIndex(SpatialUtils.GEOMETRY_COLUMN);

		// the geometries in Web Mercator, indexed by their envelopes
		exec.setMessage("projecting the geometries");
		WKTReader reader = new WKTReader();
		STRtree index = new STRtree();
		Envelope extent = new Envelope();
		for (DataRow row : table) {
			// Missing cells are skipped, so they are neither drawn nor part of the extent.
			if (row.getCell(idxGeom).isMissing())
				continue;
			// An invalid WKT makes the reader throw, which fails the whole execution.
			Geometry g = toWebMercator(SpatialUtils.toLongitudeLatitude(reader.read(row.getCell(idxGeom).toString()), crs));
			index.insert(g.getEnvelopeInternal(), g);
			extent.expandToInclude(g.getEnvelopeInternal());
		}
		// The extent stays null when no row holds a geometry, and then no file is written.
		if (extent.isNull())
			throw new IllegalArgumentException("the table holds no geometry to draw");

		// The path is trimmed as configure trimmed it when checking it.
		File file = new File(m_file.getStringValue().trim());
		// The two configuration entries go first, then the bundles level by level;
		// try-with-resources closes the zip even when a level fails.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			write(zip, "v101/Layers/conf.xml", getConfXml());
			write(zip, "v101/Layers/conf.cdi", getConfCdi(extent));
			for (int level = m_levelMin.getIntValue(); level <= m_levelMax.getIntValue(); level++) {
				exec.setMessage("drawing the tiles of level "+level);
				writeLevel(zip, level, index, extent, exec);
			}
		}
		return new BufferedDataTable[0];
	}

	private static void write(ZipOutputStream zip, String name, String content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/** Draws the tiles of a level that the extent touches, and writes them in their bundles. */
	private void writeLevel(ZipOutputStream zip, int level, STRtree index, Envelope extent, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		double res = resolution(level);
		double tileMeters = TILE_SIZE*res;
		// max is the last tile index of the level: 0 at level 0, 3 at level 2.
		int max = (int)Math.pow(2, level) - 1;
		// Columns count from the left edge -ORIGIN. The clamp matters at the edges: x = ORIGIN
		// would give column 2^level, one past the last. Example: at level 1 a tile spans
		// 20037508.34 m, so x = 0 falls in column 1.
		int colMin = Math.max(0, (int)Math.floor((extent.getMinX()+ORIGIN)/tileMeters));
		int colMax = Math.min(max, (int)Math.floor((extent.getMaxX()+ORIGIN)/tileMeters));
		// Rows count downwards from the top edge ORIGIN, so the first row comes from the maximum
		// y.
		int rowMin = Math.max(0, (int)Math.floor((ORIGIN-extent.getMaxY())/tileMeters));
		int rowMax = Math.min(max, (int)Math.floor((ORIGIN-extent.getMinY())/tileMeters));

		// bundle (first row, first column) -> index in the bundle -> tile
		Map<Long, Map<Integer, byte[]>> bundles = new TreeMap<>();
		for (int row = rowMin; row <= rowMax; row++) {
			for (int col = colMin; col <= colMax; col++) {
				// The key holds the first row of the bundle in its upper 32 bits and its first
				// column in the lower ones. Example: row 130, column 5 belongs to the bundle at
				// row 128, column 0, and has index (130%128)*128+5 = 261 in it.
				long bundle = ((long)(row/BUNDLE_SIZE*BUNDLE_SIZE) << 32) | (col/BUNDLE_SIZE*BUNDLE_SIZE);
				// Every tile in the range is drawn and stored, even those no geometry touches; the
				// TreeMaps keep bundles and tile indices in ascending order, the order getBundle
				// lays out the data.
				bundles.computeIfAbsent(bundle, b -> new TreeMap<>())
					.put((row%BUNDLE_SIZE)*BUNDLE_SIZE + col%BUNDLE_SIZE, drawTile(index, res, col, row));
				// Cancelling is checked after each tile, so a large level can be stopped midway.
				exec.checkCanceled();
			}
		}
		for (Map.Entry<Long, Map<Integer, byte[]>> e : bundles.entrySet()) {
			// Example: level 12, bundle at row 128, column 0 gives L12/R0080C0000.bundle, the row
			// and column in four hexadecimal digits.
			zip.putNextEntry(new ZipEntry(String.format(Locale.ROOT, "v101/Layers/_alllayers/L%02d/R%04xC%04x.bundle",
					level, (int)(e.getKey() >> 32), (int)(e.getKey() & 0xFFFFFFFFL))));
			zip.write(getBundle(e.getValue()));
			zip.closeEntry();
		}
	}

	/** @return the PNG of a tile with the geometries drawn where they lie */
	static byte[] drawTile(STRtree index, double res, int col, int row) throws IOException {
		// The tile's edges are measured from the top left corner of the tiling; y goes down as the
		// row grows.
		final double left = -ORIGIN + col*TILE_SIZE*res;
		final double top = ORIGIN - row*TILE_SIZE*res;
		Envelope tile = new Envelope(left, left+TILE_SIZE*res, top-TILE_SIZE*res, top);
		BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(1.5f));
		// Maps a Web Mercator coordinate to pixels: x from the left edge, y downwards from the top
		// edge, both divided by the resolution.
		ShapeWriter writer = new ShapeWriter((src, dest) -> dest.setLocation((src.x-left)/res, (top-src.y)/res));
		// The index returns the geometries whose envelopes intersect the tile; parts outside the
		// tile fall outside the image.
		for (Object o : index.query(tile)) {
			Geometry geom = (Geometry)o;
			Shape shape = writer.toShape(geom);
			// Polygons get a translucent fill under their outline; points, of dimension 0, are
			// filled, and the other shapes are stroked 1.5 pixels wide.
			if (geom instanceof Polygonal) {
				g.setColor(new Color(51, 136, 255, 120));
				g.fill(shape);
			}
			g.setColor(new Color(0, 60, 160, 255));
			if (geom.getDimension() == 0)
				g.fill(shape);
			else
				g.draw(shape);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image starts fully transparent, and the PNG keeps that around the drawings.
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * @return a compact cache V2 bundle: a 64-byte header, 128 x 128 index entries (the tile data's
	 * offset in the low 5 bytes, its size in the high 3 bytes), then each tile's size and bytes
	 */
	static byte[] getBundle(Map<Integer, byte[]> tiles) {
		// 16384 records make the index 131072 bytes, so tile data starts at byte 131136.
		int records = BUNDLE_SIZE*BUNDLE_SIZE;
		int dataStart = 64 + records*8;
		// Each tile takes a 4-byte length prefix plus its PNG bytes.
		int size = dataStart + tiles.values().stream().mapToInt(t -> 4+t.length).sum();
		int maxTile = tiles.values().stream().mapToInt(t -> t.length).max().orElse(0);
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// These three lines write 16, 28 and 20 bytes, 64 in all, which is where the index begins.
		b.putInt(3).putInt(records).putInt(maxTile).putInt(5);
		b.putLong(0).putLong(size).putLong(40).putInt(20 + records*8);
		b.putInt(3).putInt(16).putInt(records).putInt(5).putInt(records*8);
		int offset = dataStart;
		for (Map.Entry<Integer, byte[]> t : tiles.entrySet()) {
			// The entry of tile k sits at 64 + 8k; its offset points past the length prefix to the
			// PNG. Example: the first tile, 500 bytes at offset 131136, gets (500 << 40) | 131140.
			// Tiles not in the map keep an all-zero entry, as allocate zeroes the buffer.
			b.putLong(64 + t.getKey()*8, ((long)t.getValue().length << 40) | (offset+4));
			b.putInt(offset, t.getValue().length);
			b.put(offset+4, t.getValue());
			offset += 4 + t.getValue().length;
		}
		return b.array();
	}

	/** @return the tiling scheme */
	String getConfXml() {
		// One level of detail per level in the range, the same range execute draws.
		StringBuilder lods = new StringBuilder();
		for (int level = m_levelMin.getIntValue(); level <= m_levelMax.getIntValue(); level++) {
			// The scale is the resolution over the meters in an inch at 96 DPI: level 0 gives
			// 156543.03*96/0.0254, about 591658711. Locale.ROOT keeps dots as decimal separators.
			lods.append(String.format(Locale.ROOT,
					"<LODInfo xsi:type='typens:LODInfo'><LevelID>%d</LevelID><Scale>%s</Scale><Resolution>%s</Resolution></LODInfo>",
					level, resolution(level)*DPI/0.0254, resolution(level)));
		}
		// The tile origin is the top left corner (-ORIGIN, ORIGIN), the one writeLevel and
		// drawTile count tiles from.
		return "<?xml version='1.0' encoding='utf-8'?>\n"
			+ "<CacheInfo xsi:type='typens:CacheInfo' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
			+ " xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:typens='http://www.esri.com/schemas/ArcGIS/10.1'>"
			+ "<TileCacheInfo xsi:type='typens:TileCacheInfo'>"
			+ spatialReference()
			+ "<TileOrigin xsi:type='typens:PointN'><X>-"+ORIGIN+"</X><Y>"+ORIGIN+"</Y></TileOrigin>"
			+ "<TileCols>"+TILE_SIZE+"</TileCols><TileRows>"+TILE_SIZE+"</TileRows><DPI>"+DPI+"</DPI>"
			+ "<LODInfos xsi:type='typens:ArrayOfLODInfo'>"+lods+"</LODInfos>"
			+ "</TileCacheInfo>"
			+ "<TileImageInfo xsi:type='typens:TileImageInfo'><CacheTileFormat>PNG</CacheTileFormat>"
			+ "<CompressionQuality>0</CompressionQuality><Antialiasing>true</Antialiasing></TileImageInfo>"
			+ "<CacheStorageInfo xsi:type='typens:CacheStorageInfo'><StorageFormat>esriMapCacheStorageModeCompactV2</StorageFormat>"
			+ "<PacketSize>"+BUNDLE_SIZE+"</PacketSize></CacheStorageInfo>"
			+ "</CacheInfo>\n";
	}

	/** @return the extent of the data, in Web Mercator */
	static String getConfCdi(Envelope extent) {
		// The extent is in Web Mercator meters, as execute computed it.
		return "<?xml version='1.0' encoding='utf-8'?>\n"
			+ "<EnvelopeN xsi:type='typens:EnvelopeN' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
			+ " xmlns:typens='http://www.esri.com/schemas/ArcGIS/10.1'>"
			+ "<XMin>"+extent.getMinX()+"</XMin><YMin>"+extent.getMinY()+"</YMin>"
			+ "<XMax>"+extent.getMaxX()+"</XMax><YMax>"+extent.getMaxY()+"</YMax>"
			+ spatialReference()
			+ "</EnvelopeN>\n";
	}

	private static String spatialReference() {
		// Both XML files declare the same spatial reference through this method.
		return "<SpatialReference xsi:type='typens:ProjectedCoordinateSystem'>"
			+ "<WKID>3857</WKID><LatestWKID>3857</LatestWKID></SpatialReference>";
	}

	/**
	 * Nothing is kept between runs, so there is nothing to reset.
	 */
	@Override
	protected void reset() {
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Saving, loading and validating cover the same three models.
		m_file.saveSettingsTo(settings);
		m_levelMin.saveSettingsTo(settings);
		m_levelMax.saveSettingsTo(settings);
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_file.loadSettingsFrom(settings);
		m_levelMin.loadSettingsFrom(settings);
		m_levelMax.loadSettingsFrom(settings);
	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_file.validateSettings(settings);
		m_levelMin.validateSettings(settings);
		m_levelMax.validateSettings(settings);
	}

	/**
	 * With no output, there are no internals to save or load.
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

}
