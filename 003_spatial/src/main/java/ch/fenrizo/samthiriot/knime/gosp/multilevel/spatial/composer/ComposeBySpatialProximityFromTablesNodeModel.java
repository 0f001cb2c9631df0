package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.shapefilesaswkt.SpatialUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.knime.core.data.DataTableSpec;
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
 * This is the model implementation of the spatial proximity composer node working on tables.
 * This node allows to compose links between two types entities contained in different files or different tables.
 * It relies on spatial proximity between these entities.
 * It may rise links between one parent child A and several of its child, or to compute links between several parents and one child. 
 * 
 * At least, two tables must be provided: one with the parents, another with the children.
 *
 */
public class ComposeBySpatialProximityFromTablesNodeModel extends NodeModel {
    
	private final static NodeLogger logger = NodeLogger.getLogger(ComposeBySpatialProximityFromTablesNodeModel.class);
	
	// settings models
	public static final String MODEL_KEY_LINKTYPE_INSIDE = "link_type_inside";
	public static final String MODEL_KEY_LINKTYPE_PROXIMITY = "link_type_proximity";
	public static final String MODEL_KEY_PARENT = "parent_type_name";
	public static final String MODEL_KEY_CHILDREN = "children_type_name";
	public static final String MODEL_KEY_DISTANCE = "max_distance";

	
	private final SettingsModelString m_linkTypeInside = new SettingsModelString(
			MODEL_KEY_LINKTYPE_INSIDE, "inside"
			);
	
	private final SettingsModelString m_linkTypeProximity = new SettingsModelString(
			MODEL_KEY_LINKTYPE_PROXIMITY, "close to"
			);
        
	private final SettingsModelString m_parentName = new SettingsModelString(
			MODEL_KEY_PARENT, "parent"
			);
	
    private final SettingsModelString m_childName = new SettingsModelString(
    		MODEL_KEY_CHILDREN, "child"
    		);
	
	/**
	 * Distance bounded from 0 to 100, with 10 by default.
	 */
	private final SettingsModelIntegerBounded m_distance = new SettingsModelIntegerBounded(
    		MODEL_KEY_DISTANCE, 10, 0 , 100
    		);
	
    /**
     * Constructor for the node model.
     */
    protected ComposeBySpatialProximityFromTablesNodeModel() {
    
        // Port 0 takes the parent table and port 1 the child table. The output is a multilevel
        // population.
        super(new PortType[] { BufferedDataTable.TYPE, BufferedDataTable.TYPE }, new PortType[] { MultilevelPopulationPortObject.TYPE });
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MultilevelPopulationPortSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {

    	// Both tables must carry a geometry column and a CRS. This is checked for each table
    	// before any decoding, so the message names the input at fault.
    	DataTableSpec specsParent = (DataTableSpec)inSpecs[0];
    	DataTableSpec specsChild = (DataTableSpec)inSpecs[1];
    	
    	if(!SpatialUtils.hasGeometry(specsParent)) {
    		throw new InvalidSettingsException("the input table for parents contains no spatial data (no column named the_geom)");
    	}
    	if(!SpatialUtils.hasCRS(specsParent)) {
    		throw new InvalidSettingsException("the input table for parents contains spatial data but no Coordinate Reference System");
    	}
    	
    	if(!SpatialUtils.hasGeometry(specsChild)) {
    		throw new InvalidSettingsException("the input table for children contains no spatial data (no column named the_geom)");
    	}
    	if(!SpatialUtils.hasCRS(specsChild)) {
    		throw new InvalidSettingsException("the input table for children contains spatial data but no Coordinate Reference System");
    	}
    	
    	// A CRS that fails to decode stays null and is skipped. The match check below then runs
    	// only when both are known.
    	CoordinateReferenceSystem csrParents, csrChildren;
		csrParents = null;
		try {
			csrParents = SpatialUtils.decodeCRS(specsParent);
		} catch (IllegalArgumentException ex) {
			// the CRS of the parents could not be decoded; it is ignored
		}
		
		csrChildren = null;
		try {
			csrChildren = SpatialUtils.decodeCRS(specsChild);
		} catch (IllegalArgumentException ex) {
			// the CRS of the children could not be decoded; it is ignored
		}
    	
		// Only the coordinate systems are compared, not the whole CRS objects.
		if( csrParents!=null && csrChildren!=null && ! csrParents.getCoordinateSystem().equals(csrChildren.getCoordinateSystem())) {
			throw new InvalidSettingsException("inputs should share the same Reference Coordinates System, but we found "+csrParents.getCoordinateSystem()+" and "+csrChildren.getCoordinateSystem());
		}
		
    	// The parents' CRS is preferred. The children's one is used only when the parents' could
    	// not be decoded.
    	CoordinateReferenceSystem csr = csrParents;
    	if( csr == null) 
    		csr = csrChildren;
		
		// The CRS is kept in the spec properties both as a code and as WKT.
		Map<String,String> properties = new HashMap<String,String>();
		properties.put("crs code", SpatialUtils.getStringForCRS(csr));
		properties.put("crs WKT", csr.toWKT());
		MultilevelPopulationPortSpec specs = new MultilevelPopulationPortSpec(properties);
		// Entity types take their names from the settings and their column specs from the matching
		// tables.
		specs.addEntityType(m_parentName.getStringValue(), specsParent);
		specs.addEntityType(m_childName.getStringValue(), specsChild);
		// declare the link types; a link type which cannot be added is ignored
		try {
			// Unlike a missing geometry or a CRS mismatch, a rejected link type name does not fail
			// configure.
			specs.addLinkType(m_linkTypeInside.getStringValue());
		} catch (IllegalArgumentException ex) {
		}
		try {
			specs.addLinkType(m_linkTypeProximity.getStringValue());
		} catch (IllegalArgumentException ex) {
		}
		
        return new MultilevelPopulationPortSpec[]{specs};
        		
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MultilevelPopulationPortObject[] execute(final PortObject[] inData, final ExecutionContext context) throws Exception {
    	throw new Error("Unresolved compilation problems: \n\tLRUMap cannot be resolved to a type\n\tLRUMap cannot be resolved to a type\n");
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
