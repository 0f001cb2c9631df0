/*
 * Builds the node's settings dialog: a field for the path of the tile package and two spinners for
 * the first and last zoom level, bounded 0 to 20.
 */
package ch.fenrizo.samthiriot.knime.shapefilesaswkt.write.write_to_tpk;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the "WriteWKTToTPK" Node.
 * The keys and defaults are those of WriteWKTToTPKNodeModel.
 */
public class WriteWKTToTPKNodeDialog extends DefaultNodeSettingsPane {

	protected WriteWKTToTPKNodeDialog() {
		super();
		// The keys come from the node model so that the dialog and the model read and write the
		// same settings.
		addDialogComponent(new DialogComponentString(
				new SettingsModelString(WriteWKTToTPKNodeModel.MODEL_KEY_FILE, ""), "tile package to write (.tpk)", true, 30));
		// The defaults 10 and 12 and the bounds repeat those of the model; the dialog does not
		// check that the first level stays below the last, configure does.
		addDialogComponent(new DialogComponentNumber(
				new SettingsModelIntegerBounded(WriteWKTToTPKNodeModel.MODEL_KEY_LEVEL_MIN, 10, 0, 20), "first zoom level", 1));
		addDialogComponent(new DialogComponentNumber(
				new SettingsModelIntegerBounded(WriteWKTToTPKNodeModel.MODEL_KEY_LEVEL_MAX, 12, 0, 20), "last zoom level", 1));
	}

}
