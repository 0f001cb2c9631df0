package ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toOneRandom;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;
import ch.fenrizo.samthiriot.knime.gosp.sample.roulettewheel.RouletteWheelSampling;

import java.io.File;
import java.io.IOException;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.CloseableRowIterator;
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
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This node links each entity of type A with one entity of type B, 
 * drawn by a weighted random sampling (roulette wheel) among the entities of type B.
 *
 */
public class LinkOneToAnyNodeModel extends NodeModel {

	/**
	 * The logger of this node; nothing writes to it yet.
	 */
	private final static NodeLogger logger = NodeLogger
			.getLogger(LinkOneToAnyNodeModel.class);

	private final SettingsModelString m_entityTypeName1 = 
			new SettingsModelString("entity_name1", "type 1");

	private final SettingsModelString m_entityTypeName2 = 
			new SettingsModelString("entity_name2", "type 2");

	private final SettingsModelString m_linkType = 
			new SettingsModelString("linktype_name", "matched");

	/**
	 * No weight column is chosen by default; the name is passed as is to the roulette wheel
	 * sampler of B.
	 */
	private final SettingsModelString m_columnForWeight = 
			new SettingsModelString("col_weight", null);
	
	private final SettingsModelBoolean m_removeWeight = 
			new SettingsModelBoolean("remove_weight_col", true);

	private final SettingsModelBoolean m_autoseed = 
			new SettingsModelBoolean("seed_auto", true);

	/**
	 * Accepts the full int range; it is passed together with the autoseed flag to the sampler.
	 */
	private final SettingsModelIntegerBounded m_seed = 
			new SettingsModelIntegerBounded("seed", 55555, Integer.MIN_VALUE, Integer.MAX_VALUE);



	/**
	 * constructor of the node model.
	 */
	protected LinkOneToAnyNodeModel() {
		// Two table inputs, entities A first and entities B second, and one multilevel population
		// output.
		super(
				new PortType[] { BufferedDataTable.TYPE, BufferedDataTable.TYPE },
				new PortType[] { MultilevelPopulationPortObject.TYPE });
	}

