/*
 * Stand-in for the GeoTools simple feature iterator, written for this project.
 */
package org.geotools.data.simple;

import java.util.Iterator;

import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;

/**
 * close does nothing here, whereas GeoTools iterators must be closed to free their resources.
 */
public interface SimpleFeatureIterator extends FeatureIterator<SimpleFeature> {

    static SimpleFeatureIterator of(final Iterator<SimpleFeature> it) {
        return new SimpleFeatureIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public SimpleFeature next() {
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }
}
