/*
 * Stand-in for the GeoTools feature API (the name of a feature type), written for this project:
 * GeoTools is served by no registry we reach.
 */
package org.opengis.feature.type;

public interface Name {
    String getLocalPart();
}
