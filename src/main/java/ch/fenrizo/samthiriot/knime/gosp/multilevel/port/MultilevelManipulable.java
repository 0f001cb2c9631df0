package ch.fenrizo.samthiriot.knime.gosp.multilevel.port;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.sort.BufferedDataTableSorter;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

/**
 * Utilities to iterate the links, find new ones, etc.
 *
 */
public class MultilevelManipulable {

	
	protected MultilevelPopulationPortObject ml;
	protected ExecutionContext ctxt;
	
	public MultilevelManipulable(MultilevelPopulationPortObject ml, ExecutionContext ctxt) {
		this.ml=ml;
		this.ctxt=ctxt;
	}
	
	/**
	 * Given the type of the entities to which the topology must be built
	 * (being a source or a target), the allowed types of links, and the 
	 * target to which it is linked, this method builds a table of links
	 * where the source is a link of the source type.
	 */
	public BufferedDataTable getTableLinksWith(DataTable tableLinks, String entitytypeFrom, String[] linktypes, String entitytypeTo) {
		
		// A set makes each row's type check a constant-time lookup; repeated link types collapse
		// into one entry.
		Set<String> linkTypesSet = Arrays.stream(linktypes).collect(Collectors.toSet());

	    final BufferedDataContainer containerLinksFiltered = ctxt.createDataContainer(tableLinks.getDataTableSpec());

		tableLinks.forEach( row -> {
			// TODO check validity of link type
			if ( linkTypesSet.contains(row.getCell(0).toString()) ) {
				// Link rows are laid out as type, id from, type from, id to, type to. A row
				// matches in either direction. When both entity types are the same, the first
				// branch always wins, so such rows are never swapped.
				if ( entitytypeFrom.equals(row.getCell(2).toString()) && entitytypeTo.equals(row.getCell(4).toString()) ) {
					containerLinksFiltered.addRowToTable(row);
				} else if ( entitytypeTo.equals(row.getCell(2).toString()) && entitytypeFrom.equals(row.getCell(4).toString()) ) {
					// insert them the right way
					DataCell[] cells = new DataCell[5];
					cells[0] = row.getCell(0);
					cells[1] = row.getCell(3);
					cells[2] = row.getCell(4);
					cells[3] = row.getCell(1);
					cells[4] = row.getCell(2);
					containerLinksFiltered.addRowToTable(new DefaultRow(row.getKey(), cells));
				}
			}
		});
		// The container must be closed before getTable can be called.
		containerLinksFiltered.close();

		
		return containerLinksFiltered.getTable();
	}
	
	
	public BufferedDataTable getTableLinksSortedByTo( final BufferedDataTable tableLinks ) throws CanceledExecutionException {
		
		Collection<String> sortBy = new LinkedList<>();
		// The ascending order on id_to is what the merge in LinkedEntitiesIterator relies on.
		sortBy.add(MultilevelUtils.COLNAME_LINKS_INTERNAL_ID_TO);
		
		boolean[] ascending = new boolean[] {true};

		BufferedDataTableSorter sorter = new BufferedDataTableSorter(tableLinks, sortBy, ascending);
		return sorter.sort(ctxt);
	}
	
	public class LinkEntry {
		
		public final Integer idFrom;
		public final String typeFrom;
		public final Integer idTo;
		public final String typeTo;
		public final String linkType;
		
		/**
		 * This caches the concatenated key, because the fields are final and the value cannot
		 * change.
		 */
		private String agg = null; // just an optimization to avoid to compute sum multiple times
		
		protected LinkEntry(Integer idFrom, String typeFrom, Integer idTo, String typeTo, String linkType) {
			this.idFrom=idFrom;
			this.typeFrom=typeFrom; 
			this.idTo = idTo; 
			this.typeTo=typeTo; 
			this.linkType=linkType;
		}
		
