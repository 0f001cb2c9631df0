/*
 * Stand-in for the KNIME settings API (read side of a settings tree), written for this project:
 * KNIME itself is served by no registry we reach.
 */
package org.knime.core.node.config;

import java.util.Set;

import org.knime.core.node.InvalidSettingsException;

public interface ConfigRO {
    boolean containsKey(String key);
    Set<String> keySet();
    String getString(String key) throws InvalidSettingsException;
    String getString(String key, String def);
    int getInt(String key) throws InvalidSettingsException;
    double getDouble(String key) throws InvalidSettingsException;
    boolean getBoolean(String key) throws InvalidSettingsException;
    boolean getBoolean(String key, boolean def);
    String[] getStringArray(String key) throws InvalidSettingsException;
    ConfigRO getConfig(String key) throws InvalidSettingsException;
}
