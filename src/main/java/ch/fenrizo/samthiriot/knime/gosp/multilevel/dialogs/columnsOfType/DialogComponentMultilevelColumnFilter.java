package ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.columnsOfType;

import java.awt.BorderLayout;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponent;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.filter.StringFilterPanel;

/**
 * Our own implementation for filtering columns.
 * 
 */
@SuppressWarnings("serial")
public class DialogComponentMultilevelColumnFilter extends DialogComponent {
	/*
	 * simply wraps the standard filter panel
	 */
	private final StringFilterPanel m_filterPanel;
	/**
	 * Set while the panel is reloaded from the model, so change events fired by that reload are
	 * not written back into the model.
	 */
	private boolean m_componentUpdateOngoing = false;

	/**
	 * Constructor.
	 * 
	 * @param model
	 *            the associated setting model
	 */
	public DialogComponentMultilevelColumnFilter(final MultilevelColumnSettings model) {
		super(model);

		final MultilevelColumnSettings config = (MultilevelColumnSettings)getModel();
		
		m_filterPanel = new StringFilterPanel();
		// The panel offers the names in the configuration's columns array; with a fresh
		// configuration that array is empty until loadDefaults or setSettings fills it.
		m_filterPanel.loadConfiguration( config.config , config.config.columns );
		getComponentPanel().setLayout(new BorderLayout());
		getComponentPanel().add(m_filterPanel);
		
		m_filterPanel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				// Skips events caused by updateComponent, which would otherwise save a half-loaded
				// panel state into the configuration.
				if (!m_componentUpdateOngoing) {
					updateModel();
				}
			}
		});

		// Runs after the listener is registered, so the guard flag is already in effect, and the
		// model's enabled state is applied from the start.
		updateComponent();
	}

	/**
	 * Updates this dialog component when the setting model load was triggered.
	 * In this case the component should take the values from the underlying
	 * model.
	 */
	@Override
	public void updateComponent() {

		final MultilevelColumnSettings config = (MultilevelColumnSettings)getModel();

		m_componentUpdateOngoing = true;
		try {
			m_filterPanel.loadConfiguration(config.getFilterConfig(), config.config.columns );
		} finally {
			m_componentUpdateOngoing = false;
		}
		// The enabled state follows the model on every reload, not only when setEnabledComponents
		// is called.
		m_filterPanel.setEnabled(config.isEnabled());
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) throws NotConfigurableException {
		// nothing to do. As soon as the required settings
		// are not available, the filter is OK with an empty list
	}

	/*
	 * Updates the model with the settings from the underlying <code>StringFilterPanel</code>.
	 * 
	 */
	private void updateModel() {

		// Writes into the configuration object held by the model, the same one getFilterConfig
		// returns.
		m_filterPanel.saveConfiguration( ((MultilevelColumnSettings) getModel()).config  );
		
	}
	
	/**
	 * Called after user pressed ok; stores the panel state into the model.
	 * 
	 * @throws InvalidSettingsException
	 *             if the current settings are not allowed for this settings
	 *             model.
	 */
	@Override
	protected void validateSettingsBeforeSave() throws InvalidSettingsException {
		// Copies the panel state into the model before saving, so the saved settings match the
		// panel even if no change event reached the model.
		updateModel();
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setEnabledComponents(final boolean enabled) {
		m_filterPanel.setEnabled(enabled);
	}

	/**
	 * See {@code StringFilterPanel#setIncludeTitle(String)}.
	 * 
	 * @param title
	 *            the new title for the included table entities
	 */
	public void setIncludeTitle(final String title) {
		m_filterPanel.setIncludeTitle(title);
	}

	/**
	 * See {@code StringFilterPanel#setExcludeTitle(String)}.
	 * 
	 * @param title
	 *            the new title for the excluded table entities
	 */
	public void setExcludeTitle(final String title) {
		m_filterPanel.setExcludeTitle(title);
	}
	
	/**
	 * See {@code JComponent#setToolTipText(String)}.
	 * 
	 * @param text
	 *            the new tooltip text for the filter panel
	 */
	public void setToolTipText(final String text) {
		m_filterPanel.setToolTipText(text);
	}
	
	public void setSettings(String entityTypeFrom, String[] columnNames) {

		final MultilevelColumnSettings config = (MultilevelColumnSettings)getModel();
		
		// Only replaces the names offered by the panel; they show up on the next updateComponent.
		// The array is stored as given, not copied.
		config.config.columns = columnNames;
		
	}
	
	
}
