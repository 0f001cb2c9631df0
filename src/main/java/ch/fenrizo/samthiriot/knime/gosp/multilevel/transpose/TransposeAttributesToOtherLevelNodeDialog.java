/*
 * Settings dialog for transposing attributes between levels. The first tab holds three selectors:
 * the source entity type, the target entity type and the aggregation method. A links tab holds a
 * link type filter and an attributes tab holds a column filter. When the dialog opens,
 * loadAdditionalSettingsFrom takes the input population spec, fills both entity lists in sorted
 * order, and gives each filter its available names before loading its stored settings. After that,
 * changing the source type resets the column filter to the defaults for the newly chosen type.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.transpose;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.columnsOfType.DialogComponentMultilevelColumnFilter;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.columnsOfType.MultilevelColumnSettings;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes.DialogComponentMultilevelLinktypeFilter;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes.MultilevelLinktypeSettings;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

public class TransposeAttributesToOtherLevelNodeDialog extends DefaultNodeSettingsPane {

    protected DialogComponentStringSelection entityTypeFromList;
    protected DialogComponentStringSelection entityTypeToList;
    protected DialogComponentStringSelection linkTypesList;
    protected DialogComponentStringSelection aggregationList;
    protected DialogComponentMultilevelColumnFilter columnFilter;
    protected DialogComponentMultilevelLinktypeFilter linktypeFilter;

    /**
     * Stays null until loadAdditionalSettingsFrom stores the input spec; reloadColumnFilter does
     * nothing before then.
     */
    protected MultilevelPopulationPortSpec spec= null;


    protected TransposeAttributesToOtherLevelNodeDialog() {
        super();

        List<String> options = new LinkedList<>();
        // A placeholder list, because the entity types are only known once the input spec arrives;
        // loadAdditionalSettingsFrom replaces it.
        options.add("<nothing to select>");

        // add elements to the dialogues

        entityTypeFromList = new DialogComponentStringSelection(
                new SettingsModelString("entity_type_from",""),
                "Source entity type",
                options,
                false
                );
       // Each change of the source type reloads the column filter; runtime errors are printed
       // instead of escaping from the listener.
       entityTypeFromList.getModel().addChangeListener(
               new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    System.out.println("Entity from changed <");
                    try {
                        reloadColumnFilter();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                    System.out.println("Entity from changed/>");
                }
               }
       );
        addDialogComponent(entityTypeFromList);
        
        entityTypeToList = new DialogComponentStringSelection(
                new SettingsModelString("entity_type_to",""),
                "Target entity type",
                options,
                false
                );
        addDialogComponent(entityTypeToList);

        // Its choices are the labels of the model's AggregationMethods, so no spec is needed to
        // fill them.
        aggregationList = new DialogComponentStringSelection(
                new SettingsModelString("aggregation",""),
                "Aggregation method",
                TransposeAttributesToOtherLevelNodeModel.AggregationMethods.getLabels(),
                false
                );
        addDialogComponent(aggregationList);

        // Components added after this call go on the new links tab, placed at index 1.
        createNewTabAt("links", 1);

        linktypeFilter = new DialogComponentMultilevelLinktypeFilter(
                new MultilevelLinktypeSettings()
                );
        addDialogComponent(linktypeFilter);

        // Likewise, the column filter lands on an attributes tab at index 2.
        createNewTabAt("attributes", 2);

        columnFilter = new DialogComponentMultilevelColumnFilter(new MultilevelColumnSettings());
        addDialogComponent(columnFilter);
    
    }
    
    /**
     * Reloads the column filter defaults for the selected source entity type.
     */
    public void reloadColumnFilter() {
        System.out.println("truc A");
        
        // Before any spec is loaded there are no column names to offer, so the filter is left as
        // it is.
        if (this.spec==null)
            return;
        
        System.out.println("truc B");

        // Reads the current selection from the same model that loadAdditionalSettingsFrom fills.
        String entityTypeFrom = ((SettingsModelString)entityTypeFromList.getModel()).getStringValue();
    System.out.println("truc C");

        this.spec.getSpecForEntityType(entityTypeFrom).getColumnNames();
    
    ((MultilevelColumnSettings)columnFilter.getModel()).loadDefaults(entityTypeFrom, spec);
    System.out.println("truc D");

    // Redraws the filter so it shows the defaults just loaded.
    columnFilter.updateComponent();

    System.out.println("truc E");

    }

    /**
     * configure the list of entities and link properly.
     */
    @Override
    public void loadAdditionalSettingsFrom(NodeSettingsRO settings,PortObjectSpec[] specs) throws NotConfigurableException {

        // extract the specs of the population
        MultilevelPopulationPortSpec spec = (MultilevelPopulationPortSpec)specs[0];
        // Fails when the input offers nothing to choose from, which also makes sure the
        // iterator().next() calls below find an element.
        if (spec == null || spec.getEntityTypes().isEmpty())
        	throw new NotConfigurableException("the input provides no multilevel population with entity types");
        // The spec is stored before the lists are replaced, so a selection change fired by them
        // reaches reloadColumnFilter with a spec to use.
        this.spec = spec;
        // TreeSet sorts the names alphabetically; for example, types {person, household} are
        // listed with household first, and household becomes the fallback default.
        Collection<String> sortedEntityTypes = new TreeSet<>(spec.getEntityTypes());
        Collection<String> sortedLinkTypes = new TreeSet<>(spec.getLinkTypes());

        // load entity from
        String entityTypeFrom;
        try {
            entityTypeFrom= settings.getString("entity_type_from");
        } catch (InvalidSettingsException e) {
            // Without a stored value the first type alphabetically is chosen.
            entityTypeFrom = sortedEntityTypes.iterator().next();
         }
        // A stored null also falls back to the first sorted type.
        if (entityTypeFrom == null)
            entityTypeFrom = sortedEntityTypes.iterator().next();
        // Swaps the placeholder for the real types and selects the chosen one.
        entityTypeFromList.replaceListItems(sortedEntityTypes,entityTypeFrom);
        
        // load entity to
        String entityTypeTo;
        try {
            entityTypeTo= settings.getString("entity_type_to");
        } catch (InvalidSettingsException e) {
            // A missing target setting falls back to the same first type, so source and target may
            // start out equal.
            entityTypeTo= sortedEntityTypes.iterator().next();
         }
        entityTypeToList.replaceListItems(sortedEntityTypes,entityTypeTo);

        // The filter receives the source type's column names before its stored settings are
        // loaded, so those settings refer to columns it knows.
        columnFilter.setSettings(
                entityTypeFrom,
                spec.getSpecForEntityType(entityTypeFrom).getColumnNames()
                );
        columnFilter.loadSettingsFrom(settings, specs);
    
        // As for the columns, the link types are given to the filter before its stored settings
        // are loaded, so the filter shows them.
        linktypeFilter.setSettings(spec.getLinkTypes());
        linktypeFilter.loadSettingsFrom(settings, specs);


    }
    
}
