/*
 * Stand-in for the KNIME settings API (write side of a settings tree), written for this project.
 */
package org.knime.core.node.config;

public interface ConfigWO {
    void addString(String key, String value);
    void addInt(String key, int value);
    void addDouble(String key, double value);
    void addBoolean(String key, boolean value);
    void addStringArray(String key, String... value);
    ConfigWO addConfig(String key);
}
