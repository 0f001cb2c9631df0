/*
 * Copies chosen columns from one entity type of a multilevel population onto the rows of another
 * entity type, following the selected link types. execute reads five settings, rejects source
 * columns that already exist in the target table, builds a target schema with the copied columns
 * appended, then walks each target entity together with its linked source rows. Each copied column
 * is reduced to one cell by the chosen aggregation method, using the helper methods further down.
 * The result is a new multilevel population in which only the target table is replaced; the other
 * tables, the link table and the link types are carried over.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.transpose;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.columnsOfType.MultilevelColumnConfiguration;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.columnsOfType.MultilevelColumnSettings;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes.MultilevelLinktypeConfiguration;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes.MultilevelLinktypeSettings;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelManipulable;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.MissingCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * the node model
 */
public class TransposeAttributesToOtherLevelNodeModel extends NodeModel {


	/**
	 * Name of the entity type whose columns are read; saved under "entity_type_from" and null
	 * until set in the dialog.
	 */
	private final SettingsModelString m_entityTypeFrom = 
			new SettingsModelString("entity_type_from", null);

	/**
	 * Name of the entity type that receives the copied columns; saved under "entity_type_to" and
	 * null until set.
	 */
	private final SettingsModelString m_entityTypeTo = 
			new SettingsModelString("entity_type_to", null);
	
	/**
	 * Column filter applied to the source entity type's columns to pick which ones are copied.
	 */
	private final MultilevelColumnSettings m_multilevelColumn = new MultilevelColumnSettings();
	
	/**
	 * Link type filter; its included link types are the links followed from target to source
	 * entities.
	 */
	private final MultilevelLinktypeSettings m_multilevelLinktypes = new MultilevelLinktypeSettings();
	
	/**
	 * Holds the label of an AggregationMethods constant; execute turns it back into the enum with
	 * forLabel.
	 */
	private final SettingsModelString m_aggregationMethod = new SettingsModelString("aggregation", null);

	
	/**
	 * Constructor for the node model.
	 */
	protected TransposeAttributesToOtherLevelNodeModel() {

		// One input port and one output port, both carrying a multilevel population.
		super(
				new PortType[]{ MultilevelPopulationPortObject.TYPE }, 
				new PortType[]{ MultilevelPopulationPortObject.TYPE }
		);
		
	}

	
	/**
	 * Nothing is cached between runs, so there is nothing to clear.
	 */
	@Override
	protected void reset() {
	}

	
	@Override
	protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		
		// The cast assumes the single input port delivers a multilevel spec, as declared in the
		// constructor.
		MultilevelPopulationPortSpec spec = (MultilevelPopulationPortSpec) inSpecs[0];

		// A TreeSet sorts the entity type names so the default picked below is the alphabetically
		// first one; with no entity types, iterator().next() throws NoSuchElementException.
		Collection<String> sortedEntityTypes = new TreeSet<>(spec.getEntityTypes());

		String entityTypeFrom = m_entityTypeFrom.getStringValue();
		String entityTypeTo = m_entityTypeTo.getStringValue();
		
		// by default, FROM is the first
		if(entityTypeFrom == null)
			entityTypeFrom = sortedEntityTypes.iterator().next();
		
		// by default, TO is the first
		if(entityTypeTo == null) 
			entityTypeTo = sortedEntityTypes.iterator().next();
		
		// Only evaluates the column filter against the source columns and prints the result; the
		// value is not used further.
		String included[] = m_multilevelColumn.applyTo(
				spec.getSpecForEntityType(entityTypeFrom).getColumnNames()
		);
		System.out.println("included: "+Arrays.toString(included));
			
