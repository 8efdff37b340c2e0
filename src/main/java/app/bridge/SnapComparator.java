/*
 * Orders indexed snap points by their fraction, smallest first.
 */
package app.bridge;

import java.util.Comparator;

import kotlin.collections.IndexedValue;

/**
 * Compares only the values of the IndexedValue pairs with Double.compare, so a sort keeps each
 * fraction's original index with it; equal fractions give 0, and NaN sorts after all others.
 */
public final class SnapComparator implements Comparator<IndexedValue<Double>> {
    public final int kind;

    public SnapComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(IndexedValue<Double> first, IndexedValue<Double> second) {
        return Double.compare(first.getValue(), second.getValue());
    }
}