	@Override
	protected MultilevelPopulationPortSpec[] configure(final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {

		final DataTableSpec specs1 = (DataTableSpec)inSpecs[0];
		final DataTableSpec specs2 = (DataTableSpec)inSpecs[1];

		// A spec is null while an input is not connected or not yet configured upstream, so no
		// output can be described.
		if (specs1 == null || specs2 == null)
			throw new InvalidSettingsException("missing input table");

		final MultilevelPopulationPortSpec specs = new MultilevelPopulationPortSpec();
		// The specs declared are those of the tables execute builds: the id column first, and for
		// type B no weight column when it is removed.
		specs.addEntityType(m_entityTypeName1.getStringValue(),
				MultilevelUtils.getSpecsWithEntityIdColumn(specs1, m_entityTypeName1.getStringValue()));
		specs.addEntityType(m_entityTypeName2.getStringValue(), MultilevelUtils.getSpecsWithEntityIdColumn(
				specs2, m_entityTypeName2.getStringValue(), m_removeWeight.getBooleanValue(), m_columnForWeight.getStringValue()));
		specs.addLinkType(m_linkType.getStringValue());

		return new MultilevelPopulationPortSpec[] { specs };
	}

	@Override
	protected MultilevelPopulationPortObject[] execute(final PortObject[] inObjects,
			final ExecutionContext exec) throws Exception {

		final String typeNameA = m_entityTypeName1.getStringValue();
		final String typeNameB = m_entityTypeName2.getStringValue();
		final boolean removeWeightCol = m_removeWeight.getBooleanValue();

		final String linkType = m_linkType.getStringValue();

		final BufferedDataTable tableEntitiesA = (BufferedDataTable) inObjects[0];
		final BufferedDataTable tableEntitiesB = (BufferedDataTable) inObjects[1];

		// Progress is split 30% for sampling B and 70% for building the output tables.
		final ExecutionContext progressWeightedSampling = 
				exec.createSubExecutionContext(0.3);
		final ExecutionContext progressCreationLinks = 
				exec.createSubExecutionContext(0.7);

		// linking populations with random weighted samplings.

		exec.setMessage("sampling entities B");

		final RouletteWheelSampling sampling = new RouletteWheelSampling(
				m_autoseed.getBooleanValue(),
				m_seed.getIntValue(),
				removeWeightCol, 
				m_columnForWeight.getStringValue(), 
				true, 
				tableEntitiesB.getDataTableSpec()
				);

		// Draws one B row per A row so the loop below can pair them by position, e.g. 1000 As give
		// a 1000-row sampled table.
		final BufferedDataTable sampledB = sampling.execute(
				tableEntitiesB,
				(int)tableEntitiesA.size(),
				progressWeightedSampling);

		// creating the output population by merging links
		// we create here an output table for each entity type: they are gathered into a single data structure.
		// similarly, an additional data structure is then created to link the tables.

		exec.setMessage("linking entities");

		DataTableSpec specResA = MultilevelUtils.getSpecsWithEntityIdColumn(
				tableEntitiesA.getDataTableSpec(),
				typeNameA);
		BufferedDataContainer containerA = exec.createDataContainer(specResA);

		// Built from the sampled table rather than the input, since its columns may differ, e.g.
		// when the weight column is removed.
		DataTableSpec specResB = MultilevelUtils.getSpecsWithEntityIdColumn(
				sampledB.getDataTableSpec(),
				typeNameB);
		BufferedDataContainer containerB = exec.createDataContainer(specResB);

		BufferedDataContainer containerLinks = exec.createDataContainer(
				MultilevelUtils.getSpecsForLinksTable()
				);

		// we prepare here the common values that we can use for all the links
		final DataCell cellLinktype = StringCell.StringCellFactory.create(linkType);
		final DataCell cellEntityTypeA = StringCell.StringCellFactory.create(typeNameA);
		final DataCell cellEntityTypeB = StringCell.StringCellFactory.create(typeNameB);

		// create the links
		
		// 1. mix entity tables with the ids they use in the links.

		CloseableRowIterator itA = tableEntitiesA.iterator();
		CloseableRowIterator itB = sampledB.iterator();

		// Entity ids restart at 0 for this run and are shared by A and its paired B.
		int idA = 0;
		int done = 0;
		double total = tableEntitiesA.size();

		while (itA.hasNext()) {

			// Keeps the pairing complete: a sampled table shorter than A would otherwise leave the
			// remaining As without a link.
			if(!itB.hasNext())
				throw new RuntimeException("There should be as many Bs as As");
			// Row i of A and row i of sampled B both get id i, and the link row below joins them
			// by that id. idA is already one ahead after this line, so link names start at
			// linkType_1 while entity ids start at 0.
			final Integer idIntA = idA++;
			final Integer idIntB = idIntA;

			// first table
			final DataRow rowA = itA.next();
			containerA.addRowToTable(
					MultilevelUtils.getRowForEntity(
							typeNameA, 
							idIntA, 
							rowA));

			// we know that each entity of type A has one and only one link to an entity of type B
			// - but first we need to retrieve the element B linked to the one from A
			final DataRow rowB = itB.next();
			containerB.addRowToTable(
					MultilevelUtils.getRowForEntity(
							typeNameB, 
							idIntB, 
							rowB));

			// create the link
			containerLinks.addRowToTable(
					MultilevelUtils.getRowForLink(
							linkType+"_"+idA, 
							cellLinktype,
							idIntA, 
							cellEntityTypeA, 
							idIntB, 
							cellEntityTypeB
							));

			done++;
			// Progress is only reported every 10 rows; total is a double so the ratio is not an
			// integer division, e.g. 10 of 400 gives 0.025.
			if (done % 10 == 0)
				progressCreationLinks.setProgress(
						((double)done)/total, 
						"creating link "+idIntA);
		}
		
		// Both iterators are closed before the sampled table is cleared below.
		itA.close();
		itB.close();

		// finishing all 
		exec.setMessage("clearing temporary data");
		// The sampled B rows were copied into containerB, so the intermediate table is no longer
		// needed.
		exec.clearTable(sampledB); // clear intermediate table

		// Each container must be closed before getTable is called on it.
		containerA.close();
		containerB.close();
		containerLinks.close();

		exec.setMessage("writing results");
		final MultilevelPopulationPortObject multi = new MultilevelPopulationPortObject();
		multi.addPopulation(typeNameA, containerA.getTable());
		multi.addPopulation(typeNameB, containerB.getTable());
		multi.declareLinkType(linkType);
		multi.replaceLinksTable(containerLinks.getTable());

		return new MultilevelPopulationPortObject[] { multi };
	}

	/**
	 * These keys are stored in saved workflows; renaming one prevents settings saved under the old
	 * key from loading.
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		m_entityTypeName1.saveSettingsTo(settings);
		m_entityTypeName2.saveSettingsTo(settings);
		m_linkType.saveSettingsTo(settings);
		m_columnForWeight.saveSettingsTo(settings);
		m_removeWeight.saveSettingsTo(settings);

		m_autoseed.saveSettingsTo(settings);
		m_seed.saveSettingsTo(settings);
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		m_entityTypeName1.loadSettingsFrom(settings);
		m_entityTypeName2.loadSettingsFrom(settings);
		m_linkType.loadSettingsFrom(settings);
		m_columnForWeight.loadSettingsFrom(settings);
		m_removeWeight.loadSettingsFrom(settings);

		m_autoseed.loadSettingsFrom(settings);
		m_seed.loadSettingsFrom(settings);

	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		m_entityTypeName1.validateSettings(settings);
		m_entityTypeName2.validateSettings(settings);
		m_linkType.validateSettings(settings);
		m_columnForWeight.validateSettings(settings);
		m_removeWeight.validateSettings(settings);

		m_autoseed.validateSettings(settings);
		m_seed.validateSettings(settings);		

	}

	/**
	 * No internal state is kept between runs; all results live in the output port object.
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

	@Override
	protected void reset() {
	}

}
