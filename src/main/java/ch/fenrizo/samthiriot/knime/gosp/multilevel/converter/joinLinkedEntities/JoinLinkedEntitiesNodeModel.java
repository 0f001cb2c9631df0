/*
 * Turns a multilevel population into one table in which each row pairs an entity of the first
 * chosen type, a link leaving it and the entity of the second chosen type that the link reaches.
 * configure and execute both run the stored link-type selection over the input's link types and
 * both build the layout with createOutputSpec, so the declared spec and the computed table agree.
 * execute filters the links table, joins the first entity table to it on the source ID, joins that
 * result to the second entity table on the target ID and then drops the two ID columns. The five
 * settings models are shared by the settings methods and read during configure and execute.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.joinLinkedEntities;

import ch.fenrizo.samthiriot.knime.gosp.NodeWarningWriter;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes.MultilevelLinktypeSettings;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.knime.base.node.preproc.filter.row.RowFilterTable;
import org.knime.base.node.preproc.filter.row.rowfilter.AndRowFilter;
import org.knime.base.node.preproc.filter.row.rowfilter.IRowFilter;
import org.knime.base.node.preproc.filter.row.rowfilter.OrRowFilter;
import org.knime.base.node.preproc.filter.row.rowfilter.StringCompareRowFilter;
import org.knime.base.node.preproc.joiner.Joiner;
import org.knime.base.node.preproc.joiner.Joiner2Settings;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.StringCell;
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
 * This is the model implementation of JoinLinkedEntities.
 * This node transform a multilevel population (input data) into a table (output data), 
 * depending on the configuration set at hand.
 * 
 *
 */
public class JoinLinkedEntitiesNodeModel extends NodeModel {

	/**
	 * Name of the entity type whose rows form the left side of both joins; the key "entitytype1"
	 * is the one the dialog's first selection list stores.
	 */
	private final SettingsModelString m_entitytype1 = new SettingsModelString("entitytype1", "");
	private final SettingsModelString m_entitytype2 = new SettingsModelString("entitytype2", "");
	/**
	 * Holds which link types are accepted; applyTo maps the input's link type names to the ones to
	 * keep, and an empty result stops both configure and execute.
	 */
	private final MultilevelLinktypeSettings m_multilevelLinktypes = new MultilevelLinktypeSettings();
	/**
	 * Suffix appended to names from the second entity type that clash with names from the first,
	 * both in createOutputSpec and in the second join.
	 */
	private final SettingsModelString m_postfix = new SettingsModelString("postfix", "_bis");
	/**
	 * One of "none", "keep left orphans" or "keep right orphans" as offered by the dialog; it
	 * picks the join modes and whether an empty link set ends execution early.
	 */
	private final SettingsModelString m_orphans = new SettingsModelString("keep_orphans", "none");
   
	
    /**
     * Constructor for the node model.
     */
    protected JoinLinkedEntitiesNodeModel() {
        // One multilevel population port in and one data table out; inObjects[0] and inSpecs[0]
        // rely on this single input.
        super(
        		new PortType[]{ MultilevelPopulationPortObject.TYPE }, 
        		new PortType[]{ BufferedDataTable.TYPE } );
    }

