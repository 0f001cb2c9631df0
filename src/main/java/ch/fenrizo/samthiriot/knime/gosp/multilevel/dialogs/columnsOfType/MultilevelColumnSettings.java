/*
 * Keeps a column selection for one entity type as a settings model around a
 * MultilevelColumnConfiguration, which the dialog component and the node model both read and
 * write. Loading and saving for the dialog and for the model all go through the same calls,
 * loadConfigurationInModel and saveConfiguration, so both sides use one stored format.
 * loadDefaults fills the candidate columns from the port spec for a given entity type, and applyTo
 * then keeps only the included names.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.columnsOfType;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.filter.NameFilterConfiguration;

public class MultilevelColumnSettings extends SettingsModel {

	/**
	 * DialogComponentMultilevelColumnFilter reaches this object through getModel() and saves the
	 * panel state into it in place.
	 */
	protected MultilevelColumnConfiguration config;
	
	public MultilevelColumnSettings()  {
		
		this.config = new MultilevelColumnConfiguration();
		
	}
	
	public MultilevelColumnSettings(MultilevelColumnConfiguration conf)  {
		
		this.config = conf;
		
	}
	
	public MultilevelColumnConfiguration getFilterConfig() {
		return this.config;
	}
	
	@Override
	protected MultilevelColumnSettings createClone() {
		// The clone gets a copy of this configuration, so loading into it leaves this model as it is.
		MultilevelColumnConfiguration copy = new MultilevelColumnConfiguration(config.getConfigRootName(), 0);
		// Only the include list, exclude list and enforce option are carried over; the copy's
		// columns array stays empty.
		copy.loadDefaults(config.getIncludeList(), config.getExcludeList(), config.getEnforceOption());
		return new MultilevelColumnSettings(copy);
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
		
		// If the settings are invalid or absent, the stack trace is printed and config keeps the
		// selection it already held.
		try {
			config.loadConfigurationInModel( settings );
		} catch (InvalidSettingsException e) {
			e.printStackTrace();
		} catch (NullPointerException ee) {
			ee.printStackTrace();
		}
		
		System.out.println("loadSettingsForDialog "+config);
		
	}

	public void loadDefaults(String type, MultilevelPopulationPortSpec multilevelSpecs) {
		// Every column of the given type starts in the exclude list, with EnforceInclusion set.
		this.config.loadDefaults(type, multilevelSpecs);
	}
	
	public String[] applyTo(String[] columnNames) {
		// Example: with include list {age} and names {age, sex}, only {age} comes back.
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
		
		// validateSettingsForModel checks nothing, so malformed settings first fail here with
		// InvalidSettingsException.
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
