package ch.fenrizo.samthiriot.knime.gosp.multilevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.addlinks.AddLinksToMultilevelNodeFactory;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.extractOrphans.ExtractOrphanNodesNodeFactory;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.joinLinkedEntities.JoinLinkedEntitiesNodeFactory;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.toentitytable.ConvertMultilevelToEntitytableNodeFactory;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.tolinktable.ConvertMultilevelToLinksTablesNodeFactory;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toOneRandom.LinkOneToAnyNodeFactory;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toSampleSameThenRandom.LinkOneToSampleSameThenRandomNodeFactory;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelManipulable;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.transpose.TransposeAttributesToOtherLevelNodeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeRunner;
import org.knime.core.node.port.PortObject;

public class MultilevelNodesTest {

	static BufferedDataTable csv(String text) throws Exception {
		return NodeRunner.readCsv("t", new BufferedReader(new StringReader(text)));
	}

	static NodeRunner.Result run(NodeFactory<? extends NodeModel> factory, String settings, PortObject... in) throws Exception {
		Map<String, String> values = new HashMap<>();
		for (String kv : settings.split(";"))
			if (!kv.isEmpty())
				values.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		return NodeRunner.run(factory, values, in);
	}

	public static List<String> rows(DataTable t) {
		List<String> res = new ArrayList<>();
		for (DataRow r : t) {
			List<String> cells = new ArrayList<>();
			for (int i = 0; i < r.getNumCells(); i++)
				cells.add(r.getCell(i).toString());
			res.add(String.join(",", cells));
		}
		return res;
	}

	static final String PERSONS = "name,age,hid\nann,30,h1\nbob,40,h1\ncid,10,h2\ndan,50,h2\n";
	static final String HOUSEHOLDS = "hid,w\nh1,1\nh2,2\n";
	static final String NEW_LINKS = "ft,fid,tt,tid,ln\nperson,1,household,0,owns\nperson,2,household,0,owns\nperson,0,person,1,friend\n";
	static final String ADD_LINKS = "colname from type=ft;colname from id=fid;colname to type=tt;colname to id=tid;colname link name=ln";

	/** person i matched to household i (households 0 and 1 are h1), then owns and friend links added */
	public static MultilevelPopulationPortObject population() throws Exception {
		PortObject matched = run(new LinkOneToSampleSameThenRandomNodeFactory(),
				"entity_name1=person;entity_name2=household;col_weight=w;matching_cols1=hid;matching_cols2=hid",
				csv(PERSONS), csv(HOUSEHOLDS)).outputs[0];
		return (MultilevelPopulationPortObject)run(new AddLinksToMultilevelNodeFactory(), ADD_LINKS, matched, csv(NEW_LINKS)).outputs[0];
	}

	@Test
	public void linkOneToAnyLinksEachAToOneB() throws Exception {
		MultilevelPopulationPortObject p = (MultilevelPopulationPortObject)run(new LinkOneToAnyNodeFactory(),
				"entity_name1=person;entity_name2=household;col_weight=w", csv(PERSONS), csv(HOUSEHOLDS)).outputs[0];
		assertEquals(new TreeSet<>(Arrays.asList("person", "household")), new TreeSet<>(p.getEntityTypes()));
		assertEquals(4, p.getCountLinks());
		assertArrayEquals(new String[] {"id", "hid"}, p.getTableSpecsForEntityType("household").getColumnNames());
		assertEquals(Arrays.asList("matched,0,person,0,household", "matched,1,person,1,household",
				"matched,2,person,2,household", "matched,3,person,3,household"), rows(p.getTableLinks()));
	}

	@Test
	public void linkOneToSampleSameLinksSimilarThenRandomWithAWarning() throws Exception {
		NodeRunner.Result r = run(new LinkOneToSampleSameThenRandomNodeFactory(),
				"entity_name1=person;entity_name2=household;col_weight=w;matching_cols1=hid;matching_cols2=hid;remove_weight_col=false",
				csv(PERSONS + "eve,20,h7\n"), csv(HOUSEHOLDS));
		MultilevelPopulationPortObject p = (MultilevelPopulationPortObject)r.outputs[0];
		List<String> households = rows(p.getTableForEntityType("household"));
		assertEquals(Arrays.asList("0,h1,1", "1,h1,1", "2,h2,2", "3,h2,2"), households.subList(0, 4));
		assertTrue(households.get(4).matches("4,h[12],[12]"));
		assertEquals("1 entities person have no similar entity household and were linked to a random one", r.warning);
	}

