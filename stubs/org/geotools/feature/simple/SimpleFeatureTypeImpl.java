/*
 * Stand-in for the GeoTools feature type, written for this project.
 */
package org.geotools.feature.simple;

import java.util.Arrays;
import java.util.List;

import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * The coordinate reference system is whatever the constructor was given, whereas GeoTools takes it
 * from the type's default geometry descriptor.
 */
public class SimpleFeatureTypeImpl implements SimpleFeatureType {

    private final String m_name;
    private final List<String> m_attributes;
    private final List<Class<?>> m_bindings;
    private final CoordinateReferenceSystem m_crs;

    public SimpleFeatureTypeImpl(final String name, final String[] attributes, final Class<?>[] bindings,
        final CoordinateReferenceSystem crs) {
        m_name = name;
        m_attributes = Arrays.asList(attributes.clone());
        m_bindings = Arrays.asList(bindings.clone());
        m_crs = crs;
    }

    @Override
    public Name getName() {
        return () -> m_name;
    }

    @Override
    public String getTypeName() {
        return m_name;
    }

    @Override
    public int getAttributeCount() {
        return m_attributes.size();
    }

    @Override
    public String getAttributeName(final int index) {
        return m_attributes.get(index);
    }

    @Override
    public Class<?> getAttributeBinding(final int index) {
        return m_bindings.get(index);
    }

    @Override
    public int indexOf(final String attributeName) {
        return m_attributes.indexOf(attributeName);
    }

    @Override
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return m_crs;
    }
}
