package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.toentitytable;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

/**
 * <code>NodeDialog</code> for the "ConvertMultilevelToEntitytable" Node.
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class ConvertMultilevelToEntitytableNodeDialog extends DefaultNodeSettingsPane {

	/**
	 * A list for selecting the type of entitytype to translate
	 */
	protected DialogComponentStringSelection typesList;
	
    /**
     * The placeholder option only gives the selection something to show before an input spec is
     * known. loadAdditionalSettingsFrom replaces it with the real entity types.
     */
    protected ConvertMultilevelToEntitytableNodeDialog() {
        super();
        
        List<String> options= new LinkedList<>();
        options.add("<nothing to select>");
		// The key "entitytype_to_extract" must match the key of the node model's settings model,
		// so the dialog and the model read and write the same entry.
		typesList = new DialogComponentStringSelection(
				new SettingsModelString("entitytype_to_extract",""), // model
				"Entity type to extract", // label
				options, // options
				false); // editable
		addDialogComponent(typesList);
        
    }
    
    
    @Override
	public void loadAdditionalSettingsFrom(
			final NodeSettingsRO settings, final PortObjectSpec[] specs)
			throws NotConfigurableException {
    	
    	// retrieve the list of entitytypes
    	MultilevelPopulationPortSpec spec = (MultilevelPopulationPortSpec)specs[0];
    	if (spec == null || spec.getEntityTypes().isEmpty())
    		throw new NotConfigurableException("the input provides no multilevel population with entity types");
    	// The TreeSet orders the types alphabetically and drops duplicates, so the list and the
    	// fallback below do not depend on the spec's order.
    	Collection<String> sorted = new TreeSet<>(spec.getEntityTypes()); // we sort them
    	
    	String entitytype;
    	// try to retrieve it from the settings
    	try {
	        entitytype = settings.getString( 
					"entitytype_to_extract" );
	        
		} catch (InvalidSettingsException e) {
			e.printStackTrace();
			// When the settings hold no entry, the first type in alphabetical order is used.
			entitytype = sorted.iterator().next();
		}
		
		
    	// update the list of entity types
		typesList.replaceListItems(
				sorted,
				entitytype );
		
	}

}
