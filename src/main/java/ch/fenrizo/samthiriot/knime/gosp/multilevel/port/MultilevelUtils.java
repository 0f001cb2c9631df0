package ch.fenrizo.samthiriot.knime.gosp.multilevel.port;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.MissingCell;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.IntCell.IntCellFactory;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;

public class MultilevelUtils {
    
    /**
     * @return a buffered version of a data table, which can be kept and read at will
     * @throws CanceledExecutionException
     */
    public static BufferedDataTable getAsBufferedDataTable(DataTable dt,ExecutionContext exec,ExecutionMonitor progress) throws CanceledExecutionException {
        BufferedDataTable res = null;
        if (dt instanceof BufferedDataTable) {
            res = (BufferedDataTable)dt;
            progress.setProgress(1.0);
        } else {
            res = exec.createBufferedDataTable(dt, progress);
        }
        return res;
    }
    

    public static final String COLNAME_LINKS_INTERNAL_ID_FROM = "id_from";
    public static final String COLNAME_LINKS_INTERNAL_TYPE_FROM = "type_from";
    public static final String COLNAME_LINKS_INTERNAL_ID_TO = "id_to";
    public static final String COLNAME_LINKS_INTERNAL_TYPE_TO = "type_to";
    public static final String COLNAME_LINKS_INTERNAL_LINKTYPE = "link_type";
    
    public static final String COLNAME_INTERNAL_ID = "id";
    
    /**
     * @return the spec for the table describing the links of the multilevel network (with INTERNAL):
     * 
     * [link_type | id_from | type_from | id_to | type_to]
     * 
     */
    public static DataTableSpec getSpecsForLinksTable() {
              
        DataColumnSpec specColumnFrom = new DataColumnSpecCreator(COLNAME_LINKS_INTERNAL_ID_FROM, IntCell.TYPE).createSpec();        
        DataColumnSpec specColumnFromType = new DataColumnSpecCreator(COLNAME_LINKS_INTERNAL_TYPE_FROM, StringCell.TYPE).createSpec();
        DataColumnSpec specColumnTo = new DataColumnSpecCreator(COLNAME_LINKS_INTERNAL_ID_TO, IntCell.TYPE).createSpec();        
        DataColumnSpec specColumnToType = new DataColumnSpecCreator(COLNAME_LINKS_INTERNAL_TYPE_TO, StringCell.TYPE).createSpec();

        // link types
        DataColumnSpec specColumnType = new DataColumnSpecCreator(COLNAME_LINKS_INTERNAL_LINKTYPE, StringCell.TYPE).createSpec();       

        return new DataTableSpec("links",
                specColumnType, specColumnFrom, specColumnFromType, specColumnTo, specColumnToType
                );
        
    }
    
    /*
     * @return the spec for the table describing the links of the multilevel network (external, with primary keys as strings):
     * 
     * [link_type | id_from | id_to]
     * 
     */
    public static DataTableSpec getSpecsForLinksTableExternal() {
              
        DataColumnSpec specColumnFrom = new DataColumnSpecCreator(COLNAME_LINKS_INTERNAL_ID_FROM, StringCell.TYPE).createSpec();        
        DataColumnSpec specColumnTo = new DataColumnSpecCreator(COLNAME_LINKS_INTERNAL_ID_TO, StringCell.TYPE).createSpec();        

        // link types
        DataColumnSpec specColumnType = new DataColumnSpecCreator(COLNAME_LINKS_INTERNAL_LINKTYPE, StringCell.TYPE).createSpec();       

        return new DataTableSpec("links",
                specColumnType, specColumnFrom, specColumnTo
                );
        
    }
    

    public static DataColumnSpec getSpecsForEntityIdColumn() {
        return new DataColumnSpecCreator(COLNAME_INTERNAL_ID, IntCell.TYPE).createSpec();     
    }

    /**
     * The integer id column is placed first, so the result has one more column than specsOrig.
     */
    public static DataTableSpec getSpecsWithEntityIdColumn(DataTableSpec specsOrig,String typename) {

        List<DataColumnSpec> specsNew = new ArrayList<DataColumnSpec>(specsOrig.getNumColumns()+1);
        specsNew.add(getSpecsForEntityIdColumn());
        specsOrig.forEach((DataColumnSpec spec)->specsNew.add(spec));

        return new DataTableSpec(
                typename,
                specsNew.toArray(new DataColumnSpec[specsNew.size()])
                );
    }
    
    /**
     * Column idx is dropped and the id column added, so the count stays the same; an idx outside
     * the columns drops nothing.
     */
    public static DataTableSpec getSpecsWithEntityIdColumnWithoutWeight(DataTableSpec specsOrig,String typename,int idx) {

        List<DataColumnSpec> specsNew = new ArrayList<DataColumnSpec>(specsOrig.getNumColumns());
        specsNew.add(getSpecsForEntityIdColumn());
        for (int i=0;i<specsOrig.getNumColumns();i++) {
            if (i!=idx) {
                specsNew.add(specsOrig.getColumnSpec(i));
            }
        }

        return new DataTableSpec(
                typename,
                specsNew.toArray(new DataColumnSpec[specsNew.size()])
                );
    }
    
