/*
 * Turns the per-item citation lists filled by a subclass's performAnalysis into a network and into
 * per-item link totals, leaving out items flagged in removed and any self links. Each entry
 * occurrenceMatrix[i] lists, for cited item i, the ids of the citing items, possibly with repeats.
 * Both methods read nItems, nItemsRemoved and removed from the superclass, so performAnalysis must
 * have set them first.
 */
package com.lanvonix.mappreprocessor.bibmap;

import nl.cwts.networkanalysis.Network;
import com.lanvonix.networkhelper.NetworkHelper;

import java.util.ArrayList;

/**
 * A pre-processor for a citation analysis.
 */
public abstract class CitationMapPreprocessor extends BibliographicMapPreprocessor
{
    /**
     * Indexed by item id, and every stored value is also an item id in 0..nItems-1.
     */
    protected ArrayList<Integer>[] occurrenceMatrix;


    /**
     * Creates a citation pre-processor.
     *
     * @param documents  the documents
     */
    public CitationMapPreprocessor(Documents documents)
    {
        super(documents);
    }


    @Override
    public Network getNetwork()
    {
        // Network size excludes removed items, so nItemsRemoved must equal the number of true
        // flags in removed for the compact indices below to fit.
        NetworkHelper networkHelper = new NetworkHelper(nItems-nItemsRemoved);
        int[] indices = new int[nItems];
        // Calculate the indices.
        int i = 0;
        // Packs the surviving items into consecutive indices. Example: removed = {false, true,
        // false} gives indices 0 and 1 to items 0 and 2.
        for (int j=0; j < nItems; j++)
            if (!removed[j])
            {
                indices[j] = i;
                i++;
            }
        // Add the edges between the items.
        for (i=0; i < occurrenceMatrix.length; i++)
            if (!removed[i])
                for (int j=0; j < occurrenceMatrix[i].size(); j++)
                { 
                    int k = occurrenceMatrix[i].get(j);
                    // Each surviving entry that is not a self link becomes its own addEdge call of
                    // weight 1.0, so a pair recorded n times is passed n times.
                    if (!removed[k])
                        if (i != k)
                            networkHelper.addEdge(indices[i], indices[k], 1.0);
                }
        return networkHelper.getNetwork();
    }


    @Override
    protected double[] getTotalLinkStrength2()
    {
        double[] totalLinkStrength = new double[nItems];
        for (int i=0; i < occurrenceMatrix.length; i++)
            if (!removed[i])
                for (int j=0; j < occurrenceMatrix[i].size(); j++)
                { 
                    // Each entry adds 1 to both the cited and the citing item. Example:
                    // occurrenceMatrix[2] = {0, 0, 2} adds 2 to item 0 and 2 to item 2, and
                    // ignores the self entry.
                    int k = occurrenceMatrix[i].get(j);
                    if (!removed[k])
                        if (i != k)
                        {
                            totalLinkStrength[i] += 1.0;
                            totalLinkStrength[k] += 1.0;
                        }
                }
        return totalLinkStrength;
    }
}
