/*
 * Stand-in for the GeoTools feature iterator, written for this project.
 */
package org.geotools.feature;

public interface FeatureIterator<F> extends AutoCloseable {
    boolean hasNext();
    F next();
    @Override
    void close();
}
