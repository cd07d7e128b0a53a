/*
 * Holds the settings and working data of the wizard that builds a term map from text. These cover
 * which source the data come from, the files read with the timestamp each had when set, the text
 * fields and counting mode, the occurrence thresholds and the term preprocessor. The same* methods
 * compare a new file, file list, query or URL with the stored one, so a caller can tell whether
 * the data must be read again. selectTerms works on the stored TermMapPreprocessor, which must be
 * set first, and it lowers minTotalNOccurrences and sets nTerms as it goes. clone copies the
 * preprocessor so that a copy can be trimmed apart from the original.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.bibmap.BibliographicFileReader;
import com.lanvonix.mappreprocessor.termmap.TermMapFileReader;
import com.lanvonix.mappreprocessor.termmap.TermMapPreprocessor;
import com.lanvonix.wizard.WizardPanelInputException;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Data for the map-creating wizard: term map.
 */
public class CreateMapWizardDataTermMap implements Cloneable {
    /**
     * Data source codes, each an index into DATA_SOURCE_LABEL; for example PUBMED (5) gives
     * "PubMed". Only five of the sixteen labels have a constant here.
     */
    public static final int CORPUS = 0;
    public static final int WEB_OF_SCIENE = 1;
    public static final int SCOPUS = 2;
    public static final int PUBMED = 5;
    public static final int RIS = 6;
    /**
     * Choices for textFields, a separate scale from the data source codes even though the numbers
     * overlap.
     */
    public static final int TITLES_AND_ABSTRACTS = 0;
    public static final int TITLES_ONLY = 1;
    public static final int ABSTRACTS_ONLY = 2;
    public static final String[] DATA_SOURCE_LABEL = new String[]{"LanvoNix corpus", "Web of Science", "Scopus", "Dimensions", "Lens", "PubMed", "RIS", "EndNote", "RefWorks", "Crossref", "Europe PMC", "OpenAlex", "Semantic Scholar", "OCC", "COCI", "Wikidata"};
    /**
     * The labels of the structured-abstract sections, which removeStructuredAbstractLabels drops
     * from the terms.
     */
    private static final String[] STRUCTURED_ABSTRACT_LABELS = new String[]{"aim", "aims", "background", "conclusion", "conclusions", "design", "discussion", "findings", "interventions", "introduction", "main outcome measures", "materials", "method", "methods", "methodology", "objective", "objectives", "originality", "participants", "practical implications", "purpose", "research limitations", "result", "results", "setting"};
    /**
     * Starting values for the fields below; DEFAULT_PERC_N_TERMS matches the 0.6 share of terms
     * that selectTerms keeps when no count is given.
     */
    public static final int DEFAULT_DATA_SOURCE = 0;
    public static final boolean DEFAULT_IGNORE_COPYRIGHT_STATEMENTS = true;
    public static final int DEFAULT_TEXT_FIELDS = 0;
    public static final boolean DEFAULT_BINARY_COUNTING = true;
    public static final int DEFAULT_MIN_TOTAL_N_OCCURRENCES = 10;
    public static final int DEFAULT_MIN_N_SCORE_OCCURRENCES = 1;
    public static final double DEFAULT_PERC_N_TERMS = 0.6;
    private int dataSource = CreateMapWizardDataTermMap.DEFAULT_DATA_SOURCE;
    private File corpusFile;
    /**
     * Modification time taken when the corpus file was set and compared by sameCorpusFile; 0 when
     * no file is set.
     */
    private long corpusFileLastModified;
    private File scoresFile;
    /**
     * Modification time of the scores file, kept for sameScoresFile in the same way.
     */
    private long scoresFileLastModified;
    private TermMapFileReader termMapFileReader;
    private Vector<File> bibFiles;
    /**
     * One timestamp per entry of bibFiles, in the same order, filled by setBibFiles.
     */
    private Vector<Long> bibFilesLastModified;
    private BibliographicFileReader bibFileReader;
    private boolean igoreCopyrightStatements = CreateMapWizardDataTermMap.DEFAULT_IGNORE_COPYRIGHT_STATEMENTS;
    private int textFields = CreateMapWizardDataTermMap.DEFAULT_TEXT_FIELDS;
    private boolean binaryCounting = CreateMapWizardDataTermMap.DEFAULT_BINARY_COUNTING;
    private TermMapPreprocessor termMapPreprocessor;
    private Thesaurus thesaurus;
    /**
     * Can be lowered by selectTerms, and the lowered value stays for later calls.
     */
    private int minTotalNOccurrences = CreateMapWizardDataTermMap.DEFAULT_MIN_TOTAL_N_OCCURRENCES;
    private int minNScoreOccurrences = CreateMapWizardDataTermMap.DEFAULT_MIN_N_SCORE_OCCURRENCES;
    /**
     * Number of terms kept, set by selectTerms or setNTerms.
     */
    private int nTerms;
    private boolean ignoreStructuredAbstractLabels = true;
    private boolean excludeNonEnglishDocuments = true;
    /**
     * Starts as an empty array rather than null.
     */
    private int[] deselectedDocuments = new int[0];
    private String searchQuery;
    private String requestURL;

