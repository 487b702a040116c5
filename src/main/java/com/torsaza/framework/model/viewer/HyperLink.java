/*
 * Describes one hyperlink in a text as a range plus target URL, display name, optional image path
 * and read flag. Links order by their range so they can be kept sorted, and the string fields
 * start empty rather than null.
 */
package com.torsaza.framework.model.viewer;

//-------------------------
// HyperLink
//-------------------------
public final class HyperLink implements Comparable<HyperLink> {
    public TextRange range;
    public String url = "", name = "", imgPath = "";
    public boolean hasRead = false; //是否已读

    public HyperLink(long begin, long end) {
        range = new TextRange(begin, end);
    }

    public HyperLink(HyperLink other) {
        // A new TextRange is built from the other link's range, so the two links do not share one
        // range object.
        range = new TextRange(other.range);
        url = other.url;
        name = other.name;
        imgPath = other.imgPath;
        hasRead = other.hasRead;
    }

    public HyperLink(TextRange other) {
        range = new TextRange(other);
    }

    public HyperLink() {
        this(0, 0);
    }

    @Override
    public int compareTo(HyperLink another) {
        // Links whose ranges compare equal count as the same element in a sorted set.
        return range.compareTo(another.range);
    }

    public boolean isEmpty() {
        return range.isEmpty();
    }

    /**
     * Clears every field, so the link again reports no name, no image and an empty URL.
     */
    public void setEmpty() {
        name = "";
        imgPath = "";
        url = "";
        hasRead = false;
        range.setEmpty();
    }

    public boolean isValid() {
        return range.isValid();
    }

    public boolean isNamed() {
        return name.length() > 0;
    }

    public boolean intersect(HyperLink hyberLink, HyperLink result) {
        return range.intersect(hyberLink.range, result.range);
    }

    public boolean in(long pt) {
        return range.in(pt);
    }

    //得到内部链接
    public String getInternalLink() {
        String result;
        paramError:
        do {
                // Skips leading spaces and returns the rest if the first other character is '#'.
                // For example, "  #top" gives "top", while "a#top", an empty url or an all-space
                // url give null.
                int i = 0;
                while (i < url.length()) {
                    if (url.charAt(i) == ' ') {
                        i++;
                    }
                    else if (url.charAt(i) == '#') {
                        result = url.substring(i + 1);
                        break paramError;
                    }
                    else {
                        break;
                    }
                }
                result = null;
            }  while(false);

        return result;
    }

    public boolean isInternalFullPath() {
        return url.length() > 0 && (url.charAt(0) == '\\' || url.charAt(0) == '/' || url.charAt(0) == ':');
    }

    public boolean isNetworkLink () {
        return false;
    }

    public boolean includeImage() {
        return imgPath.length() > 0;
    }

    public boolean urlIsEmpty() {
        return url.length() == 0;
    }
}
