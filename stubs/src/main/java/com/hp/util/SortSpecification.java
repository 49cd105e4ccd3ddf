// Stand-in for the SDN controller SDK: com.hp.util.SortSpecification.
package com.hp.util;

import com.hp.util.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ordered sort keys: each an attribute and a direction, the first the most significant.
 */
public final class SortSpecification<A> {

    private final List<Pair<A, SortOrder>> components = new ArrayList<>();

    public void addSortComponent(A attribute, SortOrder order) {
        components.add(Pair.valueOf(attribute, order));
    }

    public List<Pair<A, SortOrder>> getSortComponents() {
        return Collections.unmodifiableList(components);
    }
}
