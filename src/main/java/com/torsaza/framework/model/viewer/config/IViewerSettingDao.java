/*
 * Storage contract for the viewer's state. Settings pass through a ViewerSetting supplied by the
 * caller, and the boolean results report success. File bookmarks, chapters, annotations and the
 * last position are keyed by a file url or path. Online bookmarks are keyed by a numeric id, and
 * cloud history and shelf records by an account string.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;

import java.util.List;

/**
 * Where the viewer keeps its settings, user themes and reading history (ViewerSettingDaoBase
 * keeps nothing, StorageService keeps everything).
 */
public interface IViewerSettingDao {
    boolean loadSetting(ViewerSetting vc);

    boolean reloadSetting(ViewerSetting vc);

    boolean saveSetting(ViewerSetting vc);

    void saveUserTheme(Theme theme);

    List<Theme> loadAllUserThemes();

    /**
     * Removes the one user theme with this id.
     */
    boolean clearUserTheme(long id);

    void resetUserTheme();

    ReadHistory loadReadHistory();

    boolean saveReadHistory(ReadHistory rh);

    /**
     * Takes a list so that several books can leave the history in one call.
     */
    boolean deleteReadHistory(List<BookUrl> urls);

    String getFileLastPath(String url);

    /** The bookmarks of a file; isLocalBookmark selects the chapters found in it instead. */
    List<BookmarkWithContent> loadFileBookmarks(String url, boolean isLocalBookmark);

    /**
     * Takes the same url and isLocalBookmark pair as loadFileBookmarks, so the flag picks which
     * list is written.
     */
    boolean saveFileBookmarks(String url, boolean isLocalBookmark, List<BookmarkWithContent> bookmark);

    List<BookmarkWithContent> loadOnlineBookMarks(long id);

    /**
     * Keyed by the numeric id that loadOnlineBookMarks takes, not by a url.
     */
    boolean saveOnlineBookMarks(long id, List<BookmarkWithContent> bookmark);

    /** Where the file was left, or null. */
    BookmarkWithContent loadFileLastBookmark(String bookPath);

    Annotations loadAnnotations(String url);

    boolean saveAnnotations(String url, Annotations annotations);

    ReadHistory loadCloudReadHistory(String account);

    boolean saveCloudReadHistory(String account, List<BookNetMark> netMarkList);

    /**
     * isFromNet and isContainSelf are passed through to the store along with the mark.
     */
    boolean saveOrUpdateCloudBookShelf(String account, BookNetMark mark, boolean isFromNet, boolean isContainSelf);

    boolean deletCloudBookShelfOneBook(String account, BookUrl bookUrl);

    boolean deleteCloudMoreRecord(String account, List<BookUrl> urls);

    String loadLastReadFile();

    void close();
}
