package org.alnora.simpleimpl.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Set algebra returning new sets; the arguments are never changed. Membership follows equals.
 */
public class SetOperations {

    /**
     * The elements of a that are not in b.
     */
    public static <T> Set<T> difference(Set<T> a, Set<T> b) {
        // Copying first leaves a unchanged. The result is a HashSet, so any order a had is lost.
        Set<T> result = new HashSet<T>(a);
        result.removeAll(b);
        return result;
    }

    /**
     * The elements of a that are also in b (the instances held by a).
     */
    public static <T> Set<T> intersection(Set<T> a, Set<T> b) {
        Set<T> result = new HashSet<T>(a);
        // retainAll asks b whether it contains each element, so b's own membership test decides.
        result.retainAll(b);
        return result;
    }
}
