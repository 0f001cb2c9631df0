/*
 * Builds a multilevel population from two spatial tables, parents and children, and links children
 * to parents by whether they lie inside them or near them. configure checks that both input specs
 * carry geometry and a coordinate reference system. It also checks that the decoded coordinate
 * systems agree, then publishes the expected output spec. execute repeats these checks on the real
 * tables and copies each table with an entity id column added. It then hands matching to
 * SpatialComposerUtils.composeBySpatialProximity, which writes links into a shared container and
 * returns orphan ids. The five settings models are read by both configure and execute, and
 * saveSettingsTo, validateSettings and loadValidatedSettingsFrom each handle the same five models.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;
import ch.fenrizo.samthiriot.knime.shapefilesaswkt.SpatialUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.CloseableRowIterator;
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
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Node with two table inputs and one multilevel population output; it holds no state beyond its
 * settings models.
 */
public class ComposeBySpatialProximityFromTablesNodeModel extends NodeModel {

    /**
     * Handed to the composer so that matching messages go to this node's log.
     */
    private static final NodeLogger logger = NodeLogger
            .getLogger(ComposeBySpatialProximityFromTablesNodeModel.class);
        
    /**
     * Keys for the entries that the settings models below write into and read from the node
     * settings.
     */
    public static final String MODEL_KEY_LINKTYPE_INSIDE = "link_type_inside";
    public static final String MODEL_KEY_LINKTYPE_PROXIMITY = "link_type_proximity";
    public static final String MODEL_KEY_PARENT = "parent_type_name";
    public static final String MODEL_KEY_CHILDREN = "children_type_name";
    public static final String MODEL_KEY_DISTANCE = "max_distance";

    /**
     * Both link type names are added to the spec in configure, while execute declares the
     * proximity type only when the distance is above zero.
     */
    private final SettingsModelString m_linkTypeInside    = new SettingsModelString(MODEL_KEY_LINKTYPE_INSIDE, "inside");
    private final SettingsModelString m_linkTypeProximity    = new SettingsModelString(MODEL_KEY_LINKTYPE_PROXIMITY, "close to");
    /**
     * Used as the entity type name and passed to getSpecsWithEntityIdColumn, so it also shapes the
     * id column added to each copied table.
     */
    private final SettingsModelString m_parentName    = new SettingsModelString(MODEL_KEY_PARENT, "parent");
    private final SettingsModelString m_childName    = new SettingsModelString(MODEL_KEY_CHILDREN, "child");
    /**
     * Distance is bounded to 0 through 500 with a default of 10. A value of 0 disables proximity
     * matching.
     */
    private final SettingsModelIntegerBounded m_distance = new SettingsModelIntegerBounded(MODEL_KEY_DISTANCE, 10, 0, 500);


    /**
     * Port 0 carries the parents table and port 1 the children table; configure and execute rely
     * on this order when they cast their inputs.
     */
    protected ComposeBySpatialProximityFromTablesNodeModel() {
        super(
            new PortType[]{
                BufferedDataTable.TYPE,
                BufferedDataTable.TYPE,
            },
            new PortType[]{
                MultilevelPopulationPortObject.TYPE
            });
    }


