package ch.fenrizo.samthiriot.knime.gosp.multilevel.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.data.DataRow;
import org.knime.core.data.IntValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

/**
 * An index on the int id column of a table, to fetch its rows by id.
 */
public class IndexedBufferedDataTable {

	protected Map<Integer, DataRow> id2row = new HashMap<>();

	public IndexedBufferedDataTable(BufferedDataTable table, String colnameId, ExecutionContext ctxt) {
		int idxId = table.getDataTableSpec().findColumnIndex(colnameId);
		if (idxId < 0)
			throw new IllegalArgumentException("the table "+table.getDataTableSpec().getName()+" has no column "+colnameId);
		for (DataRow row : table) {
			id2row.put(((IntValue)row.getCell(idxId)).getIntValue(), row);
		}
	}

	/**
	 * @return the rows of the ids found, in the order asked
	 */
	public DataRow[] getRowsForIds(List<Integer> ids) {
		List<DataRow> res = new ArrayList<>(ids.size());
		for (Integer id : ids) {
			DataRow row = id2row.get(id);
			if (row != null)
				res.add(row);
		}
		return res.toArray(new DataRow[res.size()]);
	}

	public void dispose() {
		id2row.clear();
	}

}
