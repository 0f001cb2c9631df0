/*
 * Stand-in for the KNIME port type, written for this project: the class of a port's objects, the
 * class of their specs, and the serializers of both (null where the class has none).
 */
package org.knime.core.node.port;

public final class PortType {

    private final Class<? extends PortObject> m_objectClass;
    private final Class<? extends PortObjectSpec> m_specClass;
    private final PortObject.PortObjectSerializer<?> m_objectSerializer;
    private final PortObjectSpec.PortObjectSpecSerializer<?> m_specSerializer;

    PortType(final Class<? extends PortObject> objectClass, final Class<? extends PortObjectSpec> specClass,
        final PortObject.PortObjectSerializer<?> objectSerializer,
        final PortObjectSpec.PortObjectSpecSerializer<?> specSerializer) {
        m_objectClass = objectClass;
        m_specClass = specClass;
        m_objectSerializer = objectSerializer;
        m_specSerializer = specSerializer;
    }

    public Class<? extends PortObject> getPortObjectClass() {
        return m_objectClass;
    }

    public Class<? extends PortObjectSpec> getPortObjectSpecClass() {
        return m_specClass;
    }

    @SuppressWarnings("unchecked")
    public <T extends PortObject> PortObject.PortObjectSerializer<T> getPortObjectSerializer() {
        return (PortObject.PortObjectSerializer<T>)m_objectSerializer;
    }

    @SuppressWarnings("unchecked")
    public <T extends PortObjectSpec> PortObjectSpec.PortObjectSpecSerializer<T> getPortObjectSpecSerializer() {
        return (PortObjectSpec.PortObjectSpecSerializer<T>)m_specSerializer;
    }

    public String getName() {
        return m_objectClass.getSimpleName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
