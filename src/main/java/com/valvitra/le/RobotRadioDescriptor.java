/*
 * Filters advertised device names by prefix for the LE agent. A null prefix array accepts every
 * name, and an empty array accepts none. Each static factory returns a new descriptor with a
 * single prefix, so the one for "SK-" matches "SK-1234".
 */
package com.valvitra.le;

/**
 * Accepts the names that start with one of its prefixes, or any name while it has none.
 */
public class RobotRadioDescriptor implements RadioDescriptor {
    private String[] namePrefixes;

    public void setNamePrefixes(String[] namePrefixes) {
        this.namePrefixes = namePrefixes;
    }

    @Override
    public boolean matchesName(String name) {
        if (namePrefixes == null) {
            return true;
        }
        for (String prefix : namePrefixes) {
            // The match is case-sensitive, so "sk-1" does not match "SK-".
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static RobotRadioDescriptor getOllieDescriptor() {
        return withPrefix("2B-");
    }

    public static RobotRadioDescriptor getWeBallDescriptor() {
        return withPrefix("1C-");
    }

    public static RobotRadioDescriptor getSPRKPlusDescriptor() {
        return withPrefix("SK-");
    }

    private static RobotRadioDescriptor withPrefix(String prefix) {
        RobotRadioDescriptor descriptor = new RobotRadioDescriptor();
        descriptor.setNamePrefixes(new String[] {prefix});
        return descriptor;
    }
}
