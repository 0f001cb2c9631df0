/*
 * Stand-in for the KNIME port type registry, written for this project: it finds a port object's
 * serializer and its spec's serializer among their nested classes (the spec class is the return
 * type of getSpec), so that the host can save and load any port object.
 */
package org.knime.core.node.port;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PortTypeRegistry {

    private static final PortTypeRegistry INSTANCE = new PortTypeRegistry();

    private final Map<Class<?>, PortType> m_types = new ConcurrentHashMap<>();

    private PortTypeRegistry() {
    }

    public static PortTypeRegistry getInstance() {
        return INSTANCE;
    }

    public PortType getPortType(final Class<? extends PortObject> objectClass) {
        return m_types.computeIfAbsent(objectClass, c -> {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends PortObjectSpec> specClass =
                    (Class<? extends PortObjectSpec>)c.getMethod("getSpec").getReturnType();
                return new PortType(objectClass,
                    (PortObject.PortObjectSerializer<?>)nestedSerializer(c, PortObject.PortObjectSerializer.class),
                    (PortObjectSpec.PortObjectSpecSerializer<?>)nestedSerializer(specClass,
                        PortObjectSpec.PortObjectSpecSerializer.class));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a port object class: " + c, e);
            }
        });
    }

    private static Object nestedSerializer(final Class<?> owner, final Class<?> serializerBase)
        throws ReflectiveOperationException {
        for (Class<?> nested : owner.getDeclaredClasses()) {
            if (serializerBase.isAssignableFrom(nested)) {
                Constructor<?> c = nested.getDeclaredConstructor();
                c.setAccessible(true);
                return c.newInstance();
            }
        }
        return null;
    }
}
