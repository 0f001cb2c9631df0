/*
 * Builds the R snippet node that turns a multilevel population into an R workspace; the
 * no-argument constructor supplies a preset config with these ports and a starting script, and the
 * config-taking constructor gives it to the parent factory and keeps it for createNodeModel.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel2r.to;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel2r.RSnippetNodeConfigWithMultilevel;
import ch.fenrizo.samthiriot.knime.gosp.multilevel2r.RSnippetNodeModelWithMultilevel;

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
public class MultilevelToRNode2Factory extends RSnippetNodeFactory {

	private RSnippetNodeConfigWithMultilevel m_config = new RSnippetNodeConfigWithMultilevel();
	
	public MultilevelToRNode2Factory() {
		
		this(new RSnippetNodeConfigWithMultilevel() {
        	
        	@Override
            public Collection<PortType> getInPortTypes() {
                // The only input is the multilevel population, with no incoming R workspace.
                return Collections.singleton(MultilevelPopulationPortObject.TYPE);
            }

            @Override
            public Collection<PortType> getOutPortTypes() {
                return Collections.singleton(RPortObject.TYPE);
            }
            
            @Override
            protected String getDefaultScript() {
                // Stores the incoming population under the name multilevel and removes knime.in,
                // so afterwards only multilevel refers to it.
                return "multilevel <- knime.in\n"
                + "#this data is huge; delete it as soon as possible\n"
                + "remove(knime.in)\n";
            }
            
        });
	}
	
    public MultilevelToRNode2Factory(final RSnippetNodeConfigWithMultilevel rSnippetModelConfig) {
        super(rSnippetModelConfig);
        // Same config object the parent holds, so createNodeModel builds from it.
        m_config = rSnippetModelConfig;
    }
    
    @Override
    public RSnippetNodeModel createNodeModel() {
        return new RSnippetNodeModelWithMultilevel( m_config );
    }

    
    
}
