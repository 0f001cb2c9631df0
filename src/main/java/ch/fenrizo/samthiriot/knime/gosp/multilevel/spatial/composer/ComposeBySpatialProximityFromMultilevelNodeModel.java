/*
 * Adds spatial links to a multilevel population. execute first checks that the chosen parent and
 * child entity types both carry a geometry and a coordinate reference system, and that their
 * coordinate systems are equal. It then hands both tables to
 * SpatialComposerUtils.composeBySpatialProximity, matching on the internal id column, and appends
 * the new links after the existing links table while passing every entity table on unchanged. The
 * five settings models share their keys with the dialog, and configure only adds the two link type
 * names to the output spec.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;
import ch.fenrizo.samthiriot.knime.shapefilesaswkt.SpatialUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.knime.core.data.DataTableSpec;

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
 * This is the model implementation of the spatial proximity composer node working on a multilevel population.
 * This node allows to compose links between two types entities contained in different files or different tables.
 * It relies on spatial proximity between these entities.
 * It may rise links between one parent child A and several of its child, or to compute links between several parents and one child. 
 *
 */
public class ComposeBySpatialProximityFromMultilevelNodeModel extends NodeModel {
    
	/**
	 * Handed to the composer, which logs the matched and orphan counts through it.
	 */
	private final static NodeLogger logger = NodeLogger.getLogger(ComposeBySpatialProximityFromMultilevelNodeModel.class);
	
	// settings models
	public static final String MODEL_KEY_LINKTYPE_INSIDE = "link_type_inside";
	/**
	 * The dialog uses these same keys, so both sides read and write the same settings entries; a
	 * settings object missing any of them fails validateSettings.
	 */
	public static final String MODEL_KEY_LINKTYPE_PROXIMITY = "link_type_proximity";
	public static final String MODEL_KEY_PARENT = "parent_type_name";
	public static final String MODEL_KEY_CHILDREN = "children_type_name";
	public static final String MODEL_KEY_DISTANCE = "max_distance";

	/**
	 * Name written in the link type column when a child lies within a parent.
	 */
	private final SettingsModelString m_linkTypeInside = new SettingsModelString(
			MODEL_KEY_LINKTYPE_INSIDE, "inside"
			);
	
	/**
	 * Name written when a child is linked to its closest parent within the maximum distance.
	 */
	private final SettingsModelString m_linkTypeProximity = new SettingsModelString(
			MODEL_KEY_LINKTYPE_PROXIMITY, "close to"
			);
        
	/**
	 * Entity type names picked in the dialog; execute looks both up in the input spec and throws
	 * if either is absent.
	 */
	private final SettingsModelString m_parentName = new SettingsModelString(
			MODEL_KEY_PARENT, "parent"
			);
	
    private final SettingsModelString m_childName = new SettingsModelString(
    		MODEL_KEY_CHILDREN, "child"
    		);
	
	/**
	 * Distance bounded from 0 to 500, with 10 by default.
	 */
	private final SettingsModelIntegerBounded m_distance = new SettingsModelIntegerBounded(
    		MODEL_KEY_DISTANCE, 10, 0 , 500
    		);
	
