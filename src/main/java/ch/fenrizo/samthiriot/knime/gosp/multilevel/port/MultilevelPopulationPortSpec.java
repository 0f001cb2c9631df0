/*
 * Describes the shape of a multilevel population passed between KNIME nodes: a set of link type
 * names, one DataTableSpec per entity type, and a map of string properties. Nodes fill it through
 * the constructors and the add methods, and read it back through getters that hand out
 * unmodifiable views. save and load store it in model content. Link types and properties go
 * together as one Base64 string of Java serialization, and each entity spec goes into its own
 * numbered sub-config, so load must read the keys in the same shape that save wrote them.
 */
package ch.fenrizo.samthiriot.knime.gosp.multilevel.port;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.port.AbstractSimplePortObjectSpec;

public class MultilevelPopulationPortSpec extends AbstractSimplePortObjectSpec {

    /**
     * Name of the entity type column; MultilevelUtils.getSpecsForEntityTypeColumn builds a string
     * column under this name.
     */
    public static final String colTypeName = "type";

    /**
     * Kept as a set, so adding the same link type twice leaves one entry.
     */
    protected Set<String> linkTypes;
    /**
     * Keyed by entity type name; adding a type again replaces its spec.
     */
    protected Map<String,DataTableSpec> entityTypes2spec;
    protected Map<String,String> properties;
    
    public static final class Serializer extends AbstractSimplePortObjectSpecSerializer<MultilevelPopulationPortSpec> {
        /* do nothing, as the save and load methods are already defined */
    }

    /**
     * Instanciates an empty MultilevelPopulationPortSpec with no internal spec.
     */
    public MultilevelPopulationPortSpec() {
        this.linkTypes = new HashSet<String>();
        this.entityTypes2spec = new HashMap<String,DataTableSpec>();
        // An immutable empty map, so properties is non-null; save serializes it like any other
        // map.
        this.properties = Collections.EMPTY_MAP;
    }


    /**
     * The given map is kept as it is, not copied, so later changes to it show through
     * getProperties.
     */
    public MultilevelPopulationPortSpec(Map<String,String> properties) {
        this.linkTypes = new HashSet<String>();
        this.entityTypes2spec = new HashMap<String,DataTableSpec>();
        // A null argument is replaced by the empty map, so getProperties and save do not receive
        // null from this constructor.
        if (properties==null)
            this.properties = Collections.EMPTY_MAP;
        else
            this.properties = properties;
    }

    /**
     * Copies the three collections, so adding types to the copy leaves o unchanged; the
     * DataTableSpec values themselves are shared.
     */
    public MultilevelPopulationPortSpec(MultilevelPopulationPortSpec o) {
        this.properties = new HashMap<String,String>(o.properties);
        this.entityTypes2spec = new HashMap<String,DataTableSpec>(o.entityTypes2spec);
        this.linkTypes = new HashSet<String>(o.linkTypes);
    }

    public Map<String,String> getProperties() {
        return Collections.unmodifiableMap(this.properties);
    }

    public void addLinkType(String type) {
        this.linkTypes.add(type);
    }

    public void addEntityType(String type,DataTableSpec tablespec) {
        this.entityTypes2spec.put(type, tablespec);
    }

    @Override
    protected void save(ModelContentWO model) {
        
        // serialize linktypes and property
        
        ByteArrayOutputStream baos;
        try {
            // Both objects go into one stream in this order, linkTypes then properties, and load
            // reads them back in the same order.
            baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this.linkTypes);
            oos.writeObject(this.properties);
            // Closing flushes the object stream into baos before its bytes are taken below.
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The failure is rethrown unchecked because save declares no checked exception.
            throw new RuntimeException("error when serializing set", e);
        }

        // Base64 turns the binary stream into text that fits a string entry.
        String serializedState = Base64.getEncoder().encodeToString(baos.toByteArray());
        model.addString("types", serializedState);
        
        // serialize entity types
        List<String> entityTypes =new ArrayList<String>(new TreeSet<String>(this.entityTypes2spec.keySet()));
        // Sorting through the TreeSet fixes the order, so entry i of this array names the spec
        // stored under spec_i; for example, types {b, a} give entitytypes [a, b], with a in spec_0
        // and b in spec_1.
        model.addStringArray("entitytypes", entityTypes.toArray(new String[entityTypes.size()]));
        int index = 0;
        for (String type:entityTypes) {
            this.entityTypes2spec.get(type).save( model.addConfig("spec_"+(index++) ));
        }

    }

    @Override
    protected void load(ModelContentRO model) throws InvalidSettingsException {
       
        String serializedState = model.getString("types");
        // The entity map is replaced rather than merged, so types present before the load are
        // dropped.
        this.entityTypes2spec = new HashMap<String,DataTableSpec>();

        // decode link types and properties
        byte[] data = Base64.getDecoder().decode(serializedState);

        ObjectInputStream ois;
        try {
            // This stream subclass checks every class named in the data before resolving it, and
            // fails with InvalidClassException on any class the check rejects.
            ois = new ObjectInputStream( 
                    new ByteArrayInputStream(data) ) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAllowedTypesClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "unexpected class in serialized types");
                    return super.resolveClass(desc);
                }
                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    // Dynamic proxy classes are refused, whatever interfaces they name.
                    throw new InvalidClassException("proxy", "unexpected class in serialized types");
                }
            };
            // The objects are read in the order save wrote them: link types first, then
            // properties.
            this.linkTypes = (Set<String>) ois.readObject();
            this.properties = (Map<String,String>) ois.readObject();
            ois.close();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // Decoding and class errors surface as InvalidSettingsException, the exception that
            // load declares.
            throw new InvalidSettingsException("unable to decode types", e);
        }
        // load entity types
        String[] entityTypes = model.getStringArray("entitytypes");
        int index = 0;
        for(String type:entityTypes) {
            // index follows the array order, which matches the spec_i numbering that save wrote.
            DataTableSpec spec = DataTableSpec.load(model.getConfig("spec_"+(index++)));
            this.entityTypes2spec.put(type,spec);
        }
    }


    /**
     * Accepts java.lang.String and any class directly in java.util with no further package level.
     * For example, java.util.HashSet and java.util.Collections$EmptyMap pass because no dot
     * follows the prefix, while java.util.concurrent.ConcurrentHashMap fails on the dot after
     * concurrent.
     */
    private static boolean isAllowedTypesClass(String name) {
        if ("java.lang.String".equals(name))
            return true;
        final String prefix = "java.util.";
        return name.startsWith(prefix) && name.indexOf('.', prefix.length()) < 0;
    }


    public Collection<String> getLinkTypes() {
        return Collections.unmodifiableCollection(this.linkTypes);
    }


    public Collection<String> getEntityTypes() {
        // A live view of the key set, so types added later appear in it.
        return Collections.unmodifiableCollection(this.entityTypes2spec.keySet());
    }


    public DataTableSpec getSpecForEntityType(String entityType) {
        // Returns null for a type that was never added.
        return this.entityTypes2spec.get(entityType);
    }


    @Override
    public JComponent[] getViews() {
        List<JComponent> views = new ArrayList<JComponent>();
        // The links table spec comes first, then the entity specs in the map's iteration order,
        // which a HashMap does not fix.
        views.addAll(Arrays.asList(MultilevelUtils.getSpecsForLinksTable().getViews()));
        for (DataTableSpec spec:this.entityTypes2spec.values()) {
            views.addAll(Arrays.asList(spec.getViews()));
        }
        return views.toArray(new JComponent[views.size()]);
    }

}
