/*
 * Draws a fixed number of rows from a table, repeating rows as needed, by a roulette wheel walk
 * over the rows' weight column. The superclass supplies the total weight and a list of drawn
 * values. These values are sorted, so a single pass over the rows with a running sum of weights
 * can emit a row once for every drawn value at or below its cumulated weight. A row with a larger
 * weight covers a wider span of the total and so catches more draws. Rows are stored with the
 * internal spec, optionally reordered by sorting on a shuffle column, and then stripped of that
 * helper column and, if asked, of the weight column.
 */
package ch.fenrizo.samthiriot.knime.gosp.sample.roulettewheel;

import ch.fenrizo.samthiriot.knime.gosp.AbstractWeightedRandomSampling;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.knime.base.data.sort.SortedTable;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

public class RouletteWheelSampling extends AbstractWeightedRandomSampling {

	public RouletteWheelSampling(
			boolean autoseed,
			int providedSeed, 
			boolean removeWeightColumn,
			String colnameWeight,
			boolean shuffle,
			DataTableSpec spec,
			double sum) {
		super(autoseed, providedSeed, removeWeightColumn, colnameWeight, shuffle, spec, sum);
	}
	
	/**
	 * Used by the node model. Unlike the constructor above, it takes no sum argument.
	 */
	public RouletteWheelSampling(
			boolean autoseed,
			int providedSeed, 
			boolean removeWeightColumn,
			String colnameWeight,
			boolean shuffle,
			DataTableSpec spec) {
		super(autoseed, providedSeed, removeWeightColumn, colnameWeight, shuffle, spec);
	}
	
	
	@Override
	public BufferedDataTable execute(
			final BufferedDataTable sample, 
			final int toDraw,
			final ExecutionContext exec
			) throws CanceledExecutionException {

		// When zero rows are asked for, returns an empty table with the external spec without
		// reading the input.
		if (toDraw==0) {
			return exec.createVoidTable(getTableSpecExternal(sample.getDataTableSpec()));
		}
		
		// When shuffle is on, progress is split half for sampling and half for shuffling.
		// Otherwise sampling takes the whole range and the shuffling context gets zero weight.
		final ExecutionContext execParentSampling = exec.createSubExecutionContext(shuffle?0.5:1);
		final ExecutionContext execParentShuffling = exec.createSubExecutionContext(shuffle?0.5:0);
		// The sampling steps share their parent's range as 0.2, 0.1, 0.1 and 0.6, which sum to
		// one.
		final ExecutionContext execSum = execParentSampling.createSubExecutionContext(0.2);
		final ExecutionContext execDraw = execParentSampling.createSubExecutionContext(0.1);
		final ExecutionContext execSortWeights = execParentSampling.createSubExecutionContext(0.1);
		final ExecutionContext execCopy = execParentSampling.createSubExecutionContext(0.6);
		final ExecutionContext execSort = execParentShuffling.createSubExecutionContext(0.3);
		final ExecutionContext execRemoveColWeight = execParentShuffling.createSubExecutionContext(0.3);
		
		double totalSum = getSum(sample, execSum);
		
		List<Double> weights = sampleN(toDraw, totalSum, execDraw);

		execSortWeights.setProgress(0, "sorting weights");
		// Sorting the drawn values lets the row walk below advance both iterators forward only,
		// each at most once per element.
		Collections.sort(weights);
		execSortWeights.setProgress(1, "sorting weights");

		BufferedDataContainer container = exec.createDataContainer(getTableSpecInternal(sample.getDataTableSpec()));

		Iterator<Double> itWeight = weights.iterator();
		itWeight.hasNext();
		double currentWeight = itWeight.next();
		CloseableRowIterator itRow = sample.iterator();

		double sum = 0;
		long current = 0;
		exec.setMessage("copying");
		DataRow row = null;
		// walk the rows with their cumulated weight, taking each row once per sorted weight it covers
		rows:
		while (itRow.hasNext()) {
			row = itRow.next();
			double w = ((DoubleValue)row.getCell(idxWeight)).getDoubleValue(); 
			sum+=w;
			
			// Example: weights 2, 3 and 5 give cumulated sums 2, 5 and 10. Sorted draws 1.5, 4,
			// 4.5 and 9 emit the first row once, the second row twice and the third row once.
			while (currentWeight <= sum) {
				container.addRowToTable( getRowToStore( "row_"+current, row ) );
				
				if (!itWeight.hasNext()) {
					break rows;
				}
				else {
					currentWeight = itWeight.next();
					// Progress is reported and cancellation checked only on every 50th draw, not
					// on each one.
					if (current%50==0) {
						execCopy.setProgress((double)current/toDraw, "copying "+current+"/"+toDraw);
						exec.checkCanceled();
					}
					current++;
				}
			}

		}

		// if duplications...
		while (container.size()<toDraw) {
			// Draws still pending after the last row, because their value exceeded the final
			// cumulated sum, are served with the last row read.
			container.addRowToTable( getRowToStore( "row_"+current, row ) );
			current ++;
			if (itWeight.hasNext()) {
				currentWeight = itWeight.next();
			}
		}

		itRow.close();
		container.close();
		BufferedDataTable sampled = container.getTable();
		// Fails the node unless the output holds exactly toDraw rows.
		if (container.size()!=toDraw) {
			throw new RuntimeException( "Wrong final count: expecting "+toDraw+", sampled "+container.size());
		}
		
		if (shuffle) {
			exec.setMessage("shuffling the results");
			// Sorting on the COLNAME_SHUFFLE column reorders the rows. That column is dropped
			// again below.
			sampled = new SortedTable(
				sampled, 
				Arrays.asList(new String[] {COLNAME_SHUFFLE}), 
				new boolean[] {true},
				execSort
				).getBufferedDataTable();
		}
		
		
		ColumnRearranger rearranger = new ColumnRearranger(sampled.getDataTableSpec());
		// remove weight column 
		if (removeWeightColumn) {
			rearranger.remove(new String[] {colnameWeight});
		}
		if (shuffle) {
			rearranger.remove(new String[] {COLNAME_SHUFFLE});
		}
		exec.setMessage("removing the shuffling random weight");
		// Builds the output through the rearranger. When neither column is removed, all columns of
		// the sampled table are kept.
		BufferedDataTable bf = exec.createColumnRearrangeTable(sampled, rearranger, execRemoveColWeight);

		exec.setMessage("freeing temporary data");

		exec.setMessage("done weighted sampling");
		return bf;
	}

}
