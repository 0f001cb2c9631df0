package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the spatial proximity composer node working on tables.
 * This node allows to compose links between two types entities contained in different files or different tables.
 * It relies on spatial proximity between these entities.
 * It may rise links between one parent child A and several of its child, or to compute links between several parents and one child. 
 * 
 * At least, two tables must be provided: one with the parents, another with the children.
 * 
 */
public class ComposeBySpatialProximityFromTablesNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New dialog pane for configuring the node. The dialog created here will show up when
     * double clicking on the node in the flow view.
     */
	protected ComposeBySpatialProximityFromTablesNodeDialog() {
        super();
        
        addDialogComponent(new DialogComponentString(
				new SettingsModelString(
						ComposeBySpatialProximityFromTablesNodeModel.MODEL_KEY_LINKTYPE_INSIDE,
						"inside"), "link type name by withinness", true, 10));

        addDialogComponent(new DialogComponentString(
				new SettingsModelString(
						ComposeBySpatialProximityFromTablesNodeModel.MODEL_KEY_LINKTYPE_PROXIMITY,
						"close to"), "link type name for proximity", true, 10));
        
        // Entity names are typed freely here, because plain tables declare no entity types to pick
        // from.
        addDialogComponent(new DialogComponentString(
				new SettingsModelString(
						ComposeBySpatialProximityFromTablesNodeModel.MODEL_KEY_PARENT,
						"parent"), "top (parent) entity name", true, 10));

        addDialogComponent(new DialogComponentString(
				new SettingsModelString(
						ComposeBySpatialProximityFromTablesNodeModel.MODEL_KEY_CHILDREN,
						"children"), "bottom (children) entity name", true, 10));
        
        // Distance in meters, bounded from 0 to 500, with 50 by default.
        addDialogComponent(new DialogComponentNumber(
				new SettingsModelIntegerBounded(
						ComposeBySpatialProximityFromTablesNodeModel.MODEL_KEY_DISTANCE,
						50, 0, 500), "max distance (meters)", 1));
        
    }
    
    /**
     * Only delegates, because every value goes through the components added in the constructor.
     */
    @Override
	public void saveAdditionalSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		super.saveAdditionalSettingsTo(settings);
	}

	
}
