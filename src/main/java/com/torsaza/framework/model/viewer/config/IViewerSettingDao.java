package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.BookUrl;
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

    boolean clearUserTheme(long id);

    void resetUserTheme();

    ReadHistory loadReadHistory();

    boolean saveReadHistory(ReadHistory rh);

    boolean deleteReadHistory(List<BookUrl> urls);

    String getFileLastPath(String url);

    String loadLastReadFile();

    void close();
}
