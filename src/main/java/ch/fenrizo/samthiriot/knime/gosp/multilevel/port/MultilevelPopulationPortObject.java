/*
 * Holds a multilevel population as one links table plus one entity table per entity type, and
 * keeps a spec that records the declared link and entity types. The nested Serializer writes the
 * links first, then each entity table as its own zip entry named after its type, and reads them
 * back in that order, checking the entity types against the incoming spec. Entity tables join
 * through addPopulation, which also registers their column specs. Counts, a summary and the views
 * are derived from the stored tables.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.port;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

import javax.swing.JComponent;

import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.ContainerTable;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.util.NonClosableInputStream;
import org.knime.core.data.util.NonClosableOutputStream;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectZipInputStream;
import org.knime.core.node.port.PortObjectZipOutputStream;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;
import org.knime.core.node.workflow.BufferedDataTableView;

/**
 * A porte of the port object containing an ML population.
 * Contains all the data required:
 * - inventory of entities
 *
 */
public class MultilevelPopulationPortObject implements PortObject {


    /**
     * Serialized layout: one zip entry for the links table, then one entry per entity type whose
     * entry name is the type name, so an entity type must not itself be named like the links
     * entry.
     */
    public static final class Serializer extends PortObjectSerializer<MultilevelPopulationPortObject> {
    	
        @SuppressWarnings("resource")
		@Override
        public void savePortObject(final MultilevelPopulationPortObject portObject,
                final PortObjectZipOutputStream out, final ExecutionMonitor exec)
                throws IOException, CanceledExecutionException {
                        	
        	ZipEntry zipEntryLinks = new ZipEntry("links.xml"); 
            out.putNextEntry(zipEntryLinks);
            // The stream is wrapped so that writing the table cannot close the zip stream, which
            // must stay open for the entity entries that follow.
            DataContainer.writeToStream(portObject.tableLinks, new NonClosableOutputStream(out), exec);
            exec.checkCanceled();
            
            
            // Entry order follows the map's iteration order; loading does not rely on it because
            // each entry is matched by name.
            for ( Map.Entry<String, DataTable> e : portObject.entityType2table.entrySet() ) {
            	
            	ZipEntry zipEntryName = new ZipEntry(e.getKey());
                out.putNextEntry( zipEntryName );
                DataContainer.writeToStream(e.getValue(), new NonClosableOutputStream(out), exec);
                out.closeEntry();

                exec.checkCanceled();
            }
            
        }


		@Override
        public MultilevelPopulationPortObject loadPortObject(final PortObjectZipInputStream in,
                final PortObjectSpec spec, final ExecutionMonitor exec)
                throws IOException, CanceledExecutionException {
			
			MultilevelPopulationPortSpec specs = (MultilevelPopulationPortSpec)spec;
			
        	// read links
            ZipEntry entryLinks = in.getNextEntry();
            // The links entry must come first; any other first entry aborts loading before a
            // population object is built.
            if (!"links.xml".equals(entryLinks.getName())) {
                throw new IOException("expecting links.xml");
            }
            // Same non-closing wrapper as on write, so the zip stream survives for the following
            // getNextEntry calls.
            ContainerTable containerLinksTable = DataContainer.readFromStream(new NonClosableInputStream(in));
            exec.checkCanceled();

            // The object starts with only the links; each entity table read below is added through
            // addPopulation.
            MultilevelPopulationPortObject res = new MultilevelPopulationPortObject(containerLinksTable, specs);
            
            // read population by population
            Set<String> expectedTypes = new HashSet<>(specs.getEntityTypes());
            // The loop ends when the zip has no further entries; each entry name must be found in
            // and removed from the expected types, so a duplicate entry also fails because its
            // name was already removed.
            ZipEntry zipEntry = null;
            try {
            	zipEntry = in.getNextEntry();
            	while (zipEntry != null) {
                    
            		String typeName = zipEntry.getName();
            		// make sure we expected this population
            		if ( !expectedTypes.remove(typeName) )
            			throw new IllegalArgumentException("found entity type "+typeName+" which was not expected");

            		// load the population
            		ContainerTable containerEntityTable = DataContainer.readFromStream(new NonClosableInputStream(in));
            		res.addPopulation(typeName, containerEntityTable);
            		
            		// next population
            		zipEntry = in.getNextEntry();
            		exec.checkCanceled();
            	}
            } catch(IOException e) {
                // a type whose table could not be read is no longer expected, so it must not pass
                throw new IOException("unable to read the entities of the multilevel population", e);
            }
            // Types left in the set were declared in the spec but had no entry, for example a spec
            // with three types and a zip holding two entity entries.
            if ( !expectedTypes.isEmpty() )
    			throw new IllegalArgumentException("Several entity types were not found: "+expectedTypes);
            
            
            return res;
        }
    }
     
    
	