    /**
     * The spec of an entity table built from a weighted sample: the id column first, and no
     * weight column when it is removed.
     */
    public static DataTableSpec getSpecsWithEntityIdColumn(DataTableSpec specsOrig,String typename,boolean removeWeight,String colnameWeight) {
        return removeWeight ?
                getSpecsWithEntityIdColumnWithoutWeight(specsOrig, typename, specsOrig.findColumnIndex(colnameWeight))
                : getSpecsWithEntityIdColumn(specsOrig, typename);
    }

    /**
     * Same name as MultilevelPopulationPortSpec.colTypeName.
     */
    public static DataColumnSpec getSpecsForEntityTypeColumn() {
        return new DataColumnSpecCreator(MultilevelPopulationPortSpec.colTypeName, StringCell.TYPE).createSpec();        
    }
    
    public static DataColumnSpec getSpecsForEntityExternalId() {        
        return new DataColumnSpecCreator("_id", StringCell.TYPE).createSpec();
    }
 
    /**
     * @return the specs for the metadatas associated to entities in 
     * a population, not including the attributes.
     * 
     * type | id
     */
    public static DataTableSpec getSpecsForEntities() {
        
        // Order is type, then id.
        List<DataColumnSpec> specs = new LinkedList<DataColumnSpec>();
        specs.add( getSpecsForEntityTypeColumn() );
        specs.add( getSpecsForEntityIdColumn() );

        return new DataTableSpec(
                specs.toArray(new DataColumnSpec[specs.size()])
                );
        
    }
       
    /**
     * 
     * Completes a row creating 
     * (id, origRow )
     * 
     * @param entityTypeName the type of the entity, used in the row key
     * @param idEntity the id of the entity
     * @param rowOrig the row with the original data
     * @return the complete row
     */
    public static DataRow getRowForEntity(String entityTypeName,Integer idEntity,DataRow rowOrig) {

        DataCell[] cells = new DataCell[ rowOrig.getNumCells() + 1 ];
        cells[0] = IntCellFactory.create(idEntity);
        for (int i=0;i<rowOrig.getNumCells();i++) {
            cells[i+1] = rowOrig.getCell(i);
        }
        return new DefaultRow(
                new RowKey(entityTypeName+"_"+idEntity),
                cells
                );
    }

    
    /**
     * Completes a row creating 
     * (id, origRow without the weight column )
     * 
     * @param entityTypeName the type of the entity, used in the row key
     * @param idEntity the id of the entity
     * @param rowOrig the row with the original data
     * @param idxColBweight the index of the weight column to skip
     * @return the complete row
     */
    public static DataRow getRowForEntityWithoutWeight(String entityTypeName,Integer idEntity,DataRow rowOrig,int idxColBweight) {

        // One slot is gained for the id and one lost to the weight column, so the size stays that
        // of rowOrig; idxColBweight must be a valid index or the last cell has no slot.
        DataCell[] cells = new DataCell[ rowOrig.getNumCells() ];
        cells[0] = IntCellFactory.create(idEntity);
        for (int i=0;i<rowOrig.getNumCells();i++) {
            if (i==idxColBweight)
                continue;
            // Cells before the weight shift by one, cells after keep their index: [a, w, b] with
            // index 1 gives [id, a, b].
            cells[i>idxColBweight?i:i+1] = rowOrig.getCell(i);
        }
        return new DefaultRow(
                new RowKey(entityTypeName+"_"+idEntity),
                cells
                );
    }
    
    /**
     * One shared cell fills both parent columns of every link without a parent.
     */
    private static final MissingCell missingCellNoParent = new MissingCell("no parent");
   
    /** 
     * (link,id child,name entity child, id parent, name entity parent)
     * 
     */
    public static DataRow getRowForLink(String rowKey,
            DataCell cellLinkTypeInside, 
            Integer idChild,DataCell cellEntityTypeChild,
            Integer idParent,DataCell cellEntityTypeParent) {      

        // A null idParent makes both the parent id and the parent type missing; idChild is always
        // written as an integer cell.
        return getRowForLink(
                rowKey,
                cellLinkTypeInside,
                IntCellFactory.create(idChild), 
                cellEntityTypeChild,
                idParent==null?missingCellNoParent:IntCellFactory.create(idParent),
                idParent==null?missingCellNoParent:cellEntityTypeParent
        );
        
    }

    /**   
     * Builds a link row from already created cells:
     * (link,id child,name entity child, id parent, name entity parent)
     */
    public static DataRow getRowForLink(String rowKey,
            DataCell cellLinkTypeInside, 
            DataCell idChild,DataCell cellEntityTypeChild,
            DataCell idParent,DataCell cellEntityTypeParent) {      

        return new DefaultRow(
                new RowKey(rowKey),        
                new DataCell[] {
                        cellLinkTypeInside,
                        idChild,
                        cellEntityTypeChild,
                        idParent,
                        cellEntityTypeParent
                }
                );
        
    }
}
