/*
 * Adds one boolean flag to SuiteConfig and includes it in equality and hashing. The copy
 * constructor copies the base fields through super(copy) and then copies the flag.
 */
package com.dranenor.speedtest.suite;

public class FlaggedSuiteConfig extends SuiteConfig {
    private boolean enabled;

    public FlaggedSuiteConfig() {
    }

    public FlaggedSuiteConfig(FlaggedSuiteConfig copy) {
        super(copy);
        this.enabled = copy.enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base fields must match before the flag is checked, and two configs that differ only
        // in the flag are still unequal.
        if (!super.equals(o)) return false;

        FlaggedSuiteConfig that = (FlaggedSuiteConfig) o;

        return enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