	/**
	 * Resolved once through the platform's port type registry for this class.
	 */
	public static final PortType TYPE = PortTypeRegistry.getInstance().getPortType(MultilevelPopulationPortObject.class);

	/**
	 * Null after the no-argument constructor until replaceLinksTable sets it; counting links on a
	 * null table throws.
	 */
	protected DataTable tableLinks;
	/**
	 * Keyed by entity type name; addPopulation keeps the keys unique.
	 */
	protected Map<String, DataTable> entityType2table;
	
	protected MultilevelPopulationPortSpec spec;
	
	/**
	 * Creates a new porte which does not describe any ML
	 */
	public MultilevelPopulationPortObject() {
		// Starts empty with no links table, so getCountLinks and getSummary throw until a links
		// table is set.
		this.entityType2table = new HashMap<>();
		this.tableLinks =null;
		this.spec = new MultilevelPopulationPortSpec();
	}
	
	/**
	 * Create a new table having the same content as the provided porte.
	 * Copies all the tables.
	 * @throws CanceledExecutionException 
	 */
	public MultilevelPopulationPortObject(MultilevelPopulationPortObject o, ExecutionContext ctxt) throws CanceledExecutionException {
		this.entityType2table = new HashMap<>();
		// Tables are rewritten into new buffered tables under ctxt, while the spec is built from
		// the source spec.
		this.spec = new MultilevelPopulationPortSpec(o.spec);
		// links
		this.tableLinks = ctxt.createBufferedDataTable(o.tableLinks, ctxt.createSubProgress(.2));	
		// entities
		double progress = 0.8/o.entityType2table.size();
		// Links take 0.2 of the progress and the remaining 0.8 is split evenly, e.g. four entity
		// types get 0.2 each; with no types the division is never used because the loop does not
		// run.
		for ( String t: o.entityType2table.keySet() ) {
			this.entityType2table.put(
					t, 
					ctxt.createBufferedDataTable(o.entityType2table.get(t), ctxt.createSubProgress(progress))
			);
		}
	}
	
	
	
	/**
	 * Creates a new porte using a table of links pre-existing.
	 * Do not check the validity of the table: if this is not a valid table
	 * of links, this is the responsibility of the creator to ensure it is valid. 
	 */
	public MultilevelPopulationPortObject(DataTable tableLinks, MultilevelPopulationPortSpec specs) {
		// The given table is stored as is, and the spec is built from the specs passed in.
		this.entityType2table = new HashMap<>();
		this.tableLinks = tableLinks;
		this.spec = new MultilevelPopulationPortSpec(specs);
	}
	
	
	/**
	 * Only the spec records the type; the links table is not touched.
	 */
	public void declareLinkType(String linkType) {
		spec.addLinkType(linkType);
	}
	
