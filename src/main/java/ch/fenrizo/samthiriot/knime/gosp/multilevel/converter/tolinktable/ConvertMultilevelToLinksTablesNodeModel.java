/*
 * Flattens the links table of a multilevel population into a three-column table of external ids.
 * execute casts the single input port to the population and reads its links table. For each row it
 * keeps cell 0 and turns the ids and types of both ends, in cells 1 to 4, into strings of the form
 * type_id, keeping the row key. configure returns the fixed output spec from MultilevelUtils
 * without using the input, and the node keeps no settings and no internal state.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.tolinktable;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;

import java.io.File;
import java.io.IOException;

import org.knime.core.data.DataCell;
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
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This is the model implementation of ConvertMultilevelToLinksTables.
 */
public class ConvertMultilevelToLinksTablesNodeModel extends NodeModel {
    
    /**
     * the logger instance
     */
    private static final NodeLogger logger = NodeLogger
            .getLogger(ConvertMultilevelToLinksTablesNodeModel.class);
	
	
    /**
     * Constructor for the node model.
     */
    protected ConvertMultilevelToLinksTablesNodeModel() {
        // One input port of the multilevel population type and one buffered table output; the cast
        // of inObjects[0] in execute relies on this port order.
        super( new PortType[] { MultilevelPopulationPortObject.TYPE }, 
        		new PortType[] { BufferedDataTable.TYPE } );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inObjects,
            final ExecutionContext exec) throws Exception {

    	// analyze the data
    	MultilevelPopulationPortObject multilevel = null;
    	// A wrong input type is rethrown as an IllegalArgumentException with the original cause
    	// kept, so the error names the expected input.
    	try {
    		multilevel = (MultilevelPopulationPortObject) inObjects[0];
    	}
    	catch (ClassCastException e) {
    		throw new IllegalArgumentException( "The input should be a multilevel population", e);
    	}
    	
    	// retrieve the data 
		DataTable tableLinks = multilevel.getTableLinks();
    	
    	// create the container to store the result
    	DataTableSpec specRes = MultilevelUtils.getSpecsForLinksTableExternal();
        // The container uses the same spec that configure returns, so the produced table matches
        // what was announced before execution.
        BufferedDataContainer container = exec.createDataContainer(specRes);

        // let's write how many rows we need to process
        long total = 5000; // the default value
        // The row count only feeds the progress bar. When the table type exposes no size, 5000 is
        // used as the denominator, so for longer tables the reported fraction can go above 1.
        if ( tableLinks instanceof BufferedDataTable)
            total = ( (BufferedDataTable) tableLinks).size();
        else
        	if (tableLinks instanceof BufferedDataTable.KnowsRowCountTable)
            total = ((BufferedDataTable.KnowsRowCountTable) tableLinks).size();
        
        // iterate over each row
        RowIterator iterator = tableLinks.iterator();
        long current = 0;
        // for each link, build the external ids of both ends
        while (iterator.hasNext()) {
            DataRow row = iterator.next();
            
            // Cells 1 to 4 are read by position with toString as source id, source type, target id
            // and target type, so the links table must keep this column order.
            String idFrom = row.getCell(1).toString();
            String typeFrom = row.getCell(2).toString();
            String idTo = row.getCell(3).toString();
            String typeTo = row.getCell(4).toString();
            
            // Output column 0 copies input cell 0 unchanged, and columns 1 and 2 hold the composed
            // external ids: for example, typeFrom person with idFrom 7 gives person_7.
            DataCell[] cells = new DataCell[3];
            cells[0] = row.getCell(0);
            cells[1] = StringCell.StringCellFactory.create( 
    				typeFrom + "_" + idFrom );
            cells[2] = StringCell.StringCellFactory.create( 
    				typeTo + "_" + idTo );
            
            // write to the result
            container.addRowToTable(
            		new DefaultRow(
            				row.getKey(), 
            				cells ));
            
            // once in a while, notify the progress
            if ( ( current % 100 ) == 0) {
                // Progress is reported on rows 0, 100, 200 and so on; with a total of 5000, row
                // 300 reports 0.06.
                exec.setProgress(
                		((double)current) / total, 
                		"processing " + current + "/" + total);
            }
            
            // inc the counter for progress
            current ++ ;
        }
        
        if (iterator instanceof CloseableRowIterator) {
            // close the iterator, which flushes the input table
            ( (CloseableRowIterator) iterator ).close();
        }
        
        // that's it! we now close the result :-)
        container.close();
        // Progress is set to full after the loop, because the last update inside the loop can come
        // up to 99 rows before the end.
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
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        
        // The output spec is taken from MultilevelUtils without reading inSpecs, so it stays the
        // same whatever population is connected.
        return new DataTableSpec[] {
        		MultilevelUtils.getSpecsForLinksTableExternal()
        		};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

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
