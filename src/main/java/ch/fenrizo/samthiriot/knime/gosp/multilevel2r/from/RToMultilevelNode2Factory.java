/*
 * Builds the R snippet node that reads an R workspace and emits a multilevel population; a preset
 * config from the no-argument constructor reaches the parent factory and is kept to build each
 * node model.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel2r.from;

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
public class RToMultilevelNode2Factory extends RSnippetNodeFactory {

	private RSnippetNodeConfigWithMultilevel m_config = new RSnippetNodeConfigWithMultilevel();
	
	public RToMultilevelNode2Factory() {
		
		this(new RSnippetNodeConfigWithMultilevel() {
        	
        	@Override
            public Collection<PortType> getInPortTypes() {
                return Arrays.asList(RPortObject.TYPE);
            }

            @Override
            public Collection<PortType> getOutPortTypes() {
                // The only output port carries a multilevel population, not an R workspace.
                return Collections.singleton(MultilevelPopulationPortObject.TYPE);
            }
            
            @Override
            protected String getDefaultScript() {
                // Expects an object named multilevel in the R session and hands it to the output
                // as knime.out.
                return "knime.out <- multilevel\n";
            }
            
            
        });
	}
	
    public RToMultilevelNode2Factory(final RSnippetNodeConfigWithMultilevel rSnippetModelConfig) {
        super(rSnippetModelConfig);
        // Keeps the config the parent received, so createNodeModel uses the same ports and script.
        m_config = rSnippetModelConfig;
    }
    
    @Override
    public RSnippetNodeModel createNodeModel() {
        // Each call yields a new model over the shared config.
        return new RSnippetNodeModelWithMultilevel( m_config );
    }

    
    
}
