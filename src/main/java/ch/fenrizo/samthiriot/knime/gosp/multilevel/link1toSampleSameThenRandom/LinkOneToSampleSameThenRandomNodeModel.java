/*
 * Runs a KNIME node that links entities of a first table (type A) to entities of a second table
 * (type B), handing the matching to OneToOneOfSimularMatcher with the chosen matching columns,
 * weight column and seed. configure checks that both inputs are present and at least one matching
 * column is set, then declares the output population spec from the input specs and the settings.
 * execute reads the settings, passes them and both tables to the matcher, returns the population
 * it builds, and raises its warnings as the node warning. Settings are persisted through KNIME
 * settings models, each stored under a fixed key.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toSampleSameThenRandom;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;

import java.io.File;
import java.io.IOException;

import org.knime.core.data.DataTableSpec;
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
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This node chooses randomly among the elements of B with the same attributes to link
 * each element of A.
 * 
 */
public class LinkOneToSampleSameThenRandomNodeModel extends NodeModel {

	private final static NodeLogger logger = NodeLogger
			.getLogger(LinkOneToSampleSameThenRandomNodeModel.class);

	/**
	 * Names of the two entity types; they key the populations declared in configure and are passed
	 * to the matcher.
	 */
	private final SettingsModelString m_entityTypeName1 = 
			new SettingsModelString("entity_name1", "type 1");

	private final SettingsModelString m_entityTypeName2 = 
			new SettingsModelString("entity_name2", "type 2");

	/**
	 * Link type declared in the output spec and forwarded to the matcher.
	 */
	private final SettingsModelString m_linkType = 
			new SettingsModelString("linktype_name", "matched");

	/**
	 * Weight column of table B; its default value is null.
	 */
	private final SettingsModelString m_columnForWeight = 
			new SettingsModelString("col_weight", null);
	
	/**
	 * Given both to the type B spec in configure and to the matcher, so both receive the same
	 * choice about the weight column.
	 */
	private final SettingsModelBoolean m_removeWeight = 
			new SettingsModelBoolean("remove_weight_col", true);

	private final SettingsModelBoolean m_autoseed = 
			new SettingsModelBoolean("seed_auto", true);

	/**
	 * Accepts the whole int range; the seed and the autoseed flag are forwarded to the matcher
	 * unchanged.
	 */
	private final SettingsModelIntegerBounded m_seed = 
			new SettingsModelIntegerBounded("seed", 55555, Integer.MIN_VALUE, Integer.MAX_VALUE);

	private final SettingsModelBoolean m_matchingAND = 
			new SettingsModelBoolean("match_AND", true);

	/**
	 * Default empty arrays make configure fail until at least one column of A is selected.
	 */
	private final SettingsModelStringArray m_matchingCols1 =
			new SettingsModelStringArray("matching_cols1", new String[0]);

	private final SettingsModelStringArray m_matchingCols2 =
			new SettingsModelStringArray("matching_cols2", new String[0]);

	/**
	 * constructor of the node model.
	 */
	protected LinkOneToSampleSameThenRandomNodeModel() {
		super(
				new PortType[] { BufferedDataTable.TYPE, BufferedDataTable.TYPE },
				new PortType[] { MultilevelPopulationPortObject.TYPE });
	}

	@Override
	protected MultilevelPopulationPortSpec[] configure(final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {

		final DataTableSpec specs1 = (DataTableSpec)inSpecs[0];
		final DataTableSpec specs2 = (DataTableSpec)inSpecs[1];

		// KNIME passes null specs while an input is unconnected or not yet configured, so
		// configuration stops here.
		if (specs1 == null || specs2 == null)
			throw new InvalidSettingsException("missing input table");

		// For example, with matching_cols1 left at its default [] the node stays unconfigured and
		// shows this message.
		if (m_matchingCols1.getStringArrayValue().length == 0)
			throw new InvalidSettingsException("you have to define at least one matching criteria");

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

		// Port 0 carries type A and port 1 type B, matching the order declared in the constructor.
		final BufferedDataTable tableEntitiesA = (BufferedDataTable) inObjects[0];
		final BufferedDataTable tableEntitiesB = (BufferedDataTable) inObjects[1];

		final String[] matchingCols1 = m_matchingCols1.getStringArrayValue();
		final String[] matchingCols2 = m_matchingCols2.getStringArrayValue();

		// Settings are read once here and handed, with the node logger, to the matcher, which
		// builds the output population in execute.
		final OneToOneOfSimularMatcher matcher = new OneToOneOfSimularMatcher(
				matchingCols1, 
				matchingCols2, 
				tableEntitiesA, 
				tableEntitiesB, 
				m_columnForWeight.getStringValue(),
				m_linkType.getStringValue(),
				m_entityTypeName1.getStringValue(),
				m_entityTypeName2.getStringValue(),
				m_removeWeight.getBooleanValue(),
				m_autoseed.getBooleanValue(),
				m_seed.getIntValue(),
				getLogger());

		final MultilevelPopulationPortObject multi = matcher.execute(exec);
		// Warnings are read only after execute has returned; a null result leaves the node without
		// a warning message.
		final String warnings = matcher.getWarnings();
		if (warnings != null)
			setWarningMessage(warnings);

		return new MultilevelPopulationPortObject[] { multi };
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// Each model writes under its own fixed key; loading looks values up by key, so the order
		// here need not match the load order.
		m_entityTypeName1.saveSettingsTo(settings);
		m_entityTypeName2.saveSettingsTo(settings);
		m_linkType.saveSettingsTo(settings);
		m_columnForWeight.saveSettingsTo(settings);
		m_removeWeight.saveSettingsTo(settings);

		m_autoseed.saveSettingsTo(settings);
		m_seed.saveSettingsTo(settings);
		
		m_matchingAND.saveSettingsTo(settings);
		m_matchingCols1.saveSettingsTo(settings);
		m_matchingCols2.saveSettingsTo(settings);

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

		m_matchingCols1.loadSettingsFrom(settings);
		m_matchingCols2.loadSettingsFrom(settings);

	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// KNIME calls this before loadValidatedSettingsFrom; each validateSettings throws
		// InvalidSettingsException when its key is absent or its value is invalid, so a bad
		// settings object is rejected before any field changes.
		m_entityTypeName1.validateSettings(settings);
		m_entityTypeName2.validateSettings(settings);
		m_linkType.validateSettings(settings);
		m_columnForWeight.validateSettings(settings);
		m_removeWeight.validateSettings(settings);

		m_autoseed.validateSettings(settings);
		m_seed.validateSettings(settings);		
		
		m_matchingCols1.validateSettings(settings);
		m_matchingCols2.validateSettings(settings);

	}

	/**
	 * The node keeps nothing beyond its settings and output port object, so no internal files are
	 * read or written.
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

	/**
	 * No state is cached between runs, so there is nothing to clear.
	 */
	@Override
	protected void reset() {
	}

}
