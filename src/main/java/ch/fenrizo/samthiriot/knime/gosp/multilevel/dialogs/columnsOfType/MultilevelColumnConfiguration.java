package ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.columnsOfType;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;

import java.util.Arrays;

import org.knime.core.node.util.filter.NameFilterConfiguration;

/**
 * A configuration for a selection of columns of interest.
 * 
 * 
 */
public class MultilevelColumnConfiguration
        extends NameFilterConfiguration {

	/**
	 * Names offered to the filter; empty until loadDefaults or a dialog sets them.
	 */
	protected String[] columns = new String[0];
	
    /**
     * Creates a column filter configuration.
     */
    public MultilevelColumnConfiguration() {
        super("multicols");
    }

    /**
     * Creates the filter configuration with the supplied name prefix and
     * filter enable mask.
     *
     * @param configRootName Name for the root node of this configuration, can't
     * be <code>null</code>.
     * @param filterEnableMask the filter enable mask passed to the parent configuration
     */
    public MultilevelColumnConfiguration(final String configRootName,
            final int filterEnableMask) {
        super(configRootName, filterEnableMask);
    }

    
    public void loadDefaults(String type, MultilevelPopulationPortSpec multilevelSpecs) {
    	// TODO filter out non String columns?
    		
    	columns = multilevelSpecs.getSpecForEntityType(type).getColumnNames();
    	System.out.println("for type "+type+" list is "+Arrays.toString(columns) );
    	
    	// Nothing is included at first, so every column of the type starts excluded;
    	// EnforceInclusion keeps the include list fixed, so names that appear later go to the
    	// exclude side.
    	super.loadDefaults( new String[]{}, columns, EnforceOption.EnforceInclusion );
    	
    }

    @Override
    public FilterResult applyTo(String[] names) {
    	return super.applyTo(names);
    }

    
    
}