    public CreateMapWizardDataTermMap() {
    }

    /**
     * super.clone gives a shallow copy, so the files, vectors, readers, thesaurus and
     * deselected-documents array stay shared with the original. Only the preprocessor is cloned,
     * because selectTerms removes terms from it in place. Cloneable is implemented, so the catch
     * that returns null is not reached.
     */
    public CreateMapWizardDataTermMap clone() {
        try {
            CreateMapWizardDataTermMap clone = (CreateMapWizardDataTermMap)super.clone();
            clone.termMapPreprocessor = clone.termMapPreprocessor == null ? null : ((TermMapPreprocessor)clone.termMapPreprocessor.clone());
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public int getDataSource() {
        return this.dataSource;
    }

    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * dataSource indexes DATA_SOURCE_LABEL, so it must be between CORPUS (0) and 15 (Wikidata).
     * setDataSource does not check this.
     */
    public String getDataSourceLabel() {
        return CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[this.dataSource];
    }

    /**
     * The kind of file the data are read from: the web sources, from Crossref (9) on, are read
     * from the JSON files their data are saved in.
     */
    public String getDataSourceFileLabel() {
        return this.dataSource >= 9 ? getDataSourceLabel() + " JSON" : getDataSourceLabel();
    }

    public File getCorpusFile() {
        return this.corpusFile;
    }

    public void setCorpusFile(File corpusFile) {
        this.corpusFile = corpusFile;
        // File.lastModified gives 0 for a file that does not exist, so a missing file and no file
        // both store 0.
        this.corpusFileLastModified = corpusFile == null ? 0 : corpusFile.lastModified();
    }

    /**
     * Equal when both are null, or when the paths match as strings and the file on disk still has
     * the stored timestamp. For example, the same path rewritten after setCorpusFile gives false.
     * Paths are compared as given, so a relative and an absolute path to one file differ.
     */
    public boolean sameCorpusFile(File corpusFile) {
        boolean same;
        if (this.corpusFile == null && corpusFile == null) {
            same = true;
        } else if (this.corpusFile == null || corpusFile == null) {
            same = false;
        } else {
            same = this.corpusFile.getPath().equals(corpusFile.getPath()) && this.corpusFileLastModified == corpusFile.lastModified();
        }
        return same;
    }

    public File getScoresFile() {
        return this.scoresFile;
    }

    public void setScoresFile(File scoresFile) {
        this.scoresFile = scoresFile;
        this.scoresFileLastModified = scoresFile == null ? 0 : scoresFile.lastModified();
    }

    /**
     * Same rule as sameCorpusFile, applied to the scores file.
     */
    public boolean sameScoresFile(File scoresFile) {
        boolean same;
        if (this.scoresFile == null && scoresFile == null) {
            same = true;
        } else if (this.scoresFile == null || scoresFile == null) {
            same = false;
        } else {
            same = this.scoresFile.getPath().equals(scoresFile.getPath()) && this.scoresFileLastModified == scoresFile.lastModified();
        }
        return same;
    }

    public TermMapFileReader getTermMapFileReader() {
        return this.termMapFileReader;
    }

    public void setTermMapFileReader(TermMapFileReader termMapFileReader) {
        this.termMapFileReader = termMapFileReader;
    }

    public Vector<File> getBibFiles() {
        return this.bibFiles;
    }

    public void setBibFiles(Vector<File> bibFiles) {
        // The list itself is kept, not copied; the timestamps are read now so that sameBibFiles
        // can later spot a file that changed on disk.
        this.bibFiles = bibFiles;
        if (bibFiles == null) {
            this.bibFilesLastModified = null;
        } else {
            this.bibFilesLastModified = new Vector<>(bibFiles.size());

            for(int i = 0; i < bibFiles.size(); ++i) {
                this.bibFilesLastModified.add(bibFiles.get(i).lastModified());
            }
        }

    }

    /**
     * Order matters: the lists must have equal size and match index by index in path and stored
     * timestamp, so the same files in another order give false. The loop stops at the first
     * mismatch.
     */
    public boolean sameBibFiles(Vector<File> bibFiles) {
        boolean same;
        if (this.bibFiles == null && bibFiles == null) {
            same = true;
        } else if (this.bibFiles == null || bibFiles == null) {
            same = false;
        } else {
            same = this.bibFiles.size() == bibFiles.size();

            for(int i = 0; same && i < bibFiles.size(); ++i) {
                // The stored Long is unboxed to compare with the long from lastModified, so values
                // are compared, not objects.
                same &= this.bibFiles.get(i).getPath().equals(bibFiles.get(i).getPath()) && this.bibFilesLastModified.get(i) == bibFiles.get(i).lastModified();
            }
        }

        return same;
    }

    public BibliographicFileReader getBibFileReader() {
        return this.bibFileReader;
    }

    public void setBibFileReader(BibliographicFileReader bibFileReader) {
        this.bibFileReader = bibFileReader;
    }

    /**
     * The two spellings of the getter and setter pairs all read and write the one field
     * igoreCopyrightStatements.
     */
    public boolean getIgoreCopyrightStatements() {
        return this.igoreCopyrightStatements;
    }

    public void setIgoreCopyrightStatements(boolean igoreCopyrightStatements) {
        this.igoreCopyrightStatements = igoreCopyrightStatements;
    }

    public boolean getIgnoreCopyrightStatements() {
        return this.igoreCopyrightStatements;
    }

    public void setIgnoreCopyrightStatements(boolean ignoreCopyrightStatements) {
        this.igoreCopyrightStatements = ignoreCopyrightStatements;
    }

    public boolean getIgnoreStructuredAbstractLabels() {
        return this.ignoreStructuredAbstractLabels;
    }

    public void setIgnoreStructuredAbstractLabels(boolean ignoreStructuredAbstractLabels) {
        this.ignoreStructuredAbstractLabels = ignoreStructuredAbstractLabels;
    }

    public boolean getExcludeNonEnglishDocuments() {
        return this.excludeNonEnglishDocuments;
    }

    public void setExcludeNonEnglishDocuments(boolean excludeNonEnglishDocuments) {
        this.excludeNonEnglishDocuments = excludeNonEnglishDocuments;
    }

    /**
     * The indices of the documents that the user left out; empty unless set.
     */
    public int[] getDeselectedDocuments() {
        return this.deselectedDocuments;
    }

    public void setDeselectedDocuments(int[] deselectedDocuments) {
        this.deselectedDocuments = deselectedDocuments;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public boolean sameSearchQuery(String searchQuery) {
        // Null-safe equality: two nulls count as the same query.
        return this.searchQuery == null ? searchQuery == null : this.searchQuery.equals(searchQuery);
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public boolean sameRequestURL(String requestURL) {
        // Same null-safe rule as sameSearchQuery.
        return this.requestURL == null ? requestURL == null : this.requestURL.equals(requestURL);
    }

    /**
     * Drops the terms that are only the labels of the sections of structured abstracts, such as
     * "background", "methods" and "conclusions".
     */
    public static void removeStructuredAbstractLabels(TermMapPreprocessor termMapPreprocessor) {
        for (String label : STRUCTURED_ABSTRACT_LABELS)
            termMapPreprocessor.removeNP(label);
    }

    /**
     * Keeps the terms that a map gets when they are not chosen one by one: the structured abstract
     * labels are dropped when asked, the minimum number of occurrences is lowered where needed so
     * that at least three terms meet it, and of those the nTerms most relevant are kept, or 60%
     * when nTerms is 0.
     */
    public void selectTerms(int nTerms) throws WizardPanelInputException {
        // Labels are dropped before the count check, so they cannot make up the three terms
        // required below.
        if (this.ignoreStructuredAbstractLabels)
            removeStructuredAbstractLabels(this.termMapPreprocessor);
        // With fewer than three terms there would be no third-highest count to read below.
        if (this.termMapPreprocessor.getNNPs() < 3)
            throw new WizardPanelInputException("Insufficient number of terms. There must be at least three terms.");
        int[] sortedTotalNOccurrences = this.termMapPreprocessor.getNPTotalOccurrenceFrequencies(this.binaryCounting);
        // After the ascending sort, index length - 3 holds the third-highest total. For example,
        // totals {2, 5, 7, 9, 12} give 7, and with the default of 10 the threshold becomes min(10,
        // 7) = 7, which the totals 7, 9 and 12 meet.
        Arrays.sort(sortedTotalNOccurrences);
        this.minTotalNOccurrences = Math.min(this.minTotalNOccurrences, sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]);
        // Uses the same binary or full counting as the totals read above.
        this.termMapPreprocessor.removeInfrequentNPs(this.minTotalNOccurrences, this.binaryCounting);
        // A positive request is capped at the terms left; otherwise 60% is rounded half up with a
        // floor of three. For example, 10 terms give (int)(6.0 + 0.5) = 6, while 4 terms give
        // (int)(2.4 + 0.5) = 2, which is raised to 3.
        this.nTerms = (nTerms > 0) ? Math.min(nTerms, this.termMapPreprocessor.getNNPs()) : Math.max((int)(0.6 * this.termMapPreprocessor.getNNPs() + 0.5), 3);
        // Asks to remove the difference between the terms left and nTerms; for example, 10 terms
        // with nTerms 6 ask for 4 to go.
        this.termMapPreprocessor.removeIrrelevantNPs(this.termMapPreprocessor.getNNPs() - this.nTerms, 2, this.binaryCounting);
    }

    public TermMapPreprocessor getTermMapPreprocessor() {
        return this.termMapPreprocessor;
    }

    public void setTermMapPreprocessor(TermMapPreprocessor termMapPreprocessor) {
        this.termMapPreprocessor = termMapPreprocessor;
    }

    public Thesaurus getThesaurus() {
        return this.thesaurus;
    }

    public void setThesaurus(Thesaurus thesaurus) {
        this.thesaurus = thesaurus;
    }

    public boolean getBinaryCounting() {
        return this.binaryCounting;
    }

    public void setBinaryCounting(boolean binaryCounting) {
        this.binaryCounting = binaryCounting;
    }

    public int getMinTotalNOccurrences() {
        return this.minTotalNOccurrences;
    }

    public void setMinTotalNOccurrences(int minTotalNOccurrences) {
        this.minTotalNOccurrences = minTotalNOccurrences;
    }

    public int getNTerms() {
        return this.nTerms;
    }

    public void setNTerms(int nTerms) {
        this.nTerms = nTerms;
    }

    public int getMinNScoreOccurrences() {
        return this.minNScoreOccurrences;
    }

    public void setMinNScoreOccurrences(int minNScoreOccurrences) {
        this.minNScoreOccurrences = minNScoreOccurrences;
    }

    public int getTextFields() {
        return this.textFields;
    }

    public void setTextFields(int textFields) {
        this.textFields = textFields;
    }
}
