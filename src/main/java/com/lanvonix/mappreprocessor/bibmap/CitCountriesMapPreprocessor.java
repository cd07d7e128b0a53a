package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;

/**
 * A pre-processor for citations between countries.
 */
public class CitCountriesMapPreprocessor extends CitItemsMapPreprocessor
{
    private Thesaurus thesaurus;


    /**
     * Creates a pre-processor for citations between countries.
     *
     * @param documents  the documents
     * @param thesaurus  the thesaurus file
     */
    public CitCountriesMapPreprocessor(Documents documents, Thesaurus thesaurus)
    {
        super(documents, new String[0]);
        this.thesaurus = thesaurus;
    }


    @Override
    protected ArrayList<String> getUniqueItems()
    {
        return documents.getUniqueCountries(thesaurus);
    }


    @Override
    protected ArrayList<String> getItems(Document document)
    {
        return document.countries;
    }
}
