package ch.fenrizo.samthiriot.knime.gosp;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

/**
 * Base of the weighted random samplers: draws rows of a table in proportion to a weight column,
 * optionally shuffling the result (through a random weight column that the result is sorted on)
 * and dropping the weight column.
 */
public abstract class AbstractWeightedRandomSampling {

	/** Name of the column of random weights the shuffle sorts on. */
	public static final String COLNAME_SHUFFLE = "___weight____";

	protected final boolean shuffle;
	protected final int idxWeight;
	protected final boolean removeWeightColumn;
	protected final String colnameWeight;
	protected final Random random;

	/** The sum of the weights, or null when it is to be computed from the table. */
	protected final Double sum;

	public AbstractWeightedRandomSampling(
			boolean autoseed,
			int providedSeed,
			boolean removeWeightColumn,
			String colnameWeight,
			boolean shuffle,
			DataTableSpec spec,
			double sum) {
		this(autoseed, providedSeed, removeWeightColumn, colnameWeight, shuffle, spec, Double.valueOf(sum));
	}

	public AbstractWeightedRandomSampling(
			boolean autoseed,
			int providedSeed,
			boolean removeWeightColumn,
			String colnameWeight,
			boolean shuffle,
			DataTableSpec spec) {
		this(autoseed, providedSeed, removeWeightColumn, colnameWeight, shuffle, spec, null);
	}

	private AbstractWeightedRandomSampling(
			boolean autoseed,
			int providedSeed,
			boolean removeWeightColumn,
			String colnameWeight,
			boolean shuffle,
			DataTableSpec spec,
			Double sum) {
		this.shuffle = shuffle;
		this.removeWeightColumn = removeWeightColumn;
		this.colnameWeight = colnameWeight;
		this.idxWeight = spec.findColumnIndex(colnameWeight);
		if (idxWeight < 0)
			throw new IllegalArgumentException("the weight column "+colnameWeight+" is not a column of the table");
		this.random = autoseed ? new Random() : new Random(providedSeed);
		this.sum = sum;
	}

	public abstract BufferedDataTable execute(
			BufferedDataTable sample,
			int toDraw,
			ExecutionContext exec) throws CanceledExecutionException;

	/**
	 * @return the sum of the weight column, unless it was given at construction
	 */
	protected double getSum(BufferedDataTable sample, ExecutionContext exec) throws CanceledExecutionException {
		if (sum != null) {
			exec.setProgress(1);
			return sum;
		}
		double total = 0;
		long done = 0;
		for (DataRow row : sample) {
			total += ((DoubleValue)row.getCell(idxWeight)).getDoubleValue();
			if (++done % 1000 == 0) {
				exec.setProgress((double)done/sample.size(), "summing weights");
				exec.checkCanceled();
			}
		}
		exec.setProgress(1);
		return total;
	}

	/**
	 * @return n draws, uniform over [0, sum)
	 */
	protected List<Double> sampleN(int n, double sum, ExecutionContext exec) throws CanceledExecutionException {
		List<Double> res = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			res.add(random.nextDouble() * sum);
			if (i % 1000 == 0) {
				exec.setProgress((double)i/n, "drawing");
				exec.checkCanceled();
			}
		}
		exec.setProgress(1);
		return res;
	}

	/**
	 * @return the columns of the input, plus the random weight column the shuffle sorts on
	 */
	protected DataTableSpec getTableSpecInternal(DataTableSpec spec) {
		if (!shuffle)
			return spec;
		DataColumnSpec[] cols = new DataColumnSpec[spec.getNumColumns()+1];
		for (int i = 0; i < spec.getNumColumns(); i++)
			cols[i] = spec.getColumnSpec(i);
		cols[spec.getNumColumns()] = new DataColumnSpecCreator(COLNAME_SHUFFLE, DoubleCell.TYPE).createSpec();
		return new DataTableSpec(spec.getName(), cols);
	}

	/**
	 * @return the spec of the output: the input columns, less the weight column when it is removed
	 */
	protected DataTableSpec getTableSpecExternal(DataTableSpec spec) {
		List<DataColumnSpec> cols = new ArrayList<>();
		for (int i = 0; i < spec.getNumColumns(); i++) {
			if (!removeWeightColumn || i != idxWeight)
				cols.add(spec.getColumnSpec(i));
		}
		return new DataTableSpec(spec.getName(), cols.toArray(new DataColumnSpec[cols.size()]));
	}

	/**
	 * @return the row under the given key, with its random shuffle weight when shuffling
	 */
	protected DataRow getRowToStore(String key, DataRow row) {
		DataCell[] cells = new DataCell[row.getNumCells() + (shuffle ? 1 : 0)];
		for (int i = 0; i < row.getNumCells(); i++)
			cells[i] = row.getCell(i);
		if (shuffle)
			cells[row.getNumCells()] = new DoubleCell(random.nextDouble());
		return new DefaultRow(new RowKey(key), cells);
	}

}