    /**
     * A description of the table we will output.
     * 
     * @param inputSpec a multilevel population spec
     * @return the output table spec
     * @throws InvalidSettingsException 
     */
    private DataTableSpec createOutputSpec(
    		final MultilevelPopulationPortSpec inputSpec
    		) 
    throws InvalidSettingsException {
    	
    	// Layout built here: data columns of the first type, then the link type column, then data
    	// columns of the second type, the first column of each type being skipped as its ID.
    	String entityType1 = m_entitytype1.getStringValue();
    	String entityType2 = m_entitytype2.getStringValue();
    	
    	if (entityType1==null || entityType2==null)
    		throw new InvalidSettingsException("please select entity types in the configuration");
    	
		// A null spec means the stored type does not exist in this population, and configuration
		// stops with a message naming it.
		DataTableSpec spec1 = inputSpec.getSpecForEntityType(entityType1);
		DataTableSpec spec2 = inputSpec.getSpecForEntityType(entityType2);
		if (spec1==null) 
			throw new InvalidSettingsException("The multilevel population does not contain entity type \""+entityType1+"\"" );
		if (spec2==null) 
			throw new InvalidSettingsException("The multilevel population does not contain entity type \""+entityType2+"\"" );
    	
		final String postfix = m_postfix.getStringValue();
		
		// Capacity is the two column counts minus the two skipped ID columns plus one link type
		// column; for two types with 3 columns each this is 2+2+1 = 5.
		List<DataColumnSpec> newColumnSpecs = new ArrayList<>(spec1.getNumColumns()-1+spec2.getNumColumns()-1+1);
		// Only names from the first type are recorded, so the renaming below compares second-type
		// names against those alone.
		Set<String> colnames = new HashSet<>();
		
    	// ==== fill table from entity type 1
		
    	// columns: skip first, as this is conventionally the ID
    	
    	for(int j=1; j<spec1.getNumColumns(); j++) {
    		DataColumnSpec spec = spec1.getColumnSpec(j);
    		colnames.add(spec.getName());
    		
    		// add it to the spec without any change
    		newColumnSpecs.add(spec);
    	}

    	// we add a "fake" column for the link
    	newColumnSpecs.add(
    			new DataColumnSpecCreator(MultilevelUtils.COLNAME_LINKS_INTERNAL_LINKTYPE, StringCell.TYPE).createSpec()
    			);
    	
    	// ==== fill table from entity type 2
		
    	// columns: skip first, as this is conventionally the ID
    	
    	for(int j=1; j<spec2.getNumColumns(); j++) {
    		// Example: first type [ID, age, name], second [ID, name, size] and postfix "_bis" give
    		// age, name, link type, name_bis, size.
    		DataColumnSpec spec = spec2.getColumnSpec(j);
    		
    		// rename the column if entity type 1 already has a column with this name
    		if (colnames.contains(spec.getName())) {
    			// The creator starts from the existing spec so the column type and other
    			// properties are kept and only the name changes.
    			DataColumnSpecCreator creator = new DataColumnSpecCreator(spec);
    			creator.setName(
    					spec.getName()+postfix
    			);
    			spec = creator.createSpec();
    		}
    	
    		// add it to the spec
    		newColumnSpecs.add(spec);
    	}
    	
    	return new DataTableSpec(
    			newColumnSpecs.toArray(
    					new DataColumnSpec[newColumnSpecs.size()]
    			)
    	);
    }
    
    /**
     * Checks here only that at least one link type stays selected; the entity types are checked
     * inside createOutputSpec, which also yields the single output spec.
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
    throws InvalidSettingsException 
    {
    	
    	/**
    	 * take care: at this point, all columns should have been already configured
    	 * properly by the dialog.
    	 * This is why we dont check everything here.
    	 */
    	
    	MultilevelPopulationPortSpec spec = (MultilevelPopulationPortSpec)inSpecs[0];
    	// applyTo receives every link type of the input spec; a selection that excludes all of
    	// them is refused so the node cannot run with no link to follow.
    	String[] keptLinks = m_multilevelLinktypes.applyTo(
    			spec.getLinkTypes().toArray(
    					new String[spec.getLinkTypes().size()]
    			));

        if (keptLinks.length==0)
        	throw new InvalidSettingsException("you should select at least one link type");
        
