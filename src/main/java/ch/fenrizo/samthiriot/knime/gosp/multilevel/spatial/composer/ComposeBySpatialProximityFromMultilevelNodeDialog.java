package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;

import java.util.LinkedList;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

/**
 * <code>NodeDialog</code> for the spatial proximity composer node working on a multilevel population.
 * This node allows to compose links between two types entities contained in different files or different tables.
 * It relies on spatial proximity between these entities.
 * It may rise links between one parent child A and several of its child, or to compute links between several parents and one child. 
 * 
 */
public class ComposeBySpatialProximityFromMultilevelNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New dialog pane for configuring the node. The dialog created here will show up when
     * double clicking on the node in the flow view.
     */
	protected ComposeBySpatialProximityFromMultilevelNodeDialog() {
        super();
        
        addDialogComponent(new DialogComponentString(
				new SettingsModelString(
						ComposeBySpatialProximityFromMultilevelNodeModel.MODEL_KEY_LINKTYPE_INSIDE,
						"inside"), "link type name by withinness", true, 10));

        addDialogComponent(new DialogComponentString(
				new SettingsModelString(
						ComposeBySpatialProximityFromMultilevelNodeModel.MODEL_KEY_LINKTYPE_PROXIMITY,
						"close to"), "link type name for proximity", true, 10));
                    
        // Placeholder shown until an input spec arrives; both selection lists start from this same
        // list.
        List<String> choicesEmpty = new LinkedList<String>();
        choicesEmpty.add("no yet loaded");
        
        dialogListEntityNameParent = new DialogComponentStringSelection(
 				new SettingsModelString(
 						ComposeBySpatialProximityFromMultilevelNodeModel.MODEL_KEY_PARENT,
 						"parent"),
				"parent entity name",
				choicesEmpty,
				false);
        dialogListEntityNameChildren = new DialogComponentStringSelection(
 				new SettingsModelString(
 						ComposeBySpatialProximityFromMultilevelNodeModel.MODEL_KEY_CHILDREN,
 						"child"),
				"child entity name",
				choicesEmpty,
				false);
        
        addDialogComponent(dialogListEntityNameParent);
        addDialogComponent(dialogListEntityNameChildren);
        
        // Distance in meters, bounded from 0 to 500, with 50 by default.
        addDialogComponent(new DialogComponentNumber(
				new SettingsModelIntegerBounded(
						ComposeBySpatialProximityFromMultilevelNodeModel.MODEL_KEY_DISTANCE,
						50, 0, 500), "max distance (meters)", 1));
        
    }
    
    protected DialogComponentStringSelection dialogListEntityNameParent;
    protected DialogComponentStringSelection dialogListEntityNameChildren;
    
    /**
     * Fills the parent and child lists from the entity types of the input population. The parent
     * defaults to the first type and the child to the last, so with a single type both point to
     * the same one. The dialog cannot open until the input provides a population with at least
     * one entity type.
     */
    @Override
	public void loadAdditionalSettingsFrom(
			final NodeSettingsRO settings, final PortObjectSpec[] specs)
			throws NotConfigurableException {
    	super.loadAdditionalSettingsFrom(settings, specs);

		// read the entity types from the input population
    	MultilevelPopulationPortSpec spec = (MultilevelPopulationPortSpec) specs[0];
    	if (spec == null || spec.getEntityTypes().isEmpty())
    		throw new NotConfigurableException("the input provides no multilevel population with entity types");
        	
	        // update entity lists to show the entity types already defined
    		dialogListEntityNameParent.replaceListItems(
    				spec.getEntityTypes(),
    				spec.getEntityTypes().stream().findFirst().get()
    				);
    		dialogListEntityNameChildren.replaceListItems(
    				spec.getEntityTypes(),
    				spec.getEntityTypes().stream().reduce((a,b) -> b).orElse(null)
    				);
        	
        	// trigger the load of the missing values (if any)
			dialogListEntityNameParent.loadSettingsFrom(settings, specs);
			// Runs after the lists are replaced, so a stored selection can override the first and
			// last defaults once it is among the items.
			dialogListEntityNameChildren.loadSettingsFrom(settings, specs);
			
    }
    
    /**
     * Writes the current parent and child selections under the keys the model reads.
     */
    @Override
	public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
    	super.saveAdditionalSettingsTo(settings);
    	
    	// update the selected entities
    	dialogListEntityNameParent.saveSettingsTo(settings);
    	dialogListEntityNameChildren.saveSettingsTo(settings);
    }

	
}
