/*
 * Stand-in for the GeoTools memory data store, written for this project: features held in memory
 * by type; the bounding box query goes through a JTS STR-tree of the features' envelopes, built
 * when first needed.
 */
package org.geotools.data.memory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.strtree.STRtree;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;

public class MemoryDataStore implements DataStore {

    private final class Source implements SimpleFeatureSource {
        private final SimpleFeatureType m_type;
        private final List<SimpleFeature> m_features = new ArrayList<>();
        private STRtree m_index;

        Source(final SimpleFeatureType type) {
            m_type = type;
        }

        @Override
        public SimpleFeatureType getSchema() {
            return m_type;
        }

        @Override
        public synchronized SimpleFeatureCollection getFeatures() {
            return new SimpleFeatureCollection(new ArrayList<>(m_features));
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized SimpleFeatureCollection getFeatures(final Envelope bbox) {
            if (m_index == null) {
                m_index = new STRtree();
                for (SimpleFeature f : m_features) {
                    Geometry g = (Geometry)f.getDefaultGeometry();
                    if (g != null) {
                        m_index.insert(g.getEnvelopeInternal(), f);
                    }
                }
                m_index.build();
            }
            return new SimpleFeatureCollection(new ArrayList<>((List<SimpleFeature>)m_index.query(bbox)));
        }

        synchronized void add(final SimpleFeature f) {
            m_features.add(f);
            m_index = null;
        }
    }

    private final Map<String, Source> m_sources = new LinkedHashMap<>();

    @Override
    public synchronized void createSchema(final SimpleFeatureType type) {
        if (m_sources.containsKey(type.getTypeName())) {
            throw new IllegalArgumentException("the store already holds the type " + type.getTypeName());
        }
        m_sources.put(type.getTypeName(), new Source(type));
    }

    @Override
    public synchronized List<Name> getNames() {
        List<Name> names = new ArrayList<>();
        for (Source s : m_sources.values()) {
            names.add(s.getSchema().getName());
        }
        return names;
    }

    @Override
    public synchronized SimpleFeatureSource getFeatureSource(final Name name) {
        Source s = m_sources.get(name.getLocalPart());
        if (s == null) {
            throw new IllegalArgumentException("no feature type " + name.getLocalPart() + " in the store");
        }
        return s;
    }

    /**
     * The feature type must already be registered through createSchema, or getFeatureSource throws
     * IllegalArgumentException; GeoTools' MemoryDataStore.addFeature instead registers an unknown
     * feature type itself.
     */
    public void addFeature(final SimpleFeature feature) {
        ((Source)getFeatureSource(feature.getFeatureType().getName())).add(feature);
    }

    @Override
    public synchronized void dispose() {
        m_sources.clear();
    }
}