    @Override
    protected MultilevelPopulationPortSpec[] configure(
        final PortObjectSpec[] inSpecs
    ) throws InvalidSettingsException {
        
        // The casts hold because both input ports are declared as BufferedDataTable.TYPE.
        DataTableSpec specsParent = (DataTableSpec)inSpecs[0];
        DataTableSpec specsChild = (DataTableSpec)inSpecs[1];

        // Missing geometry or a missing CRS fails here, before execution, with the same messages
        // that execute throws later.
        if(!SpatialUtils.hasGeometry(specsParent))
            throw new InvalidSettingsException("the input table for parents contains no spatial data (no column named the_geom)");
        if(!SpatialUtils.hasCRS(specsParent))
            throw new InvalidSettingsException("the input table for parents contains spatial data but no Coordinate Reference System");

        if(!SpatialUtils.hasGeometry(specsChild))
            throw new InvalidSettingsException("the input table for children contains no spatial data (no column named the_geom)");
        if(!SpatialUtils.hasCRS(specsChild))
            throw new InvalidSettingsException("the input table for children contains spatial data but no Coordinate Reference System");
        
        // A decoding failure on one side is swallowed here so configure can still produce a spec.
        // The comparison below is made only when both sides decoded.
        CoordinateReferenceSystem crsParents = null;
        try {
            crsParents = SpatialUtils.decodeCRS(specsParent);
        } catch(IllegalArgumentException e) { 
        }
        
        CoordinateReferenceSystem crsChildren = null;
        try {
            crsChildren = SpatialUtils.decodeCRS(specsChild);
        } catch(IllegalArgumentException e) { 
        }

        // Only the coordinate systems are compared, not the whole CRS objects, and only when both
        // sides decoded.
        if(crsParents != null && crsChildren != null) 
            if(!crsParents.getCoordinateSystem().equals(crsChildren.getCoordinateSystem()))
                throw new InvalidSettingsException(
                    "inputs should share the same Reference Coordinates System, but we found " + crsParents.getCoordinateSystem() + " and "+crsChildren.getCoordinateSystem()
                );
        
        // Fallback: if the parents' CRS failed to decode but the children's succeeded, the
        // children's CRS goes into the spec; if neither decoded, configure fails.
        CoordinateReferenceSystem crs = crsParents;
        if(crs==null)
            crs = crsChildren;
        if(crs==null)
            throw new InvalidSettingsException("the Coordinate Reference Systems of the inputs cannot be decoded");

        // define properties per entity type
        Map<String,String> properties = new HashMap<>();
        // The same two CRS properties are written in execute, so the spec matches the port object
        // produced there.
        properties.put("crs code", SpatialUtils.getStringForCRS(crs));
        properties.put("crs WKT", crs.toWKT());

        // Entity types are registered with the id-augmented specs, matching the tables execute
        // builds.
        MultilevelPopulationPortSpec specs = new MultilevelPopulationPortSpec(properties);
        // as in execute, each entity table gets the id column first
        specs.addEntityType(
            m_parentName.getStringValue(),
            MultilevelUtils.getSpecsWithEntityIdColumn(specsParent, m_parentName.getStringValue()));

        specs.addEntityType(
            m_childName.getStringValue(),
            MultilevelUtils.getSpecsWithEntityIdColumn(specsChild, m_childName.getStringValue()));


        // An IllegalArgumentException from addLinkType is ignored, so configure still returns the
        // spec.
        try {
            specs.addLinkType(m_linkTypeInside.getStringValue());
        }
        catch(IllegalArgumentException e) {
           // known, intentional
        } 
        try {
            specs.addLinkType(m_linkTypeProximity.getStringValue());
        }
        catch(IllegalArgumentException e) {
            // known, intentional
        } 

    
        return new MultilevelPopulationPortSpec[] { 
            specs
        };
    }
    