	public DataTable getTableLinks() {
		return tableLinks;
	}
	
	
	/**
	 * Rejects a second table for an existing type and a null table, so the map and the spec's
	 * entity types stay in step.
	 */
	public void addPopulation(String entityType, DataTable tableEntities) {
		if ( entityType2table.containsKey(entityType) )
			throw new IllegalArgumentException("The multilevel population already contains a type "+entityType);
		if ( tableEntities == null )
			throw new IllegalArgumentException("the table of entities should not be null");
		
		entityType2table.put(entityType, tableEntities);
		spec.addEntityType(entityType, tableEntities.getDataTableSpec());
	}
	
	/**
	 * Utility method which provides a good summary of this multilevel population, providing
	 * the number and the type of both the links and the population counts.
	 */
	public String getSummary() {
		// Produces, for example, "multilevel: 10 links [...], 25 entities [...]" from the two
		// counts and the spec's type collections.
		StringBuffer sb = new StringBuffer();
		sb.append("multilevel: ");
		sb.append(getCountLinks());
		sb.append(" links ");
		sb.append(getSpec().getLinkTypes());
		sb.append(", ");
		sb.append(getCountEntities());
		sb.append(" entities ");
		sb.append(getSpec().getEntityTypes());

		return sb.toString();
	}
	
	@Override
	public MultilevelPopulationPortSpec getSpec() {
		return spec;
	}

	
	 
	public JComponent[] getViews() {
		
		List<JComponent> views = new LinkedList<>();
		
		// report on links
		if ( tableLinks != null ) {
			// Buffered tables supply their own views; any other table is wrapped in a generic
			// table view.
			if ( tableLinks instanceof BufferedDataTable  ) {
				views.addAll(Arrays.asList(((BufferedDataTable)tableLinks).getViews()));
			} else {
				try {
					views.add( new BufferedDataTableView(tableLinks) );
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
		
		// report on population tables
		for ( Map.Entry<String,DataTable> name2table: entityType2table.entrySet() ) {
			// A failure on one entity table is printed and skipped so the views of the others are
			// still returned.
			try {
				DataTable bfTableEntities = name2table.getValue();
				
				if ( bfTableEntities instanceof BufferedDataTable  ) {
					views.addAll(Arrays.asList(((BufferedDataTable)bfTableEntities).getViews()));
				} else {
					views.add( new BufferedDataTableView(bfTableEntities) );
				}

			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		
		return views.toArray(new JComponent[views.size()]);
	}
	
	
	public long getCountEntities() {
		
		// Sums the row counts of all entity tables; an unsupported table type makes the whole
		// count throw.
		long total = 0;
		for ( DataTable t: entityType2table.values() ) {
			total += getSizeOfTable(t);
		}
		
		return total;
	}
	
	
	private long getSizeOfTable(DataTable t) throws IllegalArgumentException {
		
		// Known table kinds are tried in turn; anything else, including a null table, ends in the
		// exception.
		if ( t instanceof BufferedDataTable )
			return ((BufferedDataTable)t).size();
		if ( t instanceof DataContainer ) {
			return ((DataContainer)t).size();
		}
		if ( t instanceof BufferedDataTable.KnowsRowCountTable )
			return ((BufferedDataTable.KnowsRowCountTable) t).size();
		
		throw new IllegalArgumentException("the table is of un unknown type");
	}

	
	public long getCountLinks() {
		return getSizeOfTable(tableLinks);
	}

	/**
	 * Returns the map's live key set view, so later addPopulation calls show up in it.
	 */
	public Collection<String> getEntityTypes() {
		return entityType2table.keySet(); 
	}

	/**
	 * Null when the type was never added.
	 */
	public DataTable getTableForEntityType(String type) {
		return entityType2table.get(type);
	}


	/**
	 * Unlike getTableForEntityType, an unknown type fails here with a NullPointerException.
	 */
	public DataTableSpec getTableSpecsForEntityType(String type) {
		return entityType2table.get(type).getDataTableSpec();
	}


	/**
	 * Swaps the links table only; the spec's declared link types stay as they were.
	 */
	public void replaceLinksTable(BufferedDataTable linksNew) {
		this.tableLinks = linksNew;
		
	}

}
