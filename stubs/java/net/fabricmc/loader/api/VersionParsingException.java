// Stand-in for Fabric Loader's VersionParsingException (not served by any registry here): written from Hypixel Translator's calls.
package net.fabricmc.loader.api;

/** Thrown when a string is not a version this loader understands. */
public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
