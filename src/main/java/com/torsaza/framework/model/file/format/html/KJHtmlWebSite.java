/*
 * Treats a web address as an openable document with no local file behind it. The only state is the
 * current URL: a non-null value means open, and close clears it. A trailing ".WEBSITE" marker is
 * removed on open and added back by getFilePath. Opening an "inner file" replaces the current URL
 * with any non-null path.
 */
package com.torsaza.framework.model.file.format.html;

/**
 * 处理url地址相关的html解析操作
 */
public class KJHtmlWebSite extends KJHtmlFileBase {
    /**
     * The URL handed to the viewer; null means closed.
     */
    protected String htmlFilePath;

    @Override
    public String getFormatName() {
        return "WEBSITE";
    }

    @Override
    public boolean close() {
        htmlFilePath = null;
        // Nothing external is held, so closing cannot fail and always reports true.
        return true;
    }

    @Override
    public boolean isOpen() {
        return htmlFilePath != null;
    }

    @Override
    public boolean open(String filePath) {
        boolean retVal = false;
        if (filePath != null) {
            if (filePath.toUpperCase().endsWith(".WEBSITE")) {
                filePath = filePath.substring(
                        0,
                        filePath.length()
                                - ".WEBSITE".length());
            }

            htmlFilePath = filePath;
            retVal = true;
        }
        return retVal;
    }

    @Override
    public CharSequence getFilePath() {
        // Adding the marker back lets a later open(getFilePath()) give the same URL again.
        return htmlFilePath + ".WEBSITE";
    }

    @Override
    public CharSequence getCompositeFilePath() {
        return null;
    }

    @Override
    public boolean openInnerFile(String innerFilePath) {
        boolean retVal = false;
        if (isExistInnerFile(innerFilePath)) {
            // Navigation replaces the whole URL, so it has no link to the address that was opened
            // first.
            htmlFilePath = innerFilePath;
            retVal = true;
        }
        return retVal;
    }

    @Override
    public boolean isExistInnerFile(String innerFilePath) {
        return innerFilePath != null;
    }

    @Override
    public String getHtmlUrl() {
        return htmlFilePath;
    }
}
