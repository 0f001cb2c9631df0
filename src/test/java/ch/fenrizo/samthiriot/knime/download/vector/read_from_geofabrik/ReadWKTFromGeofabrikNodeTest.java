/*
 * Tests the Geofabrik reader node against an HTTP server on this machine that serves one zipped
 * shapefile archive at the path of region europe/monaco. Every other path gets a 404. startServer
 * must run before read, which points the node's url setting at the server's port, runs the node
 * factory through NodeRunner and returns its first output table. The tests check the columns, CRS,
 * types and first-row values of a point layer, and the area of a polygon with a hole. They also
 * check the error messages for a missing region, a missing layer and an empty region.
 */
package ch.fenrizo.samthiriot.knime.download.vector.read_from_geofabrik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.fenrizo.samthiriot.knime.shapefilesaswkt.SpatialUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeRunner;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTReader;
import org.opengis.referencing.crs.GeographicCRS;

public class ReadWKTFromGeofabrikNodeTest {

	/** serves the test archive as the region europe/monaco, on this machine */
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The path is relative, so the tests must run from the project root.
		byte[] archive = Files.readAllBytes(Paths.get("src/test/data/monaco-latest-free.shp.zip"));
		// Port 0 lets the system pick a free port, which read fetches back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only this exact path is served, so a request for europe/nowhere gets a 404.
			boolean found = exchange.getRequestURI().getPath().equals("/europe/monaco-latest-free.shp.zip");
			// A length of -1 sends no body with the 404; a 200 announces the exact archive length.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? archive.length : -1);
			if (found)
				exchange.getResponseBody().write(archive);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	static BufferedDataTable read(String region, String layer) throws Exception {
		Map<String, String> settings = new HashMap<>();
		// The url ends with a slash because the region is appended after it.
		settings.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		settings.put("region", region);
		settings.put("layer", layer);
		return (BufferedDataTable)NodeRunner.run(new ReadWKTFromGeofabrikNodeFactory(), settings).outputs[0];
	}

	@Test
	public void readsALayerAsWktWithItsCrsAndAttributes() throws Exception {
		BufferedDataTable t = read("europe/monaco", "gis_osm_places_free_1");
		assertEquals(5, t.size());
		assertArrayEquals(new String[] {"the_geom", "osm_id", "code", "fclass", "name", "population"},
				t.getDataTableSpec().getColumnNames());
		assertTrue(SpatialUtils.decodeCRS(t.getDataTableSpec()) instanceof GeographicCRS);
		assertEquals("Number (integer)", t.getDataTableSpec().getColumnSpec("code").getType().toString());
		DataRow first = t.iterator().next();
		assertEquals("POINT (7.412 43.727)", first.getCell(0).toString());
		assertEquals("Alpha", first.getCell(4).toString());
		assertEquals("1200.0", first.getCell(5).toString());
	}

	@Test
	public void readsAPolygonWithAHoleAsOnePolygon() throws Exception {
		DataRow district = read("europe/monaco", "gis_osm_landuse_a_free_1").iterator().next();
		Polygon p = (Polygon)new WKTReader().read(district.getCell(0).toString());
		assertEquals(1, p.getNumInteriorRing());
		// The expected area is the outer ring's area minus the hole's, in square degrees, within
		// 1e-9.
		assertEquals(0.0001 - 0.000004, p.getArea(), 1e-9);
	}

	@Test
	public void failsOnAMissingRegionOrLayerAndRefusesAnEmptyRegion() throws Exception {
		String[][] cases = {{"europe/nowhere", "gis_osm_places_free_1", "no region europe/nowhere"},
				{"europe/monaco", "gis_osm_nothing", "no layer gis_osm_nothing"},
				{"", "gis_osm_places_free_1", "please name the region"}};
		for (String[] c : cases) {
			try {
				read(c[0], c[1]);
				// fail throws an AssertionError, which is not an Exception, so the catch below
				// does not swallow it.
				fail("read " + c[0] + " " + c[1]);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
			}
		}
	}
}