		protected LinkEntry(DataRow row) {
			// The casts assume the column types of the links table, and a cell of any other type
			// throws ClassCastException.
			this.linkType = ((StringCell)row.getCell(0)).getStringValue(); 
			
			this.idFrom = ((IntCell)row.getCell(1)).getIntValue();
			this.typeFrom = ((StringCell)row.getCell(2)).getStringValue(); 
			
			this.idTo   = ((IntCell)row.getCell(3)).getIntValue();
			this.typeTo = ((StringCell)row.getCell(4)).getStringValue(); 
		}
		
		private String getAgg() {
			if ( agg == null )
				agg = idFrom +  typeFrom + idTo + typeTo + linkType;
			return agg;
		}
		
		public int hashCode() {			
			return getAgg().hashCode();
		}
		
		public String toString() { 			
			return "link "+linkType+" from "+idFrom+" ("+typeFrom+") "+idTo+" ("+typeTo+")";
		}
		
	}
	

	public class LinkIterator	implements Iterator<LinkEntry>, AutoCloseable {
		
		private final CloseableRowIterator it;
		private final BufferedDataTable tableLinks;
		private final boolean deleteAtEnd;
		
		/**
		 * When deleteAtEnd is true, the iterator owns the table and clears it on close.
		 */
		protected LinkIterator(BufferedDataTable tableLinks, boolean deleteAtEnd) {
			this.tableLinks = tableLinks;
			this.it = tableLinks.iterator();
			this.deleteAtEnd = deleteAtEnd;
		}

		
		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		@Override
		public LinkEntry next() {
			return new LinkEntry(it.next());
		}

		@Override
		public void close() {
			// The row iterator is closed before its table is cleared.
			it.close();
			if ( deleteAtEnd )
				ctxt.clearTable( tableLinks );
		}
		
	}
	
	
	public LinkIterator findIncomingLinks(
			String entitytypeFrom,
			String[] linktypes,
			String entitytypeTo
	) throws CanceledExecutionException {
		
		BufferedDataTable linksFiltered = getTableLinksWith(ml.getTableLinks(), entitytypeFrom, linktypes, entitytypeTo);
		BufferedDataTable linksSorted = getTableLinksSortedByTo(linksFiltered);
		// The filtered table is no longer needed once the sorted copy exists. The caller owns the
		// returned iterator and must close it to free the sorted table.
		ctxt.clearTable( linksFiltered );
		return new LinkIterator(linksSorted, true);
	}
	
	
	public class LinkedEntities {
		
		public final List<DataRow> rowsEntityFrom;
		public final List<LinkEntry> links;
		public final DataRow rowEntityTo;
		
		protected LinkedEntities(List<DataRow> rowsEntityFrom, List<LinkEntry> links, DataRow rowEntityTo) {
			assert( rowsEntityFrom!=null );
			assert( links != null );
			assert( rowEntityTo!=null );
			// Each source row pairs with the link at the same index. These asserts only run with
			// assertions enabled.
			assert( rowsEntityFrom.size() == links.size() );
			this.rowsEntityFrom=rowsEntityFrom;
			this.links=links;
			this.rowEntityTo=rowEntityTo;
		}
		
		public boolean hasFrom() {
			return !rowsEntityFrom.isEmpty();
		}
		
		public boolean hasTo() {
			if ( rowEntityTo != null )
				return true;
			return false;
		}
		
		public String toString() {
			// Cell 0 of an entity row holds its id.
			return links.size()+" entities linked to "+rowEntityTo.getCell(0);
		}
		
	}
	
	

	
	/**
	 * This iterator returns all the entities using links as request filters.
	 * Note: automatically ignores entities having no links.
	 */
	public class LinkedEntitiesIterator implements Iterator<LinkedEntities>, AutoCloseable {

		
		protected final BufferedDataTable entitiesToSorted;
		protected final BufferedDataTable tableLinks;
		protected IndexedBufferedDataTable entitiesFromIndexed;
		protected final CloseableRowIterator itEntitiesTo;
		protected final CloseableRowIterator itLinks;
		protected DataRow currentRowEntityTo = null;
		/**
		 * The entity and link ids drive a merge of two streams that are both ascending by target
		 * id.
		 */
		protected Integer currentEntityToId = null;
		protected DataRow currentRowLink = null;
		protected Integer currentLinkEntityToId = null;
		protected DataRow currentRowEntityFrom = null; // TODO needed?
		protected Integer currentEntityFromId = null;
		protected List<LinkEntry> links; // the list of links currently considered to improve performance: 1 request instead of n ids
		protected List<DataRow> rowsEntitiesFrom; // the related rows
		protected boolean hasPending = false; // hasNext has read an entity that next has not returned yet

