/*
 * Tests the node that draws WKT geometries as tiles into a tile package, a zip read back here
 * entry by entry. alphaAt repeats the tiling on its own. It projects a longitude and latitude to
 * Web Mercator, finds the tile and the bundle that holds it, and decodes the tile image. It then
 * returns that pixel's alpha, so a drawn spot gives alpha above 0. DISTRICT is a rectangle with a
 * smaller square hole inside it.
 */
package ch.fenrizo.samthiriot.knime.shapefilesaswkt.write.write_to_tpk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.fenrizo.samthiriot.knime.shapefilesaswkt.SpatialUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.sis.referencing.CRS;
import org.junit.Test;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeRunner;

public class WriteWKTToTPKNodeTest {

	static final String DISTRICT = "POLYGON ((7.41 43.725, 7.41 43.735, 7.42 43.735, 7.42 43.725, 7.41 43.725), "
			+ "(7.414 43.729, 7.416 43.729, 7.416 43.731, 7.414 43.731, 7.414 43.729))";

	static BufferedDataTable table(boolean withCrs, String... wkt) throws Exception {
		// With a CRS, the column spec comes from SpatialUtils for EPSG:4326; without one, it is a
		// plain string column named the_geom.
		BufferedDataContainer c = new ExecutionContext().createDataContainer(new DataTableSpec(withCrs
				? SpatialUtils.createGeometryColumnSpec(CRS.forCode("EPSG:4326"))
				: new DataColumnSpecCreator("the_geom", StringCell.TYPE).createSpec()));
		for (int i = 0; i < wkt.length; i++)
			c.addRowToTable(new DefaultRow("Row" + i, new StringCell(wkt[i])));
		c.close();
		return c.getTable();
	}

	static Map<String, String> settings(String file, int min, int max) {
		Map<String, String> s = new HashMap<>();
		s.put("file", file);
		s.put("level_min", "" + min);
		s.put("level_max", "" + max);
		return s;
	}

	/** the alpha of the pixel at this longitude and latitude, read back from the package's bundle */
	static int alphaAt(ZipFile tpk, int level, double lon, double lat) throws Exception {
		double res = WriteWKTToTPKNodeModel.resolution(level);
		// Spherical Web Mercator with a 6378137 m radius, where x grows east from the prime
		// meridian and y grows north from the equator.
		double x = Math.toRadians(lon) * 6378137, y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * 6378137;
		// Tile columns count rightwards from the left edge at -ORIGIN and tile rows count
		// downwards from the top edge at ORIGIN. Each tile spans 256 pixels of res metres each.
		int col = (int)((x + WriteWKTToTPKNodeModel.ORIGIN) / (256 * res)), row = (int)((WriteWKTToTPKNodeModel.ORIGIN - y) / (256 * res));
		// A bundle holds 128 by 128 tiles and is named after its first row and column in four hex
		// digits. For example, row 300 falls in the bundle starting at row 256, named R0100.
		String name = String.format("v101/Layers/_alllayers/L%02d/R%04xC%04x.bundle", level, row / 128 * 128, col / 128 * 128);
		ByteBuffer bundle = ByteBuffer.wrap(tpk.getInputStream(tpk.getEntry(name)).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
		// After a 64-byte header comes one 8-byte index entry per tile, taken row by row within
		// the bundle.
		long entry = bundle.getLong(64 + ((row % 128) * 128 + col % 128) * 8);
		// The low 40 bits give where the tile's bytes start, and the high 24 bits give their
		// length.
		int offset = (int)(entry & 0xFFFFFFFFFFL), size = (int)(entry >>> 40);
		// The four bytes just before a tile repeat its length.
		assertEquals(size, bundle.getInt(offset - 4));
		BufferedImage tile = ImageIO.read(new ByteArrayInputStream(bundle.array(), offset, size));
		// The pixel inside the tile is its global pixel index modulo the 256-pixel tile width.
		int px = (int)((x + WriteWKTToTPKNodeModel.ORIGIN) / res) % 256, py = (int)((WriteWKTToTPKNodeModel.ORIGIN - y) / res) % 256;
		// ARGB keeps alpha in the top 8 bits.
		return tile.getRGB(px, py) >>> 24;
	}

	@Test
	public void writesTilesWhereTheGeometriesLie() throws Exception {
		File f = File.createTempFile("layer", ".tpk");
		f.deleteOnExit();
		NodeRunner.run(new WriteWKTToTPKNodeFactory(), settings(f.getPath(), 14, 16),
				table(true, DISTRICT, "POINT (7.43 43.74)"));
		try (ZipFile tpk = new ZipFile(f)) {
			assertTrue(new String(tpk.getInputStream(tpk.getEntry("v101/Layers/conf.xml")).readAllBytes()).contains("<WKID>3857</WKID>"));
			// Just inside a corner of the district's outer ring, checked at the deepest level; the
			// point is then checked at the shallowest level, 14.
			assertTrue(alphaAt(tpk, 16, 7.411, 43.726) > 0);
			assertEquals(0, alphaAt(tpk, 16, 7.415, 43.730)); // in the hole
			assertEquals(0, alphaAt(tpk, 16, 7.425, 43.728)); // far from every geometry
			assertTrue(alphaAt(tpk, 14, 7.43, 43.74) > 0);
		}
	}

	@Test
	public void configureRefusesTablesWithoutCrsEmptyFilesAndReversedLevels() throws Exception {
		// Each case holds a table, the settings and a fragment the error message must contain. The
		// cases are a string column with no CRS, an empty file name, and a first level of 13 above
		// a last level of 12.
		Object[][] cases = {{table(false, DISTRICT), settings("x.tpk", 10, 12), "no Coordinate Reference System"},
				{table(true, DISTRICT), settings("", 10, 12), "name the file"},
				{table(true, DISTRICT), settings("x.tpk", 13, 12), "above the last one"}};
		for (Object[] c : cases) {
			try {
				NodeRunner.run(new WriteWKTToTPKNodeFactory(), (Map<String, String>)c[1], (BufferedDataTable)c[0]);
				fail("accepted " + c[1]);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains((String)c[2]));
			}
		}
	}
}
