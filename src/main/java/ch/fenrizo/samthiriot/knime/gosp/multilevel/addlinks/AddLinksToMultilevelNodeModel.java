/*
 * Appends links read from a table to a multilevel population. configure checks that the five
 * configured columns exist in the links table and passes the population spec through unchanged.
 * execute copies the population's existing links into a table and checks each input row's entity
 * types and ids against the population. It then builds new link rows numbered after the existing
 * ones, concatenates old and new links, and writes the result and the new link type names back
 * into the same population object, which it returns. The five settings models are shared by
 * configure, execute and the settings save, load and validate methods.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.addlinks;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.CloseableRowIterator;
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

public class AddLinksToMultilevelNodeModel extends NodeModel {

    // our constructor
    protected AddLinksToMultilevelNodeModel() {
    	
        // Input port 0 is the multilevel population and port 1 the table of links to add; the only
        // output is the updated population.
        super(new PortType[] {MultilevelPopulationPortObject.TYPE, BufferedDataTable.TYPE }, new PortType[] { MultilevelPopulationPortObject.TYPE });
       	
    }
    
    // managed within the dialog
    private final SettingsModelString m_colnameFromType = new SettingsModelString("colname from type", "from type");
    /**
     * Keys and defaults must stay equal to those in the dialog, or the columns picked there are
     * not the ones loaded here.
     */
    private final SettingsModelString m_colnameFromId = new SettingsModelString("colname from id", "from id");
    private final SettingsModelString m_colnameToType = new SettingsModelString("colname to type", "to type");
    private final SettingsModelString m_colnameToId = new SettingsModelString("colname to id", "to id");
    private final SettingsModelString m_colnameName = new SettingsModelString("colname link name", "link name");

    /**
     * Stops configuration with a message naming the column, so the node cannot run until every
     * setting names a column of the links table.
     */
    protected void ensureColumnExists(DataTableSpec spec, String colname) throws InvalidSettingsException {
    	if(!spec.containsName(colname)) {
    		throw new InvalidSettingsException("unknown column name "+colname+"; please double check the configuration");
    	
    	}
    }
    
    @Override
    protected MultilevelPopulationPortSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
    	
    	// The casts follow the port order set in the constructor.
    	MultilevelPopulationPortSpec multilevelSpec     = (MultilevelPopulationPortSpec)inSpecs[0];
    	DataTableSpec specOrig     = (DataTableSpec)inSpecs[1];

		// Only the presence of each column is checked; a cell of another type, or a missing cell,
		// makes a cast in execute throw.
		ensureColumnExists(specOrig, m_colnameFromType.getStringValue());
		ensureColumnExists(specOrig, m_colnameFromId.getStringValue());
		ensureColumnExists(specOrig, m_colnameToType.getStringValue());
		ensureColumnExists(specOrig, m_colnameToId.getStringValue());
		ensureColumnExists(specOrig, m_colnameName.getStringValue());

		// The links add no entity type: the population keeps those of its input, and the link
		// types of the new links are only known once they are read in execute.
        return new MultilevelPopulationPortSpec[]{new MultilevelPopulationPortSpec(multilevelSpec)};
    }

    // the execute method, actually doing the job
    @Override
    protected MultilevelPopulationPortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec)
            throws Exception {
    	
    	// get and extract input arguments
    	MultilevelPopulationPortObject multilevelOrig = (MultilevelPopulationPortObject)inObjects[0];
    	BufferedDataTable links = (BufferedDataTable)inObjects[1];
    	
    	String colname_fromType = m_colnameFromType.getStringValue();
    	String colname_fromId = m_colnameFromId.getStringValue();
    	String colname_toType = m_colnameToType.getStringValue();
    	String colname_toId = m_colnameToId.getStringValue();
    	String colname_linkName = m_colnameName.getStringValue();
    	
    	// get the data to use
    	DataTableSpec specOrig = links.getDataTableSpec();
    	// configure has already checked these names, so none of the indexes should be -1 here.
    	int idx_fromType = specOrig.findColumnIndex(colname_fromType);
    	int idx_toType = specOrig.findColumnIndex(colname_toType);
    	int idx_fromId = specOrig.findColumnIndex(colname_fromId);
    	int idx_toId = specOrig.findColumnIndex(colname_toId);
    	int idx_linkName = specOrig.findColumnIndex(colname_linkName);
     	
    	////////////////////////////////////////////////
    	// move all previous links from the multilevel to a table
    	////////////////////////////////////////////////
		
    	exec.setMessage("decoding existing links");
		// If reading the existing links throws a RuntimeException, an empty table with the links
		// spec is used, and the rest of the method runs the same way.
		BufferedDataTable tableLinksOrig;
		try {
			// Copying the existing links takes 20% of the progress bar, adding takes 60% and
			// merging 20%, for a total of 100%.
			tableLinksOrig = exec.createBufferedDataTable(
					multilevelOrig.getTableLinks(), 
					exec.createSilentSubProgress(0.20)
					);
		} catch(RuntimeException e) {
			// this failed because there is actually no such table
			tableLinksOrig = exec.createVoidTable(MultilevelUtils.getSpecsForLinksTable()); 
		}
		
    	exec.setMessage("creating links");
    	
    	// prepare a container for our data
		BufferedDataContainer containerNewLinks = exec.createDataContainer(MultilevelUtils.getSpecsForLinksTable());
		
	
		// prepare indexes and counters
		Set<String> newLinkTypes = new HashSet<>();
		Set<String> existingEntityTypes = new HashSet<>(multilevelOrig.getEntityTypes());
    	// An id is accepted when it lies between the lower and upper bounds of the domain of
    	// column 0 of its entity table; for a domain of 1 to 100, id 50 passes and 101 is
    	// rejected.
    	Map<String, Integer> minId = 
    			existingEntityTypes.stream()
    				.collect(Collectors.toMap(
    						name -> name, 
    						name -> ((IntValue)multilevelOrig.getTableForEntityType(name).getDataTableSpec().getColumnSpec(0).getDomain().getLowerBound()).getIntValue()));
    	Map<String, Integer> maxId = 
    			existingEntityTypes.stream()
    				.collect(Collectors.toMap(
    						name -> name, 
    						name -> ((IntValue)multilevelOrig.getTableForEntityType(name).getDataTableSpec().getColumnSpec(0).getDomain().getUpperBound()).getIntValue()));
    	
		// New links are numbered after the existing ones: with 12 existing links, the first new
		// link is link_13.
		long currentId = tableLinksOrig.size() + 1;
		// Both counters are doubles so that the progress ratio below is not an integer division.
		double totalToInsert = links.size();
		double done = 0;
		ExecutionMonitor progressAdd = exec.createSubProgress(0.6);
		
		CloseableRowIterator itRow = links.iterator();
		try {
			while (itRow.hasNext()) {
		        DataRow row = itRow.next();
		
		        // gather the environment (for speed)
				DataCell cellFromType = row.getCell(idx_fromType);
				DataCell cellToType = row.getCell(idx_toType);
	
				// check types, and gather from id, to id, and entity table
	    		String entityTypeFrom = ((StringValue)cellFromType).getStringValue();
	    		String entityTypeTo = ((StringValue)cellToType).getStringValue();
	    		// Both entity types must belong to the population before the id bounds can be
	    		// looked up, because minId and maxId only hold keys for existing types.
	    		if(!existingEntityTypes.contains(entityTypeFrom)) {
	    			throw new RuntimeException("link "+row.getKey()+" links from an entity type "+entityTypeFrom+" which does not exist in the multilevel population; available types: "+existingEntityTypes);
	    		}
	    		if(!existingEntityTypes.contains(entityTypeTo)) {
	    			throw new RuntimeException("link "+row.getKey()+" links to an entity type "+entityTypeTo+" which does not exist in the multilevel population; available types: "+existingEntityTypes);
	    		}
	    		Integer entityIdFrom = ((IntValue)row.getCell(idx_fromId)).getIntValue();
	    		Integer entityIdTo = ((IntValue)row.getCell(idx_toId)).getIntValue();
	    		// Any row that fails a check aborts the whole execution, and no link from this run
	    		// is kept.
	    		if(entityIdFrom < minId.get(entityTypeFrom) || entityIdFrom > maxId.get(entityTypeFrom)) {
	    			throw new RuntimeException("link "+row.getKey()+" links an entity "+entityTypeFrom+" whom id "+entityIdFrom+" does not exist");
	    		}
	    		if(entityIdTo < minId.get(entityTypeTo) || entityIdTo > maxId.get(entityTypeTo)) {
	    			throw new RuntimeException("link "+row.getKey()+" links an entity "+entityTypeTo+" whom id "+entityIdTo+" does not exist");
	    		}
		        
		        // create the new link row
				DataRow newLinkRow = MultilevelUtils.getRowForLink(
						"link_" + (currentId++), 
						row.getCell(idx_linkName), 
						row.getCell(idx_fromId), 
						cellFromType, 
						row.getCell(idx_toId), 
						cellToType);
	
		        // add it to the table
		        containerNewLinks.addRowToTable(newLinkRow);
		        // The link type is the cell's toString text, and the set keeps each distinct name
		        // only once.
		        newLinkTypes.add(row.getCell(idx_linkName).toString());
		        
		        // inform the user
		        exec.checkCanceled();
		        // The increment happens after the read, so with 4 rows the reported progress is 0,
		        // 0.25, 0.5 and 0.75.
		        progressAdd.setProgress(done++ / totalToInsert, "inserting link "+row.getKey());
			}
		} finally {
			// The container must be closed before getTable is called below; the finally block
			// closes it even when a row check throws.
			itRow.close();
			containerNewLinks.close();
		}
		
		// merge the old links table and the new links together
		exec.setMessage("merging old and new links");
    	// Existing links come first, then the new ones in the order of the input table.
    	BufferedDataTable mergedLinks = exec.createConcatenateTable(
    			exec.createSubProgress(0.2), 
    			new BufferedDataTable[] {tableLinksOrig, containerNewLinks.getTable()});
    	
    	// give the merged links the spec of a links table
    	mergedLinks = exec.createSpecReplacerTable(mergedLinks, MultilevelUtils.getSpecsForLinksTable());

		// modify our multilevel to insert the new table, and declare the new link types
    	multilevelOrig.replaceLinksTable(mergedLinks);
    	// Each distinct link name read above is declared once on the population.
    	newLinkTypes.forEach(multilevelOrig::declareLinkType);
    	
		///////////////////////////////////////////////
		// job is finished!
		// create an output port wrapping our new population
		///////////////////////////////////////////////

		return new MultilevelPopulationPortObject[]{multilevelOrig};
    }

    /**
     * Nothing is cached between executions, so there is nothing to clear.
     */
    @Override
    protected void reset() {
        // we don't have anything to clean
    }

    
    
    
    /**
     * Each model writes its value under its own key, so the order of these calls does not matter.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	m_colnameFromType.saveSettingsTo(settings);
    	m_colnameFromId.saveSettingsTo(settings);
    	m_colnameToType.saveSettingsTo(settings);
    	m_colnameToId.saveSettingsTo(settings);
    	m_colnameName.saveSettingsTo(settings);
    	
    }

    /**
     * Called only after validateSettings has accepted the same settings, so these loads are
     * expected to succeed.
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	m_colnameFromType.loadSettingsFrom(settings);
    	m_colnameFromId.loadSettingsFrom(settings);
    	m_colnameToType.loadSettingsFrom(settings);
    	m_colnameToId.loadSettingsFrom(settings);
    	m_colnameName.loadSettingsFrom(settings);
    }

    /**
     * Checks that every key is present and readable without changing the current values.
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	m_colnameFromType.validateSettings(settings);
    	m_colnameFromId.validateSettings(settings);
    	m_colnameToType.validateSettings(settings);
    	m_colnameToId.validateSettings(settings);
    	m_colnameName.validateSettings(settings);
    }

    /**
     * No internal state is kept, so nothing is read from internDir.
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
       // we don't have anything to load

    }

    /**
     * Likewise, nothing is written to internDir.
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
       // we don't have anything to save
    }

}
