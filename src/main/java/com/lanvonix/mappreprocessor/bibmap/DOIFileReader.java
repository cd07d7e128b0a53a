package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the DOIs that text files contain. The DOIs of all files opened build up in one list, each
 * DOI once.
 */
public class DOIFileReader {
    /**
     * A DOI: "10.", a registrant code, "/" and a suffix up to white space or a delimiter. A doi.org
     * URL or "doi:" prefix before it is left out.
     */
    private static final Pattern DOI_PATTERN = Pattern.compile("10\\.\\d+/[^\\s,;\"]+");

    private FileSettings fileSettings;

    private ArrayList<String> DOIs = new ArrayList<String>();

    public DOIFileReader(FileSettings fileSettings) {
        this.fileSettings = fileSettings;
    }

    /**
     * Adds the DOIs found in the lines of a file, lower-cased, that are not in the list yet.
     */
    public void openFile(File file) throws IOException {
        Charset charset = fileSettings.detectCharset(FileParser.getInputStream(file.toURI()));
        try (BufferedReader reader = new BufferedReader(new CharsetInputStreamReader(FileParser.getInputStream(file.toURI()), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = DOI_PATTERN.matcher(line);
                while (matcher.find()) {
                    String DOI = matcher.group().toLowerCase();
                    if (!DOIs.contains(DOI)) {
                        DOIs.add(DOI);
                    }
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
