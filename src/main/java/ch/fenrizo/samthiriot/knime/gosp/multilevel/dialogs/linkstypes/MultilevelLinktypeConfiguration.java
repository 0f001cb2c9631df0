package ch.fenrizo.samthiriot.knime.gosp.multilevel.dialogs.linkstypes;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;

import java.util.Collection;

import org.knime.core.node.util.filter.NameFilterConfiguration;

/**
 * A configuration for a selection of link types of interest.
 * 
 * 
 */
public class MultilevelLinktypeConfiguration
        extends NameFilterConfiguration {

	/**
	 * Link type names offered to the filter; empty until loadDefaults or a dialog sets them.
	 */
	protected String[] columns = new String[0];
	
    /**
     * Creates a link type filter configuration.
     */
    public MultilevelLinktypeConfiguration() {
        super("linktypes");
    }

    /**
     * Creates the filter configuration with the supplied name.
     *
     * @param configRootName Name for the root node of this configuration, can't
     * be <code>null</code>.
     */
    public MultilevelLinktypeConfiguration(final String configRootName) {
        super(configRootName);
    }

    /**
     * Creates the filter configuration with the supplied name prefix and
     * filter enable mask.
     *
     * @param configRootName Name for the root node of this configuration, can't
     * be <code>null</code>.
     * @param filterEnableMask the filter enable mask passed to the parent configuration
     */
    public MultilevelLinktypeConfiguration(final String configRootName,
            final int filterEnableMask) {
        super(configRootName, filterEnableMask);
    }

   
    public void loadDefaults(MultilevelPopulationPortSpec multilevelSpecs) {
    	Collection<String> types = multilevelSpecs.getLinkTypes();
    	// The array order follows the iteration order of the collection from getLinkTypes.
    	columns = types.toArray( new String[types.size()]);
    	
    	// Unlike the column filter, every known link type starts included; EnforceInclusion keeps
    	// that list fixed, so link types that appear later go to the exclude side.
    	super.loadDefaults( columns, new String[]{}, EnforceOption.EnforceInclusion );
    	
    }

    @Override
    public FilterResult applyTo(String[] names) {
    	return super.applyTo(names);
    }

    
    public FilterResult applyTo(Collection<String> linkTypes) {
    	// Converts to an array so both overloads share the same filtering.
    	return this.applyTo( linkTypes.toArray( new String[linkTypes.size()]) );
    }
    
    
}
