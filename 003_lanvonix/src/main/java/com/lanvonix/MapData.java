package com.lanvonix;

import nl.cwts.networkanalysis.Network;

import java.awt.Color;
import java.awt.Graphics2D;
import java.net.URL;
import java.util.Collections;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Builds the clusters, items and item links shown on the map from a FileData. Items keep file
 * order in items, and node indices in the networks refer to that order.
 */
public class MapData
{
    // Clusters (and items without a cluster)
    private Vector<Cluster> clusters = new Vector<Cluster>();
    private Vector<Item> itemsWithoutCluster = new Vector<Item>();

    // Items
    private Vector<Item> items = new Vector<Item>();
    /**
     * Copy of items ordered by ItemWeightComparator. getNItems() returns its size, and the label
     * scaling factors depend on its order, so it must be rebuilt whenever items or their weights
     * change.
     */
    private Vector<Item> itemsSorted = new Vector<Item>();
    private TreeMap<String, Item> itemIdMapping = new TreeMap<String, Item>();
    private boolean itemWeightsAreInteger = true;
    private boolean itemScoresAreInteger = true;
    /**
     * True when no score is negative or no score is positive, and the mean score is not zero
     * (beyond 1e-10). NaN scores count as neither sign.
     */
    private boolean itemScoresAreNonNegativeOrNonPositiveAndMeanIsNotZero = true;
    private boolean itemScoresStDevIsNotZero = true;

    // Item links
    private Vector<ItemLink> unnormalizedItemLinks = new Vector<ItemLink>();
    private Vector<ItemLink> normalizedItemLinks = new Vector<ItemLink>();
    private boolean unnormalizedItemLinksAreUnweighted = true;
    private boolean unnormalizedItemLinkStrengthsAreInteger = true;

    /**
     * Items must be built first: the links look up their end points in items by network node
     * index.
     */
    public void init(FileData fileData, Graphics2D g2, ItemVisualization itemVisualization, ItemLinkVisualization itemLinkVisualization,
            ClusterColors clusterColors, ScoreColors scoreColors)
    {
        initItems(fileData, g2, itemVisualization, clusterColors, scoreColors);
        initItemLinks(fileData, itemLinkVisualization, itemVisualization);
    }

    public void updateItemLabelAndCircleSizes(Graphics2D g2, ItemVisualization itemVisualization)
    {
        // Circle and label sizes are refreshed first because the scaling factors are computed from
        // the label frame sizes.
        for (int i = 0; i < getNItems(); i++) items.get(i).updateLabelAndCircleSize(g2, itemVisualization);
        updateItemLabelScalingFactors(itemVisualization);
    }

    /**
     * Normalized weights come from the file if present. Otherwise they are weight divided by the
     * mean weight, or 1 when there are no weights or the mean is not positive. For example,
     * weights 2, 4 and 6 give a mean of 4 and normalized weights 0.5, 1 and 1.5.
     */
    public void updateItemWeights(FileData fileData, Graphics2D g2, ItemVisualization itemVisualization)
    {
        if (fileData.normalizedWeightsAreAvailable())
        {
            for (int i = 0; i < getNItems(); i++)
            {
                double weight = (fileData.weightsAreAvailable() ? fileData.getWeights().getAttributeValue(itemVisualization.getItemWeight(), i) : 1);
                double normalizedWeight = fileData.getNormalizedWeight(i);
                items.get(i).updateWeight(weight, normalizedWeight);
                items.get(i).updateLabelAndCircleSize(g2, itemVisualization);
            }
        }
        else if (fileData.weightsAreAvailable())
        {
            double meanWeight = 0;
            for (int i = 0; i < getNItems(); i++) meanWeight += fileData.getWeights().getAttributeValue(itemVisualization.getItemWeight(), i);
            meanWeight /= (double)fileData.getNItems();
            for (int i = 0; i < getNItems(); i++)
            {
                double weight = fileData.getWeights().getAttributeValue(itemVisualization.getItemWeight(), i);
                double normalizedWeight = meanWeight > 0 ? weight / meanWeight : 1;
                items.get(i).updateWeight(weight, normalizedWeight);
                items.get(i).updateLabelAndCircleSize(g2, itemVisualization);
            }
        }
        else
        {
            for (int i = 0; i < getNItems(); i++)
            {
                double weight = 1;
                double normalizedWeight = 1;
                items.get(i).updateWeight(weight, normalizedWeight);
                items.get(i).updateLabelAndCircleSize(g2, itemVisualization);
            }
        }

        // Re-sorted because the order depends on the weights just changed, and the scaling factors
        // below depend on that order.
        itemsSorted = (Vector<Item>)items.clone();
        Collections.sort(itemsSorted, new ItemWeightComparator());

        updateItemLabelScalingFactors(itemVisualization);

        // Check if all item weights are integer numbers
        itemWeightsAreInteger = true;
        for (int i = 0; itemWeightsAreInteger && i < getNItems(); i++)
        {
            // The weight is rounded to steps of 1e-10 and then tested for a fractional part. For
            // example, 2.5 clears the flag and 3 keeps it.
            double value = Math.rint(items.get(i).getWeight() * 1e10) * 1e-10;
            if (value != Math.rint(value)) itemWeightsAreInteger = false;
        }
    }

