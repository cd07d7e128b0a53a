package com.lanvonix.mappreprocessor.bibmap;

/**
 * The base of the readers of bibliographic files. The text-map data holds the reader that read its
 * documents; the members that the readers share come with the readers.
 */
public abstract class BibliographicFileReader {
}
