/*
 * Contract for per-id integer weight columns with totals and weight-proportional id selection.
 */
package edu.pm;

import java.io.Serializable;

interface IntWeightTable extends Serializable {
    void add(int id, int ... dw) throws PmException;
    int get(int k, double r);
    long getTotal(int k);
    void setSize(int size) throws PmException;
    void clear();
    void fillWeights(int id, int[] w);
}
