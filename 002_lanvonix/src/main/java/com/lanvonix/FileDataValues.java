/*
 * Holds a named set of numeric columns, where each attribute pairs an optional label with a vector
 * of doubles. Labels and values live in two parallel vectors, and every add, insert and remove
 * changes both at the same index so they stay aligned. A flag records whether any attribute has a
 * non-null label. Data is read either per attribute or as one row across all attributes at a given
 * value index, and it assumes every column has the length of the first.
 */
package com.lanvonix;

import java.util.Vector;

public class FileDataValues implements Cloneable{
  private String header;
  private Vector<String> labels;
  private Vector<Vector<Double>> values;
  /**
   * Set to true by the add methods when they get a non-null label; only removeAttribute sets it
   * back, after rescanning the remaining labels.
   */
  boolean hasAttributesWithLabel;

  public FileDataValues(String header) {
    this.header = header;
    labels = new Vector<String>();
    values = new Vector<Vector<Double>>();
    hasAttributesWithLabel = false;
  }

  /**
   * The label may be null, as the two-argument constructor passes; a null label does not set the
   * flag.
   */
  public FileDataValues(String header, String attributeLabel, Vector<Double> attributeValues) {
    this(header);
    addAttribute(attributeLabel, attributeValues);
  }

  public FileDataValues(String header, Vector<Double> attributeValues) {
    this(header, null, attributeValues);
  }

  /**
   * Copies the label vector and each column vector, so removeAttributeValues on the copy leaves
   * the original's columns untouched; the Double elements are immutable and may be shared.
   */
  public FileDataValues clone() {
    try {
      FileDataValues clone = (FileDataValues)super.clone();
      clone.labels = (Vector<String>)labels.clone();
      clone.values = new Vector<Vector<Double>>(values.size());
      for (int i=0; i<values.size(); i++)clone.values.add((Vector<Double>)values.get(i).clone());
      return clone;
    }catch(CloneNotSupportedException e) {
      return null;
    }
  }

  public void addAttribute(String attributeLabel, Vector<Double> attributeValues) {
    labels.add(attributeLabel);
    values.add(attributeValues);
    if(attributeLabel != null)hasAttributesWithLabel = true;
  }

  /**
   * attributeIndex must lie between 0 and the current count; both vectors insert at that same
   * index to stay aligned.
   */
  public void addAttributeAt(int attributeIndex, String attributeLabel, Vector<Double> attributeValues) {
    labels.insertElementAt(attributeLabel, attributeIndex);
    values.insertElementAt(attributeValues, attributeIndex);
    if(attributeLabel != null)hasAttributesWithLabel = true;
  }

  /**
   * indexOf uses equals, so this removes only the first attribute with that label, and a null
   * argument matches a null label.
   */
  public void removeAttribute(String attributeLabel) {
    int attributeIndex = labels.indexOf(attributeLabel);
    if(attributeIndex != -1) {
      labels.remove(attributeIndex);
      values.remove(attributeIndex);
      hasAttributesWithLabel = false;
      // The loop stops at the first non-null label found.
      for (int i=0; !hasAttributesWithLabel && i<labels.size(); i++)hasAttributesWithLabel = labels.get(i) != null;
    }
  }

  /**
   * Every column is rebuilt from the listed positions in the given order, so for example {2,0}
   * turns [a,b,c] into [c,a]; positions may repeat.
   */
  public void removeAttributeValues(int []valuesToKeep) {
    int nAttributes = getNAttributes();
    int nValues = valuesToKeep.length;
    for (int i=0; i<nAttributes; i++) {
      Vector<Double> attributeValues = values.get(i);
      Vector<Double> attributeValues2 = new Vector<Double>(nValues);
      for (int j=0; j<nValues; j++)attributeValues2.add(attributeValues.get(valuesToKeep[j]));
      values.set(i, attributeValues2);
    }
  }

  public String getHeader() {
    return header;
  }

  public int getNAttributes() {
    return values.size();
  }

  public boolean hasAttributesWithLabels() {
    return hasAttributesWithLabel;
  }

  public int getAttributeIndex(String attributeLabel) {
    return labels.indexOf(attributeLabel);
  }

  public String getAttributeHeader(int attributeIndex) {
    String label = labels.get(attributeIndex);
    // For example, header "score" and label "weight" give "score<weight>".
    if(label != null) return header+"<"+label+">";
    return header;
  }

  public String getAttributeHeaderGML(int attributeIndex) {
    String label = labels.get(attributeIndex);
    // Spaces become underscores, so label "avg cites" gives "score<avg_cites>".
    if(label != null) return header+"<"+label.replaceAll(" ", "_")+">";
    return header;
  }

  public String getAttributeLabel(int attributeIndex) {
    return labels.get(attributeIndex);
  }

  public int getNValuesPerAttribute() {
    // Returns 0 when there are no attributes.
    return values.isEmpty()? 0: values.get(0).size();
  }

  public double getAttributeValue(int attributeIndex, int valueIndex) {
    return values.get(attributeIndex).get(valueIndex);
  }

  public double getAttributeValue(String attributeLabel, int valueIndex) {
    // Stays NaN when no attribute has this label.
    double attributeValue = Double.NaN;
    int attributeIndex = labels.indexOf(attributeLabel);
    if(attributeIndex != -1)attributeValue = getAttributeValue(attributeIndex, valueIndex);
    return attributeValue;
  }

  public Vector<Double> getAttributeValues(int attributeIndex) {
    // Returns the stored vector itself, so changes to it change this object.
    return values.get(attributeIndex);
  }

  /**
   * Builds one row by taking position valueIndex from every column, or returns null when every
   * value in it is NaN; with no attributes allNaN stays true, so that also returns null.
   */
  public double[] getValues(int valueIndex) {
    double []values = new double[this.values.size()];
    boolean allNaN = true;
    for (int i=0; i<this.values.size(); i++) {
      double value = this.values.get(i).get(valueIndex);
      values[i] = value;
      allNaN &= Double.isNaN(value);
    }
    if(allNaN) return null;
    return values;
  }
}
