/*
 * Stand-in for the KNIME bounded int settings model, written for this project: values outside
 * [min, max] are refused.
 */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelIntegerBounded extends SettingsModelInteger {

    private final int m_min;
    private final int m_max;

    public SettingsModelIntegerBounded(final String configName, final int defaultValue, final int minValue,
        final int maxValue) {
        super(configName, defaultValue);
        m_min = minValue;
        m_max = maxValue;
        validateValue(defaultValue);
    }

    @Override
    protected void validateValue(final int value) {
        if (value < m_min || value > m_max) {
            throw new IllegalArgumentException(
                "value (=" + value + ") of " + getConfigName() + " must be within [" + m_min + ", " + m_max + "]");
        }
    }

    @Override
    Comparable<?> getMinimum() {
        return m_min;
    }

    @Override
    Comparable<?> getMaximum() {
        return m_max;
    }

    @Override
    protected SettingsModelIntegerBounded createClone() {
        return new SettingsModelIntegerBounded(getConfigName(), getIntValue(), m_min, m_max);
    }
}
