// Stand-in for Fabric Loader's Version (not served by any registry here): written from Hypixel Translator's calls.
package net.fabricmc.loader.api;

/** A comparable mod/game version. */
public interface Version extends Comparable<Version> {
    /** The version as originally written. */
    String getFriendlyString();

    /** Parses a semantic version such as {@code 1.2.0-beta.1+build.5}. */
    static Version parse(String string) throws VersionParsingException {
        return SemanticVersion.parse(string);
    }
}