		/**
		 * Creates an iterator to browse all the entities, and all the entities "from" they are linked to.
		 * The iterator requires the entity type which will be found, and requires
		 * that all the entities are already sorted by ID ascending, as well as the
		 * links, which are expected to be of the links which must be searched sorted by
		 * id_to ascending.
		 * @throws CanceledExecutionException 
		 */
		public LinkedEntitiesIterator( 
				String entityTypeTo,
				String entityTypeFrom,
				String[] linktypes
		) throws CanceledExecutionException {

			this.entitiesToSorted = getTableEntitiesSortedById(entityTypeTo);
			
			BufferedDataTable linksFiltered = getTableLinksWith(
					ml.getTableLinks(), 
					entityTypeFrom, 
					linktypes, 
					entityTypeTo);
			
			this.entitiesFromIndexed = getIndexedBufferedDataTableForEntityType(entityTypeFrom);
			
			this.tableLinks = getTableLinksSortedByTo(linksFiltered);
			// the filtered table is no longer needed once the sorted copy exists
			ctxt.clearTable( linksFiltered );
			
			itEntitiesTo = entitiesToSorted.iterator();
			
			itLinks = tableLinks.iterator();

			// The first link is loaded so that hasNext can compare ids straight away.
			moveNextLink();

		}

		
		@Override
		public void close() throws Exception {
			// Only the links table is cleared here. The sorted and indexed entity tables stay
			// cached until dispose.
			this.itEntitiesTo.close();
			this.itLinks.close();
			MultilevelManipulable.this.ctxt.clearTable( tableLinks );
		}
		
	
		@Override
		public boolean hasNext() {
			if ( hasPending )
				return true;
			if ( !itEntitiesTo.hasNext() ) {
				// no more specific entities to link to: nothing more to do
				return false;
			}
			
			currentRowEntityTo = itEntitiesTo.next();
			// find next entity to which an entity is linked
			currentEntityToId = ((IntCell)currentRowEntityTo.getCell(0)).getIntValue();
			
			System.out.println("searching for incoming entities to "+currentEntityToId);
			
			// Links whose target id is lower than the current entity point to no entity of that
			// type, and they are dropped.
			while ( currentLinkEntityToId!=null && currentLinkEntityToId < currentEntityToId ) {
				System.out.println("skipping link to "+currentLinkEntityToId);
				moveNextLink();
			}
			
			links = new LinkedList<>();
			// equals is used here because the ids are Integer objects.
			while ( currentLinkEntityToId!=null && currentLinkEntityToId.equals(currentEntityToId) ) {
				LinkEntry l = new LinkEntry(currentRowLink);
				System.out.println("\tadding link to "+currentEntityToId+": "+l);
				links.add( l );
				moveNextLink();
			}
			
			// create the list of inputs
			List<Integer> idsEntitiesFrom = links.stream().map( l -> l.idFrom).collect(Collectors.toList());
			// All source rows are fetched in one call. A count that does not match the links means
			// some source ids are missing, and this throws.
			rowsEntitiesFrom = Arrays.asList(entitiesFromIndexed.getRowsForIds(idsEntitiesFrom));
			if ( rowsEntitiesFrom.size() != links.size() ) {
				throw new RuntimeException("inconsistent multilevel population: some of the links point to ids of entities which do not exist");
			}
			
			hasPending = true;
			return true;
		}
		
		
		/**
		 * A null id marks the end of the links, and it stops both loops in hasNext.
		 */
		protected void moveNextLink() {
			if ( itLinks.hasNext() ) {
				currentRowLink = itLinks.next();
				currentLinkEntityToId = ((IntCell)currentRowLink.getCell(3)).getIntValue();
			} else {
				currentRowLink = null;
				currentLinkEntityToId = null;
			}
		}

		
		@Override
		public LinkedEntities next() {
			hasPending = false;
			return new LinkedEntities(
					rowsEntitiesFrom, 
					links, 
					currentRowEntityTo
			);
		}
		
	}
	

