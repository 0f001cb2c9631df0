package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.extractOrphans;

import ch.fenrizo.samthiriot.knime.gosp.NodeWarningWriter;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes.MultilevelLinktypeSettings;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import org.knime.base.data.sort.SortedTable;
import org.knime.base.node.preproc.filter.row.RowFilterTable;
import org.knime.base.node.preproc.filter.row.rowfilter.AndRowFilter;
import org.knime.base.node.preproc.filter.row.rowfilter.IRowFilter;
import org.knime.base.node.preproc.filter.row.rowfilter.OrRowFilter;
import org.knime.base.node.preproc.filter.row.rowfilter.StringCompareRowFilter;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.IntCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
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
 * This is the model implementation of ExtractOrphanNodes.
 *
 */
public class ExtractOrphanNodesNodeModel extends NodeModel {
    
	/** ID of the setting "entity type" */
    static final String CFG_ENTITY_TYPE = "entitytype"; 
	
	/** the entity type to keep */
	private final SettingsModelString m_entityType =	new SettingsModelString(ExtractOrphanNodesNodeModel.CFG_ENTITY_TYPE, null);
	/**
	 * Which link types count as links when deciding whether an entity is an orphan.
	 */
	private final MultilevelLinktypeSettings m_multilevelLinktypes = new MultilevelLinktypeSettings(); 
	
	
    /**
     * Constructor for the node model.
     */
    protected ExtractOrphanNodesNodeModel() {
    
        // one input, one output
        super(
        		new PortType[]{MultilevelPopulationPortObject.TYPE}, 
        		new PortType[]{BufferedDataTable.TYPE});
        
    }

