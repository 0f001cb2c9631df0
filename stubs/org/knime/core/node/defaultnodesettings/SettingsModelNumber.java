/*
 * Stand-in for the KNIME number settings model, written for this project: what a number dialog
 * component edits.
 */
package org.knime.core.node.defaultnodesettings;

public abstract class SettingsModelNumber extends SettingsModel {

    /** The value, as the dialog's spinner shows it. */
    abstract Number getNumber();

    /** Sets the value typed into the dialog's spinner. */
    abstract void setNumber(Number value);

    abstract Comparable<?> getMinimum();

    abstract Comparable<?> getMaximum();
}
