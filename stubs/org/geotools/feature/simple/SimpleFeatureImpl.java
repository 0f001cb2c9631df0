/*
 * Stand-in for the GeoTools simple feature, written for this project.
 */
package org.geotools.feature.simple;

import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * getDefaultGeometry gives the first value that is a Geometry, whereas GeoTools gives the
 * attribute that the feature type declares as its default geometry.
 */
public class SimpleFeatureImpl implements SimpleFeature {

    private final String m_id;
    private final SimpleFeatureType m_type;
    private final Object[] m_values;

    public SimpleFeatureImpl(final String id, final SimpleFeatureType type, final Object[] values) {
        if (values.length != type.getAttributeCount()) {
            throw new IllegalArgumentException("the feature type " + type.getTypeName() + " has "
                + type.getAttributeCount() + " attributes, " + values.length + " values were given");
        }
        m_id = id;
        m_type = type;
        m_values = values.clone();
    }

    @Override
    public String getID() {
        return m_id;
    }

    @Override
    public SimpleFeatureType getFeatureType() {
        return m_type;
    }

    @Override
    public Object getAttribute(final int index) {
        return m_values[index];
    }

    @Override
    public Object getAttribute(final String name) {
        int i = m_type.indexOf(name);
        return i < 0 ? null : m_values[i];
    }

    @Override
    public Object getDefaultGeometry() {
        for (Object v : m_values) {
            if (v instanceof Geometry) {
                return v;
            }
        }
        return null;
    }
}
