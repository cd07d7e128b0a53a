package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileSettings;
import com.lanvonix.PatternMatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Reads text files with one DOI per line. The DOIs of all files opened build up in one list.
 */
public class DOIFileReader {
    /**
     * A leading doi.org URL or "doi:" prefix, which is removed.
     */
    private static final PatternMatcher CLEAN_PATTERN_DOI_PREFIX = new PatternMatcher("^(?i)(https?://(dx\\.)?doi\\.org/|doi:\\s*)", "");

    private FileSettings fileSettings;

    private ArrayList<String> DOIs = new ArrayList<String>();

    public DOIFileReader(FileSettings fileSettings) {
        this.fileSettings = fileSettings;
    }

    /**
     * Adds the DOIs of a file: lines are trimmed, empty lines skipped and DOIs lower-cased.
     */
    public void openFile(File file) throws IOException {
        Charset charset = fileSettings.detectCharset(FileParser.getInputStream(file.toURI()));
        try (BufferedReader reader = new BufferedReader(new CharsetInputStreamReader(FileParser.getInputStream(file.toURI()), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String DOI = CLEAN_PATTERN_DOI_PREFIX.replace(line.trim()).trim().toLowerCase();
                if (!DOI.isEmpty()) {
                    DOIs.add(DOI);
                }
            }
        } catch (IOException e) {
            throw new IOException("Error while reading DOI file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "': " + e.getMessage());
        }
    }

    public ArrayList<String> getDOIs() {
        return DOIs;
    }
}