    public void updateItemScores(FileData fileData, ItemVisualization itemVisualization, ScoreColors scoreColors)
    {
        if (fileData.scoresAreAvailable())
        {
            // Determine the mean and standard deviation of the scores
            double meanScore = 0;
            double stDevScore = 0;
            if (fileData.scoresAreAvailable())
            {
                int nItems = 0;
                for (int i = 0; i < fileData.getNItems(); i++)
                {
                    double score = fileData.getScores().getAttributeValue(itemVisualization.getItemScore(), i);
                    // NaN scores are left out of both the mean and the standard deviation. The
                    // standard deviation divides by the count, not count minus one. For example,
                    // scores 1, 3 and NaN give a mean of 2 and a standard deviation of 1.
                    if (!Double.isNaN(score))
                    {
                        meanScore += score;
                        nItems++;
                    }
                }
                // When every score is NaN, the mean and standard deviation stay 0, so both flags
                // below become false.
                if (nItems > 0)
                {
                    meanScore /= (double)nItems;
                    for (int i = 0; i < fileData.getNItems(); i++)
                    {
                        double score = fileData.getScores().getAttributeValue(itemVisualization.getItemScore(), i);
                        if (!Double.isNaN(score)) stDevScore += (score - meanScore) * (score - meanScore);
                    }
                    stDevScore = Math.sqrt(stDevScore / (double)nItems);
                }
            }
            itemScoresStDevIsNotZero = stDevScore > 1e-10;
            boolean itemScoresMeanIsNotZero = meanScore < -1e-10 || meanScore > 1e-10;

            // Determine the scores for the items
            boolean itemScoresAreNonNegative = true;
            boolean itemScoresAreNonPositive = true;
            for (int i = 0; i < getNItems(); i++)
            {
                // Index 0 is the raw score. Index 1 is divided by the mean, or left raw when the
                // mean is near zero. Index 2 has the mean subtracted. Index 3 is the z-score, only
                // centered when the standard deviation is near zero. Score picks one of these by
                // getScoresNormalization(), so the order must match. NaN stays NaN in every
                // variant.
                double[] scoreValues = new double[4];
                scoreValues[0] = fileData.getScores().getAttributeValue(itemVisualization.getItemScore(), i);
                scoreValues[1] = !Double.isNaN(scoreValues[0]) ? (itemScoresMeanIsNotZero ? scoreValues[0] / meanScore : scoreValues[0]) : Double.NaN;
                scoreValues[2] = !Double.isNaN(scoreValues[0]) ? scoreValues[0] - meanScore : Double.NaN;
                scoreValues[3] = !Double.isNaN(scoreValues[0]) ? (itemScoresStDevIsNotZero ? (scoreValues[0] - meanScore) / stDevScore : scoreValues[0] - meanScore) : Double.NaN;
                items.get(i).updateScore(new Score(scoreValues, scoreColors));
                // Comparisons with NaN are false, so NaN and zero scores clear neither sign flag.
                if (scoreValues[0] < 0) itemScoresAreNonNegative = false; else if (scoreValues[0] > 0) itemScoresAreNonPositive = false;
            }
            itemScoresAreNonNegativeOrNonPositiveAndMeanIsNotZero = (itemScoresAreNonNegative || itemScoresAreNonPositive) && itemScoresMeanIsNotZero;

            // Check if all item scores are integer numbers
            itemScoresAreInteger = true;
            for (int i = 0; itemScoresAreInteger && i < getNItems(); i++)
            {
                double value = Math.rint(items.get(i).getScore().getScore() * 1e10) * 1e-10;
                // The NaN test is needed because NaN != Math.rint(NaN) is true and would otherwise
                // mark the scores as non-integer.
                if (!Double.isNaN(value) && value != Math.rint(value)) itemScoresAreInteger = false;
            }
        }
        else
        {
            for (int i = 0; i < getNItems(); i++) items.get(i).updateScore(null);
        }
    }