    @Override
    protected MultilevelPopulationPortObject[] execute(
        final PortObject[] inObjects,
        final ExecutionContext exec
    ) throws Exception {

        // The four shares add up to the whole run: 0.1 + 0.1 + 0.4 + 0.4 = 1.0. All four monitors
        // are passed to the composer.
        ExecutionMonitor execProgressSpatialParents = exec.createSubProgress(0.1);
        ExecutionMonitor execProgressSpatialChildren = exec.createSubProgress(0.1);
        ExecutionMonitor execProgressMatchingOne = exec.createSubProgress(0.4);
        ExecutionMonitor execProgressMatchingTwo = exec.createSubProgress(0.4);
        
        // retrieve values from the model
        final String parentName = m_parentName.getStringValue();
        final String childName = m_childName.getStringValue();
        final String linkNameInside = m_linkTypeInside.getStringValue();
        final String linkNameProximity = m_linkTypeProximity.getStringValue();
        // Boxed Integer; it is unboxed in the maxDistance>0 test below and passed to the composer
        // as the distance limit.
        final Integer maxDistance = m_distance.getIntValue();

        // retrieve inputs
        BufferedDataTable sampleParentsOrig = (BufferedDataTable)inObjects[0];
        BufferedDataTable sampleChildrenOrig = (BufferedDataTable)inObjects[1];

        // inject columns
        // ex.: "plot" , "plot_id"
        exec.setProgress("Cloning "+parentName);

        // check CRS 

        if(!SpatialUtils.hasGeometry(sampleParentsOrig.getDataTableSpec()))
            throw new IllegalArgumentException("the input table for parents contains no spatial data (no column named the_geom)");
        if(!SpatialUtils.hasCRS(sampleParentsOrig.getDataTableSpec()))
            throw new IllegalArgumentException("the input table for parents contains spatial data but no Coordinate Reference System");

        if(!SpatialUtils.hasGeometry(sampleChildrenOrig.getDataTableSpec()))
            throw new IllegalArgumentException("the input table for children contains no spatial data (no column named the_geom)");
        if(!SpatialUtils.hasCRS(sampleChildrenOrig.getDataTableSpec()))
            throw new IllegalArgumentException("the input table for children contains spatial data but no Coordinate Reference System");
        
        CoordinateReferenceSystem crsParents = SpatialUtils.decodeCRS(sampleParentsOrig.getDataTableSpec());
        CoordinateReferenceSystem crsChildren = SpatialUtils.decodeCRS(sampleChildrenOrig.getDataTableSpec());
        // As in configure, only the coordinate systems are compared; the parents' CRS is then used
        // for the whole result.
        if(!crsParents.getCoordinateSystem().equals(crsChildren.getCoordinateSystem()))
            throw new IllegalArgumentException("The Coordinate Reference Systems of parents and children should be the same.");
        CoordinateReferenceSystem crs = crsParents;

        DataTableSpec specsParents = MultilevelUtils.getSpecsWithEntityIdColumn(sampleParentsOrig.getDataTableSpec(), parentName);
        BufferedDataContainer containerParents = exec.createDataContainer(specsParents);
        CloseableRowIterator itParents = sampleParentsOrig.iterator();
        // Counts rows from 0 in input order, so three parent rows get indices 0, 1 and 2; the same
        // index is used for children.
        int indexParent = 0;
        while(itParents.hasNext()) {
            DataRow rowOrig = itParents.next();
            containerParents.addRowToTable(
                MultilevelUtils.getRowForEntity(
                    parentName,
                    indexParent, 
                    rowOrig
                )
            );
            indexParent++;
        }
        // The container must be closed before getTable can return the copied table.
        itParents.close();
        containerParents.close();
        BufferedDataTable sampleParents = containerParents.getTable();

        

        //////////////////////////////////////////////////////////////////////////
        // children
        exec.setProgress("Cloning "+childName);
        // Same copying as for parents, with the child type name giving the id column and row
        // identity.
        DataTableSpec specsChildren = MultilevelUtils.getSpecsWithEntityIdColumn(sampleChildrenOrig.getDataTableSpec(), childName);
        BufferedDataContainer containerChildren = exec.createDataContainer(specsChildren);
        CloseableRowIterator itChild = sampleChildrenOrig.iterator();
        int indexChild = 0;
        while(itChild.hasNext()) {
            DataRow rowOrig = itChild.next();
            containerChildren.addRowToTable(
                MultilevelUtils.getRowForEntity(
                    childName, 
                    indexChild, 
                    rowOrig
                )
            );
            indexChild++;
        }
        itChild.close();
        containerChildren.close();
        BufferedDataTable sampleChildren = containerChildren.getTable();


        // Left open so the composer can append link rows to it; it is closed only after the
        // composer returns.
        BufferedDataContainer containerLinks = exec.createDataContainer(MultilevelUtils.getSpecsForLinksTable());

        // Matches the id-augmented tables, not the originals, so the links refer to the ids just
        // assigned; the returned list holds orphan ids, and an empty list means no warning.
        List<Integer> orphanIds = SpatialComposerUtils.composeBySpatialProximity(
            sampleParents, sampleChildren, null, crs,
            parentName, childName, linkNameInside, linkNameProximity, maxDistance,
            containerLinks, 0, exec,
            execProgressSpatialParents, execProgressSpatialChildren, execProgressMatchingOne, execProgressMatchingTwo,
            logger);

        // raise a warning with orphan IDs
        if(!orphanIds.isEmpty()) {
            // The node still succeeds; orphans are only reported as a warning message.
            setWarningMessage(SpatialComposerUtils.getWarningMessageForOrphans(orphanIds));
        }


        // Closed only after composeBySpatialProximity has finished writing; getTable below needs
        // it closed.
        containerLinks.close();

        // build the result
        // define properties per entity type
        Map<String,String> propertiesPop = new HashMap<>();
        // Same CRS code and WKT properties as the spec built in configure.
        propertiesPop.put("crs code", SpatialUtils.getStringForCRS(crs));
        propertiesPop.put("crs WKT", crs.toWKT());


        MultilevelPopulationPortObject res = new MultilevelPopulationPortObject(
            containerLinks.getTable(),
            new MultilevelPopulationPortSpec(propertiesPop)
        );
        // With the default distance of 10, both link types are declared; with a distance of 0,
        // only the inside type is declared.
        res.declareLinkType(linkNameInside);
        if(maxDistance>0)
            res.declareLinkType(linkNameProximity);
        // The copies that carry the id column are stored, so entity ids in the population match
        // those in the links table.
        res.addPopulation(
            parentName, 
            sampleParents
        );
        res.addPopulation(
            childName, 
            sampleChildren
        );

        return new MultilevelPopulationPortObject[] { 
            res
        };

    }



    /**
     * Nothing to clear, since execute keeps no fields between runs.
     */
    @Override
    protected void reset() {
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // The same five models are saved, validated and loaded; adding a setting means updating
        // all three methods.
        m_linkTypeInside.saveSettingsTo(settings);
        m_linkTypeProximity.saveSettingsTo(settings);
        m_parentName.saveSettingsTo(settings);
        m_childName.saveSettingsTo(settings);
        m_distance.saveSettingsTo(settings);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Called after validateSettings has accepted the same settings object, so every key is
        // expected to be present.
        m_linkTypeInside.loadSettingsFrom(settings);
        m_linkTypeProximity.loadSettingsFrom(settings);
        m_parentName.loadSettingsFrom(settings);
        m_childName.loadSettingsFrom(settings);
        m_distance.loadSettingsFrom(settings);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
                // Each model checks its own entry; the bounded distance model also checks the 0 to
                // 500 range.
                m_linkTypeInside.validateSettings(settings);
                m_linkTypeProximity.validateSettings(settings);
                m_parentName.validateSettings(settings);
                m_childName.validateSettings(settings);
                m_distance.validateSettings(settings);
    }

    /**
     * No internal state is persisted, so there is nothing to load or save here.
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }
    
    /**
     * Nothing is written, because the output is rebuilt by execute.
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }

}
