/*
 * Extends the one-to-any link dialog with two lists of matching columns, one for each input table.
 * The lists start empty and are filled when settings are loaded, using the column names of the
 * first and second input specs. Each list keeps its saved selection, and the two selections are
 * saved under their own keys.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toSampleSameThenRandom;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.link1toOneRandom.LinkOneToAnyNodeDialog;

import java.util.Arrays;
import java.util.Collections;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentStringListSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;

/**
 * <code>NodeDialog</code> for the "LinkOneToSampleSameThenRandom" Node: the settings of the
 * one-to-any link, and the columns of each input whose values must match.
 */
public class LinkOneToSampleSameThenRandomNodeDialog extends LinkOneToAnyNodeDialog {

	/**
	 * Built with no items, because the input columns are only known once specs are loaded; 5 rows
	 * are visible.
	 */
	protected final DialogComponentStringListSelection matchingCols1 = new DialogComponentStringListSelection(
			new SettingsModelStringArray("matching_cols1", new String[0]),
			"matching columns of the first table", Collections.emptyList(), true, 5);

	protected final DialogComponentStringListSelection matchingCols2 = new DialogComponentStringListSelection(
			new SettingsModelStringArray("matching_cols2", new String[0]),
			"matching columns of the second table", Collections.emptyList(), true, 5);

	protected LinkOneToSampleSameThenRandomNodeDialog() {
		super();
		addDialogComponent(matchingCols1);
		addDialogComponent(matchingCols2);
	}

	@Override
	public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
		// The parent load runs first, so the seed field's enabled state and the other settings are
		// set before the lists are refilled.
		super.loadAdditionalSettingsFrom(settings, specs);
		// each list offers the columns of its own input
		matchingCols1.replaceListItems(Arrays.asList(specs[0].getColumnNames()),
				((SettingsModelStringArray)matchingCols1.getModel()).getStringArrayValue());
		// The second list is filled from the second input's columns, with the currently selected
		// names kept as its selection.
		matchingCols2.replaceListItems(Arrays.asList(specs[1].getColumnNames()),
				((SettingsModelStringArray)matchingCols2.getModel()).getStringArrayValue());
	}

}
