/*
 * Stand-in for the GeoTools data store, written for this project: named feature types and their
 * features.
 */
package org.geotools.data;

import java.io.IOException;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;

public interface DataStore {
    void createSchema(SimpleFeatureType type) throws IOException;
    List<Name> getNames() throws IOException;
    SimpleFeatureSource getFeatureSource(Name name) throws IOException;
    void dispose();
}
