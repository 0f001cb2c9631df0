/*
 * Stand-in for the GeoTools feature source, written for this project: the features of one type,
 * all of them or those whose geometry's envelope meets a box (the bounding box query).
 */
package org.geotools.data.simple;

import org.locationtech.jts.geom.Envelope;
import org.opengis.feature.simple.SimpleFeatureType;

public interface SimpleFeatureSource {
    SimpleFeatureType getSchema();
    SimpleFeatureCollection getFeatures();
    SimpleFeatureCollection getFeatures(Envelope bbox);
}
