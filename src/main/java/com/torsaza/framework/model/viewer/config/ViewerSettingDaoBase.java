/*
 * Implements IViewerSettingDao with no storage: each method does nothing and reports failure or
 * absence, returning false from boolean methods and null from loaders, except loadReadHistory. A
 * subclass that overrides only some methods gets these results for the rest, so callers must
 * handle false and null from any method it does not override.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;

import java.util.List;

public class ViewerSettingDaoBase implements IViewerSettingDao {
    @Override
    public boolean clearUserTheme(long id) {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean deleteReadHistory(List<BookUrl> urls) {
        return false;
    }

    /**
     * Returns null rather than an empty list, so callers must check before iterating.
     */
    @Override
    public List<BookmarkWithContent> loadFileBookmarks(String url, boolean isLocalBookmark) {
        return null;
    }

    @Override
    public List<BookmarkWithContent> loadOnlineBookMarks(long id) {
        return null;
    }

    @Override
    public BookmarkWithContent loadFileLastBookmark(String bookPath) {
        return null;
    }

    @Override
    public String getFileLastPath(String url) {
        return null;
    }

    @Override
    public String loadLastReadFile() {
        return null;
    }

    /**
     * The only loader here that returns an object instead of null: a newly constructed
     * ReadHistory.
     */
    @Override
    public ReadHistory loadReadHistory() {
        return new ReadHistory();
    }

    @Override
    public boolean loadSetting(ViewerSetting vc) {
        return false;
    }

    @Override
    public boolean reloadSetting(ViewerSetting vc) {
        return false;
    }

    @Override
    public boolean saveFileBookmarks(String url, boolean isLocalBookmark, List<BookmarkWithContent> bookmark) {
        return false;
    }

    @Override
    public boolean saveOnlineBookMarks(long id, List<BookmarkWithContent> bookmark) {
        return false;
    }

    @Override
    public Annotations loadAnnotations(String url) {
        return null;
    }

    @Override
    public boolean saveAnnotations(String url, Annotations annotations) {
        return false;
    }

    @Override
    public boolean saveReadHistory(ReadHistory rh) {
        return false;
    }

    @Override
    public boolean saveSetting(ViewerSetting vc) {
        return false;
    }

    /**
     * The theme is discarded; loadAllUserThemes still returns null afterwards.
     */
    @Override
    public void saveUserTheme(Theme theme) {

    }

    @Override
    public List<Theme> loadAllUserThemes() {
        return null;
    }

    @Override
    public void resetUserTheme() {
    }

    /**
     * load cloud read history
     */
    @Override
    public ReadHistory loadCloudReadHistory(String account) {
        return null;
    }

    /**
     * save cloud read history
     */
    @Override
    public boolean saveCloudReadHistory(String account, List<BookNetMark> netMarkList) {
        return false;
    }

    /**
     * save one book to cloud
     */
    @Override
    public boolean saveOrUpdateCloudBookShelf(String account, BookNetMark mark, boolean isFromNet, boolean isContainSelf) {
        return false;
    }

    /**
     * delete one book in shelf on cloud
     */
    @Override
    public boolean deletCloudBookShelfOneBook(String account, BookUrl bookUrl) {
        return false;
    }

    /**
     * delete more book record on cloud
     */
    @Override
    public boolean deleteCloudMoreRecord(String account, List<BookUrl> urls) {
        return false;
    }


}
