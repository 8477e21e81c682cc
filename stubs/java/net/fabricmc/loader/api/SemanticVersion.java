// Stand-in for Fabric Loader's SemanticVersion (not served by any registry here): written from Hypixel Translator's calls.
package net.fabricmc.loader.api;

import java.util.Arrays;

/**
 * A version of the form {@code MAJOR[.MINOR[.PATCH[.more]]][-prerelease][+build]}, ordered by semantic-version rules.
 * Missing numeric components count as 0 and build metadata is ignored, both for ordering and for equality.
 */
public final class SemanticVersion implements Version {
    /**
     * Fabric Loader's SemanticVersion is an interface with getVersionComponent,
     * getVersionComponentCount, getPrereleaseKey and getBuildKey, while this final class offers
     * none of them; the build part is checked and then discarded, and trailing zero components are
     * dropped.
     */
    private final String friendly;
    private final int[] components;   // trailing zeros removed, so 1.2 and 1.2.0 are equal
    private final String[] prerelease; // null when there is no pre-release part

    private SemanticVersion(String friendly, int[] components, String[] prerelease) {
        this.friendly = friendly;
        this.components = components;
        this.prerelease = prerelease;
    }

    public static SemanticVersion parse(String string) throws VersionParsingException {
        if (string == null || string.isEmpty()) {
            throw new VersionParsingException("Version string is empty");
        }
        String rest = string;
        int plus = rest.indexOf('+');
        if (plus >= 0) {
            checkIdentifiers(string, rest.substring(plus + 1), "build metadata");
            rest = rest.substring(0, plus);
        }
        String[] prerelease = null;
        int dash = rest.indexOf('-');
        if (dash >= 0) {
            prerelease = checkIdentifiers(string, rest.substring(dash + 1), "pre-release");
            for (int i = 0; i < prerelease.length; i++) {
                if (isNumeric(prerelease[i])) {
                    prerelease[i] = prerelease[i].replaceFirst("^0+(?=.)", ""); // so 01 and 1 are equal
                }
            }
            rest = rest.substring(0, dash);
        }
        String[] parts = rest.split("\\.", -1);
        int[] components = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!isNumeric(parts[i])) {
                throw new VersionParsingException("Invalid version '" + string + "': component '" + parts[i]
                        + "' is not a number");
            }
            try {
                components[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new VersionParsingException("Invalid version '" + string + "': component '" + parts[i]
                        + "' is too large");
            }
        }
        int length = components.length;
        while (length > 0 && components[length - 1] == 0) {
            length--;
        }
        return new SemanticVersion(string, Arrays.copyOf(components, length), prerelease);
    }

    private static String[] checkIdentifiers(String string, String part, String what) throws VersionParsingException {
        String[] identifiers = part.split("\\.", -1);
        for (String id : identifiers) {
            if (id.isEmpty() || !id.chars().allMatch(c -> c == '-' || Character.isLetterOrDigit(c) && c < 128)) {
                throw new VersionParsingException("Invalid version '" + string + "': bad " + what + " identifier '"
                        + id + "'");
            }
        }
        return identifiers;
    }

    private static boolean isNumeric(String s) {
        return !s.isEmpty() && s.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    @Override
    public String getFriendlyString() {
        return friendly;
    }

    @Override
    public int compareTo(Version other) {
        if (!(other instanceof SemanticVersion that)) {
            return friendly.compareTo(other.getFriendlyString());
        }
        for (int i = 0; i < Math.max(components.length, that.components.length); i++) {
            int a = i < components.length ? components[i] : 0;
            int b = i < that.components.length ? that.components[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        if (prerelease == null || that.prerelease == null) {
            return prerelease == that.prerelease ? 0 : prerelease == null ? 1 : -1;
        }
        for (int i = 0; i < Math.min(prerelease.length, that.prerelease.length); i++) {
            int result = compareIdentifiers(prerelease[i], that.prerelease[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(prerelease.length, that.prerelease.length);
    }

    private static int compareIdentifiers(String a, String b) {
        boolean numA = isNumeric(a), numB = isNumeric(b);
        if (numA && numB) {
            // leading zeros are already stripped, so a longer number is a larger one
            return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
        }
        if (numA != numB) {
            return numA ? -1 : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SemanticVersion that && compareTo(that) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(components) + Arrays.hashCode(prerelease);
    }

    @Override
    public String toString() {
        return friendly;
    }
}
