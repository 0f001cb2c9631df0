/*
 * Stand-in for the KNIME name filter configuration, written for this project: included names,
 * excluded names and an enforce option, saved under a nested config. A name in neither list is
 * included under EnforceExclusion (the default) and excluded under EnforceInclusion.
 */
package org.knime.core.node.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class NameFilterConfiguration {

    public enum EnforceOption {
        EnforceInclusion, EnforceExclusion
    }

    public static class FilterResult {
        private final String[] m_includes;
        private final String[] m_excludes;

        FilterResult(final String[] includes, final String[] excludes) {
            m_includes = includes;
            m_excludes = excludes;
        }

        public String[] getIncludes() {
            return m_includes.clone();
        }

        public String[] getExcludes() {
            return m_excludes.clone();
        }
    }

    private final String m_configRootName;
    private String[] m_includeList = new String[0];
    private String[] m_excludeList = new String[0];
    private EnforceOption m_enforceOption = EnforceOption.EnforceExclusion;

    public NameFilterConfiguration(final String configRootName) {
        this(configRootName, 0);
    }

    /**
     * The enable mask is ignored in this stub, so only the include and exclude lists apply; in
     * KNIME the mask turns on further filter types, such as a name pattern filter.
     */
    public NameFilterConfiguration(final String configRootName, final int filterEnableMask) {
        m_configRootName = configRootName;
    }

    public String getConfigRootName() {
        return m_configRootName;
    }

    public String[] getIncludeList() {
        return m_includeList.clone();
    }

    public String[] getExcludeList() {
        return m_excludeList.clone();
    }

    public EnforceOption getEnforceOption() {
        return m_enforceOption;
    }

    public void setIncludeList(final String[] includes) {
        m_includeList = includes.clone();
    }

    public void setExcludeList(final String[] excludes) {
        m_excludeList = excludes.clone();
    }

    public void loadDefaults(final String[] includes, final String[] excludes, final EnforceOption enforceOption) {
        m_includeList = includes.clone();
        m_excludeList = excludes.clone();
        m_enforceOption = enforceOption;
    }

    public FilterResult applyTo(final String[] names) {
        List<String> in = new ArrayList<>();
        List<String> out = new ArrayList<>();
        List<String> included = Arrays.asList(m_includeList);
        List<String> excluded = Arrays.asList(m_excludeList);
        for (String n : names) {
            boolean keep = included.contains(n)
                || (!excluded.contains(n) && m_enforceOption == EnforceOption.EnforceExclusion);
            (keep ? in : out).add(n);
        }
        return new FilterResult(in.toArray(new String[0]), out.toArray(new String[0]));
    }

    public void saveConfiguration(final NodeSettingsWO settings) {
        NodeSettingsWO sub = settings.addNodeSettings(m_configRootName);
        sub.addStringArray("included_names", m_includeList);
        sub.addStringArray("excluded_names", m_excludeList);
        sub.addString("enforce_option", m_enforceOption.name());
    }

    public void loadConfigurationInModel(final NodeSettingsRO settings) throws InvalidSettingsException {
        NodeSettingsRO sub = settings.getNodeSettings(m_configRootName);
        String[] in = sub.getStringArray("included_names");
        String[] ex = sub.getStringArray("excluded_names");
        EnforceOption option;
        try {
            option = EnforceOption.valueOf(sub.getString("enforce_option"));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new InvalidSettingsException("unknown enforce option in " + m_configRootName, e);
        }
        m_includeList = in == null ? new String[0] : in;
        m_excludeList = ex == null ? new String[0] : ex;
        m_enforceOption = option;
    }

    @Override
    public String toString() {
        return m_configRootName + ": include " + Arrays.toString(m_includeList) + ", exclude "
            + Arrays.toString(m_excludeList) + ", " + m_enforceOption;
    }
}