    /**
     * {@inheritDoc}
     * @throws InvalidSettingsException 
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {
    	
    	MultilevelPopulationPortSpec spec = (MultilevelPopulationPortSpec)inSpecs[0];
    	
    	
    	// at least one kept link type
		String[] keptLinks = m_multilevelLinktypes.applyTo(spec.getLinkTypes().toArray(new String[spec.getLinkTypes().size()]));
		// An empty selection is rejected because, with zero kept types, no type filter would be
		// built below and every link would be used.
		if(keptLinks.length==0) {
			throw new InvalidSettingsException("you should select at least one link type");
		}
    	
        return new DataTableSpec[]{ 
        		createOutputSpec(spec) 
        		};
    }

    /**
     * The output has exactly the columns of the chosen entity table, since orphan rows are copied
     * unchanged.
     */
    private DataTableSpec createOutputSpec(MultilevelPopulationPortSpec inputSpec) throws InvalidSettingsException {
    	
    	String entityType = m_entityType.getStringValue();
    	
    	// Null means no type was ever chosen in the dialog.
    	if(entityType==null)
    		throw new InvalidSettingsException("please select an entity type in the configuration");
    	
    	DataTableSpec spec = inputSpec.getSpecForEntityType(entityType);
    	if(spec==null) {
    		throw new InvalidSettingsException("The multilevel population does not contain entity type \""+entityType+"\"");
    	}
    	
    	return spec;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inObjects,
            final ExecutionContext exec) throws Exception {

    	// cast it and perform basic checks
    	MultilevelPopulationPortObject multilevel = null;
    	try {
    		multilevel = (MultilevelPopulationPortObject)inObjects[0];
    	} catch(ClassCastException e) {
    		throw new IllegalArgumentException("The input should be a multilevel population",e);
    	}
    	
		// Checked again at execution, against the actual input rather than the spec.
		String[] keptLinks = m_multilevelLinktypes.applyTo(multilevel.getSpec().getLinkTypes().toArray(new String[multilevel.getSpec().getLinkTypes().size()]));
		if(keptLinks.length==0) {
			throw new InvalidSettingsException("you should select at least one link type");
		}

		
		// control the warnings log with this writer
		NodeWarningWriter warnings = new NodeWarningWriter(this.getLogger());

		
		// control the output spec => to know if there is a conflict between this task and others
		createOutputSpec(multilevel.getSpec());
				
		String entityType = m_entityType.getStringValue();
		
		// create the intermediary tables
		ExecutionContext execTableLinksFiltering1 = 	exec.createSubExecutionContext(0.1);
		ExecutionContext execTableLinksArranging1 = 	exec.createSubExecutionContext(0.1);
		ExecutionContext execTableLinksFiltering2 = 	exec.createSubExecutionContext(0.1);
		ExecutionContext execTableLinksArranging2 = 	exec.createSubExecutionContext(0.1);
		ExecutionContext execTableLinksMergeIds =		exec.createSubExecutionContext(0.1);
		ExecutionContext execTableLinksSortIds = 		exec.createSubExecutionContext(0.2);
		ExecutionContext execTableSearchOrphan = 		exec.createSubExecutionContext(0.3);
		// table: pass throught an intermediary table in order to store the entities when all are orphans
		ExecutionContext execTableEntitiesToBF = 		exec.createSubExecutionContext(0.2);
		
		// Kept null until created, so the finally block clears only the tables (and closes only
		// the iterators) that exist.
		BufferedDataTable rowsFiltered1 = null;
		BufferedDataTable rowsIds1 = null;
		BufferedDataTable rowsFiltered2 = null;
		BufferedDataTable rowsIds2 = null;
		BufferedDataTable rowsIdsMerged = null;
		BufferedDataTable result = null;
		RowIterator itEntities = null;
		RowIterator itIds = null;
		try {

			// extract the records concerning the entities we want
			//
			// fetching the links having this entity type as a starting type:
			// - separate the links of interest from the others
			// - extract the ids of the sources
			//
			// fetching the links having this entity type as a target:
			// - separate the links of interest from the others
			// - extract the ids of the targets
			//
			// then:
			// - merge both tables of ids
			// - sort the ids
			// - iterate the table of entities along with the sorted ids;
			//   the entities whose id is not found are orphans.
			//
			// we do not need to specify the port (in/out), since 
			// the method calls the ExecutionContext it was requested from.
	
			exec.setMessage("Decode entities "+entityType); 
			
			// create/retrieve the table containing the requested values
			DataTable tableEntities = multilevel.getTableForEntityType(entityType); 
			
			exec.setMessage("Filtering links");
			
			DataTable tableLinks = multilevel.getTableLinks();
			
			// prepare the subscription of links types 
			IRowFilter linkFilter = null;
			
			// When every link type is kept, linkFilter stays null and no type test is applied.
			// With types A, B, C and A, B kept, the filter becomes Or(A, B).
			if(keptLinks.length!=multilevel.getSpec().getLinkTypes().size()) {
				for(String linkTypeToKeep: keptLinks) {
					StringCompareRowFilter acceptThisLinkType = new StringCompareRowFilter(
							linkTypeToKeep, 
							MultilevelUtils.COLNAME_LINKS_INTERNAL_LINKTYPE,
							true, // include the matching rows 
							true, // case sensitive
							false, // no wildcards
							false // no regex
					);
					
					// add this filter to the links filter
					if(linkFilter==null)
						linkFilter = acceptThisLinkType;
					else 
						linkFilter = new OrRowFilter(linkFilter, acceptThisLinkType);
				}
			}
			
			// define this table columns
			// we will build separate tables for ids we are interested in.
			DataTableSpec specIds = new DataTableSpec(
			    new DataColumnSpecCreator(MultilevelUtils.COLNAME_INTERNAL_ID, IntCell.TYPE).createSpec()
			);
		
			
			{
	
				// fetch all the links having entity as a starting point
				exec.checkCanceled();
				exec.setMessage("search links to entities "+entityType);
				
				// Exact, case-sensitive match of "type_from" against the entity type; no wildcards
				// or regex.
				IRowFilter filterRow = new StringCompareRowFilter(
						entityType, 
						MultilevelUtils.COLNAME_LINKS_INTERNAL_TYPE_FROM,
						true, // include the matching rows 
						true, // case sensitive
						false, // no wildcards
						false // no regex
				);
				
				if(linkFilter!=null) {
					// A link must both start from the entity type and be of a kept link type.
					filterRow = new AndRowFilter(linkFilter,filterRow  );
				}
				
				// link type filter
				// configure the row filter from the table spec
				filterRow.configure(tableLinks.getDataTableSpec());
	
				// filter condition
				final RowFilterTable tableLinksFiltered1 = new RowFilterTable(tableLinks,filterRow);
				rowsFiltered1 = exec.createBufferedDataTable(tableLinksFiltered1, execTableLinksFiltering1);
					
				// keep only the column we are interested in
				ColumnRearranger rearrange=new ColumnRearranger(tableLinksFiltered1.getDataTableSpec());
				// Only the source id is kept; it is then renamed to "id" through specIds so both
				// id tables share one spec and can be concatenated.
				rearrange.keepOnly(MultilevelUtils.COLNAME_LINKS_INTERNAL_ID_FROM);  
				// no columns appended by the rearranger (append=false) 
				rowsIds1 = exec.createColumnRearrangeTable(rowsFiltered1,rearrange,execTableLinksArranging1);
				
				// now we rename the column to allow for easier mergings
				rowsIds1 = exec.createSpecReplacerTable(rowsIds1, specIds);
				
			}
			
			{
				// fetch all the links having entity as a target
				exec.checkCanceled();
				exec.setMessage("search links from entities "+entityType);
	
				// Same as above but on "type_to", so links ending at this entity type also count.
				IRowFilter filterRow = new StringCompareRowFilter(
						entityType, 
						MultilevelUtils.COLNAME_LINKS_INTERNAL_TYPE_TO,
						true, // include the matching rows 
						true, // case sensitive
						false, // no wildcards
						false // no regex
				);
				
				if(linkFilter!=null) {
					filterRow = new AndRowFilter(linkFilter,filterRow  );
				}
				
				// link type filter
				// configure the row filter from the table spec
				filterRow.configure(tableLinks.getDataTableSpec());
	
				// filter condition
				final RowFilterTable tableLinksFiltered2 = new RowFilterTable(tableLinks, filterRow);
				rowsFiltered2 = exec.createBufferedDataTable(tableLinksFiltered2, execTableLinksFiltering2);
		
				// keep only the column we are interested in
				ColumnRearranger rearrange=new ColumnRearranger(tableLinksFiltered2.getDataTableSpec());
				rearrange.keepOnly(MultilevelUtils.COLNAME_LINKS_INTERNAL_ID_TO);  
	
				// no columns appended by the rearranger (append=false) 
				rowsIds2 = exec.createColumnRearrangeTable(rowsFiltered2,rearrange,execTableLinksArranging2);
				
				// now we rename the column to allow for easier mergings
				rowsIds2 = exec.createSpecReplacerTable(rowsIds2, specIds);
				
			}
	
			// merge the links tables
			exec.checkCanceled();
			exec.setMessage("merging link tables");
			// An entity linked several times, or from both sides, appears several times here; the
			// walk below tolerates these duplicates. A link between two entities of this type is in
			// both tables under one row key, so the second copy gets a suffix.
			rowsIdsMerged = exec.createConcatenateTable(execTableLinksMergeIds, Optional.of("_to"), false, rowsIds1, rowsIds2);
			// release the temporary memory
			exec.clearTable(rowsIds1); rowsIds1=null;
			exec.clearTable(rowsIds2);rowsIds2=null;

			// if no link relates to these entities, they are all orphans:
			// no need to sort or search.
			if(rowsIdsMerged.size()==0) {
				// No link at all: every entity is an orphan, so the whole entity table is
				// returned. The finally block still clears the filtered tables.
				getLogger().info("found no link related to entities "+entityType+"; they are all orphans.");
				BufferedDataTable bfTableEntities = exec.createBufferedDataTable(tableEntities, execTableEntitiesToBF);
				return new BufferedDataTable[]{bfTableEntities};
			}
			
			// now we have to sort the table, in order to allow for a quick lookup
			exec.setMessage("sorting links");
			// Ascending order is required: the search below only moves forward through the ids.
			final SortedTable linksSorted = new SortedTable(
					rowsIdsMerged, // table to sort
					Arrays.asList(MultilevelUtils.COLNAME_INTERNAL_ID), // sort by id
					new boolean[]{true}, // ascending
				    execTableLinksSortIds
			 );
			// release the temporary memory
			exec.clearTable(rowsIdsMerged); rowsIdsMerged = null;
			
			// prepare for the search of orphans
			//
			// we use an iterator on the table of entities and a second one on the table of identifiers.
			// this allows us to always ask the table without loading it in memory.
			//
			
			BufferedDataContainer containerRes = exec.createDataContainer(tableEntities.getDataTableSpec());
			
			// prepare for the loop
			itEntities = tableEntities.iterator();
			// Reads the sorted ids row by row instead of loading them, in step with the entity
			// iterator.
			itIds = linksSorted.iterator();
			// The entity table must have an "id" column of IntCell; the cast below fails
			// otherwise.
			int idxId = tableEntities.getDataTableSpec().findColumnIndex(MultilevelUtils.COLNAME_INTERNAL_ID);
			Integer currentId = null; // currently considered id
			
			// search for orphans
			exec.setMessage("searching for orphan "+entityType);
			long done=0;
			double total=0;
			if(tableEntities instanceof BufferedDataTable)
				total = ((BufferedDataTable)tableEntities).size();
			
			// for each entity we find, we iterate on the sorted ids until we reach its id
			// (or until there are no more ids).
			// if the id is not found, the entity is orphan.
			// if we reach the end of ids, all the remaining entities are orphans.
			
			// while we have some entities we can deal with
			while(itEntities.hasNext()) {
				
				// took the next entity
				DataRow row = itEntities.next();
				// The walk assumes entities also come in ascending id order. Example: ids 2, 2, 5
				// and entities 1, 2, 3, 5, 7 give orphans 1 (cursor 2), 3 (cursor moves to 5) and
				// 7 (ids exhausted).
				Integer idEntity = ((IntCell)row.getCell(idxId)).getIntValue(); // used multiple times
				
				// as long as the current id is below the id of the entity,
				// iterate the list of ids
				while(currentId == null || currentId<idEntity) {
					
					// no more ids: we interpret this as having reached the end of the list of links
					if(!itIds.hasNext()) {
						// Null marks exhausted ids; hasNext stays false afterwards, so every later
						// entity is an orphan.
						currentId = null;
						break;
					}
					
					// get the next id to consider, because the current one is not high enough
					DataRow rowId = itIds.next();
					// The id tables have a single column, "id", holding id_from and id_to values
					// alike.
					currentId = ((IntCell)rowId.getCell(0)).getIntValue(); // column 0 -> ID (for links, id_from or id_to are populated, but both are stored in the same column)
					// diminuish our chances to be troublesome
					exec.checkCanceled();
				}
				
				getLogger().info(idEntity+" ? -- "+currentId);
				
				// we are here: if we have no more ids, we have found an orphan.
				// if we still have ids, we need to check if the last id is equal to the current entity
				if(
						// we found an orphan: we have no remaining ids, so it owns no link
						// we have to store it in the list of orphans
						(
						(currentId == null)
						||
							// the first id not below the id of the entity is greater than it:
							// the id of the entity is not in the list, so we found an orphan.
							// we have to store it in the list of orphans.
							(currentId > idEntity) 
						)
						) {
					
					// Rows are copied unchanged, so the container spec equals the entity table
					// spec.
					containerRes.addRowToTable(row);
					
				}
				
				// show progression
				if(done++ % 100 == 0) {
					// done is tested before incrementing, so rows 1, 101, 201... trigger a cancel
					// check and a progress update.
					exec.checkCanceled();
					// Without a BufferedDataTable the row count is unknown (total 0), so only a
					// message is shown, never a fraction.
					if(total>0.)
						execTableSearchOrphan.setProgress(
							done/total, 
							"searching for orphans ("+row.getKey()+")");
					else
						execTableSearchOrphan.setMessage(
								"searching for orphans ("+row.getKey()+")");
				}
			} 
			
			// The container must be closed before its table can be read.
			containerRes.close();
			result = containerRes.getTable();
			
		} finally {
			// Runs on every exit, including the early return and exceptions: warnings are
			// published and intermediate tables are released.
			setWarningMessage(warnings.buildWarnings());
			if(rowsFiltered1!=null) exec.clearTable(rowsFiltered1);
			if(rowsIds1!=null) exec.clearTable(rowsIds1);
			if(rowsFiltered2!=null) exec.clearTable(rowsFiltered2);
			if(rowsIds2!=null) exec.clearTable(rowsIds2);
			if(rowsIdsMerged!=null) exec.clearTable(rowsIdsMerged);
			if(itEntities instanceof CloseableRowIterator )
				((CloseableRowIterator)itEntities).close();
			if(itIds instanceof CloseableRowIterator )
				((CloseableRowIterator)itIds).close();
		}
		
		// return the orphan entities
        return new BufferedDataTable[]{
        		result
        };
    
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

    	m_entityType.saveSettingsTo(settings);
    	m_multilevelLinktypes.saveSettingsTo(settings);
    	
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

    	m_entityType.loadSettingsFrom(settings);
    	m_multilevelLinktypes.loadSettingsFrom(settings);
    	
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	m_entityType.validateSettings(settings);
    	m_multilevelLinktypes.validateSettings(settings);

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException, CanceledExecutionException {

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException, CanceledExecutionException {

    }

}
