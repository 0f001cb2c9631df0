/*
 * Tests the weighted roulette-wheel sampling node on three rows weighted 0, 1 and 3. sample starts
 * from the weight column w, adds or overrides settings given as key=value, and runs the node on a
 * fresh copy of the table. names keeps the first column of each drawn row. The tests cover the
 * share each row gets, reproducibility under a fixed seed, shuffling, dropping the weight column,
 * an empty draw, and the dialog's widgets.
 */
package ch.fenrizo.samthiriot.knime.gosp.sample.roulettewheel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.JComboBox;

import org.junit.Test;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeRunner;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;

public class WeightedSampleRouletteWheelNodeTest {

	private static BufferedDataTable people() throws Exception {
		return NodeRunner.readCsv("people", new BufferedReader(new StringReader(
				"name,age,w\nzero,10,0\none,20,1\nthree,30,3\n")));
	}

	private static BufferedDataTable sample(String... settings) throws Exception {
		Map<String, String> values = new HashMap<>();
		values.put("col_weight", "w");
		for (String kv : settings)
			values.put(kv.split("=")[0], kv.split("=")[1]);
		return (BufferedDataTable)NodeRunner.run(new WeightedSampleRouletteWheelNodeFactory(), values, people()).outputs[0];
	}

	private static List<String> names(BufferedDataTable t) {
		return StreamSupport.stream(t.spliterator(), false).map(r -> r.getCell(0).toString()).collect(Collectors.toList());
	}

	@Test
	public void samplesCountRowsInProportionToWeights() throws Exception {
		BufferedDataTable t = sample("count=4000", "seed_auto=false", "seed=7");
		assertEquals(4000, t.size());
		List<String> names = names(t);
		assertFalse("a row of weight 0 is never drawn", names.contains("zero"));
		// With weights 1 and 3, about three draws of three come for each draw of one; 0.3 is the
		// drift allowed over 4000 draws.
		double ratio = names.stream().filter("three"::equals).count() / (double)names.stream().filter("one"::equals).count();
		assertEquals(3.0, ratio, 0.3);
	}

	@Test
	public void sameSeedGivesSameSampleAndShuffleMixesRows() throws Exception {
		List<String> shuffled = names(sample("count=50", "seed_auto=false", "seed=11"));
		// Two runs with seed 11 must draw the same names in the same order.
		assertEquals(shuffled, names(sample("count=50", "seed_auto=false", "seed=11")));
		// unshuffled, the draws come in the order of the rows
		List<String> plain = names(sample("count=50", "shuffle=false"));
		// No weight-0 row is drawn, so the ones form a single block and the first three sits right
		// after the last one. For example, with 12 ones at indices 0 to 11, the first three is at
		// index 12.
		assertEquals(plain.lastIndexOf("one") + 1, plain.indexOf("three"));
		// Shuffled, at least one one must come after the first three; this is checked for seed 11
		// only.
		assertTrue(shuffled.lastIndexOf("one") > shuffled.indexOf("three"));
	}

	@Test
	public void weightColumnIsRemovedOrKept() throws Exception {
		assertArrayEquals(new String[] {"name", "age"}, sample("count=3").getDataTableSpec().getColumnNames());
		BufferedDataTable kept = sample("count=3", "remove_weight_col=false");
		assertArrayEquals(new String[] {"name", "age", "w"}, kept.getDataTableSpec().getColumnNames());
		// Every kept weight is above 0, since the zero-weight row is never drawn.
		for (DataRow r : kept)
			assertTrue(Double.parseDouble(r.getCell(2).toString()) > 0);
		try {
			sample("count=3", "col_weight=weight");
			fail("a weight column the table lacks was accepted");
		} catch (InvalidSettingsException e) {
			assertEquals("the weight column weight is not a column of the table", e.getMessage());
		}
	}

	@Test
	public void countZeroGivesAnEmptyTableWithTheOutputSpec() throws Exception {
		BufferedDataTable t = sample("count=0");
		assertEquals(0, t.size());
		assertArrayEquals(new String[] {"name", "age"}, t.getDataTableSpec().getColumnNames());
	}

	@Test
	public void dialogOffersNumberColumnsAndEnablesTheSeedWithoutAutoSeed() throws Exception {
		Map<String, String> values = new HashMap<>();
		values.put("col_weight", "w");
		DefaultNodeSettingsPane dialog = (DefaultNodeSettingsPane)NodeRunner.openDialog(
				new WeightedSampleRouletteWheelNodeFactory(), values, people().getSpec());
		// Component 0 is the weight column selector. It lists only the number columns, age and w,
		// and leaves out name.
		JComboBox<String> weights = ((DialogComponentColumnNameSelection)dialog.getDialogComponents().get(0)).getComboBox();
		assertEquals(2, weights.getItemCount());
		assertEquals("age", weights.getItemAt(0));
		assertEquals("w", weights.getSelectedItem());
		// Components 4 and 5 are the automatic seed box and the seed spinner; these indices follow
		// the order in which the dialog adds its components. The spinner stays disabled while the
		// box is ticked, and clicking the box unticks it.
		DialogComponentNumber seed = (DialogComponentNumber)dialog.getDialogComponents().get(5);
		assertFalse(seed.getSpinner().isEnabled());
		((DialogComponentBoolean)dialog.getDialogComponents().get(4)).getCheckBox().doClick();
		assertTrue(seed.getSpinner().isEnabled());
		// dialogSettings reads the settings back from the widgets, which shows the click turned
		// seed_auto off.
		assertEquals("false", NodeRunner.dialogSettings(dialog).get("seed_auto"));
		assertEquals("w", NodeRunner.dialogSettings(dialog).get("col_weight"));
	}
}
