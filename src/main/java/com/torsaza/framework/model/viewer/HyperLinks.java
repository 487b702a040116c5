/*
 * Keeps hyperlinks sorted by range and answers which links overlap a range or contain a point,
 * plus a lookup by name.
 */
package com.torsaza.framework.model.viewer;

import java.util.TreeSet;

//-------------------------
// HyperLinks
//-------------------------
public class HyperLinks extends TreeSet<HyperLink> {
    /**
     * Scratch target reused for intersection output; only whether an intersection exists is used.
     */
    private HyperLink result = new HyperLink();

    public HyperLinks intersect(HyperLink range) {
        HyperLinks links = new HyperLinks();
        for (HyperLink i : this) {
            // Stops at the first link that begins after the range's end, relying on the set's
            // order.
            if (i.range.begin > range.range.end) {
                break;
            }
            else if (i.isValid() && i.intersect(range, result)) {
                links.add(i);
            }
        }

        return links;
    }

    public HyperLink intersect(long pt) {
        HyperLink result = null;
        for (HyperLink i : this) {
            if (i.range.begin > pt) {
                break;
            }
            else if (i.isValid() && i.in(pt)) {
                result = i;
                break;
            }
        }
        return result;
    }

    public HyperLink findByName(String name) {
        int len = name.length();
        for (HyperLink i : this) {
            // Checks the length first, then matches ignoring case; the first match in set order
            // wins.
            if (i.name.length() == len && i.name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return null;
    }
}
