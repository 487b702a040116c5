/*
 * Sorted set of annotations with two lookups: all valid members that intersect a given annotation,
 * and the first valid member that contains a text position. Both scans stop at the first member
 * whose range.begin lies beyond the target. This relies on iteration visiting members in
 * increasing begin order.
 */
package com.torsaza.framework.model.viewer;

import java.util.Iterator;
import java.util.TreeSet;

public class Annotations extends TreeSet<Annotation> {
    /**
     * Scratch object passed to Annotation.intersect. The same instance is reused on every call
     * rather than allocated per call.
     */
    private Annotation result;

    public Annotations() {
        super();
        this.result = new Annotation();
    }

    /**
     * The members that match are collected into a new set; this set is not changed.
     */
    public Annotations intersect(Annotation annotation1) {
        Annotations annotations2 = new Annotations();
        Iterator<Annotation> iterator = super.iterator();
        while(iterator.hasNext()) {
            Annotation current = iterator.next();
            if(current.range.begin > annotation1.range.end) {
                break;
            }

            if(current.isValid() && current.intersect(annotation1, this.result)) {
                annotations2.add(current);
            }
        }

        return annotations2;
    }

    /**
     * Returns the first valid annotation whose range contains txtPos, or null when none does or
     * the set is empty.
     */
    public Annotation intersect(long txtPos) {
        if(!this.isEmpty()) {
            Iterator<Annotation> iterator = super.iterator();
            while(iterator.hasNext()) {
                Annotation current = iterator.next();
                if(current.range.begin > txtPos) {
                    break;
                }

                if(current.isValid() && current.in(txtPos)) {
                    return current;
                }
            }

            return null;
        }

        return null;
    }
}