	/**
	 * lazy cache of loaded table (do not load it if not needed)
	 */
	protected Map<String, BufferedDataTable> entityType2bufferedTable = new HashMap<>();
	/**
	 * These caches are keyed by entity type. Each table is built once and reused until dispose.
	 */
	protected Map<String, BufferedDataTable> entityType2sortedBufferedTable = new HashMap<>();

	protected Map<String, IndexedBufferedDataTable> entityType2indexedBufferedTable = new HashMap<>();
	
	public BufferedDataTable getTableEntitiesAsBF(String entityType) throws CanceledExecutionException {
		
		BufferedDataTable res = entityType2bufferedTable.get(entityType);
		if ( res == null ) {
			// lazy loading: created the first time requested
			res = ctxt.createBufferedDataTable(ml.getTableForEntityType(entityType), ctxt.createSubProgress(0.0));
			entityType2bufferedTable.put(entityType,res);
		}
		
		return res;
	}
	

	public BufferedDataTable getTableEntitiesSortedById(String entityType) throws CanceledExecutionException {
		
		BufferedDataTable res = entityType2sortedBufferedTable.get(entityType);
				
		if ( res == null ) {
			
			Collection<String> sortBy = new LinkedList<>();
			sortBy.add(MultilevelUtils.COLNAME_INTERNAL_ID);
			
			boolean[] ascending = new boolean[] {true};

			// This sorts the cached buffered copy, so the first call builds both the copy and the
			// sorted table.
			BufferedDataTableSorter sorter = new BufferedDataTableSorter(getTableEntitiesAsBF(entityType), sortBy, ascending);
			res = sorter.sort(ctxt);
			
			entityType2sortedBufferedTable.put(entityType, res);
		}
		return res;
	}

	
	public IndexedBufferedDataTable getIndexedBufferedDataTableForEntityType(String entityType) throws CanceledExecutionException {

		IndexedBufferedDataTable res = entityType2indexedBufferedTable.get(entityType);

		if ( res == null ) {
			BufferedDataTable tableEntitySorted = getTableEntitiesSortedById( entityType );
			// The index is built on the id column of the table that is already sorted by id.
			res = new IndexedBufferedDataTable( tableEntitySorted , MultilevelUtils.COLNAME_INTERNAL_ID, ctxt );
			entityType2indexedBufferedTable.put(entityType, res);
		}
		
		return res;
	}
	
	
	public LinkedEntitiesIterator iterateEntitiesAndAncestors(
			String entitytypeFrom,
			String[] linktypes,
			String entitytypeTo
	) throws CanceledExecutionException {
		
		// The constructor takes the target type first, so the arguments are reordered here.
		return new LinkedEntitiesIterator(entitytypeTo, entitytypeFrom, linktypes);
	}
	
	/**
	 * To call if you do not want anymore to use this utility. Cleans the memory immediately.
	 */
	public void dispose() {

		for ( BufferedDataTable bf: entityType2bufferedTable.values() ) {
			ctxt.clearTable(bf);
		}
		entityType2bufferedTable.clear();
		
		for ( BufferedDataTable bf: entityType2sortedBufferedTable.values() ) {
			ctxt.clearTable(bf);
		}
		entityType2sortedBufferedTable.clear();
		
		for ( IndexedBufferedDataTable indexed: entityType2indexedBufferedTable.values() ) {
			indexed.dispose();
		}
		entityType2indexedBufferedTable.clear();
	}
	
}