    /**
     * Every item must have a non-null score here, since each score's update() is called.
     */
    public void updateItemScoreColors(ScoreColors scoreColors)
    {
        for (int i = 0; i < getNItems(); i++) items.get(i).getScore().update();

        // Check if all item scores are integer numbers
        itemScoresAreInteger = true;
        // Repeated because getScore() returns the variant chosen by the current normalization,
        // which may differ from the one last checked.
        for (int i = 0; itemScoresAreInteger && i < getNItems(); i++)
        {
            double value = Math.rint(items.get(i).getScore().getScore() * 1e10) * 1e-10;
            if (!Double.isNaN(value) && value != Math.rint(value)) itemScoresAreInteger = false;
        }
    }

    public void updateItemLinkLineStrokes(ItemVisualization itemVisualization, ItemLinkVisualization itemLinkVisualization)
    {
        // Both lists are walked with the same index, so they must hold the same number of links.
        for (int i = 0; i < getNItemLinks(); i++)
        {
            unnormalizedItemLinks.get(i).updateLineStroke(itemVisualization, itemLinkVisualization);
            normalizedItemLinks.get(i).updateLineStroke(itemVisualization, itemLinkVisualization);
        }
    }

    public void updateClusterColors(ClusterColors clusterColors)
    {
        for (int i = 0; i < getNClusters(); i++)
        {
            Cluster cluster = getCluster(i);
            cluster.setClusterColor(clusterColors.getColor(cluster.getClusterNo()));
        }
    }

    public int getNClusters()
    {
        return clusters.size();
    }

    public Cluster getCluster(int cluster)
    {
        return clusters.get(cluster);
    }

    public int getNItems(int cluster)
    {
        return clusters.get(cluster).getSize();
    }

    public int getNItemsWithoutCluster()
    {
        return itemsWithoutCluster.size();
    }

    public int getNItems()
    {
        return itemsSorted.size();
    }

    public Item getItem(String id)
    {
        // Returns null for an unknown id. Items without an id are not mapped, and with duplicate
        // ids the later item wins.
        return itemIdMapping.get(id);
    }

    public Item getItem(int cluster, int item)
    {
        return clusters.get(cluster).getItem(item);
    }

    public Item getItemWithoutCluster(int item)
    {
        return itemsWithoutCluster.get(item);
    }

    public Item getItemSorted(int item)
    {
        return itemsSorted.get(item);
    }

    public boolean getItemWeightsAreInteger()
    {
        return itemWeightsAreInteger;
    }

    public boolean getItemScoresAreInteger()
    {
        return itemScoresAreInteger;
    }

    public boolean getItemScoresAreNonNegativeOrNonPositiveAndMeanIsNotZero()
    {
        return itemScoresAreNonNegativeOrNonPositiveAndMeanIsNotZero;
    }

    public boolean getItemScoresStDevIsNotZero()
    {
        return itemScoresStDevIsNotZero;
    }

