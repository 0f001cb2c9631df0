/*
 * Runs the three multilevel R nodes and checks each output by asking a separate Rscript process
 * about the saved workspace. toR turns the shared test population into a workspace. The round-trip
 * and script tests feed that workspace to the from-R node, while the add node gets a workspace
 * made beforehand by Rscript. population and rows come from the multilevel node tests, so the
 * counts asserted here hold for that population only. Rscript must be on the path.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel2r;

import static ch.fenrizo.samthiriot.knime.gosp.multilevel.MultilevelNodesTest.population;
import static ch.fenrizo.samthiriot.knime.gosp.multilevel.MultilevelNodesTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel2r.add.AddMultilevelToRNode2Factory;
import ch.fenrizo.samthiriot.knime.gosp.multilevel2r.from.RToMultilevelNode2Factory;
import ch.fenrizo.samthiriot.knime.gosp.multilevel2r.to.MultilevelToRNode2Factory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.knime.core.node.NodeRunner;
import org.knime.core.node.NotConfigurableException;
import org.knime.ext.r.node.local.port.RPortObject;

public class MultilevelRNodesTest {

	/** what R prints of an expression evaluated in the workspace */
	static String inR(RPortObject workspace, String expression) throws Exception {
		Process p = new ProcessBuilder("Rscript", "--vanilla", "-e",
				"load('" + workspace.getFile().getAbsolutePath() + "'); cat(" + expression + ")").redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the process cannot stall on a full
		// pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	static RPortObject toR() throws Exception {
		return (RPortObject)NodeRunner.run(new MultilevelToRNode2Factory(), new HashMap<>(), population()).outputs[0];
	}

	@Test
	public void multilevelToRGivesAListOfLinksAndEntities() throws Exception {
		RPortObject workspace = toR();
		assertEquals("multilevel", inR(workspace, "ls()"));
		// Seven links, the entity types in sorted order, four persons, and R class integer for the
		// link ids, all printed on one line.
		assertEquals("7 household person 4 integer", inR(workspace,
				"nrow(multilevel$links), sort(names(multilevel$entities)), nrow(multilevel$entities$person), class(multilevel$links$id_from)"));
		try {
			NodeRunner.openDialog(new MultilevelToRNode2Factory(), new HashMap<>(), population().getSpec());
			fail("a node without a dialog opened one");
		} catch (NotConfigurableException e) {
			assertEquals("MultilevelToRNode2Factory has no dialog; set its settings with -s: script", e.getMessage());
		}
	}

	@Test
	public void addMultilevelToRKeepsTheWorkspacesVariables() throws Exception {
		File mine = File.createTempFile("mine", ".RData");
		mine.deleteOnExit();
		// Builds a workspace holding x = 42 for the add node to extend; its exit code is checked
		// before the node runs.
		Process p = new ProcessBuilder("Rscript", "--vanilla", "-e", "x <- 42; save.image('" + mine.getAbsolutePath() + "')").start();
		assertEquals(0, p.waitFor());
		RPortObject workspace = (RPortObject)NodeRunner.run(new AddMultilevelToRNode2Factory(), new HashMap<>(),
				new RPortObject(mine), population()).outputs[0];
		// ls() sorts its names, so multilevel comes before the kept x.
		assertEquals("multilevel x 42 7", inR(workspace, "ls(), x, nrow(multilevel$links)"));
	}

	@Test
	public void rToMultilevelGivesThePopulationBack() throws Exception {
		MultilevelPopulationPortObject in = population();
		MultilevelPopulationPortObject back = (MultilevelPopulationPortObject)NodeRunner.run(
				new RToMultilevelNode2Factory(), new HashMap<>(), toR()).outputs[0];
		// Types are compared as sorted sets, so the order in which R gives them back does not
		// matter.
		assertEquals(new TreeSet<>(in.getEntityTypes()), new TreeSet<>(back.getEntityTypes()));
		assertEquals(new TreeSet<>(in.getSpec().getLinkTypes()), new TreeSet<>(back.getSpec().getLinkTypes()));
		assertEquals(rows(in.getTableLinks()), rows(back.getTableLinks()));
		for (String type : in.getEntityTypes()) {
			assertEquals(rows(in.getTableForEntityType(type)), rows(back.getTableForEntityType(type)));
			assertEquals(in.getTableSpecsForEntityType(type), back.getTableSpecsForEntityType(type));
		}
	}

	@Test
	public void aScriptOfOurOwnTakesEffectAndRsErrorsAreReported() throws Exception {
		Map<String, String> script = new HashMap<>();
		// Adds a decade column by integer division of the age, so a person of 30 gets 3; the node
		// reads the population back from knime.out.
		script.put("script", "multilevel$entities$person$decade <- multilevel$entities$person$age %/% 10L; knime.out <- multilevel");
		MultilevelPopulationPortObject back = (MultilevelPopulationPortObject)NodeRunner.run(
				new RToMultilevelNode2Factory(), script, toR()).outputs[0];
		assertEquals("0,ann,30,h1,3", rows(back.getTableForEntityType("person")).get(0));
		// population is not defined in the workspace, so R fails and its message must reach the
		// thrown exception.
		script.put("script", "knime.out <- population");
		try {
			NodeRunner.run(new RToMultilevelNode2Factory(), script, toR());
			fail("a missing variable was accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("object 'population' not found"));
		}
	}
}
