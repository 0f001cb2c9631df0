/*
 * Builds R code that turns a multilevel population input into the list knime.in, and, for an
 * output of the population type, R code that writes knime.out to files in a directory, then reads
 * those files back into a population port object. getImportScript and getExportScript only produce
 * script text; readExport runs afterwards on the same directory and relies on the file names the
 * export script uses: entities.txt, links and entity_1 to entity_n. Ports of other types are
 * handed to the parent class.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel2r;

import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortObject;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelPopulationPortSpec;
import ch.fenrizo.samthiriot.knime.gosp.multilevel.port.MultilevelUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortType;
import org.knime.r.RSnippetNodeModel;

/**
 * An R snippet that carries multilevel populations to and from R. In R, a population is a list:
 * links, a data.frame of the links table, and entities, a named list of one data.frame per entity
 * type. An input population is knime.in; knime.out, such a list, is the output population.
 */
public class RSnippetNodeModelWithMultilevel extends RSnippetNodeModel {

	public RSnippetNodeModelWithMultilevel(RSnippetNodeConfigWithMultilevel config) {
		super(config);
	}

	@Override
	protected String getImportScript(PortObject in, File dir, ExecutionContext exec) throws Exception {
		if (!(in instanceof MultilevelPopulationPortObject))
			return super.getImportScript(in, dir, exec);
		MultilevelPopulationPortObject multilevel = (MultilevelPopulationPortObject)in;
		// The types are copied into a list so that index i ties each table in the R list to its
		// name in names; setNames pairs them by position.
		List<String> types = new ArrayList<>(multilevel.getEntityTypes());
		List<String> tables = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < types.size(); i++) {
			// Each entity table gets a name built from its index, so no two tables share one.
			tables.add(getRCodeForTable(multilevel.getTableForEntityType(types.get(i)), dir, "entity_"+i));
			names.add(quote(types.get(i)));
		}
		// Example: with types household and person the script reads knime.in <- list(links = ...,
		// entities = setNames(list(<household table>, <person table>), c("household", "person"))).
		return "knime.in <- list(\n  links = "+getRCodeForTable(multilevel.getTableLinks(), dir, "links")+",\n"
				+ "  entities = setNames(list("+String.join(",\n    ", tables)+"), c("+String.join(", ", names)+")))";
	}

	@Override
	protected String getExportScript(PortType type, File dir) {
		if (!type.equals(MultilevelPopulationPortObject.TYPE))
			return super.getExportScript(type, dir);
		String path = quote(dir.getAbsolutePath());
		// The entity names are written first, one per line, in the order of the R list; seq_along
		// counts from 1, so the tables land in entity_1 to entity_n, which is why readExport uses
		// i+1.
		return "writeLines(names(knime.out$entities), file.path("+path+", \"entities.txt\"), useBytes=TRUE)\n"
				+ getRCodeWritingTable("knime.out$links", "file.path("+path+", \"links\")")+"\n"
				+ "for (i in seq_along(knime.out$entities)) "
				+ getRCodeWritingTable("knime.out$entities[[i]]", "file.path("+path+", paste0(\"entity_\", i))");
	}

	@Override
	protected PortObject readExport(PortType type, File dir, ExecutionContext exec) throws Exception {
		if (!type.equals(MultilevelPopulationPortObject.TYPE))
			return super.readExport(type, dir, exec);
		BufferedDataTable links = readTable(dir, "links", "links", exec);
		MultilevelPopulationPortObject res = new MultilevelPopulationPortObject(links, new MultilevelPopulationPortSpec());
		// Line i of entities.txt names the table in entity_(i+1), as the export script paired
		// them.
		List<String> types = Files.readAllLines(new File(dir, "entities.txt").toPath(), StandardCharsets.UTF_8);
		for (int i = 0; i < types.size(); i++)
			res.addPopulation(types.get(i), readTable(dir, "entity_"+(i+1), types.get(i), exec));
		// findColumnIndex gives -1 when the links table has no link type column, and then no link
		// type is declared; otherwise the value of every row is declared.
		int idxLinkType = links.getDataTableSpec().findColumnIndex(MultilevelUtils.COLNAME_LINKS_INTERNAL_LINKTYPE);
		if (idxLinkType >= 0)
			for (DataRow row : links)
				res.declareLinkType(row.getCell(idxLinkType).toString());
		return res;
	}

}
