/*
 * Keeps a selection of link types as a settings model around a MultilevelLinktypeConfiguration,
 * which the dialog component and the node model both read and write. Loading and saving for the
 * dialog and for the model all go through the same calls, loadConfigurationInModel and
 * saveConfiguration. When the dialog cannot read stored settings, it rebuilds the selection from
 * the link types of the input spec. applyTo then returns only the included names.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.filter.NameFilterConfiguration;

public class MultilevelLinktypeSettings extends SettingsModel {

	/**
	 * DialogComponentMultilevelLinktypeFilter reaches this object through getModel() and saves the
	 * panel state into it in place.
	 */
	protected MultilevelLinktypeConfiguration config;
	
	public MultilevelLinktypeSettings()  {
		
		this.config = new MultilevelLinktypeConfiguration();
		
	}
	
	public MultilevelLinktypeSettings(MultilevelLinktypeConfiguration conf)  {
		
		this.config = conf;
		
	}
	
	public MultilevelLinktypeConfiguration getFilterConfig() {
		return this.config;
	}
	
	@Override
	protected MultilevelLinktypeSettings createClone() {
		// The clone gets a copy of this configuration, so loading into it leaves this model as it is.
		MultilevelLinktypeConfiguration copy = new MultilevelLinktypeConfiguration(config.getConfigRootName());
		// Only the include list, exclude list and enforce option are carried over; the copy's
		// columns array stays empty.
		copy.loadDefaults(config.getIncludeList(), config.getExcludeList(), config.getEnforceOption());
		return new MultilevelLinktypeSettings(copy);
	}

	@Override
	protected String getModelTypeID() {
		return "2019_03_05";
	}

	@Override
	protected String getConfigName() {
		return "column_settings";
	}

	@Override
	protected void loadSettingsForDialog(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
		
		// The first input port must carry a MultilevelPopulationPortSpec, or this cast throws
		// ClassCastException.
		MultilevelPopulationPortSpec spec = (MultilevelPopulationPortSpec)specs[0];
		
		try {
			config.loadConfigurationInModel( settings );
		} catch (InvalidSettingsException e) {
			e.printStackTrace();
			// On invalid settings, the fallback puts every link type from the spec into the
			// include list.
			config.loadDefaults( spec );
		} catch (NullPointerException ee) {
			ee.printStackTrace();
			// The same fallback covers a NullPointerException raised while the settings are read.
			config.loadDefaults( spec );
		}
		
		
		System.out.println("loadSettingsForDialog "+config);
		
	}

	public void loadDefaults(MultilevelPopulationPortSpec multilevelSpecs) {
		// The link types fill both the candidate list and the include list, with EnforceInclusion
		// set.
		this.config.loadDefaults( multilevelSpecs );
	}
	
	public String[] applyTo(String[] columnNames) {
		// Example: with include list {knows} and names {knows, lives}, only {knows} comes back.
		NameFilterConfiguration.FilterResult res = this.config.applyTo( columnNames );
		return res.getIncludes();
	}
	
	@Override
	protected void saveSettingsForDialog(NodeSettingsWO settings) throws InvalidSettingsException {
		
		config.saveConfiguration( settings ); 
	}

	@Override
	protected void validateSettingsForModel(NodeSettingsRO settings) throws InvalidSettingsException {
		// nothing
	}

	@Override
	protected void loadSettingsForModel(NodeSettingsRO settings) throws InvalidSettingsException {
		
		// Unlike the dialog path, a failure here is passed on to the caller and nothing falls back
		// to defaults.
		config.loadConfigurationInModel( settings );
		
	}

	@Override
	protected void saveSettingsForModel(NodeSettingsWO settings) {
		config.saveConfiguration( settings );
	}
	
	@Override
	public String toString() {
		return this.config.toString();
	}

	
	
}
