package ch.fenrizo.samthiriot.knime.gosp.multilevel.converter.joinLinkedEntities;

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
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

/**
 * <code>NodeDialog</code> for the "JoinLinkedEntities" Node.
 * 
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class JoinLinkedEntitiesNodeDialog extends DefaultNodeSettingsPane {

	/**
	 * Both selection lists are kept as fields so that loadAdditionalSettingsFrom can refill them
	 * with the entity types of the current input.
	 */
	protected final DialogComponentStringSelection typesList1;
	protected final DialogComponentStringSelection typesList2;
	protected final DialogComponentMultilevelLinktypeFilter linksFilter;

    /**
     * New pane for configuring the node dialog.
     */
    protected JoinLinkedEntitiesNodeDialog() {
        super();        
        
        // This is a placeholder, because the real entity types are only known once an input spec
        // arrives. Both selection lists start from this same list.
        List<String> options = new LinkedList<String>();
        options.add("<nothing to select>");
        
        // The keys "entitytype1" and "entitytype2" must match the keys of the model's
        // SettingsModelString fields, because the model reads the values the pane saves under
        // these names.
        typesList1 =  new DialogComponentStringSelection(
        		new SettingsModelString("entitytype1", ""),
        		"Entity type from",
        		options,
        		false);
        addDialogComponent(typesList1);
    	
        typesList2 =  new DialogComponentStringSelection(
        		new SettingsModelString("entitytype2", ""),
        		"Entity type to",
        		options,
        		false);
        addDialogComponent(typesList2);
    	
        // The key "postfix" and its default "_bis" must match m_postfix in the model.
        addDialogComponent(new DialogComponentString(
        		new SettingsModelString("postfix","_bis"),
        		"Postfix for double columns",
        		true,
        		40
        		));

    	// orphans handling selection
        List<String> orphanOptions = new LinkedList<String>();
        // The model compares against these exact strings in execute. Any other value falls through
        // to an inner join there.
        orphanOptions.add("none");
        orphanOptions.add("keep left orphans");
        orphanOptions.add("keep right orphans");
        addDialogComponent(new DialogComponentStringSelection(
        		new SettingsModelString("keep_orphans", "none"),
        		"Keep orphans",
        		orphanOptions,
        		false));

        // link types selection
        linksFilter = new DialogComponentMultilevelLinktypeFilter(
        		new MultilevelLinktypeSettings(new MultilevelLinktypeConfiguration())
        		);
        addDialogComponent(linksFilter);
        
    }
    

	@Override
	public void loadAdditionalSettingsFrom(
			final NodeSettingsRO settings,
			final PortObjectSpec[] specs) 
			throws NotConfigurableException 
	{
		// Port 0 is expected to carry a multilevel population spec.
		MultilevelPopulationPortSpec spec = ((MultilevelPopulationPortSpec)specs[0]);
		if (spec == null)
			throw new NotConfigurableException("the input provides no multilevel population");
	   	// The TreeSet sorts the entity types and drops duplicates, so the default "first option"
	   	// is the alphabetically smallest type.
	   	Collection<String> sorted = new TreeSet<String>(spec.getEntityTypes());
		
	   	// fact: each time we load settings and update the selection lists,
	   	// we loose the actual selected option if it is not selected in the new list.
	   	// So we first have to read the received settings to get what should be selected,
	   	// and pass this info when replacing the list.
	   	
    	String entitytype1;
    	try {
    		entitytype1 = settings.getString("entitytype1");
		} catch (InvalidSettingsException e) {
			e.printStackTrace();
			// default to the first option
			entitytype1 = sorted.iterator().next();
		};
    	// The saved value is passed as the selection so that it stays selected after the list
    	// items are replaced.
    	typesList1.replaceListItems(sorted, entitytype1);
	   	
    	String entitytype2;
    	try {
    		entitytype2 = settings.getString("entitytype2");
		} catch (InvalidSettingsException e) {
			e.printStackTrace();
			entitytype2 = sorted.iterator().next();
		};    	
    	typesList2.replaceListItems(sorted, entitytype2);
	 
		// The link types of the current spec are pushed into the filter before the stored link-type
		// settings are loaded, so the filter shows them.
		linksFilter.setSettings(
				spec.getLinkTypes()
				);
		linksFilter.loadSettingsFrom(settings, specs);   	
	}
	    
}
