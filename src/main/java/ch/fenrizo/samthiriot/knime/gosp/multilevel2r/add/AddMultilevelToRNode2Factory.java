/*
 * Builds the R snippet node that takes an R workspace and a multilevel population and returns an R
 * workspace; the no-argument constructor passes a preset config to the other constructor, which
 * gives it to the parent factory and keeps it for createNodeModel.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel2r.add;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel2r.RSnippetNodeConfigWithMultilevel;
import ch.fenrizo.samthiriot.knime.gosp.multilevel2r.RSnippetNodeModelWithMultilevel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.knime.core.node.port.PortType;
import org.knime.ext.r.node.local.port.RPortObject;
import org.knime.r.RSnippetNodeFactory;
import org.knime.r.RSnippetNodeModel;

/**
 * Node factory for the R snippet node working with multilevel populations.
 * 
 */
public class AddMultilevelToRNode2Factory extends RSnippetNodeFactory {

	private RSnippetNodeConfigWithMultilevel m_config = new RSnippetNodeConfigWithMultilevel();
	
	public AddMultilevelToRNode2Factory() {
		
		this(new RSnippetNodeConfigWithMultilevel() {
        	
        	@Override
            public Collection<PortType> getInPortTypes() {
                // Input order is fixed: the R workspace comes first and the multilevel population
                // second.
                return Arrays.asList(RPortObject.TYPE, MultilevelPopulationPortObject.TYPE);
            }

            @Override
            public Collection<PortType> getOutPortTypes() {
                return Collections.singleton(RPortObject.TYPE);
            }
            
            @Override
            protected String getDefaultScript() {
                // Binds the input to the name multilevel, then removes knime.in so the R session
                // holds only one reference to the data.
                return "multilevel <- knime.in\n"
                + "#this data is huge; delete it as soon as possible\n"
                + "remove(knime.in)\n";
            }
            
        });
	}
	
    public AddMultilevelToRNode2Factory(final RSnippetNodeConfigWithMultilevel rSnippetModelConfig) {
        super(rSnippetModelConfig);
        // Keeping the same object the parent received means the node models and the factory agree
        // on ports and script.
        m_config = rSnippetModelConfig;
    }
    
    @Override
    public RSnippetNodeModel createNodeModel() {
        return new RSnippetNodeModelWithMultilevel( m_config );
    }

    
    
}
