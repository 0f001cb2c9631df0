package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin activator of the spatial population bundle.
 */
public class SpatialPopulationPlugin extends Plugin {

	/**
	 * Set by the constructor and cleared by stop, so getDefault returns null once the bundle is
	 * stopped.
	 */
	private static SpatialPopulationPlugin plugin;

	/**
	 * The constructor
	 */
	public SpatialPopulationPlugin() {
		super();
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		
		// The axis-order property is set right after the parent start, so it is in place before
		// any node of this bundle decodes a CRS.
		super.start(context);
		
		// we always want xy
		System.setProperty("org.geotools.referencing.forceXY", "true");
		
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 *
	 * @return the shared instance
	 */
	public static SpatialPopulationPlugin getDefault() {
		return plugin;
	}
		
}
