package ch.fenrizo.samthiriot.knime.gosp.multilevel2r;

import org.knime.r.RSnippetNodeConfig;

/**
 * The configuration of an R snippet node whose ports may carry multilevel populations; the
 * factories give its ports and its default script.
 */
public class RSnippetNodeConfigWithMultilevel extends RSnippetNodeConfig {

	public RSnippetNodeConfigWithMultilevel() {
		super();
	}

}
