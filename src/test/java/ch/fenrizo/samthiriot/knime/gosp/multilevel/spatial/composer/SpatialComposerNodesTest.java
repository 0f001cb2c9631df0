/*
 * Tests the spatial composer nodes, which link child entities (places) to parent entities
 * (districts). A place is linked "inside" a district that contains it, or else "close to" a
 * district within max_distance metres. table builds a one-geometry, one-weight table with an
 * optional CRS; settings builds the node settings; links turns the links table into "type
 * child->parent" strings. The cases cover composing from two tables and from an existing
 * population, how link numbering continues, the distance limit, refused inputs, the dialog, and
 * the bundle activator's axis order.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toOneRandom.LinkOneToAnyNodeFactory;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.SpatialPopulationPlugin;
import ch.fenrizo.samthiriot.knime.shapefilesaswkt.SpatialUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sis.referencing.CRS;
import org.junit.Test;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeRunner;
import org.knime.core.node.NotConfigurableException;
import org.opengis.referencing.cs.AxisDirection;

public class SpatialComposerNodesTest {

	/** a district with a hole, and another one 400 m to the east */
	static final String[] DISTRICTS = {
			"POLYGON ((7.41 43.725, 7.41 43.735, 7.42 43.735, 7.42 43.725, 7.41 43.725), (7.414 43.729, 7.416 43.729, 7.416 43.731, 7.414 43.731, 7.414 43.729))",
			"POLYGON ((7.425 43.735, 7.425 43.745, 7.435 43.745, 7.435 43.735, 7.425 43.735))"};
	/** inside the first; in its hole, 80 m from it; inside the second; 160 m from the first; far */
	static final String[] PLACES = {"POINT (7.412 43.727)", "POINT (7.415 43.73)", "POINT (7.43 43.74)",
			"POINT (7.4215 43.736)", "POINT (7.5 43.8)"};

	/**
	 * A null crs gives a plain string column that carries no CRS, used for the "no Coordinate
	 * Reference System" case. Each row gets the key "Row" + index and weight 1.
	 */
	static BufferedDataTable table(String crs, String... wkt) throws Exception {
		BufferedDataContainer c = new ExecutionContext().createDataContainer(new DataTableSpec(
				crs == null ? new DataColumnSpecCreator("the_geom", StringCell.TYPE).createSpec()
						: SpatialUtils.createGeometryColumnSpec(CRS.forCode(crs)),
				new DataColumnSpecCreator("weight", DoubleCell.TYPE).createSpec()));
		for (int i = 0; i < wkt.length; i++)
			c.addRowToTable(new DefaultRow("Row" + i, new StringCell(wkt[i]), new DoubleCell(1)));
		// The container must be closed before getTable can return its table.
		c.close();
		return c.getTable();
	}

	static Map<String, String> settings(int maxDistance) {
		Map<String, String> s = new HashMap<>();
		s.put("parent_type_name", "district");
		s.put("children_type_name", "place");
		s.put("max_distance", "" + maxDistance);
		return s;
	}

	/** the links as "type child->parent", in the order of the links table */
	static List<String> links(MultilevelPopulationPortObject p, String... types) {
		List<String> res = new ArrayList<>();
		for (DataRow r : p.getTableLinks())
			if (List.of(types).contains(r.getCell(0).toString()))
				res.add(r.getCell(0) + " " + r.getCell(1) + "->" + r.getCell(3));
		return res;
	}

	@Test
	public void composesTablesByWithinnessThenProximity() throws Exception {
		NodeRunner.Result r = NodeRunner.run(new ComposeBySpatialProximityFromTablesNodeFactory(), settings(200),
				table("EPSG:4326", DISTRICTS), table("EPSG:4326", PLACES));
		MultilevelPopulationPortObject p = (MultilevelPopulationPortObject)r.outputs[0];
		// At 200 m, place 0 is inside district 0 and place 2 inside district 1. Place 1 (80 m, in
		// the hole) and place 3 (160 m) are close to district 0, and place 4 stays an orphan.
		// Inside links come before the close-to links.
		assertEquals(List.of("inside 0->0", "inside 2->1", "close to 1->0", "close to 3->0"), links(p, "inside", "close to"));
		// 7 entities are 2 districts plus 5 places; the orphan is kept as an entity.
		assertEquals(7, p.getCountEntities());
		// The warning opens with the orphan count and ends with the orphan's index, 4.
		assertTrue(r.warning, r.warning.startsWith("1 orphan child ") && r.warning.endsWith("\n4"));
	}

	@Test
	public void composingAgainNumbersTheNewLinksOnAfterTheExistingOnes() throws Exception {
		MultilevelPopulationPortObject once = (MultilevelPopulationPortObject)NodeRunner.run(new ComposeBySpatialProximityFromTablesNodeFactory(),
				settings(100), table("EPSG:4326", DISTRICTS), table("EPSG:4326", PLACES)).outputs[0];
		Map<String, String> again = settings(100);
		again.put("link_type_inside", "in");
		again.put("link_type_proximity", "near");
		MultilevelPopulationPortObject twice = (MultilevelPopulationPortObject)NodeRunner.run(
				new ComposeBySpatialProximityFromMultilevelNodeFactory(), again, once).outputs[0];
		List<String> keys = new ArrayList<>();
		twice.getTableLinks().forEach(r -> keys.add(r.getKey().getString()));
		// The first run at 100 m made 3 links, Link 0 to Link 2. The second run adds 3 more,
		// numbered from Link 3.
		assertEquals(List.of("Link 0", "Link 1", "Link 2", "Link 3", "Link 4", "Link 5"), keys);
		assertEquals(List.of("in 0->0", "in 2->1", "near 1->0"), links(twice, "in", "near"));
	}

	@Test
	public void linksNoChildBeyondTheMaxDistance() throws Exception {
		NodeRunner.Result near = NodeRunner.run(new ComposeBySpatialProximityFromTablesNodeFactory(), settings(50),
				table("EPSG:4326", DISTRICTS), table("EPSG:4326", PLACES));
		// At 50 m, place 1 at 80 m is no longer linked, so the orphans are 1, 3 and 4.
		assertEquals(List.of("inside 0->0", "inside 2->1"), links((MultilevelPopulationPortObject)near.outputs[0], "inside", "close to"));
		assertTrue(near.warning.endsWith("1, 3, 4"));
		NodeRunner.Result none = NodeRunner.run(new ComposeBySpatialProximityFromTablesNodeFactory(), settings(0),
				table("EPSG:4326", DISTRICTS), table("EPSG:4326", PLACES));
		// With a distance of 0 the "inside" type is still declared, but "close to" is not.
		assertTrue(((MultilevelPopulationPortObject)none.outputs[0]).getSpec().getLinkTypes().contains("inside"));
		assertTrue(!((MultilevelPopulationPortObject)none.outputs[0]).getSpec().getLinkTypes().contains("close to"));
	}

	@Test
	public void refusesTablesWithoutGeometryOrCrsOrWithDifferentCrsOrInvalidGeometries() throws Exception {
		// Each case holds a parent table, a child table and a fragment of the expected message.
		// The fourth case fails on the second child row, named from the child type name and the
		// row index.
		Object[][] cases = {
				{NodeRunner.readCsv("t", new java.io.BufferedReader(new java.io.StringReader("a\n1\n"))), table("EPSG:4326", PLACES), "no spatial data"},
				{table(null, DISTRICTS), table("EPSG:4326", PLACES), "no Coordinate Reference System"},
				{table("EPSG:4326", DISTRICTS), table("EPSG:32632", PLACES), "share the same Reference Coordinates System"},
				{table("EPSG:4326", DISTRICTS), table("EPSG:4326", "POINT (7.412 43.727)", "POINT (4.84 oops)"), "invalid geometry for row place_1"}};
		for (Object[] c : cases) {
			try {
				NodeRunner.run(new ComposeBySpatialProximityFromTablesNodeFactory(), settings(100), (BufferedDataTable)c[0], (BufferedDataTable)c[1]);
				fail("accepted " + c[2]);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains((String)c[2]));
			}
		}
	}

	@Test
	public void composesAPopulationKeepingItsLinksAndIds() throws Exception {
		Map<String, String> link = new HashMap<>();
		link.put("entity_name1", "place");
		link.put("entity_name2", "district");
		link.put("col_weight", "weight");
		link.put("remove_weight_col", "false");
		link.put("seed_auto", "false");
		MultilevelPopulationPortObject linked = (MultilevelPopulationPortObject)NodeRunner.run(
				new LinkOneToAnyNodeFactory(), link, table("EPSG:4326", PLACES), table("EPSG:4326", DISTRICTS)).outputs[0];
		// place i was linked to a copy of a drawn district, under the id i
		List<String> districtOf = new ArrayList<>();
		for (DataRow r : linked.getTableForEntityType("district"))
			districtOf.add(r.getCell(1).toString());
		// The rest of the test needs both districts to have been drawn at least once.
		assertTrue(districtOf.contains(DISTRICTS[0]) && districtOf.contains(DISTRICTS[1]));
		NodeRunner.Result r = NodeRunner.run(new ComposeBySpatialProximityFromMultilevelNodeFactory(), settings(100), linked);
		MultilevelPopulationPortObject p = (MultilevelPopulationPortObject)r.outputs[0];
		assertEquals(5, links(p, "matched").size());
		// the new links, with the parent written as the district it is a copy of
		List<String> composed = new ArrayList<>();
		for (String l : links(p, "inside", "close to"))
			composed.add(l.replaceAll("->(\\d+)$", "") + "->" + List.of(DISTRICTS).indexOf(districtOf.get(Integer.parseInt(l.replaceAll(".*->", "")))));
		// At 100 m, place 3 at 160 m gets no link.
		assertEquals(List.of("inside 0->0", "inside 2->1", "close to 1->0"), composed);
		assertTrue(p.getSpec().getLinkTypes().contains("inside"));
		// 10 entities are 5 places plus 5 district copies; composing adds no entities.
		assertEquals(10, p.getCountEntities());
		// its dialog offers the population's types, and cannot open without a population that has some
		assertEquals("place", NodeRunner.dialogSettings(NodeRunner.openDialog(
				new ComposeBySpatialProximityFromMultilevelNodeFactory(), settings(100), linked.getSpec())).get("children_type_name"));
		// Both a null spec and a spec with no entity types must make the dialog refuse to open.
		for (MultilevelPopulationPortSpec spec : new MultilevelPopulationPortSpec[] {null, new MultilevelPopulationPortSpec()}) {
			try {
				NodeRunner.openDialog(new ComposeBySpatialProximityFromMultilevelNodeFactory(), settings(100), spec);
				fail("the dialog opened on " + spec);
			} catch (NotConfigurableException e) {
				// expected
			}
		}
	}

	@Test
	public void theActivatorPutsLongitudeOnX() throws Exception {
		// Clearing the property lets the default axis order show first: latitude, pointing NORTH.
		System.clearProperty("org.geotools.referencing.forceXY");
		assertEquals(AxisDirection.NORTH, SpatialUtils.decodeCRS("EPSG:4326").getCoordinateSystem().getAxis(0).getDirection());
		// Each returned Runnable stops one of the started activators.
		List<Runnable> stops = NodeRunner.startBundleActivators();
		try {
			assertNotNull(SpatialPopulationPlugin.getDefault());
			assertEquals(AxisDirection.EAST, SpatialUtils.decodeCRS("EPSG:4326").getCoordinateSystem().getAxis(0).getDirection());
		} finally {
			// This stops the activators even when an assertion above fails.
			stops.forEach(Runnable::run);
		}
		// Once stopped, the plugin no longer exposes a default instance.
		assertNull(SpatialPopulationPlugin.getDefault());
	}
}
