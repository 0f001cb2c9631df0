/*
 * Dialog for linking each entity of one table to an entity of a second table drawn by weight. It
 * holds the entity and link type names, a weight column chosen from input port 1 among
 * double-valued columns, a flag to drop that column, and a seed setting. The seed field is enabled
 * only while the automatic seed is off, a rule applied both when the box is ticked and when
 * settings are loaded.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toOneRandom;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the "LinkOneToAny" Node.
 * The keys and defaults are those of LinkOneToAnyNodeModel.
 */
public class LinkOneToAnyNodeDialog extends DefaultNodeSettingsPane {

	/**
	 * These two models are fields rather than locals so that the change listener, the loader and
	 * subclasses can all reach them.
	 */
	protected final SettingsModelBoolean checkBoxAutoSeed = new SettingsModelBoolean("seed_auto", true);
	/**
	 * The seed may be any int; 55555 is the seed used when the automatic seed is turned off.
	 */
	protected final SettingsModelIntegerBounded fieldSeed =
			new SettingsModelIntegerBounded("seed", 55555, Integer.MIN_VALUE, Integer.MAX_VALUE);

	protected LinkOneToAnyNodeDialog() {
		super();

		// Each name field is compulsory and 15 columns wide; the defaults name the two entity
		// types and the link.
		addDialogComponent(new DialogComponentString(
				new SettingsModelString("entity_name1", "type 1"), "entity type of the first table", true, 15));
		addDialogComponent(new DialogComponentString(
				new SettingsModelString("entity_name2", "type 2"), "entity type of the second table", true, 15));
		addDialogComponent(new DialogComponentString(
				new SettingsModelString("linktype_name", "matched"), "link type", true, 15));

		// the weight of the entities of the second table
		addDialogComponent(new DialogComponentColumnNameSelection(
				new SettingsModelString("col_weight", null),
				"column containing the weight", 1, true, DoubleValue.class));
		// When set, the weight column chosen above is left out of the output.
		addDialogComponent(new DialogComponentBoolean(
				new SettingsModelBoolean("remove_weight_col", true), "remove the weight column"));

		// a seed can be typed only when the automatic seed is off
		checkBoxAutoSeed.addChangeListener(e -> fieldSeed.setEnabled(!checkBoxAutoSeed.getBooleanValue()));
		addDialogComponent(new DialogComponentBoolean(checkBoxAutoSeed, "automatic seed"));
		// The spinner steps by 1.
		addDialogComponent(new DialogComponentNumber(fieldSeed, "seed", 1));
	}

	@Override
	public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
		super.loadAdditionalSettingsFrom(settings, specs);
		// Loading settings sets the checkbox value; the enabled state is set again here so that it
		// matches the loaded value when the dialog opens.
		fieldSeed.setEnabled(!checkBoxAutoSeed.getBooleanValue());
	}

}
