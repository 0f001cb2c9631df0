package ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toSampleSameThenRandom;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;
import ch.fenrizo.samthiriot.knime.gosp.sample.roulettewheel.RouletteWheelSampling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeLogger;

/**
 * Links each entity of A to one entity of B drawn, in proportion to the weight of B, among the
 * entities of B whose matching columns hold the same values as those of A (column i of A against
 * column i of B). An entity of A with no similar entity of B is linked to one drawn among all of B,
 * and counted in the warnings.
 */
public class OneToOneOfSimularMatcher {

	private final String[] matchingCols1;
	private final String[] matchingCols2;
	private final BufferedDataTable tableA;
	private final BufferedDataTable tableB;
	private final String colWeight;
	private final String linkType;
	private final String typeA;
	private final String typeB;
	private final boolean removeWeight;
	private final Random random;
	private final NodeLogger logger;

	private String warnings = null;

	public OneToOneOfSimularMatcher(
			String[] matchingCols1, String[] matchingCols2,
			BufferedDataTable tableA, BufferedDataTable tableB,
			String colWeight, String linkType, String typeA, String typeB,
			boolean removeWeight, boolean autoseed, int seed,
			NodeLogger logger) {
		if (matchingCols1.length != matchingCols2.length)
			throw new IllegalArgumentException("there should be as many matching columns for both tables, but we found "
					+matchingCols1.length+" and "+matchingCols2.length);
		this.matchingCols1 = matchingCols1;
		this.matchingCols2 = matchingCols2;
		this.tableA = tableA;
		this.tableB = tableB;
		this.colWeight = colWeight;
		this.linkType = linkType;
		this.typeA = typeA;
		this.typeB = typeB;
		this.removeWeight = removeWeight;
		this.random = autoseed ? new Random() : new Random(seed);
		this.logger = logger;
	}

	private static int[] indices(DataTableSpec spec, String[] cols) {
		int[] res = new int[cols.length];
		for (int i = 0; i < cols.length; i++) {
			res[i] = spec.findColumnIndex(cols[i]);
			if (res[i] < 0)
				throw new IllegalArgumentException("the table "+spec.getName()+" has no column "+cols[i]);
		}
		return res;
	}

	private static List<DataCell> key(DataRow row, int[] idx) {
		List<DataCell> res = new ArrayList<>(idx.length);
		for (int i : idx)
			res.add(row.getCell(i));
		return res;
	}

	/**
	 * @return the warning about the entities of A linked at random, or null when there is none
	 */
	public String getWarnings() {
		return warnings;
	}

	/**
	 * Draws count rows among the given rows of B with the roulette wheel.
	 */
	private List<DataRow> draw(List<DataRow> candidates, int count, ExecutionContext exec) throws CanceledExecutionException {
		BufferedDataContainer container = exec.createDataContainer(tableB.getDataTableSpec());
		candidates.forEach(container::addRowToTable);
		container.close();
		RouletteWheelSampling sampling = new RouletteWheelSampling(
				false, random.nextInt(), removeWeight, colWeight, true, tableB.getDataTableSpec());
		List<DataRow> res = new ArrayList<>(count);
		sampling.execute(container.getTable(), count, exec.createSubExecutionContext(0)).forEach(res::add);
		return res;
	}

	public MultilevelPopulationPortObject execute(ExecutionContext exec) throws CanceledExecutionException {

		if (tableA.size() > 0 && tableB.size() == 0)
			throw new IllegalArgumentException("there is no entity "+typeB+" to link the entities "+typeA+" to");

		int[] idxA = indices(tableA.getDataTableSpec(), matchingCols1);
		int[] idxB = indices(tableB.getDataTableSpec(), matchingCols2);

		// the candidates of B, by their values of the matching columns
		exec.setMessage("indexing entities "+typeB);
		Map<List<DataCell>, List<DataRow>> candidatesB = new LinkedHashMap<>();
		List<DataRow> allB = new ArrayList<>();
		for (DataRow row : tableB) {
			candidatesB.computeIfAbsent(key(row, idxB), k -> new ArrayList<>()).add(row);
			allB.add(row);
		}

		// the positions of the entities of A, by their values of the matching columns
		List<DataRow> rowsA = new ArrayList<>();
		Map<List<DataCell>, List<Integer>> positionsA = new LinkedHashMap<>();
		List<Integer> withoutSimilar = new ArrayList<>();
		for (DataRow row : tableA) {
			List<DataCell> k = key(row, idxA);
			if (candidatesB.containsKey(k))
				positionsA.computeIfAbsent(k, x -> new ArrayList<>()).add(rowsA.size());
			else
				withoutSimilar.add(rowsA.size());
			rowsA.add(row);
		}

		// draw, for each group of similar entities of A, as many entities of B among the similar ones
		exec.setMessage("sampling entities "+typeB);
		DataRow[] drawnB = new DataRow[rowsA.size()];
		for (Map.Entry<List<DataCell>, List<Integer>> e : positionsA.entrySet()) {
			List<DataRow> drawn = draw(candidatesB.get(e.getKey()), e.getValue().size(), exec);
			for (int i = 0; i < drawn.size(); i++)
				drawnB[e.getValue().get(i)] = drawn.get(i);
			exec.checkCanceled();
		}
		if (!withoutSimilar.isEmpty()) {
			List<DataRow> drawn = draw(allB, withoutSimilar.size(), exec);
			for (int i = 0; i < drawn.size(); i++)
				drawnB[withoutSimilar.get(i)] = drawn.get(i);
			warnings = withoutSimilar.size()+" entities "+typeA+" have no similar entity "+typeB
					+" and were linked to a random one";
			logger.warn(warnings);
		}

		// the population: A and the drawn B under the same ids, and one link between them
		exec.setMessage("linking entities");
		DataTableSpec specB = MultilevelUtils.getSpecsWithEntityIdColumn(tableB.getDataTableSpec(), typeB, removeWeight, colWeight);
		BufferedDataContainer containerA = exec.createDataContainer(
				MultilevelUtils.getSpecsWithEntityIdColumn(tableA.getDataTableSpec(), typeA));
		BufferedDataContainer containerB = exec.createDataContainer(specB);
		BufferedDataContainer containerLinks = exec.createDataContainer(MultilevelUtils.getSpecsForLinksTable());
		final DataCell cellLinktype = StringCell.StringCellFactory.create(linkType);
		final DataCell cellEntityTypeA = StringCell.StringCellFactory.create(typeA);
		final DataCell cellEntityTypeB = StringCell.StringCellFactory.create(typeB);
		for (int id = 0; id < rowsA.size(); id++) {
			containerA.addRowToTable(MultilevelUtils.getRowForEntity(typeA, id, rowsA.get(id)));
			containerB.addRowToTable(MultilevelUtils.getRowForEntity(typeB, id, drawnB[id]));
			containerLinks.addRowToTable(MultilevelUtils.getRowForLink(
					linkType+"_"+(id+1), cellLinktype, id, cellEntityTypeA, id, cellEntityTypeB));
		}
		containerA.close();
		containerB.close();
		containerLinks.close();

		final MultilevelPopulationPortObject multi = new MultilevelPopulationPortObject();
		multi.addPopulation(typeA, containerA.getTable());
		multi.addPopulation(typeB, containerB.getTable());
		multi.declareLinkType(linkType);
		multi.replaceLinksTable(containerLinks.getTable());
		return multi;
	}

}
