/*
 * Builds the settings dialog of the link-adding node as five column selectors on the links table.
 * Each selector is bound to a settings model whose key and default match those the node model
 * reads, so a chosen column is saved under that key and picked up again in configure and execute.
 * The type and link-name selectors offer only string columns, and the id selectors offer only
 * integer columns.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.addlinks;

import org.knime.core.data.IntValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * manages the dialog in the GUI for the custom settings
 */
public class AddLinksToMultilevelNodeDialog extends DefaultNodeSettingsPane {

    protected AddLinksToMultilevelNodeDialog() {

        // Port index 1 is the links table; in the node model's constructor, port 0 is the
        // multilevel population.
        addDialogComponent(
                new DialogComponentColumnNameSelection(
                        new SettingsModelString("colname from type", "from type"), 
                        "column containing the origin type", 1, StringValue.class));
    	        
        addDialogComponent(
                new DialogComponentColumnNameSelection(
                        new SettingsModelString("colname from id", "from id"), 
                        "column containing the origin id", 1, IntValue.class));
        
        addDialogComponent(
                new DialogComponentColumnNameSelection(
                        new SettingsModelString("colname to type", "to type"), 
                        "column containing the target type", 1, StringValue.class));
    	        
        addDialogComponent(
                new DialogComponentColumnNameSelection(
                        new SettingsModelString("colname to id", "to id"), 
                        "column containing the target id", 1, IntValue.class));
        
        addDialogComponent(
                new DialogComponentColumnNameSelection(
                        new SettingsModelString("colname link name", "link name"), 
                        "column containing the link name", 1, StringValue.class));
          
    }

}