       return new DataTableSpec[]{
        		createOutputSpec(spec)
        };
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inObjects,
    								final ExecutionContext exec) throws Exception {	

    	// getting the input
       	MultilevelPopulationPortObject multilevel;
    	// A wrong input type is reported as IllegalArgumentException carrying the cast failure as
    	// its cause.
    	try {
    		multilevel = ((MultilevelPopulationPortObject)inObjects[0]);
    	} catch (ClassCastException e) {
    		throw new IllegalArgumentException("The input should be a multilevel population", e);
    	}
        
    	// Same check as in configure, repeated against the spec of the actual input object.
    	String[] keptLinks = m_multilevelLinktypes.applyTo(
    			multilevel.getSpec().getLinkTypes().toArray(
    					new String[multilevel.getSpec().getLinkTypes().size()]
    			));

        if (keptLinks.length==0)
        	throw new InvalidSettingsException("you should select at least one link type");
    	
        
        // Collects the joiners' configuration and runtime warnings; the finally block turns them
        // into the node warning on every exit path.
        NodeWarningWriter warnings = new NodeWarningWriter(getLogger());
        
        // The output spec is rebuilt from the input so that the early empty result below has the
        // declared layout.
        final DataTableSpec outSpec = createOutputSpec(multilevel.getSpec());
        
        // prepare local variables
        
        final String entityType1 = m_entitytype1.getStringValue();
        final String entityType2 = m_entitytype2.getStringValue();
        
        // prepare progress monitors
        
        final ExecutionContext execTable1toBF = exec.createSubExecutionContext(0.15);
        // The six sub-contexts split the progress bar as 0.15, 0.15, 0.1, 0.25, 0.25 and 0.1,
        // which sum to 1.
        final ExecutionContext execTable2toBF = exec.createSubExecutionContext(0.15);
		final ExecutionContext execTableLinkstoBF = exec.createSubExecutionContext(0.1);
        final ExecutionContext execJoin1andLinks = exec.createSubExecutionContext(0.25);
        final ExecutionContext execJoin1andLinksWith2 = exec.createSubExecutionContext(0.25);
        final ExecutionContext execFilterColumns = exec.createSubExecutionContext(0.1);
        // Intermediate tables live outside the try so the finally block can clear any that are
        // still set when an exception or the early return leaves the method.
        BufferedDataTable table1 = null;
        BufferedDataTable table2 = null;
        BufferedDataTable bfLinksFiltered = null;
        BufferedDataTable bfFiltered = null;
        
        
        BufferedDataTable bfEntity1mergedLinks = null;
        BufferedDataTable bfEntity1mergedLinksMergedEntity2 = null;

		final String postfix = m_postfix.getStringValue();

        // start the work !

        try {
            

            // filter links
			
            exec.setMessage("Filtering links");
            DataTable tableLinks = multilevel.getTableLinks();
            // Keeps only links whose source type equals the first entity type and whose target
            // type equals the second, by exact string comparison without patterns or regular
            // expressions.
            AndRowFilter filter = new AndRowFilter(
            		  new StringCompareRowFilter(
          		    		entityType1,
          		    		MultilevelUtils.COLNAME_LINKS_INTERNAL_TYPE_FROM,
          		    		true, // include
          		    		true, // is string
          		    		false,// is pattern
          		    		false // regexp
          		    ),
          		    new StringCompareRowFilter(
            				entityType2,
           		    		MultilevelUtils.COLNAME_LINKS_INTERNAL_TYPE_TO,
           		    		true, // include
           		    		true, // is string
           		    		false,// is pattern
           		    		false // regexp
           		    ));
			// A link-type condition is added only when some link types were deselected; if every
			// type is kept the source/target filter alone suffices. Example: types parent, child
			// and sibling with parent and child kept give (source and target) AND (parent OR
			// child).
			if (keptLinks.length != multilevel.getSpec().getLinkTypes().size()) {
				IRowFilter allLinkTypes = null;
				for (String linkTypeToKeep: keptLinks) {
					IRowFilter acceptThisLinkType = new StringCompareRowFilter(
							linkTypeToKeep,
							MultilevelUtils.COLNAME_LINKS_INTERNAL_LINKTYPE,
							true,
							true,
							false,
							false
							);
					// The first accepted type starts the chain and each further one is OR-ed in;
					// allLinkTypes ends non-null because keptLinks was checked to be non-empty.
					if (allLinkTypes==null) {
						allLinkTypes = acceptThisLinkType;
					} else	 {
						allLinkTypes = new OrRowFilter(allLinkTypes, acceptThisLinkType);
					}
				}
				
				filter = new AndRowFilter(
                      filter,
                      allLinkTypes
						);
				
			}
        
            // The combined filter is configured against the links table spec before use, so it can
            // locate the compared columns by name.
            filter.configure(tableLinks.getDataTableSpec());
            
            System.out.println("filtering of links: "+filter);
            
            // The filter wraps the links table; createBufferedDataTable below materializes the
            // matching rows so their count is known and the joiner can read them.
            RowFilterTable tableLinksFiltered = new RowFilterTable(tableLinks, filter);
            exec.checkCanceled();
            
            // export as a buffered table
            bfLinksFiltered = exec.createBufferedDataTable(tableLinksFiltered, execTableLinkstoBF);
            // With no matching link and no orphans to keep, an empty table with the declared spec
            // is returned. The finally block still runs and clears bfLinksFiltered.
            if (bfLinksFiltered.size()==0 && !m_orphans.getStringValue().startsWith("keep ")) {
            	// When either orphan option is set, execution goes on even with no matching link,
            	// so the orphan rows of one side can still be produced.
            	getLogger().warn("found no link between "+entityType1+" to "+entityType2);
            	return new BufferedDataTable[]{
            		exec.createVoidTable(outSpec)
            	};
            }
            	
            System.out.println("Links filtered = "+bfLinksFiltered.size());
            exec.checkCanceled();
            
            // load entity type 1
            
            exec.setMessage("Reading entities 1");
			// Entity tables are buffered one at a time, and the links and first table are cleared
			// right after the first join, which limits how many large tables exist at once.
			table1 = exec.createBufferedDataTable(
					multilevel.getTableForEntityType(entityType1), 
					execTable1toBF
				);
			System.out.println("entities 1 = "+table1.size());
            exec.checkCanceled();
            
            // merge table1 with links
            
            exec.setMessage("Merging entities 1 and links");
    		// First join: the first entity's ID is matched with the link source ID, keeping every
    		// column of the entity table but only the target ID and link type of the links. With
    		// one join column per side, MatchAll is a plain equality match.
    		Joiner2Settings joinSettings = new Joiner2Settings();
    		joinSettings.setCompositionMode(Joiner2Settings.CompositionMode.MatchAll);
    		// With "keep left orphans" a left outer join keeps entities of the first type that
    		// have no link, with missing values in the link columns; otherwise such entities are
    		// dropped.
    		if (m_orphans.getStringValue().equals("keep left orphans"))
    			joinSettings.setJoinMode(Joiner2Settings.JoinMode.LeftOuterJoin);
    		else 
    			joinSettings.setJoinMode(Joiner2Settings.JoinMode.InnerJoin);
    		joinSettings.setLeftJoinColumns(new String[]{MultilevelUtils.COLNAME_INTERNAL_ID});
    		joinSettings.setLeftIncludeAll(true);
    		joinSettings.setRightJoinColumns(new String[]{MultilevelUtils.COLNAME_LINKS_INTERNAL_ID_FROM});
    		joinSettings.setRightIncludeAll(false);
    		joinSettings.setRightIncludeCols(new String[] {MultilevelUtils.COLNAME_LINKS_INTERNAL_ID_TO, MultilevelUtils.COLNAME_LINKS_INTERNAL_LINKTYPE});
    		joinSettings.setDuplicateColumnSuffix(postfix);
    		
    		// The joiner is set up from specs and only later given the data; the filtered table
    		// and its buffered copy share the same spec.
    		Joiner joinEntity1withLinks = new Joiner(
    				table1.getDataTableSpec(),
    				tableLinksFiltered.getDataTableSpec(),
    				joinSettings
    			);
    		warnings.addWarnings(
        			joinEntity1withLinks.getConfigWarnings()
        			);
    		
    		bfEntity1mergedLinks = joinEntity1withLinks
        					.computeJoinTable(table1, bfLinksFiltered, execJoin1andLinks);
       		warnings.addWarnings(
    			joinEntity1withLinks.getRuntimeWarnings()
    			);
       		
          	// Cleared and nulled at once so the finally block does not clear them a second time.
          	exec.clearTable(bfLinksFiltered);
       		bfLinksFiltered = null;
          	exec.clearTable(table1);
       		table1 = null;
       		
       		System.out.println("entities 1 + links = "+bfEntity1mergedLinks.size());
            exec.checkCanceled();
       		
            // load entity type 2
            
            exec.setMessage("Reading entities 2");
			table2 = exec.createBufferedDataTable(
					multilevel.getTableForEntityType(entityType2), 
					execTable2toBF
				);
			System.out.println("entities 2 = "+table2.size());
            exec.checkCanceled();
			
    		// merge entity2 with links
            exec.setMessage("Merging links and entities 2");
    		// Second join: the link target ID is matched with the second entity's ID, keeping all
    		// columns of both sides and appending the postfix to clashing names as
    		// createOutputSpec does.
    		Joiner2Settings joinSettings1 = new Joiner2Settings();
    		joinSettings1.setCompositionMode(Joiner2Settings.CompositionMode.MatchAll);
    		// "keep right orphans" keeps second-type entities that no link reaches; "keep left
    		// orphans" carries on the first-type rows without link from the first join; "none"
    		// keeps only complete entity-link-entity rows.
    		if (m_orphans.getStringValue().equals("keep right orphans"))
    			joinSettings1.setJoinMode(Joiner2Settings.JoinMode.RightOuterJoin);
    		else if (m_orphans.getStringValue().equals("keep left orphans"))
    			joinSettings1.setJoinMode(Joiner2Settings.JoinMode.LeftOuterJoin);
    		else 
    			joinSettings1.setJoinMode(Joiner2Settings.JoinMode.InnerJoin);
    		joinSettings1.setDuplicateColumnSuffix(postfix);
    		joinSettings1.setDuplicateHandling(Joiner2Settings.DuplicateHandling.AppendSuffix);
    		joinSettings1.setLeftJoinColumns(new String[]{MultilevelUtils.COLNAME_LINKS_INTERNAL_ID_TO});
    		joinSettings1.setLeftIncludeAll(true);
    		joinSettings1.setRightJoinColumns(new String[]{MultilevelUtils.COLNAME_INTERNAL_ID});
    		joinSettings1.setRightIncludeAll(true);
    		
    		Joiner joinEntity1withLinksWithEntity2 = new Joiner(
    				bfEntity1mergedLinks.getDataTableSpec(),
    				table2.getDataTableSpec(),
    				joinSettings1
    			);
    		warnings.addWarnings(
        			joinEntity1withLinksWithEntity2.getConfigWarnings()
        			);
    		
    		bfEntity1mergedLinksMergedEntity2 = joinEntity1withLinksWithEntity2
        					.computeJoinTable(
        							bfEntity1mergedLinks, 
        							table2, 
        							execJoin1andLinksWith2
        							);
       		warnings.addWarnings(
    			joinEntity1withLinksWithEntity2.getRuntimeWarnings()
    			);
       		
          	exec.clearTable(bfEntity1mergedLinks);
       		bfEntity1mergedLinks = null;
          	exec.clearTable(table2);
       		table2 = null;

       		System.out.println("entities 1 + links + entities 2 = "+bfEntity1mergedLinksMergedEntity2.size());
            exec.checkCanceled();
            
            // filter colums
            
            exec.setMessage("keeping only relevant columns");
            // The entity ID and link target ID columns are removed because createOutputSpec
            // declares neither.
            ColumnRearranger rearrange = new ColumnRearranger(
            		bfEntity1mergedLinksMergedEntity2.getDataTableSpec()
            		);
            rearrange.remove(MultilevelUtils.COLNAME_INTERNAL_ID, MultilevelUtils.COLNAME_LINKS_INTERNAL_ID_TO);
            bfFiltered = exec.createColumnRearrangeTable(
            		bfEntity1mergedLinksMergedEntity2, 
            		rearrange, 
            		execFilterColumns
            		);

        } finally {
	       	// report warnings
	        setWarningMessage(warnings.buildWarnings());

	        // On the normal path these variables were already cleared and set to null, so these
	        // branches act only after an exception or the early return;
	        // bfEntity1mergedLinksMergedEntity2 is left alone since bfFiltered is built from it.
	        if (table1 != null) {
	        	exec.clearTable(table1);
	        }
	        if (table2 != null) {
	        	exec.clearTable(table2);
	        }
	        if (bfLinksFiltered != null) {
	        	exec.clearTable(bfLinksFiltered);
	        }
	        if (bfEntity1mergedLinks  != null) {
	        	exec.clearTable(bfEntity1mergedLinks);
	        }
	        
        }
        
        System.out.println(outSpec);
        System.out.println(bfFiltered.getDataTableSpec());
        
	    // Reached only when the try block completed, so bfFiltered is set here.
	    return new BufferedDataTable[]{
	    		bfFiltered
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
    	// Each model writes under its own key; loadValidatedSettingsFrom and validateSettings
    	// handle the same five models, and the dialog uses the same keys for entity types, postfix
    	// and orphans.
    	m_entitytype1.saveSettingsTo(settings);
    	m_entitytype2.saveSettingsTo(settings);
    	m_multilevelLinktypes.saveSettingsTo(settings);
    	m_postfix.saveSettingsTo(settings);
    	m_orphans.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	m_entitytype1.loadSettingsFrom(settings);
    	m_entitytype2.loadSettingsFrom(settings);
    	m_multilevelLinktypes.loadSettingsFrom(settings);
    	m_postfix.loadSettingsFrom(settings);
    	m_orphans.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Validation reads each key without changing the models, so a failure leaves the current
    	// settings as they were.
    	m_entitytype1.validateSettings(settings);
    	m_entitytype2.validateSettings(settings);
    	m_multilevelLinktypes.validateSettings(settings);
    	m_postfix.validateSettings(settings);
    	m_orphans.validateSettings(settings);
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
