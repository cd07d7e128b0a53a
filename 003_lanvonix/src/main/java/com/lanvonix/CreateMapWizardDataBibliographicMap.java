/*
 * Holds the choices made in a map-creation wizard for bibliographic data: the data source, the
 * chosen files or API query, the analysis type, the counting method, the thresholds and the
 * per-document limits, plus the reader and preprocessor built from them. getItemType and
 * getLinkType turn the analysis type code into an item type and a link type, and those index the
 * label tables that the label getters return. The bibliographic files are stored with the
 * modification times taken when they are set. That lets sameBibFiles, sameSearchQuery and
 * sameRequestURL tell whether the input is still the one last used. No setter checks ranges.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.bibmap.BibliographicFileReader;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;

import java.io.File;
import java.util.Objects;
import java.util.Vector;

public class CreateMapWizardDataBibliographicMap implements Cloneable {

    /**
     * Each data source code equals the index of its name in DATA_SOURCE_LABEL, e.g. PUBMED 4 is
     * "PubMed"; only four of the fifteen sources have a constant here.
     */
    public static final int WEB_OF_SCIENCE = 0;
    public static final int SCOPUS = 1;
    public static final int PUBMED = 4;
    public static final int RIS = 5;

    /**
     * Analysis type codes 0 to 18, each naming which items are mapped and how they are linked;
     * getItemType and getLinkType decode them.
     */
    public static final int CO_AUTHORSHIP_AUTHORS = 0;
    public static final int CO_AUTHORSHIP_ORGANIZATIONS = 1;
    public static final int CO_AUTHORSHIP_COUNTRIES = 2;
    public static final int CO_OCCURRENCE_ALL_KEYWORDS = 3;
    public static final int CO_OCCURRENCE_AUTHOR_KEYWORDS = 4;
    public static final int CO_OCCURRENCE_DATABASE_KEYWORDS = 5;
    public static final int CIT_DOCUMENTS = 6;
    public static final int CIT_SOURCES = 7;
    public static final int CIT_AUTHORS = 8;
    public static final int CIT_ORGANIZATIONS = 9;
    public static final int CIT_COUNTRIES = 10;
    public static final int BIB_COUP_DOCUMENTS = 11;
    public static final int BIB_COUP_SOURCES = 12;
    public static final int BIB_COUP_AUTHORS = 13;
    public static final int BIB_COUP_ORGANIZATIONS = 14;
    public static final int BIB_COUP_COUNTRIES = 15;
    public static final int CO_CIT_CITED_REFERENCES = 16;
    public static final int CO_CIT_SOURCES = 17;
    public static final int CO_CIT_AUTHORS = 18;

    /**
     * Link type codes, used as the index into the five LINK_TYPE_LABEL tables.
     */
    public static final int LINK_TYPE_BIB_COUP = 0;
    public static final int LINK_TYPE_CO_CIT = 1;
    public static final int LINK_TYPE_CO_AUTHORSHIP = 2;
    public static final int LINK_TYPE_CO_OCCURRENCE = 3;
    public static final int LINK_TYPE_CIT = 4;

    /**
     * Item type codes, used as the index into ITEM_TYPE_LABEL_SINGULAR and ITEM_TYPE_LABEL_PLURAL.
     */
    public static final int ITEM_TYPE_DOCUMENT = 0;
    public static final int ITEM_TYPE_SOURCE = 1;
    public static final int ITEM_TYPE_AUTHOR = 2;
    public static final int ITEM_TYPE_ORGANIZATION = 3;
    public static final int ITEM_TYPE_COUNTRY = 4;
    public static final int ITEM_TYPE_CITED_REFERENCE = 5;
    public static final int ITEM_TYPE_KEYWORDS = 6;

    public static final String[] ANONYMOUS_AUTHOR_STRINGS = { "[anonymous]", "anonymous", "anon", "[no author name available]", "et al.", "..." };

    /**
     * Indexed by dataSource, so the order of these names fixes what each code means.
     */
    public static final String[] DATA_SOURCE_LABEL =
        { "Web of Science",
          "Scopus",
          "Dimensions",
          "Lens",
          "PubMed",
          "RIS",
          "EndNote",
          "RefWorks",
          "Crossref",
          "Europe PMC",
          "OpenAlex",
          "Semantic Scholar",
          "OCC",
          "COCI",
          "Wikidata" };
    /**
     * The five link label tables run in LINK_TYPE order. For co-occurrence (3) they give
     * "Occurrences", "Co-occurrence links", "Co-occurrence links", "Document" and "Occurrence
     * Relations".
     */
    public static final String[] LINK_TYPE_LABEL1 =
        { "Documents",
          "Citations",
          "Documents",
          "Occurrences",
          "Documents" };
    public static final String[] LINK_TYPE_LABEL2 =
        { "Bib. coupling links",
          "Co-citation links",
          "Co-authorship links",
          "Co-occurrence links",
          "Citation links" };
    public static final String[] LINK_TYPE_LABEL3 =
        { "Bibliographic coupling links",
          "Co-citation links",
          "Co-authorship links",
          "Co-occurrence links",
          "Citation links" };
    public static final String[] LINK_TYPE_LABEL4 =
        { "Cited reference",
          "Document",
          "Document",
          "Document",
          "Item" };
    public static final String[] LINK_TYPE_LABEL5 =
        { "Citation Relations",
          "Citation Relations",
          "Authorship Relations",
          "Occurrence Relations",
          "Citation Relations" };
    /**
     * Both item label tables run in ITEM_TYPE order, from 0 "Document" to 6 "Keyword".
     */
    public static final String[] ITEM_TYPE_LABEL_SINGULAR =
        { "Document",
          "Source",
          "Author",
          "Organization",
          "Country",
          "Cited reference",
          "Keyword" };
    public static final String[] ITEM_TYPE_LABEL_PLURAL =
        { "Documents",
          "Sources",
          "Authors",
          "Organizations",
          "Countries",
          "Cited references",
          "Keywords" };

    /**
     * Starting values of the fields below: the wizard opens with source 0 ("Web of Science") and
     * analysis BIB_COUP_DOCUMENTS (11).
     */
    public static final int DEFAULT_DATA_SOURCE = 0;
    public static final int DEFAULT_ANALYSIS_TYPE = BIB_COUP_DOCUMENTS;
    public static final boolean DEFAULT_FRACTIONAL_COUNTING = false;
    public static final int DEFAULT_MIN_N_OCCURRENCES = 1;
    public static final int DEFAULT_MIN_N_OCCURRENCES_DOCUMENTS = 5;
    public static final int DEFAULT_MIN_N_OCCURRENCES_CITATIONS = 20;
    public static final int DEFAULT_MIN_N_CITATIONS = 0;
    public static final int DEFAULT_N_ITEMS = 500;
    public static final int DEFAULT_MAX_N_UNITS_PER_DOCUMENT = 25;

    // The type of data source, one of the DATA_SOURCE_LABEL entries.
    private int dataSource = DEFAULT_DATA_SOURCE;
    // The bibliographic files.
    private Vector<File> bibFiles;
    // The last modification dates of the bibliographic files.
    private Vector<Long> bibFilesLastModified;
    // The bibliographic file reader.
    private BibliographicFileReader bibFileReader;
    // The bibliographic map preprocessor.
    private BibliographicMapPreprocessor bibMapPreprocessor;
    // The type of bibliographic map. Possible types are bibliographic coupling,
    // co-citation, co-authorship, co-occurrence, and citation.
    private int analysisType = DEFAULT_ANALYSIS_TYPE;
    // Are fractional counting methods used?
    private boolean fractionalCounting = DEFAULT_FRACTIONAL_COUNTING;
    // The minimum number of occurrences of an item.
    private int minTotalNOccurrences = DEFAULT_MIN_N_OCCURRENCES;
    // The minimum number of citations of an item.
    private int minTotalNCitations = DEFAULT_MIN_N_CITATIONS;
    // The number of items.
    private int nItems = DEFAULT_N_ITEMS;
    // Are first names of authors reduced to initials?
    private boolean reduceFirstNamesToInitials = true;
    // Are documents with many authors, organizations or countries ignored, and from how many on?
    private boolean ignoreDocumentsBasedOnNAuthors = true;
    private boolean ignoreDocumentsBasedOnNOrganizations = true;
    private boolean ignoreDocumentsBasedOnNCountries = true;
    private int maxNAuthorsPerDocument = DEFAULT_MAX_N_UNITS_PER_DOCUMENT;
    private int maxNOrganizationsPerDocument = DEFAULT_MAX_N_UNITS_PER_DOCUMENT;
    private int maxNCountriesPerDocument = DEFAULT_MAX_N_UNITS_PER_DOCUMENT;
    // Is reference data downloaded through the API?
    private boolean downloadReferenceData = true;
    // The indices of the documents that the user deselected; none unless a panel sets them.
    private int[] deselectedDocuments = new int[0];
    // The search query and the request URL of the last download through an API.
    private String searchQuery;
    private String requestURL;

    /**
     * super.clone copies fields shallowly. The copy therefore shares bibFiles,
     * bibFilesLastModified, bibFileReader and the deselectedDocuments array with this object, and
     * only the preprocessor gets its own copy when present. Replacing a field on one object leaves
     * the other alone, but changing the contents of a shared vector or array is seen by both.
     */
    @Override
    public CreateMapWizardDataBibliographicMap clone() {
        CreateMapWizardDataBibliographicMap clone;
        try {
            clone = (CreateMapWizardDataBibliographicMap)super.clone();
            clone.bibMapPreprocessor = bibMapPreprocessor != null ? bibMapPreprocessor.clone() : null;
        } catch (CloneNotSupportedException e) {
            clone = null; // this should never occur
        }
        return clone;
    }

    public int getDataSource() {
        return dataSource;
    }
    
    public void setDataSource(int dataSource) {
        this.dataSource = dataSource;
    }
    
    /**
     * setDataSource does no range check, so a code outside 0..14 throws
     * ArrayIndexOutOfBoundsException here. The other label getters behave the same way.
     */
    public String getDataSourceLabel() {
        return DATA_SOURCE_LABEL[dataSource];
    }

    /**
     * The name of the files of the data source, e.g. "Scopus" or "OpenAlex JSON": the data of the
     * web APIs (codes 8 to 14) are saved in and read from JSON files.
     */
    public String getDataSourceFileLabel() {
        return getDataSourceLabel() + ((dataSource >= 8) ? " JSON" : "");
    }

    public boolean getReduceFirstNamesToInitials() {
        return reduceFirstNamesToInitials;
    }

    public void setReduceFirstNamesToInitials(boolean reduceFirstNamesToInitials) {
        this.reduceFirstNamesToInitials = reduceFirstNamesToInitials;
    }

    public boolean getIgnoreDocumentsBasedOnNAuthors() {
        return ignoreDocumentsBasedOnNAuthors;
    }

    public void setIgnoreDocumentsBasedOnNAuthors(boolean ignoreDocumentsBasedOnNAuthors) {
        this.ignoreDocumentsBasedOnNAuthors = ignoreDocumentsBasedOnNAuthors;
    }

    public boolean getIgnoreDocumentsBasedOnNOrganizations() {
        return ignoreDocumentsBasedOnNOrganizations;
    }

    public void setIgnoreDocumentsBasedOnNOrganizations(boolean ignoreDocumentsBasedOnNOrganizations) {
        this.ignoreDocumentsBasedOnNOrganizations = ignoreDocumentsBasedOnNOrganizations;
    }

    public boolean getIgnoreDocumentsBasedOnNCountries() {
        return ignoreDocumentsBasedOnNCountries;
    }

    public void setIgnoreDocumentsBasedOnNCountries(boolean ignoreDocumentsBasedOnNCountries) {
        this.ignoreDocumentsBasedOnNCountries = ignoreDocumentsBasedOnNCountries;
    }

    public int getMaxNAuthorsPerDocument() {
        return maxNAuthorsPerDocument;
    }

    public void setMaxNAuthorsPerDocument(int maxNAuthorsPerDocument) {
        this.maxNAuthorsPerDocument = maxNAuthorsPerDocument;
    }

    public int getMaxNOrganizationsPerDocument() {
        return maxNOrganizationsPerDocument;
    }

    public void setMaxNOrganizationsPerDocument(int maxNOrganizationsPerDocument) {
        this.maxNOrganizationsPerDocument = maxNOrganizationsPerDocument;
    }

    public int getMaxNCountriesPerDocument() {
        return maxNCountriesPerDocument;
    }

    public void setMaxNCountriesPerDocument(int maxNCountriesPerDocument) {
        this.maxNCountriesPerDocument = maxNCountriesPerDocument;
    }

    public boolean getDownloadReferenceData() {
        return downloadReferenceData;
    }

    public void setDownloadReferenceData(boolean downloadReferenceData) {
        this.downloadReferenceData = downloadReferenceData;
    }

    /**
     * The stored array itself is returned, so writes into it change this object's state and that
     * of any clone sharing it.
     */
    public int[] getDeselectedDocuments() {
        return deselectedDocuments;
    }

    public void setDeselectedDocuments(int[] deselectedDocuments) {
        this.deselectedDocuments = deselectedDocuments;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Objects.equals makes two null queries count as the same, and null against a non-null query
     * as different.
     */
    public boolean sameSearchQuery(String searchQuery) {
        return Objects.equals(this.searchQuery, searchQuery);
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    /**
     * Same null handling as sameSearchQuery.
     */
    public boolean sameRequestURL(String requestURL) {
        return Objects.equals(this.requestURL, requestURL);
    }

    public Vector<File> getBibFiles() {
        return bibFiles;
    }

    /**
     * Each file's lastModified is recorded now, so that sameBibFiles can later spot a file changed
     * on disk; File.lastModified gives 0 for a missing file. Passing null clears both lists.
     */
    public void setBibFiles(Vector<File> bibFiles) {
        this.bibFiles = bibFiles;
        if (bibFiles == null) {
            this.bibFilesLastModified = null;
        } else {
            this.bibFilesLastModified = new Vector<Long>(bibFiles.size());
            for (int i = 0; i < bibFiles.size(); i++)
                this.bibFilesLastModified.add(bibFiles.get(i).lastModified());
        }
    }

    /**
     * Both null counts as the same, and only one null as different. Otherwise the lists must have
     * the same length and, position by position, equal path strings and a current modification
     * time equal to the stored one. Order matters: the same two files in swapped order differ, and
     * "./a.txt" differs from "a.txt" because paths are compared as text.
     */
    public boolean sameBibFiles(Vector<File> bibFiles) {
        boolean same;
        if (this.bibFiles == null && bibFiles == null) {
            same = true;
        } else {
            if (this.bibFiles == null || bibFiles == null) {
                same = false;
            } else {
                same = this.bibFiles.size() == bibFiles.size();
                // The "same &&" test ends the loop at the first mismatch; the Long from
                // bibFilesLastModified is unboxed, so the times are compared as numbers.
                for (int i = 0; same && i < bibFiles.size(); i++)
                    same &= this.bibFiles.get(i).getPath().equals(bibFiles.get(i).getPath())
                         && bibFilesLastModified.get(i) == bibFiles.get(i).lastModified();
            }
        }
        return same;
    }

    public BibliographicFileReader getBibFileReader() {
        return bibFileReader;
    }

    public void setBibFileReader(BibliographicFileReader bibFileReader) {
        this.bibFileReader = bibFileReader;
    }

    public BibliographicMapPreprocessor getBibMapPreprocessor() {
        return bibMapPreprocessor;
    }

    public void setBibMapPreprocessor(BibliographicMapPreprocessor bibMapPreprocessor) {
        this.bibMapPreprocessor = bibMapPreprocessor;
    }

    public int getAnalysisType() {
        return analysisType;
    }

    /**
     * Any int is stored. An unknown code does not fail here, but getItemType and getLinkType read
     * it as citation of countries.
     */
    public void setAnalysisType(int analysisType) {
        this.analysisType = analysisType;
    }

    public boolean getFractionalCounting() {
        return fractionalCounting;
    }

    public void setFractionalCounting(boolean fractionalCounting) {
        this.fractionalCounting = fractionalCounting;
    }

    public int getMinTotalNOccurrences() {
        return minTotalNOccurrences;
    }

    public void setMinTotalNOccurrences(int minTotalNOccurrences) {
        this.minTotalNOccurrences = minTotalNOccurrences;
    }

    public int getMinTotalNCitations() {
        return minTotalNCitations;
    }

    public void setMinTotalNCitations(int minTotalNCitations) {
        this.minTotalNCitations = minTotalNCitations;
    }

    public int getNItems() {
        return nItems;
    }

    public void setNItems(int nItems) {
        this.nItems = nItems;
    }

    /**
     * Maps each analysis code to the kind of item it maps; e.g. CO_CIT_SOURCES (17) gives
     * ITEM_TYPE_SOURCE (1), whose plural label is "Sources". The final else covers CIT_COUNTRIES
     * (10) and also any code outside 0 to 18, which gives countries rather than an error. The
     * result is always between 0 and 6.
     */
    public int getItemType() {
        int itemType;
        if (analysisType == BIB_COUP_DOCUMENTS)
            itemType = ITEM_TYPE_DOCUMENT;
        else if (analysisType == BIB_COUP_SOURCES)
            itemType = ITEM_TYPE_SOURCE;
        else if (analysisType == BIB_COUP_AUTHORS)
            itemType = ITEM_TYPE_AUTHOR;
        else if (analysisType == BIB_COUP_ORGANIZATIONS)
            itemType = ITEM_TYPE_ORGANIZATION;
        else if (analysisType == BIB_COUP_COUNTRIES)
            itemType = ITEM_TYPE_COUNTRY;
        else if (analysisType == CO_CIT_CITED_REFERENCES)
            itemType = ITEM_TYPE_CITED_REFERENCE;
        else if (analysisType == CO_CIT_SOURCES)
            itemType = ITEM_TYPE_SOURCE;
        else if (analysisType == CO_CIT_AUTHORS)
            itemType = ITEM_TYPE_AUTHOR;
        else if (analysisType == CO_AUTHORSHIP_AUTHORS)
            itemType = ITEM_TYPE_AUTHOR;
        else if (analysisType == CO_AUTHORSHIP_ORGANIZATIONS)
            itemType = ITEM_TYPE_ORGANIZATION;
        else if (analysisType == CO_AUTHORSHIP_COUNTRIES)
            itemType = ITEM_TYPE_COUNTRY;
        else if (analysisType == CO_OCCURRENCE_ALL_KEYWORDS)
            itemType = ITEM_TYPE_KEYWORDS;
        else if (analysisType == CO_OCCURRENCE_AUTHOR_KEYWORDS)
            itemType = ITEM_TYPE_KEYWORDS;
        else if (analysisType == CO_OCCURRENCE_DATABASE_KEYWORDS)
            itemType = ITEM_TYPE_KEYWORDS;
        else if (analysisType == CIT_DOCUMENTS)
            itemType = ITEM_TYPE_DOCUMENT;
        else if (analysisType == CIT_SOURCES)
            itemType = ITEM_TYPE_SOURCE;
        else if (analysisType == CIT_AUTHORS)
            itemType = ITEM_TYPE_AUTHOR;
        else if (analysisType == CIT_ORGANIZATIONS)
            itemType = ITEM_TYPE_ORGANIZATION;
        else
            itemType = ITEM_TYPE_COUNTRY;
        return itemType;
    }

    /**
     * Groups the analysis codes by family: 11 to 15 bibliographic coupling, 16 to 18 co-citation,
     * 0 to 2 co-authorship, 3 to 5 co-occurrence, and 6 to 10 citation. The CIT_ORGANIZATIONS test
     * and the final else give the same result, so CIT_COUNTRIES and any unknown code map to
     * LINK_TYPE_CIT.
     */
    public int getLinkType() {
        int linkType;
        if (analysisType == BIB_COUP_DOCUMENTS)
            linkType = LINK_TYPE_BIB_COUP;
        else if (analysisType == BIB_COUP_SOURCES)
            linkType = LINK_TYPE_BIB_COUP;
        else if (analysisType == BIB_COUP_AUTHORS)
            linkType = LINK_TYPE_BIB_COUP;
        else if (analysisType == BIB_COUP_ORGANIZATIONS)
            linkType = LINK_TYPE_BIB_COUP;
        else if (analysisType == BIB_COUP_COUNTRIES)
            linkType = LINK_TYPE_BIB_COUP;
        else if (analysisType == CO_CIT_CITED_REFERENCES)
            linkType = LINK_TYPE_CO_CIT;
        else if (analysisType == CO_CIT_SOURCES)
            linkType = LINK_TYPE_CO_CIT;
        else if (analysisType == CO_CIT_AUTHORS)
            linkType = LINK_TYPE_CO_CIT;
        else if (analysisType == CO_AUTHORSHIP_AUTHORS)
            linkType = LINK_TYPE_CO_AUTHORSHIP;
        else if (analysisType == CO_AUTHORSHIP_ORGANIZATIONS)
            linkType = LINK_TYPE_CO_AUTHORSHIP;
        else if (analysisType == CO_AUTHORSHIP_COUNTRIES)
            linkType = LINK_TYPE_CO_AUTHORSHIP;
        else if (analysisType == CO_OCCURRENCE_ALL_KEYWORDS)
            linkType = LINK_TYPE_CO_OCCURRENCE;
        else if (analysisType == CO_OCCURRENCE_AUTHOR_KEYWORDS)
            linkType = LINK_TYPE_CO_OCCURRENCE;
        else if (analysisType == CO_OCCURRENCE_DATABASE_KEYWORDS)
            linkType = LINK_TYPE_CO_OCCURRENCE;
        else if (analysisType == CIT_DOCUMENTS)
            linkType = LINK_TYPE_CIT;
        else if (analysisType == CIT_SOURCES)
            linkType = LINK_TYPE_CIT;
        else if (analysisType == CIT_AUTHORS)
            linkType = LINK_TYPE_CIT;
        else if (analysisType == CIT_ORGANIZATIONS)
            linkType = LINK_TYPE_CIT;
        else
            linkType = LINK_TYPE_CIT;
        return linkType;
    }

    /**
     * getItemType always returns 0 to 6, so this lookup stays in range even for an unknown
     * analysisType; e.g. CO_AUTHORSHIP_AUTHORS with plural false gives "Author".
     */
    public String getItemTypeLabel(boolean plural) {
        return plural ? ITEM_TYPE_LABEL_PLURAL[getItemType()] : ITEM_TYPE_LABEL_SINGULAR[getItemType()];
    }

    /**
     * Like the other link label getters, it indexes by getLinkType, which always returns 0 to 4;
     * e.g. BIB_COUP_AUTHORS gives "Documents" here and "Bib. coupling links" from
     * getLinkTypeLabel2.
     */
    public String getLinkTypeLabel1() {
        return LINK_TYPE_LABEL1[getLinkType()];
    }

    public String getLinkTypeLabel2() {
        return LINK_TYPE_LABEL2[getLinkType()];
    }

    public String getLinkTypeLabel3() {
        return LINK_TYPE_LABEL3[getLinkType()];
    }

    /**
     * Example: CO_CIT_CITED_REFERENCES gives "Document", while any bibliographic coupling analysis
     * gives "Cited reference".
     */
    public String getLinkTypeLabel4() {
        return LINK_TYPE_LABEL4[getLinkType()];
    }

    /**
     * The bibliographic coupling, co-citation and citation families (link types 0, 1 and 4) all
     * give "Citation Relations".
     */
    public String getLinkTypeLabel5() {
        return LINK_TYPE_LABEL5[getLinkType()];
    }
}
