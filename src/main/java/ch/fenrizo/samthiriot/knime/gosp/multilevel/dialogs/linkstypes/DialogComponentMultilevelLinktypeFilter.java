package ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponent;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.filter.StringFilterPanel;

/**
 * Our own implementation for filtering link types.
 * 
 */
@SuppressWarnings("serial")
public class DialogComponentMultilevelLinktypeFilter extends DialogComponent {
	/*
	 * simply wraps the standard filter panel
	 */
	private final StringFilterPanel m_filterPanel;
	/**
	 * True while the panel is being reloaded from the model; change events raised meanwhile must
	 * not be saved back.
	 */
	private boolean m_componentUpdateOngoing = false;

	/**
	 * Constructor.
	 * 
	 * @param model
	 *            the associated setting model
	 */
	public DialogComponentMultilevelLinktypeFilter(final MultilevelLinktypeSettings model) {
		super(model);

		final MultilevelLinktypeSettings config = (MultilevelLinktypeSettings)getModel();
		
		m_filterPanel = new StringFilterPanel();
		// Link type names come from the configuration's columns array, which stays empty until
		// loadDefaults or setSettings provides them.
		m_filterPanel.loadConfiguration( config.config , config.config.columns );
		getComponentPanel().setLayout(new BorderLayout());
		getComponentPanel().add(m_filterPanel);
		
		m_filterPanel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				// Ignores events raised by updateComponent's own reload, which would otherwise
				// overwrite the model with a partly loaded panel.
				if (!m_componentUpdateOngoing) {
					updateModel();
				}
			}
		});

		// Called once the listener exists, so the guard flag covers this first load and the panel
		// takes the model's enabled state.
		updateComponent();
	}

	/**
	 * Updates this dialog component when the setting model load was triggered.
	 * In this case the component should take the values from the underlying
	 * model.
	 */
	@Override
	public void updateComponent() {

		final MultilevelLinktypeSettings config = (MultilevelLinktypeSettings)getModel();

		m_componentUpdateOngoing = true;
		try {
			m_filterPanel.loadConfiguration(config.getFilterConfig(), config.config.columns );
		} finally {
			m_componentUpdateOngoing = false;
		}
		// Re-applies the model's enabled state each time the component is refreshed.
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

		// Saves into the configuration owned by the model, the same object getFilterConfig
		// returns.
		m_filterPanel.saveConfiguration( ((MultilevelLinktypeSettings) getModel()).config  );
		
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
		// Pushes the panel state into the model before saving, so the saved settings match what
		// the panel shows.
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
	
	public void setSettings( Collection<String> columnNames ) {
		// The array is sized to the collection, and its order follows the collection's iteration
		// order.
		setSettings( columnNames.toArray( new String[ columnNames.size()]) );
	}
	
	public void setSettings( String[] columnNames ) {

		final MultilevelLinktypeSettings config = (MultilevelLinktypeSettings)getModel();
		
		// Sets only the offered names; the panel shows them on the next updateComponent. The array
		// is stored as given, not copied.
		config.config.columns = columnNames;
		
	}
}
