/*
 * Holds the state for reading one CHM document through ChmFile: the file itself, its block table,
 * its chapter list, the CHM path and the home page path. Each method body either does nothing or
 * returns a fixed value (false, null, 0 or -1), and none reads or writes these fields.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.InnerFileInfo;

import java.util.List;

import org.chm.ChmFile;

/**
 * Chm文档文件解析
 */
class ChmFileInfo2
{
	protected ChmFile				file;			// Chm 文档
	/**
	 * Table of the document's blocks; readFile and getFullPath each take a single FileBlockInfo
	 * entry of this kind.
	 */
	protected FileBlockInfos	allFilesInChm;	// 各个文件块
	protected List<InnerFileInfo>	chapterInfo;	// Chm 章节信息
	public String					chmFilePath;	// Chm 文件名称
	public String					homePagePath;	//	Chm 主页面文件

	/**
	 * 打开chm，并解析基本信息
	 * @param filePath: 文件完整路径名
	 * @param getChapters: 是否分解章节
	 */
	public boolean load(String filePath, boolean getChapters)
	{
		return false;
	}

	public void close()
	{
	}

	public InnerFileInfo findFile(String path)
	{
		return null;
	}

	public byte[] readFile(FileBlockInfo entry)
	{
		return null;
	}

	public String getFullPath(FileBlockInfo curChapterUnit)
	{
		return null;
	}

	public String getFullPath(InnerFileInfo curChapterInfo)
	{
		return null;
	}

	public List<InnerFileInfo> getChapterInfo()
	{
		return null;
	}

	public int getChapterCount()
	{
		return 0;
	}

	/**
	 * Returns -1 for any chapter path.
	 */
	public int findChapterIndex(String chapterPath)
	{
		return -1;
	}

	public boolean getDefaultOpenFile(String openFile)
	{
		return false;
	}

	protected boolean getHomePageFile()
	{
		return false;
	}

	protected void parseChapterLevel()
	{
	}

	protected boolean loadChapterInfo(InnerFileInfo curChapter)
	{
		return false;
	}

	protected InnerFileInfo findChapterFileFromFiles()
	{
		return null;
	}

	protected boolean createChapterInfoFromFiles()
	{
		return false;
	}

}