	@Test
	public void populationSavedAndLoadedKeepsItsTablesAndTypes() throws Exception {
		MultilevelPopulationPortObject p = population();
		File f = File.createTempFile("population", ".port");
		f.deleteOnExit();
		NodeRunner.saveOutput(p, f);
		MultilevelPopulationPortObject q = (MultilevelPopulationPortObject)NodeRunner.readInput(f);
		assertEquals(p.getCountEntities(), q.getCountEntities());
		assertEquals(new TreeSet<>(p.getSpec().getLinkTypes()), new TreeSet<>(q.getSpec().getLinkTypes()));
		assertEquals(rows(p.getTableLinks()), rows(q.getTableLinks()));
		assertEquals(rows(p.getTableForEntityType("person")), rows(q.getTableForEntityType("person")));
		assertEquals(p.getSpec().getSpecForEntityType("household"), q.getSpec().getSpecForEntityType("household"));
		// cut in the middle of the last entity table, the file is refused rather than loaded without it
		byte[] bytes = Files.readAllBytes(f.toPath());
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		int cut = (text.lastIndexOf("PK\u0003\u0004") + text.indexOf("PK\u0001\u0002")) / 2;
		Files.write(f.toPath(), Arrays.copyOf(bytes, cut));
		try {
			NodeRunner.readInput(f);
			fail("a truncated population was loaded");
		} catch (IOException e) {
			// expected
		}
	}

	@Test
	public void addLinksNumbersNewLinksOnAndDeclaresTheirTypes() throws Exception {
		MultilevelPopulationPortObject p = population();
		List<String> links = rows(p.getTableLinks());
		assertEquals(7, links.size());
		// configure declares the population's own entity types, no other
		assertEquals(new TreeSet<>(Arrays.asList("person", "household")), new TreeSet<>(((MultilevelPopulationPortSpec)run(
				new AddLinksToMultilevelNodeFactory(), ADD_LINKS, p, csv(NEW_LINKS)).specs[0]).getEntityTypes()));
		assertEquals("owns,1,person,0,household", links.get(4));
		List<String> keys = new ArrayList<>();
		p.getTableLinks().forEach(r -> keys.add(r.getKey().getString()));
		assertEquals(Arrays.asList("link_5", "link_6", "link_7"), keys.subList(4, 7));
		assertEquals(new TreeSet<>(Arrays.asList("matched", "owns", "friend")), new TreeSet<>(p.getSpec().getLinkTypes()));
	}

