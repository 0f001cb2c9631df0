/*
 * Stand-in for the KNIME port type, written for this project: the class of a port's objects, and
 * the serializers of the objects and of their specs (null where the class has none).
 */
package org.knime.core.node.port;

public final class PortType {

    private final Class<? extends PortObject> m_objectClass;
    private final PortObject.PortObjectSerializer<?> m_objectSerializer;
    private final PortObjectSpec.PortObjectSpecSerializer<?> m_specSerializer;

    PortType(final Class<? extends PortObject> objectClass, final PortObject.PortObjectSerializer<?> objectSerializer,
        final PortObjectSpec.PortObjectSpecSerializer<?> specSerializer) {
        m_objectClass = objectClass;
        m_objectSerializer = objectSerializer;
        m_specSerializer = specSerializer;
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
