/*
 * Holds the command ids on the text, HTML and picture toolbars, each with a default list. For each
 * toolbar it gives the remaining candidates by taking that toolbar's list away from the fixed full
 * list of its type.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * The commands on the reader toolbar, per document type. The candidates offered for a toolbar
 * are that type's commands not on it yet.
 */
public final class Toolbar {
    private static final int[] TXT_ALL = {117, 116, 122, 121, 108, 114, 115, 131, 120, 105, 106, 124, 123, 130};
    private static final int[] HTML_ALL = {117, 116, 122, 121, 124, 123, 120, 105, 106, 130};
    private static final int[] PIC_ALL = {117, 116, 170, 171, 108, 120, 105, 106, 130};

    public int[] txtCmds;
    public int[] htmlCmds;
    public int[] picCmds;

    public Toolbar() {
        setDefault();
    }

    public void setDefault() {
        setDefTxtCmds();
        setDefHtmlCmds();
        setDefPicCmds();
    }

    public void setDefTxtCmds() {
        txtCmds = new int[]{117, 116, 108, 131, 120};
    }

    public void setDefHtmlCmds() {
        htmlCmds = new int[]{117, 116, 124, 123, 120};
    }

    public void setDefPicCmds() {
        picCmds = new int[]{117, 116, 170, 171, 108};
    }

    public int[] getTxtExcludeCmds() {
        return exclude(TXT_ALL, txtCmds);
    }

    public int[] getHtmlExcludeCmds() {
        return exclude(HTML_ALL, htmlCmds);
    }

    public int[] getPicExcludeCmds() {
        return exclude(PIC_ALL, picCmds);
    }

    /**
     * Keeps the order of all and drops any id found in used. A null used keeps everything, and ids
     * in used but not in all are ignored. With the default text toolbar the result is 122, 121,
     * 114, 115, 105, 106, 124, 123, 130.
     */
    private static int[] exclude(int[] all, int[] used) {
        int[] tmp = new int[all.length];
        int n = 0;
        for (int cmd : all) {
            boolean found = false;
            if (used != null) {
                for (int u : used) {
                    if (u == cmd) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                tmp[n++] = cmd;
            }
        }
        // tmp was sized for the case where nothing is dropped, so only the n kept ids are copied
        // out.
        int[] res = new int[n];
        System.arraycopy(tmp, 0, res, 0, n);
        return res;
    }
}
