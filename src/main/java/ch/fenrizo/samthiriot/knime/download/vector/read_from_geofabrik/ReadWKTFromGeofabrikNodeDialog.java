/*
 * Shows the three settings of the Geofabrik reader as text fields: the download server, the region
 * path and the layer name. Each field is bound to a settings model built from the model's own key,
 * so the values saved here are the values the model loads. The true flag makes each entry
 * compulsory, and each field is 30 columns wide.
 */
package ch.fenrizo.samthiriot.knime.download.vector.read_from_geofabrik;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the "ReadWKTFromGeofabrik" Node.
 * The keys and defaults are those of ReadWKTFromGeofabrikNodeModel.
 */
public class ReadWKTFromGeofabrikNodeDialog extends DefaultNodeSettingsPane {

	protected ReadWKTFromGeofabrikNodeDialog() {
		super();
		addDialogComponent(new DialogComponentString(
				new SettingsModelString(ReadWKTFromGeofabrikNodeModel.MODEL_KEY_URL, ReadWKTFromGeofabrikNodeModel.DEFAULT_URL),
				"download server", true, 30));
		// The region starts empty, and the field being compulsory means it must be filled in
		// before the settings can be applied.
		addDialogComponent(new DialogComponentString(
				new SettingsModelString(ReadWKTFromGeofabrikNodeModel.MODEL_KEY_REGION, ""),
				"region (such as europe/monaco)", true, 30));
		addDialogComponent(new DialogComponentString(
				new SettingsModelString(ReadWKTFromGeofabrikNodeModel.MODEL_KEY_LAYER, ReadWKTFromGeofabrikNodeModel.DEFAULT_LAYER),
				"layer", true, 30));
	}

}
