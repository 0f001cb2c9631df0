/*
 * Stand-in for the GeoTools feature API (the type of a simple feature: named attributes, one of
 * them the geometry, and a coordinate reference system), written for this project.
 */
package org.opengis.feature.simple;

import org.opengis.feature.type.Name;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface SimpleFeatureType {
    Name getName();
    String getTypeName();
    int getAttributeCount();
    String getAttributeName(int index);
    Class<?> getAttributeBinding(int index);
    int indexOf(String attributeName);
    CoordinateReferenceSystem getCoordinateReferenceSystem();
}