    public int getNItemLinks()
    {
        return unnormalizedItemLinks.size();
    }

    public ItemLink getUnnormalizedItemLink(int itemLink)
    {
        return unnormalizedItemLinks.get(itemLink);
    }

    public ItemLink getNormalizedItemLink(int itemLink)
    {
        return normalizedItemLinks.get(itemLink);
    }

    public boolean getUnnormalizedItemLinksAreUnweighted()
    {
        return unnormalizedItemLinksAreUnweighted;
    }

    public boolean getUnnormalizedItemLinkStrengthsAreInteger()
    {
        return unnormalizedItemLinkStrengthsAreInteger;
    }

    private void initItems(FileData fileData, Graphics2D g2, ItemVisualization itemVisualization, ClusterColors clusterColors,
            ScoreColors scoreColors)
    {
        // Initialize the clusters
        clusters = new Vector<Cluster>();
        int[] clusterIndices = null;
        if (fileData.clustersAreAvailable())
        {
            // Cluster numbers index this array, so every number must be below
            // clusterColors.size(). The first pass marks used numbers with 1. The second pass
            // turns each mark into that cluster's position in clusters. For example, used numbers
            // 2 and 5 give clusters[0] and clusters[1], with clusterIndices[2] = 0 and
            // clusterIndices[5] = 1.
            clusterIndices = new int[clusterColors.size()];
            for (int i = 0; i < fileData.getNItems(); i++)
            {
                Integer cluster = fileData.getCluster(i);
                if (cluster != null) clusterIndices[cluster] = 1;
            }
            int nClusters = 0;
            for (int i = 0; i < clusterIndices.length; i++)
            {
                if (clusterIndices[i] == 1)
                {
                    clusters.add(new Cluster(i, clusterColors.getColor(i)));
                    clusterIndices[i] = nClusters;
                    nClusters++;
                }
            }
        }
        itemsWithoutCluster = new Vector<Item>();

        // Initialize the items
        items = new Vector<Item>(fileData.getNItems());
        itemIdMapping = new TreeMap<String, Item>();
        double meanWeight = 0;
        if (fileData.weightsAreAvailable())
        {
            for (int i = 0; i < fileData.getNItems(); i++) meanWeight += fileData.getWeights().getAttributeValue(itemVisualization.getItemWeight(), i);
            meanWeight /= (double)fileData.getNItems();
        }
        double meanScore = 0;
        double stDevScore = 0;
        if (fileData.scoresAreAvailable())
        {
            int nItems = 0;
            for (int i = 0; i < fileData.getNItems(); i++)
            {
                double score = fileData.getScores().getAttributeValue(itemVisualization.getItemScore(), i);
                if (!Double.isNaN(score))
                {
                    meanScore += score;
                    nItems++;
                }
            }
            if (nItems > 0)
            {
                meanScore /= (double)nItems;
                for (int i = 0; i < fileData.getNItems(); i++)
                {
                    double score = fileData.getScores().getAttributeValue(itemVisualization.getItemScore(), i);
                    if (!Double.isNaN(score)) stDevScore += (score - meanScore) * (score - meanScore);
                }
                stDevScore = Math.sqrt(stDevScore / (double)nItems);
            }
        }
        itemScoresStDevIsNotZero = stDevScore > 1e-10;
        boolean itemScoresMeanIsNotZero = meanScore < -1e-10 || meanScore > 1e-10;
        boolean itemScoresAreNonNegative = true;
        boolean itemScoresAreNonPositive = true;
        for (int i = 0; i < fileData.getNItems(); i++)
        {
            String id = (fileData.idsAreAvailable() ? fileData.getId(i) : null);
            // Without labels, the id is shown as the label.
            String label = (fileData.labelsAreAvailable() ? fileData.getLabel(i) : fileData.getId(i));
            String sublabel = (fileData.sublabelsAreAvailable() ? fileData.getSublabel(i) : null);
            String description = (fileData.descriptionsAreAvailable() ? fileData.getDescription(i) : null);
            URL URL = (fileData.URLsAreAvailable() ? fileData.getURL(i) : null);
            double[] coordinates = fileData.getLayout().getCoordinates(i);
            double x = coordinates[0];
            double y = -coordinates[1]; // Negate the Y coordinate: +Y is down on a computer screen, whereas it is more convenient to
                                        // assume that +Y is up in Euclidean geometry
            double weight = (fileData.weightsAreAvailable() ? fileData.getWeights().getAttributeValue(itemVisualization.getItemWeight(), i) : 1);
            double normalizedWeight;
            // Same precedence as in updateItemWeights: file-supplied normalized weight, then
            // weight over a positive mean, else 1.
            if (fileData.normalizedWeightsAreAvailable()) normalizedWeight = fileData.getNormalizedWeight(i);
            else if (fileData.weightsAreAvailable() && meanWeight > 0) normalizedWeight = weight / meanWeight;
            else normalizedWeight = 1;
            Cluster cluster = (fileData.clustersAreAvailable() && fileData.getCluster(i) != null
                    ? clusters.get(clusterIndices[fileData.getCluster(i)]) : null);
            Score score = null;
            if (fileData.scoresAreAvailable())
            {
                double[] scoreValues = new double[4];
                scoreValues[0] = fileData.getScores().getAttributeValue(itemVisualization.getItemScore(), i);
                scoreValues[1] = !Double.isNaN(scoreValues[0]) ? (itemScoresMeanIsNotZero ? scoreValues[0] / meanScore : scoreValues[0]) : Double.NaN;
                scoreValues[2] = !Double.isNaN(scoreValues[0]) ? scoreValues[0] - meanScore : Double.NaN;
                scoreValues[3] = !Double.isNaN(scoreValues[0]) ? (itemScoresStDevIsNotZero ? (scoreValues[0] - meanScore) / stDevScore : scoreValues[0] - meanScore) : Double.NaN;
                score = new Score(scoreValues, scoreColors);
                if (scoreValues[0] < 0) itemScoresAreNonNegative = false; else if (scoreValues[0] > 0) itemScoresAreNonPositive = false;
            }
            Color itemColor = fileData.colorsAreAvailable() ? fileData.getColor(i) : null;
            // These read fixed attribute names from the weights. They are NaN when no weights are
            // loaded.
            double nLinks = (fileData.weightsAreAvailable() ? fileData.getWeights().getAttributeValue("Links", i) : Double.NaN);
            double totalLinkStrength = (fileData.weightsAreAvailable() ? fileData.getWeights().getAttributeValue("Total link strength", i)
                    : Double.NaN);
            Item item = new Item(id, label, sublabel, description, URL, x, y, cluster, normalizedWeight, weight, score, itemColor, nLinks, totalLinkStrength, g2,
                    itemVisualization);
            items.add(item);
            if (id != null) itemIdMapping.put(id, item);
            // Each item lands in exactly one place: its cluster or itemsWithoutCluster.
            if (cluster != null) cluster.addItem(item); else itemsWithoutCluster.add(item);
        }
        itemScoresAreNonNegativeOrNonPositiveAndMeanIsNotZero = (itemScoresAreNonNegative || itemScoresAreNonPositive) && itemScoresMeanIsNotZero;
        // itemsSorted must exist before the scaling factors are computed, because that loop walks
        // it.
        itemsSorted = (Vector<Item>)items.clone();
        Collections.sort(itemsSorted, new ItemWeightComparator());

        updateItemLabelScalingFactors(itemVisualization);

        // Check if all item weights are integer numbers
        itemWeightsAreInteger = true;
        for (int i = 0; itemWeightsAreInteger && i < getNItems(); i++)
        {
            double value = Math.rint(items.get(i).getWeight() * 1e10) * 1e-10;
            if (value != Math.rint(value)) itemWeightsAreInteger = false;
        }

        // Check if all item scores are integer numbers
        itemScoresAreInteger = true;
        // Only checked when scores exist; otherwise every item's score is null.
        if (fileData.scoresAreAvailable()) for (int i = 0; itemScoresAreInteger && i < getNItems(); i++)
        {
            double value = Math.rint(items.get(i).getScore().getScore() * 1e10) * 1e-10;
            if (!Double.isNaN(value) && value != Math.rint(value)) itemScoresAreInteger = false;
        }
    }

