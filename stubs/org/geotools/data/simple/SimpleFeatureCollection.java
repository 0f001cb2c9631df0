/*
 * Stand-in for the GeoTools simple feature collection, written for this project.
 */
package org.geotools.data.simple;

import java.util.List;

import org.opengis.feature.simple.SimpleFeature;

public class SimpleFeatureCollection {

    private final List<SimpleFeature> m_features;

    public SimpleFeatureCollection(final List<SimpleFeature> features) {
        m_features = features;
    }

    public SimpleFeatureIterator features() {
        return SimpleFeatureIterator.of(m_features.iterator());
    }

    public int size() {
        return m_features.size();
    }
}
