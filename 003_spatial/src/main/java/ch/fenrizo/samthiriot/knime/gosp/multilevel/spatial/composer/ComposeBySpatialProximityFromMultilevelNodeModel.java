package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;

import java.io.File;
import java.io.IOException;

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

/**
 * This is the model implementation of the spatial proximity composer node working on a multilevel population.
 * This node allows to compose links between two types entities contained in different files or different tables.
 * It relies on spatial proximity between these entities.
 * It may rise links between one parent child A and several of its child, or to compute links between several parents and one child. 
 *
 */
public class ComposeBySpatialProximityFromMultilevelNodeModel extends NodeModel {
    
	private final static NodeLogger logger = NodeLogger.getLogger(ComposeBySpatialProximityFromMultilevelNodeModel.class);
	
	// settings models
	public static final String MODEL_KEY_LINKTYPE_INSIDE = "link_type_inside";
	public static final String MODEL_KEY_LINKTYPE_PROXIMITY = "link_type_proximity";
	public static final String MODEL_KEY_PARENT = "parent_type_name";
	public static final String MODEL_KEY_CHILDREN = "children_type_name";
	public static final String MODEL_KEY_DISTANCE = "max_distance";

	/**
	 * Keys and string defaults match those of the dialog, so both sides read and write the same
	 * settings entries.
	 */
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
    protected ComposeBySpatialProximityFromMultilevelNodeModel() {
    
        // One multilevel population in and one out.
        super(new PortType[] { MultilevelPopulationPortObject.TYPE }, new PortType[] { MultilevelPopulationPortObject.TYPE });
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MultilevelPopulationPortSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {

    	// The output spec is a copy of the input one with the two configured link type names
    	// added. Entity types pass through unchanged.
    	MultilevelPopulationPortSpec specsOrig = (MultilevelPopulationPortSpec)inSpecs[0];
    	MultilevelPopulationPortSpec specsRes = new MultilevelPopulationPortSpec(specsOrig);

    	// declare the link types created by this node
    	specsRes.addLinkType(m_linkTypeInside.getStringValue());
    	specsRes.addLinkType(m_linkTypeProximity.getStringValue());

        return new MultilevelPopulationPortSpec[]{specsRes};
        		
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
    	// Each settings model is saved, loaded and validated in the same way. A new key has to be
    	// handled in all three methods.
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
    	// Each call throws InvalidSettingsException when its key is absent, so settings missing
    	// any of the five keys are rejected before loading. The distance is also checked against
    	// its bounds.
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