    /**
     * Constructor for the node model.
     */
    protected ComposeBySpatialProximityFromMultilevelNodeModel() {
    
        // One multilevel population port in, one out.
        super(new PortType[] { MultilevelPopulationPortObject.TYPE }, new PortType[] { MultilevelPopulationPortObject.TYPE });
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MultilevelPopulationPortSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {

    	// The output spec is built from the input spec, and both link type names are then added to
    	// it.
    	MultilevelPopulationPortSpec specsOrig = (MultilevelPopulationPortSpec)inSpecs[0];
    	MultilevelPopulationPortSpec specsRes = new MultilevelPopulationPortSpec(specsOrig);

    	// declare the link types created by this node
    	specsRes.addLinkType(m_linkTypeInside.getStringValue());
    	// The proximity type is declared here even when the distance is 0, while execute then
    	// declares only the inside type on its result.
    	specsRes.addLinkType(m_linkTypeProximity.getStringValue());

        return new MultilevelPopulationPortSpec[]{specsRes};
        		
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MultilevelPopulationPortObject[] execute(final PortObject[] inData, final ExecutionContext context) throws Exception {

    	final MultilevelPopulationPortObject multilevel = (MultilevelPopulationPortObject)inData[0];
        final String parentName = m_parentName.getStringValue();
        final String childName = m_childName.getStringValue();
        final String linkNameInside = m_linkTypeInside.getStringValue();
        final String linkNameProximity = m_linkTypeProximity.getStringValue();
        // Held within 0..500 by the bounded settings model; 0 turns the proximity pass off.
        final Integer maxDistance = m_distance.getIntValue();

        // both entity types must be spatial, in the same coordinate system
        CoordinateReferenceSystem crs = null;
        // The parent is checked first, then the child; the first type's reference system is kept
        // and passed to the composer, and the second type only has to match it.
        for (String type: new String[] {parentName, childName}) {
        	DataTableSpec spec = multilevel.getSpec().getSpecForEntityType(type);
        	if (spec == null)
        		throw new IllegalArgumentException("the multilevel population contains no entity type "+type);
        	if (!SpatialUtils.hasGeometry(spec))
        		throw new IllegalArgumentException("the entities "+type+" contain no spatial data (no column named the_geom)");
        	if (!SpatialUtils.hasCRS(spec))
        		throw new IllegalArgumentException("the entities "+type+" contain spatial data but no Coordinate Reference System");
        	CoordinateReferenceSystem crsType = SpatialUtils.decodeCRS(spec);
        	// Only the coordinate systems are compared, so two reference systems that differ
        	// elsewhere but share a coordinate system pass this check.
        	if (crs != null && !crs.getCoordinateSystem().equals(crsType.getCoordinateSystem()))
        		throw new IllegalArgumentException("The Coordinate Reference Systems of parents and children should be the same.");
        	if (crs == null)
        		crs = crsType;
        }

        // Wrapping the entity tables takes a progress weight of 0; the composer's shares (0.1,
        // 0.1, 0.4, 0.3) plus 0.1 for the concatenation add up to 1.
        BufferedDataTable sampleParents = context.createBufferedDataTable(multilevel.getTableForEntityType(parentName), context.createSubProgress(0));
        BufferedDataTable sampleChildren = context.createBufferedDataTable(multilevel.getTableForEntityType(childName), context.createSubProgress(0));
        BufferedDataContainer containerLinks = context.createDataContainer(MultilevelUtils.getSpecsForLinksTable());
        // When the input has no links table, an empty table with the links spec is created, so the
        // concatenation below still gets two tables; its size numbers the new links, so with 120
        // existing links the first new row key is Link 120, and with none it is Link 0.
        BufferedDataTable linksOrig = multilevel.getTableLinks() == null ?
        		context.createVoidTable(MultilevelUtils.getSpecsForLinksTable())
        		: context.createBufferedDataTable(multilevel.getTableLinks(), context.createSubProgress(0));

        // the same matching as the node composing tables, on the ids the entities already have;
        // the new links are numbered on after the existing ones
        List<Integer> orphanIds = SpatialComposerUtils.composeBySpatialProximity(
        		sampleParents, sampleChildren, MultilevelUtils.COLNAME_INTERNAL_ID, crs,
        		parentName, childName, linkNameInside, linkNameProximity, maxDistance,
        		containerLinks, linksOrig.size(), context,
        		context.createSubProgress(0.1), context.createSubProgress(0.1), context.createSubProgress(0.4), context.createSubProgress(0.3),
        		logger);
        // Orphans are children that neither pass linked; their ids become the warning, and
        // execution still succeeds.
        if (!orphanIds.isEmpty())
        	setWarningMessage(SpatialComposerUtils.getWarningMessageForOrphans(orphanIds));
        // The container has to be closed before getTable can be read for the concatenation.
        containerLinks.close();

        // the new links join the existing ones
        BufferedDataTable links = context.createConcatenateTable(context.createSubProgress(0.1), linksOrig, containerLinks.getTable());

        // The result keeps the input spec and re-adds every entity table as it is; only the links
        // table changes.
        MultilevelPopulationPortObject res = new MultilevelPopulationPortObject(links, multilevel.getSpec());
        for (String type: multilevel.getEntityTypes())
        	res.addPopulation(type, multilevel.getTableForEntityType(type));
        // The proximity type is declared only for a positive distance, since only then can the
        // composer create such links.
        res.declareLinkType(linkNameInside);
        if (maxDistance > 0)
        	res.declareLinkType(linkNameProximity);

        return new MultilevelPopulationPortObject[] {res};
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
    	// Each model writes under its own key, so the order of these calls does not matter.
    	m_linkTypeInside.saveSettingsTo(settings);
    	m_linkTypeProximity.saveSettingsTo(settings);
    	m_parentName.saveSettingsTo(settings);
    	m_childName.saveSettingsTo(settings);
    	m_distance.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
    	// The framework calls this only after validateSettings has passed, so every key is
    	// present.
    	m_linkTypeInside.loadSettingsFrom(settings);
    	m_linkTypeProximity.loadSettingsFrom(settings);    	
    	m_parentName.loadSettingsFrom(settings);
    	m_childName.loadSettingsFrom(settings);
    	m_distance.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
    	// Each call throws InvalidSettingsException when its key is missing, or, for the distance,
    	// when the value lies outside 0..500.
    	m_linkTypeInside.validateSettings(settings);
    	m_linkTypeProximity.validateSettings(settings);
    	m_parentName.validateSettings(settings);
    	m_childName.validateSettings(settings);
    	m_distance.validateSettings(settings);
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
