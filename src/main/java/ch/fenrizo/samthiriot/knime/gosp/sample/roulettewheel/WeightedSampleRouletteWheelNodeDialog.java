/*
 * Builds the node's settings dialog: a weight column chooser, the draw count, flags to drop the
 * weight column and to shuffle, and the seed controls. Each component is bound to a settings model
 * whose key matches the one the node model saves and loads, so changing a key on only one side
 * breaks loading of saved settings. The seed field is enabled only while automatic seeding is off.
 * A listener on the checkbox keeps the two in step, and the state is applied again after settings
 * are loaded.
 */
package ch.fenrizo.samthiriot.knime.gosp.sample.roulettewheel;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class WeightedSampleRouletteWheelNodeDialog extends DefaultNodeSettingsPane {

	protected SettingsModelBoolean checkBoxAutoSeed;
	protected SettingsModelIntegerBounded fieldSeed;

	protected WeightedSampleRouletteWheelNodeDialog() {
		super();

		// Only columns compatible with DoubleValue are offered, since the sampler reads the weight
		// as a double.
		addDialogComponent(new DialogComponentColumnNameSelection(
				new SettingsModelString("col_weight", null),
                "column containing the weight", 0, // inport index
                true, // yes, include none 
                DoubleValue.class));
		
        // register user dialog elements
        addDialogComponent(new DialogComponentNumber(
                new SettingsModelIntegerBounded("count", 10000, 0, Integer.MAX_VALUE),
                "Count to sample:", 1, 8));
        addDialogComponent(new DialogComponentBoolean(
                new SettingsModelBoolean("remove_weight_col", true),
                "remove the weight column"));
        addDialogComponent(new DialogComponentBoolean(
                new SettingsModelBoolean("shuffle", true),
                "shuffle the results"));

        // These are kept as fields so the change listener and loadAdditionalSettingsFrom can reach
        // them. The seed may be any int value.
        checkBoxAutoSeed = new SettingsModelBoolean("seed_auto", true);
        fieldSeed = new SettingsModelIntegerBounded("seed", 55555, Integer.MIN_VALUE, Integer.MAX_VALUE);

        // checkbox link
		checkBoxAutoSeed.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Turning automatic seeding on disables the seed field, and turning it off enables
				// it again.
				fieldSeed.setEnabled( !checkBoxAutoSeed.getBooleanValue() );
			}
		});

		addDialogComponent(new DialogComponentBoolean(
				checkBoxAutoSeed,
				"automatic seed"));
		
		addDialogComponent(new DialogComponentNumber(
				fieldSeed,
				"seed",
				1));
	}
	
	
	@Override
	public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
		super.loadAdditionalSettingsFrom(settings, specs);
		// Re-applies the enabled state after loading, so the seed field matches the loaded
		// checkbox value when the dialog opens.
		fieldSeed.setEnabled( !checkBoxAutoSeed.getBooleanValue() );
	}
	
}