	@Test
	public void addLinksRefusesUnknownTypesAndIdsOutOfRange() throws Exception {
		for (String bad : new String[] {"person,0,car,1,drives", "person,0,person,9,friend"}) {
			try {
				run(new AddLinksToMultilevelNodeFactory(), ADD_LINKS, population(), csv("ft,fid,tt,tid,ln\n" + bad + "\n"));
				fail("accepted " + bad);
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(bad.contains("car") ? "entity type car which does not exist" : "id 9 does not exist"));
			}
		}
	}

	@Test
	public void convertersWriteIdsAsTypeAndId() throws Exception {
		MultilevelPopulationPortObject p = population();
		assertEquals("household_0,h1", rows((DataTable)run(new ConvertMultilevelToEntitytableNodeFactory(),
				"entitytype_to_extract=household", p).outputs[0]).get(0));
		assertEquals("friend,person_0,person_1",
				rows((DataTable)run(new ConvertMultilevelToLinksTablesNodeFactory(), "", p).outputs[0]).get(6));
	}

	@Test
	public void extractOrphansKeepsEntitiesNoKeptLinkTouches() throws Exception {
		String friendsOnly = "entitytype=person;linktypes/included_names=friend;linktypes/enforce_option=EnforceInclusion";
		assertEquals(Arrays.asList("2,cid,10,h2", "3,dan,50,h2"),
				rows((DataTable)run(new ExtractOrphanNodesNodeFactory(), friendsOnly, population()).outputs[0]));
		assertEquals(0, ((BufferedDataTable)run(new ExtractOrphanNodesNodeFactory(), "entitytype=household", population()).outputs[0]).size());
		try {
			run(new ExtractOrphanNodesNodeFactory(), "entitytype=person;linktypes/enforce_option=EnforceInclusion", population());
			fail("no link type kept was accepted");
		} catch (Exception e) {
			assertEquals("you should select at least one link type", e.getMessage());
		}
	}

	@Test
	public void joinLinkedEntitiesKeepsOrphansAsChosen() throws Exception {
		String owns = "entitytype1=person;entitytype2=household;linktypes/included_names=owns;linktypes/enforce_option=EnforceInclusion";
		BufferedDataTable inner = (BufferedDataTable)run(new JoinLinkedEntitiesNodeFactory(), owns, population()).outputs[0];
		assertArrayEquals(new String[] {"name", "age", "hid", "link_type", "hid_bis"}, inner.getDataTableSpec().getColumnNames());
		assertEquals(Arrays.asList("bob,40,h1,owns,h1", "cid,10,h2,owns,h1"), rows(inner));
		List<String> left = rows((DataTable)run(new JoinLinkedEntitiesNodeFactory(), owns + ";keep_orphans=keep left orphans", population()).outputs[0]);
		assertEquals(Arrays.asList("ann,30,h1,?,?", "bob,40,h1,owns,h1", "cid,10,h2,owns,h1", "dan,50,h2,?,?"), left);
		List<String> right = rows((DataTable)run(new JoinLinkedEntitiesNodeFactory(), owns + ";keep_orphans=keep right orphans", population()).outputs[0]);
		assertEquals(Arrays.asList("bob,40,h1,owns,h1", "cid,10,h2,owns,h1", "?,?,?,?,h1", "?,?,?,?,h2", "?,?,?,?,h2"), right);
		assertEquals(6, rows((DataTable)run(new JoinLinkedEntitiesNodeFactory(), "entitytype1=person;entitytype2=household", population()).outputs[0]).size());
	}

	static List<String> transposed(String aggregation, String linktypes) throws Exception {
		return transposed("name", aggregation, linktypes);
	}

	static List<String> transposed(String column, String aggregation, String linktypes) throws Exception {
		MultilevelPopulationPortObject p = (MultilevelPopulationPortObject)run(new TransposeAttributesToOtherLevelNodeFactory(),
				"entity_type_from=person;entity_type_to=household;aggregation=" + aggregation
				+ ";multicols/included_names=" + column + ";multicols/enforce_option=EnforceInclusion"
				+ ";linktypes/included_names=" + linktypes + ";linktypes/enforce_option=EnforceInclusion", population()).outputs[0];
		assertArrayEquals(new String[] {"id", "hid", column}, p.getSpec().getSpecForEntityType("household").getColumnNames());
		return rows(p.getTableForEntityType("household"));
	}

	@Test
	public void transposeCopiesAttributesAlongTheChosenLinkTypes() throws Exception {
		assertEquals(Arrays.asList("0,h1,ann", "1,h1,bob", "2,h2,cid", "3,h2,dan"), transposed("first", "matched"));
		assertEquals(Arrays.asList("0,h1,bob,cid", "1,h1,?", "2,h2,?", "3,h2,?"), transposed("concatenate", "owns"));
		assertEquals("0,h1,ann,bob,cid", transposed("concatenate", "matched,owns").get(0));
		// concatenated numbers are text; the other aggregations keep the number type
		assertEquals(Arrays.asList("0,h1,30,40,10", "1,h1,40"), transposed("age", "concatenate", "matched,owns").subList(0, 2));
		assertEquals(Arrays.asList("0,h1,30", "1,h1,40"), transposed("age", "first", "matched,owns").subList(0, 2));
		assertEquals(Arrays.asList("0,h1,?", "1,h1,bob"), transposed("unique (or empty value)", "matched,owns").subList(0, 2));
		assertEquals(Arrays.asList("0,h1,?", "1,h1,bob"), transposed("only one (or empty value)", "matched,owns").subList(0, 2));
		// asking twice whether there is a next household skips none
		MultilevelManipulable.LinkedEntitiesIterator it = new MultilevelManipulable(population(), new ExecutionContext())
				.iterateEntitiesAndAncestors("person", new String[] {"matched"}, "household");
		assertTrue(it.hasNext() && it.hasNext());
		assertEquals("0", it.next().rowEntityTo.getCell(0).toString());
		it.close();
		for (String failing : new String[] {"unique (or fail)", "only one (or fail)"}) {
			try {
				transposed(failing, "matched,owns");
				fail(failing + " accepted several values");
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}

	@Test
	public void dialogsOfferThePopulationsTypes() throws Exception {
		Map<String, String> saved = NodeRunner.dialogSettings(NodeRunner.openDialog(
				new JoinLinkedEntitiesNodeFactory(), new HashMap<>(), population().getSpec()));
		assertEquals("household", saved.get("entitytype1"));
		assertEquals(new TreeSet<>(Arrays.asList("matched", "owns", "friend")),
				new TreeSet<>(Arrays.asList(saved.get("linktypes/included_names").split(","))));
		// a fresh transpose node has no source type yet: its dialog takes the first one
		assertEquals("household", NodeRunner.dialogSettings(NodeRunner.openDialog(new TransposeAttributesToOtherLevelNodeFactory(),
				new HashMap<>(), population().getSpec())).get("entity_type_from"));
	}
}