    /**
     * Each link appears in the edge arrays in both directions. Only the copy whose first node
     * index is lower is used. The two flags are based on the full, unpruned network.
     */
    private void initItemLinks(FileData fileData, ItemLinkVisualization itemLinkVisualization, ItemVisualization itemVisualization)
    {
        // Determine if all item links are unweighted and if their strengths are integer numbers
        unnormalizedItemLinksAreUnweighted = true;
        unnormalizedItemLinkStrengthsAreInteger = true;
        if (fileData.unnormalizedNetworkIsAvailable())
        {
            Network unnormalizedNetwork = fileData.getUnnormalizedNetwork();
            int[][] unnormalizedItemLinks = unnormalizedNetwork.getEdges();
            double[] unnormalizedItemLinkStrengths = fileData.getUnnormalizedNetwork().getEdgeWeights();
            for (int i = 0; unnormalizedItemLinkStrengthsAreInteger && i < unnormalizedItemLinkStrengths.length; i++)
            {
                if (unnormalizedItemLinks[0][i] < unnormalizedItemLinks[1][i])
                {
                    if (unnormalizedItemLinkStrengths[i] != 1) unnormalizedItemLinksAreUnweighted = false;
                    double value = Math.rint(unnormalizedItemLinkStrengths[i] * 1e10) * 1e-10;
                    if (value != Math.rint(value)) unnormalizedItemLinkStrengthsAreInteger = false;
                }
            }
        }

        // Initialize the item links
        unnormalizedItemLinks = new Vector<ItemLink>();
        normalizedItemLinks = new Vector<ItemLink>();
        if (fileData.unnormalizedNetworkIsAvailable())
        {
            // Prune the unnormalized and normalized network to limit the number of item links
            Network prunedUnnormalizedNetwork = fileData.getUnnormalizedNetwork().createPrunedNetwork(10000, new Random(0));
            int[][] unnormalizedItemLinks = prunedUnnormalizedNetwork.getEdges();
            double[] unnormalizedItemLinkStrengths = prunedUnnormalizedNetwork.getEdgeWeights();
            Network prunedNormalizedNetwork = fileData.getNormalizedNetwork().createPrunedNetwork(10000, new Random(0));
            int[][] normalizedItemLinks = prunedNormalizedNetwork.getEdges();
            double[] normalizedItemLinkStrengths = prunedNormalizedNetwork.getEdgeWeights();

            // Determine the mean strength of the strongest item links
            double meanUnnormalizedItemLinkStrength = 0;
            double meanNormalizedItemLinkStrength = 0;
            Vector<Double> unnormalizedItemLinkStrengths2 = new Vector<Double>();
            Vector<Double> normalizedItemLinkStrengths2 = new Vector<Double>();
            for (int i = 0; i < unnormalizedItemLinkStrengths.length; i++)
            {
                if (unnormalizedItemLinks[0][i] < unnormalizedItemLinks[1][i])
                {
                    unnormalizedItemLinkStrengths2.add(unnormalizedItemLinkStrengths[i]);
                    normalizedItemLinkStrengths2.add(normalizedItemLinkStrengths[i]);
                }
            }
            Collections.sort(unnormalizedItemLinkStrengths2, Collections.reverseOrder());
            Collections.sort(normalizedItemLinkStrengths2, Collections.reverseOrder());
            // The mean is taken over at most the 1000 strongest links. With no links, n is 0 and
            // the means become NaN, but then no link reads them.
            int n = unnormalizedItemLinkStrengths2.size() < 1000 ? unnormalizedItemLinkStrengths2.size() : 1000;
            for (int i = 0; i < n; i++)
            {
                meanUnnormalizedItemLinkStrength += unnormalizedItemLinkStrengths2.get(i);
                meanNormalizedItemLinkStrength += normalizedItemLinkStrengths2.get(i);
            }
            meanUnnormalizedItemLinkStrength /= n;
            meanNormalizedItemLinkStrength /= n;
            this.unnormalizedItemLinks = new Vector<ItemLink>(prunedUnnormalizedNetwork.getNEdges());
            this.normalizedItemLinks = new Vector<ItemLink>(prunedNormalizedNetwork.getNEdges());
            for (int i = 0; i < unnormalizedItemLinkStrengths.length; i++)
            {
                if (unnormalizedItemLinks[0][i] < unnormalizedItemLinks[1][i])
                {
                    // Strengths are expressed relative to that mean. For example, with a top mean
                    // of 4, a strength of 2 becomes 0.5.
                    double rescaledUnnormalizedItemLinkStrength = unnormalizedItemLinkStrengths[i] / meanUnnormalizedItemLinkStrength;
                    double rescaledNormalizedItemLinkStrength = normalizedItemLinkStrengths[i] / meanNormalizedItemLinkStrength;
                    // Links alternate curve direction by edge index, skipped reverse copies
                    // included.
                    boolean outerCurved = (i % 2) == 0;
                    this.unnormalizedItemLinks.add(new ItemLink(items.get(unnormalizedItemLinks[0][i]), items.get(unnormalizedItemLinks[1][i]),
                            unnormalizedItemLinkStrengths[i], rescaledUnnormalizedItemLinkStrength, outerCurved, itemVisualization,
                            itemLinkVisualization));
                    this.normalizedItemLinks.add(new ItemLink(items.get(normalizedItemLinks[0][i]), items.get(normalizedItemLinks[1][i]),
                            normalizedItemLinkStrengths[i], rescaledNormalizedItemLinkStrength, outerCurved, itemVisualization, itemLinkVisualization));
                }
            }
            Collections.sort(this.unnormalizedItemLinks, new ItemLinkStrengthComparator());
            Collections.sort(this.normalizedItemLinks, new ItemLinkStrengthComparator());
        }
    }

