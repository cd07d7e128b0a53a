package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;

/**
 * A pre-processor for citations between authors. Anonymous authors are left out.
 */
public class CitAuthorsMapPreprocessor extends CitItemsMapPreprocessor
{
    private Thesaurus thesaurus;


    /**
     * Creates a pre-processor for citations between authors.
     *
     * @param documents  the documents
     * @param thesaurus  the thesaurus file
     * @param anonymousAuthorStrings  the strings that represent anonymous authors
     */
    public CitAuthorsMapPreprocessor(Documents documents, Thesaurus thesaurus, String[] anonymousAuthorStrings)
    {
        super(documents, anonymousAuthorStrings);
        this.thesaurus = thesaurus;
    }


    @Override
    protected ArrayList<String> getUniqueItems()
    {
        return documents.getUniqueAuthors(thesaurus,excludedItems);
    }


    @Override
    protected ArrayList<String> getItems(Document document)
    {
        return document.authors;
    }
}
