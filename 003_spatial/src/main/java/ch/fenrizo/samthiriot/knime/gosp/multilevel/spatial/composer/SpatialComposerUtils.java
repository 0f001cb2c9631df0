package ch.fenrizo.samthiriot.knime.gosp.multilevel.spatial.composer;

import java.util.List;

public class SpatialComposerUtils {

	/**
	 * Prepares a warning message dedicated to the unmatched entities.
	 * @param orphanIds the ids of the children left without a parent
	 * @return the message, or null if there is no orphan
	 */
	public static String getWarningMessageForOrphans(List<Integer> orphanIds) {
		if(!orphanIds.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(orphanIds.size()).append(" orphan child");
			if(orphanIds.size()>1) {
				sb.append("ren");
			}
			sb.append(" remain after the spatial matching: \n");
			// At most 31 ids are listed, because the limit is checked after appending. For
			// example, 40 orphans give "40 orphan children remain…" followed by the first 31 ids
			// and "[...]".
			int total = 0;
			for(Integer id: orphanIds) {
				if(total>0) {
					sb.append(", ");
				}
				sb.append(id);
				total++;
				if(total>30) {
					sb.append("[...]");
					break;
				}
			}
			return sb.toString();
		} else
			return null;
    }
		
	private SpatialComposerUtils() {}
	
}
