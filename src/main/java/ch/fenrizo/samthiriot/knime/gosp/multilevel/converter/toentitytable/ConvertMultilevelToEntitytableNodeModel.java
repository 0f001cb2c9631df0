package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.toentitytable;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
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
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This is the model implementation of ConvertMultilevelToEntitytable.
 */
public class ConvertMultilevelToEntitytableNodeModel extends NodeModel {
    
    /**
     * the logger instance
     */
    private static final NodeLogger logger = NodeLogger
            .getLogger(ConvertMultilevelToEntitytableNodeModel.class);
    
/**
	 * The SettingsModel which represents the configured entity type to extract.
	 * A SettingsModel can be used to initialize a DialogComponent with the
	 * same KEY and to establish a named link between the settings.
	 */
    private final SettingsModelString m_selectedEntityType = new SettingsModelString("entitytype_to_extract", null);
	
	
    /**
     * Constructor for the node model.
     */
    protected ConvertMultilevelToEntitytableNodeModel() {
        // One multilevel population comes in and one data table goes out, so inSpecs[0] and
        // inObjects[0] both refer to that single port.
        super( new PortType[] { MultilevelPopulationPortObject.TYPE }, 
        		new PortType[] { BufferedDataTable.TYPE } );

    }

    
    /**
     * Builds the output spec from an entity table spec. Column 0 becomes the external id column
     * and the other columns are copied unchanged. For example, type "person" gives the name
     * "entities person".
     */
    protected DataTableSpec getSpecForEntityType( 
    		String type,
    		DataTableSpec tableSpec ) {
    	// The column count stays the same as the input, so the cells built in execute line up with
    	// this spec column by column.
    	DataColumnSpec[] res = new DataColumnSpec[tableSpec.getNumColumns()];
    	res[0] = MultilevelUtils.getSpecsForEntityExternalId();
    	for(int i=1; i< tableSpec.getNumColumns() ; i++) {
    		res[i] = tableSpec.getColumnSpec(i);
    	}
    	return new DataTableSpec( "entities " + type, res );
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {

		// A cast of null succeeds, which is why the missing input is caught by the null check
		// below.
		MultilevelPopulationPortSpec spec = (MultilevelPopulationPortSpec) inSpecs[0];
		
		// what if there is no input?
		if ( spec == null) {
			throw new InvalidSettingsException("input multilevel population missing");
		}
		
		Collection<String> entityTypes = spec.getEntityTypes();
		// Failing here leaves the node unconfigured instead of having no type to select.
		if (entityTypes.isEmpty()) {
			throw new InvalidSettingsException("no entity type available");
		}
		
		// select the first name if none is available yet
		if ( m_selectedEntityType.getStringValue() == null ) {
			// The default is written into the settings model, so it is saved and later used by
			// execute.
			m_selectedEntityType.setStringValue( 
					entityTypes.iterator().next() );
		}
		String entityType = m_selectedEntityType.getStringValue();
		
		// A null spec means the selected type is unknown to this input, for example a type kept
		// from an earlier input.
		DataTableSpec entityTableSpec = spec.getSpecForEntityType( 
				m_selectedEntityType.getStringValue() );
		if ( entityTableSpec == null ) {
			throw new InvalidSettingsException("no specifications for entity " + entityType );
		}
		
        return new DataTableSpec[] {
        		getSpecForEntityType( 
        				entityType, 
        				entityTableSpec)
        };		
    	
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inObjects,
            final ExecutionContext exec) throws Exception {

    	// analyze the data
    	MultilevelPopulationPortObject multilevel = null;
    	try {
    		// A wrong port object is reported as IllegalArgumentException, with the
    		// ClassCastException kept as the cause.
    		multilevel = (MultilevelPopulationPortObject) inObjects[0];
    	}
    	catch (ClassCastException e) {
    		throw new IllegalArgumentException( "The input should be a multilevel population", e);
    	}
    	

		// configure has already filled this value, so it is set whenever execute runs.
		String type = m_selectedEntityType.getStringValue();
		
		// retrieve the data 
		DataTable tableEntities = multilevel.getTableForEntityType( type );
    	
    	// create the container to store the result
    	DataTableSpec specRes = getSpecForEntityType(
    			type, 
    			tableEntities.getDataTableSpec());
        BufferedDataContainer container = exec.createDataContainer(specRes);

        // let's write how many rows we need to process
        long total = 5000; // the default value
        // The row count only scales the progress. 5000 remains when the table does not know its
        // size.
        if ( tableEntities instanceof BufferedDataTable)
            total = ( (BufferedDataTable) tableEntities).size();
        else
        	if (tableEntities instanceof BufferedDataTable.KnowsRowCountTable)
            total = ((BufferedDataTable.KnowsRowCountTable) tableEntities).size();
        
        // iterate over each row
        RowIterator iterator = tableEntities.iterator();
        long current = 0;
        // for each entity row, translate its id and copy the other cells
        while (iterator.hasNext()) {
            // Cell 0 holds the entity id and becomes "type_id". For example, type "person" with id
            // 12 gives "person_12".
            DataRow row = iterator.next();
            
            // prepare the data cells
            DataCell[] cells = new DataCell[row.getNumCells()];
            // translate the id
            cells[0] = StringCell.StringCellFactory.create( 
    				type + "_" + row.getCell(0).toString() );
            // copy all other attribute values
            for (int i=1; i<row.getNumCells(); i++) {
            	// Attribute cells and the row key are kept as they are, so output rows keep the
            	// input row keys.
            	cells[i] = row.getCell(i);
            }
            
            // write to the result
            container.addRowToTable(
            		new DefaultRow(
            				row.getKey(), 
            				cells ));
            
            // once in a while, notify the progress
            if ( ( current % 100 ) == 0) {
                // Progress is reported at rows 0, 100, 200 and so on. For example, row 300 of 1200
                // reports 0.25.
                exec.setProgress(
                		((double)current) / total, 
                		"processing " + current + "/" + total);
            }
            
            // inc the counter for progress
            current ++ ;
        }
        
        // Only closeable iterators are closed. Other row iterators have no close method.
        if (iterator instanceof CloseableRowIterator) {
            // close the iterator, which flushes the input table
            ( (CloseableRowIterator) iterator ).close();
        }
        
        // that's it! we now close the result :-)
        container.close();
        // Progress is set to 1 once the container is closed, whatever the estimate was.
        exec.setProgress(1);
        return new BufferedDataTable[] { container.getTable() };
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
		// The key "entitytype_to_extract" is the same one the dialog uses.
		m_selectedEntityType.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_selectedEntityType.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_selectedEntityType.validateSettings(settings);
	}

    /**
     * {@inheritDoc}
     */    
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }

}