    /**
     * Compares each item only with the items before it in itemsSorted, taking O(n^2) pairs.
     */
    private void updateItemLabelScalingFactors(ItemVisualization itemVisualization)
    {
        // Determine the label scaling factor for each item
        for (int i = 0; i < itemsSorted.size(); i++)
        {
            Item item1 = itemsSorted.get(i);
            // Double.MIN_VALUE is the smallest positive double, so the first item in the order
            // keeps this value.
            item1.setLabelScalingFactor(Double.MIN_VALUE);
            for (int j = 0; j < i; j++)
            {
                Item item2 = itemsSorted.get(j);
                // For each axis, half the combined frame size (minus four border widths, plus 2)
                // is divided by the coordinate distance. For example, frame widths 40 and 60 with
                // zero border and an x distance of 10 give 0.5 * 102 / 10 = 5.1. Equal coordinates
                // on an axis give Infinity for that axis.
                double xLabelScalingFactor = (0.5 * (item1.getLabelFrameWidth() + item2.getLabelFrameWidth()
                        - 4 * itemVisualization.getLabelFrameBorderWidth() + 2) / Math.abs(item1.getX() - item2.getX()));
                double yLabelScalingFactor = (0.5 * (item1.getLabelFrameHeight() + item2.getLabelFrameHeight()
                        - 4 * itemVisualization.getLabelFrameBorderHeight() + 2) / Math.abs(item1.getY() - item2.getY()));
                // The frames overlap only if they overlap on both axes, so the smaller ratio is
                // used.
                double labelScalingFactor = Math.min(xLabelScalingFactor, yLabelScalingFactor);
                // The pair only counts when its factor exceeds the earlier item's own factor.
                // item1 keeps the largest such value.
                if (labelScalingFactor > item1.getLabelScalingFactor() && labelScalingFactor > item2.getLabelScalingFactor())
                    item1.setLabelScalingFactor(labelScalingFactor);
            }
        }
    }
}