		// Returns the input spec unchanged, so downstream nodes do not see the added columns
		// before execution.
		return new MultilevelPopulationPortSpec[] { spec };
	}

	
	@Override
	protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {

		// Unlike configure, execute applies no default when an entity type setting is still null.
		MultilevelPopulationPortObject multilevel = null; 
		
		try {
			// A wrong port type becomes an IllegalArgumentException with a readable message.
			multilevel = (MultilevelPopulationPortObject)inObjects[0];
		} catch(ClassCastException e) {
			throw new IllegalArgumentException("The input should be a multilevel population", e);
		}
	
		
		String entityTypeFrom = m_entityTypeFrom.getStringValue();
		String entityTypeTo = m_entityTypeTo.getStringValue();
		
		
		// retrieve columns settings
		MultilevelColumnConfiguration columnsConfig = m_multilevelColumn.getFilterConfig();
		MultilevelLinktypeConfiguration linksConfig = m_multilevelLinktypes.getFilterConfig();

		
		// Only the link types kept by the filter are followed when collecting linked source
		// entities.
		String[] linktypesToFollow = linksConfig.applyTo(
				multilevel.getSpec().getLinkTypes()
		).getIncludes();
		
		// retrieve aggregation method
		String aggregationStr = m_aggregationMethod.getStringValue();
		// Throws NoSuchElementException if the stored label matches no constant.
		AggregationMethods aggregationMethod = AggregationMethods.forLabel(aggregationStr);
				
		DataTableSpec specOrig = multilevel.getTableSpecsForEntityType(entityTypeFrom);

		// The included column names keep the order used for the appended target columns below.
		String[] columnNamesToCopy = columnsConfig.applyTo(specOrig.getColumnNames()).getIncludes();

		Set<String> columnNamesToCopySet = new HashSet<>(Arrays.asList(columnNamesToCopy));
		
		
		// The target schema is read from the target table itself, not from the multilevel spec.
		DataTableSpec specTarget = multilevel.getTableForEntityType(entityTypeTo).getDataTableSpec();
		
		Set<String> columnsExistingTarget = new HashSet<>(Arrays.asList(specTarget.getColumnNames()));
		
		// Intersection of target columns and columns to copy; for example target {id, age} and
		// copy {age, size} leaves {age}, which aborts the run.
		Set<String> columnsDouble = new HashSet<>(columnsExistingTarget);
		columnsDouble.retainAll(columnNamesToCopySet);
		
		if( ! columnsDouble.isEmpty()) {
			
			// The message switches between singular and plural wording depending on how many names
			// clash.
			throw new InvalidSettingsException(
					(columnsDouble.size() > 1 ? "Some of the columns" : "One column") 
					+ " to be copied from " + entityTypeFrom + " to " + entityTypeTo + " already exist" + (columnsDouble.size() > 1 ? "" : "s") + " for this type: "
					+ columnsDouble
			);
			
		}
		
		System.out.println("should copy attributes from "+entityTypeFrom+" links to "+entityTypeTo+": "+Arrays.toString(columnNamesToCopy));

		// Target columns first, then one slot per copied column in filter order; for 3 target
		// columns and 2 copied ones the array has 5 entries.
		DataColumnSpec[] specs = new DataColumnSpec[specTarget.getNumColumns() + columnNamesToCopy.length];
		
		{
			int i = 0;
			// first of all, copy current schema
			while(i < specTarget.getNumColumns()) {
				// Post-increment reads column i and then advances, so the existing schema keeps
				// its positions 0..n-1.
				specs[i] = specTarget.getColumnSpec(i++);
			}
		}
		
		// then, let's copy the attributes and ignore their history
		List<Integer> indicesOrig = new ArrayList<>(columnNamesToCopy.length);
		{
			// Copied columns start right after the existing target columns.
			int i = specTarget.getNumColumns();
			
			for(String colname: columnNamesToCopy) {
				
				// Source column index; row cells are later fetched by this index from each linked
				// source row.
				int idx = specOrig.findColumnIndex(colname);
				// indicesOrig is parallel to columnNamesToCopy and gives the position of each
				// copied column in the source table. "concatenate" always writes strings.
				indicesOrig.add(idx);
				specs[i++] = aggregationMethod == AggregationMethods.CONCAT ?
						new DataColumnSpecCreator(colname, StringCell.TYPE).createSpec()
						: specOrig.getColumnSpec(idx);	
			}
			
		}
		
		
		// assembly the spec
		DataTableSpec newSpecsTarget = new DataTableSpec(
				specTarget.getName(),
				specs
		);

		// prepare the writing in the original population
		BufferedDataContainer container = exec.createDataContainer(newSpecsTarget);
		
		
		// for each entity of "to", read which entity from the other entitytype are connected
		MultilevelManipulable mlManipulator = new MultilevelManipulable(multilevel, exec);
		
		// Yields each target entity together with the list of source rows reached through the
		// chosen link types.
		MultilevelManipulable.LinkedEntitiesIterator itAncestors = mlManipulator.iterateEntitiesAndAncestors(
				entityTypeFrom, 
				linktypesToFollow, 
				entityTypeTo
				);
		
		// prepare tools for some cases
		MissingCell empty = new MissingCell("no peer found");
		// Marks cells where the linked values could not be reduced to one value: conflicting
		// unique values, no non-missing frequent value, or more than one entity for the "only one"
		// methods.
		MissingCell notconsistent = new MissingCell("not consistent");
		
		// let's do it
		while(itAncestors.hasNext()) {
			
			// rowEntityTo is the current target row; rowsEntityFrom holds its linked source rows
			// and may be empty.
			MultilevelManipulable.LinkedEntities entities = itAncestors.next();

			// creates a new row with only the attributes of the original (to be consistent in future steps)
			DataCell[] novelCells = new DataCell[specTarget.getNumColumns() + columnNamesToCopy.length];
			
			// copy previous data
			int i = 0;
			
			// Leaves i equal to the number of target columns, which is where the copied cells are
			// written next.
			for(i=0;i<specTarget.getNumColumns();i++) {
				novelCells[i] = entities.rowEntityTo.getCell(i);
			}
			
			// evaluate and copy attributes
			if(entities.rowsEntityFrom.isEmpty()) {
				// if there is no entity from, let's just add empty cells
				for(Integer indexOrig: indicesOrig) {
					// With no linked source entity every copied column gets the "no peer found"
					// missing cell, whatever the aggregation method.
					novelCells[i++] = empty;
				}
			} else {
			
				// there are some, let's go!
				for(Integer indexOrig: indicesOrig) {
					
					// i indexes the output cell and indexOrig the source column; both advance once
					// per copied column.
					switch(aggregationMethod) {
					case UNIQUE_EMPTY:
						try {
							// A conflict between non-missing values is turned into the "not
							// consistent" cell instead of stopping the run.
							novelCells[i] = getUniqueValue(indexOrig, entities.rowsEntityFrom);
						} catch (IllegalArgumentException e) {
							novelCells[i] = notconsistent;
							// The diagnostic output is guarded so that an error while formatting
							// cells cannot abort the node.
							try {
								System.err.println(
										"for "+entityTypeTo
										+" "
										+entities.rowEntityTo.getCell(0)
										+" found incompatible values:\n "
										+entities.rowsEntityFrom.stream().map(row -> row.getCell(indexOrig)).map(c -> (c==null?"?":c.toString())).collect(Collectors.joining(","))
								);
							} catch(RuntimeException emberassing) {
								// we do nothing here, it is just debugging stuff
								emberassing.printStackTrace();
							}
						}
						break;
					// Here a conflict propagates as IllegalArgumentException and fails the whole
					// execution.
					case UNIQUE_FAIL:
						novelCells[i] = getUniqueValue(indexOrig, entities.rowsEntityFrom);
						break;
					case FREQUENT:
						novelCells[i] = getMostFrequentValue(indexOrig, entities.rowsEntityFrom);
						// getMostFrequentValue returns null when every linked value is missing.
						if(novelCells[i] == null)
							novelCells[i] = notconsistent;
						System.err.println(
								"for "+entityTypeTo
								+" "
								+entities.rowEntityTo.getCell(0)
								+" found for values:\n "
								+entities.rowsEntityFrom.stream().map(row -> row.getCell(indexOrig).toString()).collect(Collectors.joining(","))
								+"\n=>"+novelCells[i]
						);
						break;
					case FREQUENT_MISSING:
						// Missing cells are counted as values, so a missing cell can be the
						// result.
						novelCells[i] = getMostFrequentValueKeepMissing(indexOrig, entities.rowsEntityFrom);
						System.err.println(
								"for "+entityTypeTo
								+" "
								+entities.rowEntityTo.getCell(0)
								+" found for values:\n "
								+entities.rowsEntityFrom.stream().map(row -> row.getCell(indexOrig).toString()).collect(Collectors.joining(","))
								+"\n=>"+novelCells[i]
						);
						break;
					case ONE_EMPTY:
						// Only accepted when exactly one source entity is linked; two or more give
						// "not consistent".
						if(entities.rowsEntityFrom.size() == 1)
							novelCells[i] = entities.rowsEntityFrom.get(0).getCell(indexOrig);
						else
							novelCells[i] = notconsistent;
						break;
					case ONE_FAIL:
						// Two or more linked entities fail the execution, naming the first cell of
						// the target row.
						if(entities.rowsEntityFrom.size() == 1)
							novelCells[i] = entities.rowsEntityFrom.get(0).getCell(indexOrig);
						else
							throw new IllegalArgumentException("found several entities for " + entities.rowEntityTo.getCell(0));
						break;
					case FIRST:
						// Takes the cell from the first linked row in iterator order.
						novelCells[i] = getFirstValue(indexOrig, entities.rowsEntityFrom);
						break;
					case CONCAT:
						// The column was declared as a string column above, matching the
						// StringCell built here.
						novelCells[i] = getConcatenatedValue(indexOrig, entities.rowsEntityFrom);
						break;
					default:
						// Reached only if a constant has no case in this switch.
						throw new RuntimeException("the aggregation method "+aggregationMethod+" was not yet implemented");
					
					}
					// Advances to the next output cell after each copied column, whichever case
					// ran.
					i++;
					
				}
			}
		
			// add this row to the cache
			container.addRowToTable(
					new DefaultRow(
							entities.rowEntityTo.getKey(),
							novelCells
					)
			);
			
			// check cancel
			exec.checkCanceled();
		}
	
		// we should not miss that one ;-)
		itAncestors.close();
		
		// Closed and disposed before the container is closed and its table read.
		mlManipulator.dispose();

		// release the writting in the new table
		container.close();
		
		
		// now, we now have to assemble into a new shiny multilevel network.
		MultilevelPopulationPortSpec specMultilevel = new MultilevelPopulationPortSpec(multilevel.getSpec().getProperties());
		
		// Rebuilds the spec in the input's entity type order, swapping in the widened schema for
		// the target type only.
		for(String entitytype: multilevel.getEntityTypes()) {
			if(entitytype.equals(entityTypeTo)) {
				specMultilevel.addEntityType(entitytype, newSpecsTarget);
			} else {
				specMultilevel.addEntityType(entitytype, multilevel.getSpec().getSpecForEntityType(entitytype));
			}
		}
		
		// Link types are copied unchanged; no links are added or removed.
		multilevel.getSpec().getLinkTypes().stream().forEach(l -> specMultilevel.addLinkType(l));
		
		// The original link table is reused as is, since only attributes changed.
		MultilevelPopulationPortObject resMultilevel = new MultilevelPopulationPortObject(multilevel.getTableLinks(), specMultilevel);
		
		for(String entitytype: multilevel.getEntityTypes()) {
			if(entitytype.equals(entityTypeTo)) {
				// The container was closed above, so its table is complete here.
				resMultilevel.addPopulation(entitytype, container.getTable());
			} else {
				resMultilevel.addPopulation(entitytype, multilevel.getTableForEntityType(entitytype));
			}
		}
		
		
		// Single output port carrying the updated population.
		return new MultilevelPopulationPortObject[] {resMultilevel};
	}

	
	/**
	 * Returns the first row's cell if no later non-missing cell differs from it; for [A, missing,
	 * A] it returns A. A missing first cell followed by any non-missing one, as in [missing, A],
	 * throws, and a null cell becomes IllegalArgumentException through the caught
	 * NullPointerException.
	 */
	protected DataCell getUniqueValue(int idx, List<DataRow> rows) {

		try {
		
			DataCell c = rows.get(0).getCell(idx);
			
			for(int i = 1; i<rows.size(); i++) {
				DataCell o = rows.get(i).getCell(idx);
				if(!o.isMissing() && !c.equals(o)) {
					throw new IllegalArgumentException("different values: "+c+" and "+o);
				}
			}
			return c;
		} catch(NullPointerException e) {
			throw new IllegalArgumentException("there is no value");
		}
		
	}
	
	/**
	 * An empty list yields a "no value" missing cell instead of an index error.
	 */
	protected DataCell getFirstValue(int idx, List<DataRow> rows) {

		if(rows.isEmpty())
			return new MissingCell("no value");
		else
			return rows.get(0).getCell(idx);
	}

	
	/**
	 * Joins cell texts with commas; the first cell is appended as is, later missing cells are
	 * skipped, so [A, missing, B] gives "A,B". Expects at least one row.
	 */
	private DataCell getConcatenatedValue(Integer idx, List<DataRow> rows) {
		
		StringBuffer sb = new StringBuffer();
		sb.append(rows.get(0).getCell(idx));
		
		for(int i = 1; i<rows.size(); i++) {
			DataCell o = rows.get(i).getCell(idx);
			if(!o.isMissing()) {
				sb.append(",").append(o);
			}
		}
		return StringCell.StringCellFactory.create(sb.toString());
	}
	
	
	/**
	 * Counts non-missing cells by equality and returns the one with the highest count, e.g. [A, B,
	 * A, missing] gives A (2). On a tie the strict comparison keeps the first entry met in HashMap
	 * iteration order, which is unspecified; returns null if no non-missing cell exists.
	 */
	private DataCell getMostFrequentValue(Integer idx, List<DataRow> rows) {
		Map<DataCell,Integer> cell2count = new HashMap<>();
		
		for(int i = 0; i<rows.size(); i++) {
			DataCell o = rows.get(i).getCell(idx);
			if(!o.isMissing()) {
				Integer prevCount = cell2count.get(o);
				
				if(prevCount != null) {
					cell2count.put(o, prevCount + 1);
				} else {
					cell2count.put(o, 1);
				}
			}
		}
		
		Integer max = -1;
		DataCell most = null;
		for(Map.Entry<DataCell, Integer> e: cell2count.entrySet()) {
			if(e.getValue() > max) {
				most = e.getKey();
				max = e.getValue();
			}
		}
		
		return most;
	}
	
	/**
	 * Same counting as getMostFrequentValue but missing cells take part in the count, so the
	 * winner may be a missing cell; returns null only for an empty list.
	 */
	private DataCell getMostFrequentValueKeepMissing(Integer idx, List<DataRow> rows) {
		Map<DataCell,Integer> cell2count = new HashMap<>();
		
		for(int i = 0; i<rows.size(); i++) {
			DataCell o = rows.get(i).getCell(idx);
			Integer prevCount = cell2count.get(o);
			
			if(prevCount != null) {
				cell2count.put(o, prevCount + 1);
			} else {
				cell2count.put(o, 1);
			}
		}
		
		Integer max = -1;
		DataCell most = null;
		for(Map.Entry<DataCell, Integer> e: cell2count.entrySet()) {
			if(e.getValue() > max) {
				most = e.getKey();
				max = e.getValue();
			}
		}
		
		return most;
	}
	
	/**
	 * The same five models are saved, validated and loaded in matching order.
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		m_entityTypeFrom.saveSettingsTo(settings);
		m_entityTypeTo.saveSettingsTo(settings);
		m_multilevelColumn.saveSettingsTo(settings);
		m_multilevelLinktypes.saveSettingsTo(settings);
		m_aggregationMethod.saveSettingsTo(settings);
	}

	
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_entityTypeFrom.loadSettingsFrom(settings);
		m_entityTypeTo.loadSettingsFrom(settings);
		m_multilevelColumn.loadSettingsFrom(settings);
		m_multilevelLinktypes.loadSettingsFrom(settings);
		m_aggregationMethod.loadSettingsFrom(settings);
	}

	
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_entityTypeFrom.validateSettings(settings);
		m_entityTypeTo.validateSettings(settings);
		m_multilevelColumn.validateSettings(settings);
		m_multilevelLinktypes.validateSettings(settings);
		m_aggregationMethod.validateSettings(settings);
	}

	
	/**
	 * The node keeps no internal state, so nothing is loaded or saved.
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}
	
	
	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

	/**
	 * Aggregation choices; each label is the text stored in the "aggregation" setting and is
	 * mapped back by forLabel.
	 */
	public enum AggregationMethods {

		UNIQUE_FAIL("unique (or fail)"),
		UNIQUE_EMPTY("unique (or empty value)"),
		FIRST("first"),
		ONE_FAIL("only one (or fail)"),
		ONE_EMPTY("only one (or empty value)"),
		CONCAT("concatenate"),
		FREQUENT("most frequent (ignore missing)"),
		FREQUENT_MISSING("most frequent (keep missing)");
		
		/**
		 * Human-readable text shown for and stored with this choice.
		 */
		String label;
		
		AggregationMethods(String label) {
			this.label = label;
		}
		
		/**
		 * Labels in declaration order, usable to fill a dialog choice list.
		 */
		public static List<String> getLabels() {
	    	return Arrays.stream(AggregationMethods.values()).map(e -> e.label).collect(Collectors.toList());
	    }
		
		/**
		 * Exact, case-sensitive match on the label; a label with no match makes get() throw
		 * NoSuchElementException.
		 */
		public static AggregationMethods forLabel(String label) {
			return Arrays.stream(values()).filter(e -> e.label.equals(label)).findFirst().get();
		}
		
	}



}
