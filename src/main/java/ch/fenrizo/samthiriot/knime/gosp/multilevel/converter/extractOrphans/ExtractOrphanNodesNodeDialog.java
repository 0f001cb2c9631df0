package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.extractOrphans;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes.DialogComponentMultilevelLinktypeFilter;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes.MultilevelLinktypeConfiguration;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes.MultilevelLinktypeSettings;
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
 * <code>NodeDialog</code> for the "ExtractOrphanNodes" Node.
 *
 */
public class ExtractOrphanNodesNodeDialog extends DefaultNodeSettingsPane {

	/** the list where the type of entities should be selected */
	protected final DialogComponentStringSelection typesList;
	
	/** the component that allows to select which linktypes should be kept for the processing */
	protected final DialogComponentMultilevelLinktypeFilter linksFilter;
	
    /**
     * New dialog pane for configuring the node. The dialog created here
     * will show up when double clicking on the node in the flow view.
     * Also in the dialog, the fields will be populated from the
     * configuration stored in the {@link NodeModel}.
     */
    protected ExtractOrphanNodesNodeDialog() {
        // Placeholder entry only; the real entity types are known from the input spec and replace
        // it in loadAdditionalSettingsFrom.
        super();
        
        List<String> options = new LinkedList<String>();
        options.add("<nothing to select>");
        
		// Starts with a null selection, the same default as the model, so an unconfigured node
		// fails configure until a type is picked.
		typesList = new DialogComponentStringSelection(
				new SettingsModelString(ExtractOrphanNodesNodeModel.CFG_ENTITY_TYPE, null), 
				"Entity type",
				options, 
				false);
		addDialogComponent(typesList);

		
		linksFilter = new DialogComponentMultilevelLinktypeFilter(
				new MultilevelLinktypeSettings(new MultilevelLinktypeConfiguration()));
		addDialogComponent(linksFilter);

    }
    
	/**
	 * This method is called when the model configuration shall be loaded into the 
	 * NodeDialogPane. The spec is null while the input port is not connected or not
	 * configured, and the dialog cannot open then. Furthermore, the specs of optional flow 
	 * variables are provided as well (a map containing name-value pairs). The empty 
	 * default implementation calls loadSettingsFrom(settings).
	 */
	public void loadAdditionalSettingsFrom(NodeSettingsRO settings,
	    final PortObjectSpec[] specs) throws NotConfigurableException {
		
		// fill the list of entity types
		MultilevelPopulationPortSpec spec = (MultilevelPopulationPortSpec)specs[0];
		if (spec == null)
			throw new NotConfigurableException("the input provides no multilevel population");
		// The TreeSet sorts the entity types alphabetically and drops duplicates, which fixes the
		// order shown and the fallback choice below.
		Collection<String> sorted = new TreeSet<>(spec.getEntityTypes());
		
		// update the lists
		String entityType;
		try {
			entityType = settings.getString(ExtractOrphanNodesNodeModel.CFG_ENTITY_TYPE);
		} catch (InvalidSettingsException e) {
			e.printStackTrace();
			// When no entity type was stored yet, the alphabetically first type is preselected.
			entityType = sorted.iterator().next();
		}
		typesList.replaceListItems(
				sorted, 
				entityType
				);
		
		// update the links selection component
		linksFilter.setSettings(spec.getLinkTypes());
		// The available link types from the spec are handed over before the stored selection is
		// loaded into the filter.
		linksFilter.loadSettingsFrom(settings, specs);
		
	}

}
