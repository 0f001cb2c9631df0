/*
 * Links child entities to parent entities by geometry. composeBySpatialProximity decodes both
 * tables into separate feature stores on two threads. It then makes a first pass over the parents,
 * linking each child that lies within one. When the distance is positive, a second pass over the
 * children links each child still unmatched to its closest parent within that distance. Link rows
 * go into the caller's container with keys numbered on from firstLinkIndex. The ids of children
 * that neither pass matched are returned, so the caller can report them through
 * getWarningMessageForOrphans.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;
import ch.fenrizo.samthiriot.knime.shapefilesaswkt.SpatialUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.map.LRUMap;
import org.geotools.data.DataStore;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.FeatureIterator;
import org.knime.core.data.DataCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.NodeLogger;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SpatialComposerUtils {

	/**
	 * Prepares a warning message dedicated to the unmatched entities.
	 * @param orphanIds the ids of the children left without a parent
	 * @return the message, or null if there is no orphan
	 */
	public static String getWarningMessageForOrphans(List<Integer> orphanIds) {
		// An empty list gives null, so callers test for emptiness before setting a warning.
		if(!orphanIds.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			// The noun follows the count: one id gives 1 orphan child, two ids 4 and 9 give 2
			// orphan children, then the fixed text, a line break and 4, 9.
			sb.append(orphanIds.size()).append(" orphan child");
			if(orphanIds.size()>1) {
				sb.append("ren");
			}
			sb.append(" remain after the spatial matching: \n");
			int total = 0;
			for(Integer id: orphanIds) {
				if(total>0) {
					sb.append(", ");
				}
				sb.append(id);
				total++;
				// The counter passes 30 after the 31st id, so [...] follows that id and the loop
				// stops; at most 31 ids are ever written.
				if(total>30) {
					sb.append("[...]");
					break;
				}
			}
			return sb.toString();
		} else
			return null;
    }
		
	/**
	 * The matching both composer nodes share: each child is linked to the parent it lies within
	 * (link type linkNameInside); when maxDistance is positive, each child within no parent is
	 * linked to its closest parent within that distance in meters (link type linkNameProximity).
	 * The links are added to containerLinks.
	 *
	 * @param firstLinkIndex the number in the row key of the first new link ("Link 0", "Link 1"...
	 *        from 0), so that the new links' keys follow those of existing links
	 * @param colnameId the int column holding the ids of the entities in both tables; null when
	 *        their ids are their positions in the tables
	 * @return the ids of the children left without a parent
	 */
	public static List<Integer> composeBySpatialProximity(
			BufferedDataTable sampleParents, BufferedDataTable sampleChildren, String colnameId,
			CoordinateReferenceSystem crs,
			String parentName, String childName, String linkNameInside, String linkNameProximity, Integer maxDistance,
			BufferedDataContainer containerLinks, long firstLinkIndex, ExecutionMonitor exec,
			ExecutionMonitor execProgressSpatialParents, ExecutionMonitor execProgressSpatialChildren,
			ExecutionMonitor execProgressMatchingOne, ExecutionMonitor execProgressMatchingTwo,
			NodeLogger logger) throws IOException, CanceledExecutionException {

        // Parents and children each get their own store, and both are disposed at the end of the
        // method.
        DataStore datastoreParents = SpatialUtils.createDataStore();
        DataStore datastoreChildren = SpatialUtils.createDataStore();

        //////////////////////////////////////////////////////////////////////////
        // first of all, spatialize parents and children

        exec.setProgress("Spatializing parents & children");

        // Decoding is built as runnables so that parents and children can be converted at the same
        // time, each reporting to its own sub-progress and carrying the id column used for
        // linking.
        Runnable runnableSpatializeParents = SpatialUtils.decodeAsFeaturesRunnable(
            sampleParents,
            SpatialUtils.GEOMETRY_COLUMN,
            execProgressSpatialParents,
            datastoreParents,
            "parents", 
            crs,
            // this will allow to do spatial queries !
            true,
            colnameId
        );

        Runnable runnableSpatializeChildren = SpatialUtils.decodeAsFeaturesRunnable(
            sampleChildren,
            SpatialUtils.GEOMETRY_COLUMN,
            execProgressSpatialChildren,
            datastoreChildren,
            "children", 
            crs,
            // this will allow to do spatial queries !
            true,
            colnameId
        );

        // Two threads, one per table.
        ExecutorService executor = Executors.newFixedThreadPool(2);
 
        List<Future<?>> tasks = new ArrayList<>();
        tasks.add(executor.submit(runnableSpatializeParents));
        tasks.add(executor.submit(runnableSpatializeChildren));
        
        // shutdown still lets the two submitted tasks finish; awaitTermination then blocks until
        // both are done.
        executor.shutdown(); // Once started, no more tasks accepted

        // wait for the computation to be finished (WITH NO TIMEOUT)
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            // what a task threw (such as an invalid geometry) stops the node
            for (Future<?> task: tasks)
                task.get();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // A task's failure comes out of get wrapped in ExecutionException; a runtime cause is
            // rethrown unchanged so its own message reaches the node, and any other cause is
            // wrapped.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause() : new RuntimeException(e.getCause());
        }


        //////////////////////////////////////////////////////////////////////////
        // matching

        long totalParents = sampleParents.size();
        // Both counts feed the progress fractions and the logged orphan count.
        long totalChildren = sampleChildren.size();

        exec.setProgress("Matching children inside parents");

        // Ids of children already linked; checking it keeps each child to at most one link across
        // both passes.
        final Set<Integer> childWithParent = new HashSet<Integer>();

        // The four constant cells are created once and reused in every link row.
        DataCell cellLinkTypeInside = StringCell.StringCellFactory.create(linkNameInside);
        DataCell cellLinkTypeProximity = StringCell.StringCellFactory.create(linkNameProximity);
        DataCell cellEntityTypeParent = StringCell.StringCellFactory.create(parentName);
        DataCell cellEntityTypeChild = StringCell.StringCellFactory.create(childName);

        // Positions of the inc_id attribute and the geometry in each feature schema are looked up
        // once, from the first feature type of each store; the ids are read as Integer.
        int idxAttributeIdParent = datastoreParents.getFeatureSource(datastoreParents.getNames().get(0)).getSchema().indexOf("inc_id");
        int idxAttributeGeomParent = datastoreParents.getFeatureSource(datastoreParents.getNames().get(0)).getSchema().indexOf(SpatialUtils.GEOMETRY_COLUMN);

        int idxAttributeIdChild = datastoreChildren.getFeatureSource(datastoreChildren.getNames().get(0)).getSchema().indexOf("inc_id");
        int idxAttributeGeomChild = datastoreChildren.getFeatureSource(datastoreChildren.getNames().get(0)).getSchema().indexOf(SpatialUtils.GEOMETRY_COLUMN);

        {
            SimpleFeatureIterator itParents1 = datastoreParents.getFeatureSource(datastoreParents.getNames().get(0)).getFeatures().features();            
            
            long currentParentIdx = 0;

            while(itParents1.hasNext()) {
                SimpleFeature parentFeature = itParents1.next();

                Integer idParent = (Integer)parentFeature.getAttribute(idxAttributeIdParent);

                // Spatial query on the child store for the children whose geometry lies within
                // this parent's geometry.
                FeatureIterator<SimpleFeature> itChildsComposed = SpatialUtils.findEntitiesWithin(
                    datastoreChildren.getFeatureSource(datastoreChildren.getNames().get(0)), 
                    (Geometry)parentFeature.getAttribute(idxAttributeGeomParent)
                );

                while(itChildsComposed.hasNext()) {

                    SimpleFeature child = itChildsComposed.next();

                    Integer idChild = (Integer)child.getAttribute(idxAttributeIdChild);

                    // A child already linked is skipped, so a child that lies within two
                    // overlapping parents goes to whichever parent the iteration meets first.
                    if(childWithParent.contains(idChild)) 
                        continue;
                    childWithParent.add(idChild);

                    // The key number is firstLinkIndex plus the rows already added: with
                    // firstLinkIndex 120 and 3 rows in the container, this row is Link 123.
                    containerLinks.addRowToTable(
                        MultilevelUtils.getRowForLink(
                            "Link "+(firstLinkIndex + containerLinks.size()), 
                            cellLinkTypeInside, 
                            idChild,
                            cellEntityTypeChild,
                            idParent,
                            cellEntityTypeParent
                        )
                    );

                }
                // Each per-parent iterator is closed before the next parent is read.
                itChildsComposed.close();

                // Progress and cancellation are checked every 10 parents: at parent 40 of 200 the
                // bar shows 0.2.
                if(currentParentIdx % 10 == 0) {
                    execProgressMatchingOne.setProgress(
                        ((double)currentParentIdx) / totalParents,
                        "searching inside "+parentName+" "+currentParentIdx
                    );
                    execProgressMatchingOne.checkCanceled();
                }
                currentParentIdx++;
            }
            itParents1.close();

            execProgressMatchingOne.setProgress(1.0);
        }

        // With 100 children of which 80 were linked, 20 remain; this count is only logged.
        long orphanChildren = totalChildren - childWithParent.size();


        logger.error(
                "Found "
                        + childWithParent.size() + "/" + totalChildren + "; remain " + orphanChildren
                        + " orphans");

        List<Integer> orphanIds = new ArrayList<Integer>();
        // With a positive distance, unmatched children get a closest-parent search; with 0, every
        // child not linked inside a parent is an orphan.
        if(maxDistance>0) {
            
            long currentChildIdx = 0;

            SimpleFeatureIterator itChild1 = datastoreChildren.getFeatureSource(datastoreChildren.getNames().get(0)).getFeatures().features();
        
            // Maps a child geometry to the closest parent found, keeping the 1000 most recently
            // used entries, so children with equal geometries share one search.
            LRUMap childGeom2closestParent = new LRUMap(1000);

            while(itChild1.hasNext()) {
                SimpleFeature childFeature = itChild1.next();

                Geometry childGeom = (Geometry)childFeature.getAttribute(idxAttributeGeomChild);
                Integer idChild = (Integer)childFeature.getAttribute(idxAttributeIdChild);

                // Progress is updated before the skip below, so children that are already linked
                // still move the bar.
                if(currentChildIdx % 10 == 0) {
                    execProgressMatchingTwo.setProgress(
                        ((double)currentChildIdx) / totalChildren,
                        "searching for "+parentName+" around "+childName+" "+currentChildIdx
                    );
                    execProgressMatchingTwo.checkCanceled();
                }

                currentChildIdx++;
                if(childWithParent.contains(idChild))
                    continue;

                // in case we already found a match, we use the cache Map !
                SimpleFeature parentFeature = null;
                // containsKey is used rather than a null test on get: a search that found nothing
                // is cached as null, so a later child at the same geometry becomes an orphan
                // without a new search.
                if(childGeom2closestParent.containsKey(childGeom)) {
                    parentFeature = (SimpleFeature) childGeom2closestParent.get(childGeom);
                }
                else {
                    // this is the expensive one
                    parentFeature = SpatialUtils.findClosestNeighboorVariableBuffer(
                        childGeom,
                        datastoreParents.getFeatureSource(datastoreParents.getNames().get(0)),
                        maxDistance
                    );

                    childGeom2closestParent.put(childGeom, parentFeature);
                }

                // if we found a parent, yeah !
                if(parentFeature!=null) {
                    Integer idParent = (Integer)parentFeature.getAttribute(idxAttributeIdParent);
                    
                    // Keys continue from the first pass's rows, because the container size keeps
                    // growing.
                    containerLinks.addRowToTable(
                        MultilevelUtils.getRowForLink(
                            "Link "+(firstLinkIndex + containerLinks.size()), 
                            cellLinkTypeProximity, 
                            idChild,
                            cellEntityTypeChild,
                            idParent,
                            cellEntityTypeParent
                        )
                    );
                }
                // else we store it 
                else
                {
                    // No parent lies within maxDistance, so the child is returned as an orphan.
                    orphanIds.add(idChild);
                }
                

            }

            itChild1.close();
        }
        else {
            SimpleFeatureIterator itChild1 = datastoreChildren.getFeatureSource(datastoreChildren.getNames().get(0)).getFeatures().features();     
            
            execProgressMatchingTwo.setMessage("counting orphans");
            while(itChild1.hasNext()) {
                SimpleFeature childFeature = itChild1.next();
                Integer idChild = (Integer)childFeature.getAttribute(idxAttributeIdChild);
                if(!childWithParent.contains(idChild))
                    orphanIds.add(idChild);

                // In this branch progress is updated when the child id is a multiple of 50, as
                // that id divided by the child count.
                if(idChild % 50 == 0) {
                    execProgressMatchingTwo.setProgress(((double)idChild)/totalChildren);
                    execProgressMatchingTwo.checkCanceled();
                }
            }

        }

        // Marks the second stage complete in both branches.
        execProgressMatchingTwo.setProgress(1.0);

        // The stores are released only after every link row has been written; the returned list
        // holds plain Integer ids.
        datastoreParents.dispose();
        datastoreChildren.dispose();

        return orphanIds;
	}

	/**
	 * No instances: every member is static.
	 */
	private SpatialComposerUtils() {}
	
}
