/*
 * Stand-in for the GeoTools feature API (a simple feature: an id and attribute values), written for
 * this project.
 */
package org.opengis.feature.simple;

public interface SimpleFeature {
    String getID();
    SimpleFeatureType getFeatureType();
    Object getAttribute(int index);
    Object getAttribute(String name);
    /** the value of the first geometry attribute */
    Object getDefaultGeometry();
}
