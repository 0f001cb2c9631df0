/*
 * Node model with one input table and one output table that runs roulette wheel sampling on the
 * input. Six settings models hold the weight column, the draw count, the weight column removal
 * flag, the automatic seed flag, the seed and the shuffle flag. They are saved, validated and
 * loaded under the same keys the dialog uses. At configure time the output spec is the input spec,
 * minus the weight column when removal is on. At execute time the settings and the input spec are
 * handed to RouletteWheelSampling, which produces the output table. No internal state is kept
 * between runs, so reset and the internals hooks do nothing.
 */
package ch.fenrizo.samthiriot.knime.gosp.sample.roulettewheel;

import java.io.File;
import java.io.IOException;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * This is the model implementation of WeightedSampleRouletteWheel.
 */
public class WeightedSampleRouletteWheelNodeModel extends NodeModel {
    
	/**
	 * The null default means no column is chosen until the user picks one, and getTableSpec then
	 * reports no output spec.
	 */
	private final SettingsModelString m_columnForWeight = new  SettingsModelString("col_weight", null);

	/**
	 * Number of rows to draw, from 0 (an empty output) up to Integer.MAX_VALUE. It defaults to
	 * 10000.
	 */
	private final SettingsModelIntegerBounded m_count = new  SettingsModelIntegerBounded("count", 10000, 0, Integer.MAX_VALUE);

	private final SettingsModelBoolean  m_removeWeight = new SettingsModelBoolean("remove_weight_col",true);
	
	/**
	 * Passed to the sampler together with m_seed. The dialog enables the seed field only when this
	 * flag is false.
	 */
	private final SettingsModelBoolean  m_autoseed = new SettingsModelBoolean("seed_auto",true);
	private final SettingsModelIntegerBounded  m_seed = new SettingsModelIntegerBounded("seed",55555, Integer.MIN_VALUE, Integer.MAX_VALUE);

	private final SettingsModelBoolean  m_shuffleResult = new SettingsModelBoolean("shuffle",true);

	
    /**
     * Constructor for the node model.
     */
    protected WeightedSampleRouletteWheelNodeModel() {
        super(1, 1);
    }

    /**
     * Derives the output spec. The input spec is returned unchanged when the weight column is
     * kept; otherwise the same columns are kept in order without the weight column.
     */
    private DataTableSpec getTableSpec(DataTableSpec spec) throws InvalidSettingsException {
    	
		boolean removeWeightCol = m_removeWeight.getBooleanValue();
    	
    	if (!removeWeightCol)
    			return spec;
    	
		String colNameWeight = m_columnForWeight.getStringValue();
		// Returning null leaves the output spec unknown until a weight column is set.
		if (colNameWeight == null)
			return null;
		
		// The array is sized one less, since the chosen name must match exactly one column.
		if (!spec.containsName(colNameWeight))
			throw new InvalidSettingsException("the weight column "+colNameWeight+" is not a column of the table");
		DataColumnSpec[] novelSpecs = new DataColumnSpec[spec.getNumColumns()-1];
		int j = 0;
		// Copies every column except the weight column, keeping their order. Example: columns a,
		// w, b with w chosen give a, b.
		for (int i=0; i<spec.getNumColumns(); i++) {
			if (!colNameWeight.equals(spec.getColumnSpec(i).getName())) {
				novelSpecs[j++] = spec.getColumnSpec(i); 
			}
		}
		
		return new DataTableSpec(spec.getName(), novelSpecs );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

    	DataTableSpec spec = inSpecs[0];
    	// Without an input spec, returns a one-slot array holding null, so the output spec stays
    	// unknown.
    	if (spec == null)
    		return new DataTableSpec[1];
    	
    	return new DataTableSpec[] {getTableSpec(spec)};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

    	BufferedDataTable sample = inData[0];
    	
    	// Uses the constructor without a precomputed sum, and passes every setting as it stands at
    	// execute time.
    	RouletteWheelSampling rs = new RouletteWheelSampling(
	    		m_autoseed.getBooleanValue(),
	    		m_seed.getIntValue(),
	    		m_removeWeight.getBooleanValue(),
	    		m_columnForWeight.getStringValue(),
	    		m_shuffleResult.getBooleanValue(),
	    		sample.getDataTableSpec()
    			);
    	
    	// The draw count comes from m_count. For zero, the sampler returns an empty table.
    	BufferedDataTable sampled = rs.execute(sample, m_count.getIntValue(), exec);
    	
    	return new BufferedDataTable[] {sampled};
    }
    


    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Every setting is written under its own key. The lists here, in loadValidatedSettingsFrom
        // and in validateSettings must cover the same six models.
        m_columnForWeight.saveSettingsTo(settings); 
        m_count.saveSettingsTo(settings);
        m_removeWeight.saveSettingsTo(settings);
        
        m_autoseed.saveSettingsTo(settings);
        m_seed.saveSettingsTo(settings);
        m_shuffleResult.saveSettingsTo(settings);
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Reads each model from the settings already checked by validateSettings.
        m_columnForWeight.loadSettingsFrom(settings);
        m_count.loadSettingsFrom(settings);
        m_removeWeight.loadSettingsFrom(settings);
        
        m_autoseed.loadSettingsFrom(settings);
        m_seed.loadSettingsFrom(settings);
        m_shuffleResult.loadSettingsFrom(settings);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Checking each model before loading means a missing or out-of-range value rejects the
        // whole set of settings before any field changes.
        m_columnForWeight.validateSettings(settings);
        m_count.validateSettings(settings);
        m_removeWeight.validateSettings(settings);

        m_autoseed.validateSettings(settings);
        m_seed.validateSettings(settings);
        m_shuffleResult.validateSettings(settings);

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }

}
