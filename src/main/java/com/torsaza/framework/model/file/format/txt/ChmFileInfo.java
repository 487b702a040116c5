/*
 * Presents a CHM help file as a list of inner documents, and opens each one as a text file held in
 * memory. open loads the ChmFile. getInnerFiles then builds the list once and keeps it until
 * close: it uses the topics tree when the file has one, and otherwise enumerates the stored units.
 * openInnerFile(String) resolves a link path, reads the unit's bytes, hands them to KJFileFactory
 * by extension and records that unit as current. The current list index is looked up lazily from
 * that unit's path, and relative links are resolved against the unit's directory.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.CompositeFileInfo;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.IKJFile;
import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.RandomAccessMemFile;

import java.util.ArrayList;
import java.util.List;

import org.chm.ChmEnumerator;
import org.chm.ChmFile;
import org.chm.ChmTopicsTree;
import org.chm.ChmUnitInfo;
import org.chm.IChmTopicsTreeVisitor;

public class ChmFileInfo extends CompositeFileInfo {
	/**
	 * Non-null only while a document is open; isOpen tests nothing else, so a failed open leaves
	 * the object closed.
	 */
	protected ChmFile file;			// Chm 文档
	/**
	 * Set only after an inner file opens successfully; it stays unchanged when a later open
	 * attempt fails.
	 */
	protected ChmUnitInfo			curOpenUnit;	// 当前打开的内部文件

	@Override
	public boolean isOpen() {
		return this.file != null;
	}

	@Override
	public boolean open(String fileName) {
		// Closing first drops the previous document's unit, list and index, so nothing from it
		// survives a failed open.
		this.close();
		try {
			this.file = new ChmFile(fileName);
		} catch (Exception e) {
			this.file = null;
			return false;
		}

		// Set only on success; openInnerFile joins it with the inner path to build
		// curOpenFileFullPath.
		super.composeFilePath = fileName;
		return true;
	}

	@Override
	public boolean close() {
		this.file = null;
		this.curOpenUnit = null;
		return super.close();
	}

	@Override
	public int getCurOpenIndex()
	{
		// The index is cached. The path overload of openInnerFile resets it to -1, and it is
		// recovered here by searching the list for the unit's path. It stays -1 if that path is
		// not listed, and is forced to -1 once the document is closed.
		if(!this.isOpen())
			this.curOpenFileIndex = -1;
		else if(this.curOpenFileIndex < 0 && this.curOpenUnit != null)
			this.curOpenFileIndex = this.find(this.curOpenUnit.path);

		return this.curOpenFileIndex;
	}

	@Override
	public InnerFileInfo getCurOpenInnerFile()
	{
		int index = this.getCurOpenIndex();
		// A unit opened by a path missing from the list still gets an entry: null title, level 1,
		// marked as a leaf, built fresh on each call.
		return index < 0 ? (this.curOpenUnit != null ? new InnerFileInfo(null, this.curOpenUnit.path, (short)1, true) : null) : this.innerFiles.get(index);
	}

	@Override
	public InnerFileInfo getPrevInnerFile()
	{
		// Walks backwards past branch entries to the nearest leaf. For example, with [A branch, B
		// leaf, C leaf], current index 2 gives B; current index 1 steps to A, skips it and falls
		// below 0, so it returns null.
		int index = this.getCurOpenIndex();
		if(index > 0)
		{
			InnerFileInfo innerFile;
			do{
				if(--index < 0)
					return null;
				innerFile = this.innerFiles.get(index);
			}while(!innerFile.isLeafNode);
			return innerFile;
		}
		else
			return null;
	}

	@Override
	public InnerFileInfo getNextInnerFile()
	{
		int index = this.getCurOpenIndex();
		// Null when nothing is current or the current entry is last; otherwise steps forward,
		// skipping branch entries, and returns null if only branches follow.
		if(index < 0 || index+1 >= this.innerFiles.size())
			return null;
		InnerFileInfo innerFile;
		do{
			if(++index >= this.innerFiles.size())
				return null;
			innerFile = this.innerFiles.get(index);
		}while(!innerFile.isLeafNode);

		return innerFile;
	}

	@Override
	public CharSequence getFullPath()
	{
		// Gives a path only while a unit is open, even if curOpenFileFullPath still holds an older
		// value.
		return this.curOpenUnit != null ? super.curOpenFileFullPath : null;
	}

	@Override
	public IKJFile openInnerFile(int index)
	{
		IKJFile kjfile = null;
		List<InnerFileInfo> innerFiles = this.getInnerFiles();
		if(this.isOpen() && innerFiles != null && index < innerFiles.size())
		{
			// The path overload sets the index to -1 first; the assignment below must come after
			// it, or the known index would be lost.
			kjfile = this.openInnerFile(innerFiles.get(index).innerFilePath);
			if(kjfile != null)
				this.curOpenFileIndex = index;
		}

		return kjfile;
	}

	public IKJFile openInnerFile(String innerFilePath)
	{
		IKJFile kjfile = null;
		// Strips ms-its prefixes and resolves relative links before the lookup.
		String path = this.getRealPath(innerFilePath);	// 转换为实际的章节文件路径
		if(this.isOpen() && path != null)
		{
			// 打开文件
			ChmUnitInfo unit = this.file.resolveObject(path);
			if(unit != null)
			{
				// The whole unit is read into a byte array; the text file then works on that
				// memory copy through RandomAccessMemFile.
				byte[] data = this.file.retrieveObject2(unit);
				if(data != null)
				{
					IRandomAccessFile rfile = new RandomAccessMemFile(data, path);
					// The factory picks the text file type from the path's extension; open(null)
					// is enough because the data is already in memory.
					IKJTextFile kjfile_tmp = KJFileFactory.createKJTextFile(FileInfo.getFileExeName(path), rfile);
					if(kjfile_tmp != null && kjfile_tmp.open(null))
					{
						kjfile = kjfile_tmp;

						super.curOpenFileFullPath = KJFileUrl.makePath(super.composeFilePath, path);
						this.curOpenUnit = unit;
						// Cleared so getCurOpenIndex looks the new unit up in the list on its next
						// call.
						this.curOpenFileIndex = -1;
					}
					else
					{
						// When no text file can be made or opened, both wrappers are closed and
						// the previous current unit stays in place.
						if(kjfile_tmp != null)
							kjfile_tmp.close();	// 关闭文本文件
						if(rfile != null)
							rfile.close();		// 关闭文件
					}
				}
			}// end if
		}// end if

		return kjfile;
	}

	@Override
	public List<InnerFileInfo> getInnerFiles() {
		try {
			if(this.isOpen())
			{
				// Built only while the inherited list is null, so the topics tree is walked or the
				// units enumerated once per open document.
				if(super.getInnerFiles() == null)
				{
					ChmTopicsTree treeRoot = this.getChmTopics();
					this.innerFiles = new ArrayList<InnerFileInfo>();
					if(treeRoot != null)
					{
						// The root is given depth 0, and each visited node's depth becomes the
						// entry's level.
						treeRoot.setDepath(0);
						treeRoot.traverse(new IChmTopicsTreeVisitor() {
							@Override
							public void visit(ChmTopicsTree node)
							{
								// Nodes with neither a path nor a title add nothing to the list.
								if(node.path.length() == 0 && node.title.length() == 0)
									return;
								// A node counts as a leaf when it has no children list or an empty
								// one; prev/next navigation stops only on leaves.
								InnerFileInfo file = new InnerFileInfo(node.title, node.path, (short)node.depth, node.children == null || node.children.size() == 0);
								ChmFileInfo.this.innerFiles.add(file);
							}
						});
					}
					else	//查询
					{
						// Without a topics tree, every non-directory unit is listed flat at level
						// 1, with its path used as both title and path.
						this.file.enumerate(1, new ChmEnumerator() {
							@Override
							public void enumerate(ChmUnitInfo chmUnitInfo)
							{
								// 跳过目录
								if((chmUnitInfo.flags & 0x10) == 0)
									ChmFileInfo.this.addInnerTextFile(chmUnitInfo.path, chmUnitInfo.path, (short)1);
							}
						});
					}
				}
				return super.getInnerFiles();
			}
		} catch (Exception e) {
			// Any failure throws away the partly built list, so the next call starts again and
			// this call returns null.
			this.innerFiles = null;
		}

		return null;
	}

	public boolean innerFileIsExist(String innerFilePath) {
		return this.isOpen() && this.file.resolveObject(innerFilePath) != null;
	}

	/**
	 * Prefers the CHM's own home file. Otherwise it takes the first leaf of the inner list,
	 * building the list if needed. It returns null when the document is closed or no leaf exists.
	 */
	public String getDefaultOpenFile() {
		String defaultOpenFile = null;
		do {
			if(this.file != null)
			{
				if(this.file.home_file != null)
				{
					defaultOpenFile = this.file.home_file;
					break;
				}

				// This call may build the list as a side effect.
				List<InnerFileInfo> innerFiles = this.getInnerFiles();	// 触发调用
				if(innerFiles != null)
				{
					for(InnerFileInfo innerFile:innerFiles)
					{
						if(innerFile.isLeafNode)
						{
							defaultOpenFile = innerFile.innerFilePath;
							break;
						}
					}
				}
			}// end if
		} while (false);

		return defaultOpenFile;
	}

	public ChmTopicsTree getChmTopics()
	{
		return this.isOpen() ? this.file.getTopicsTree() : null;
	}

	/**
	 * Turns a link into a unit path in three steps. First it drops an ms-its prefix up to the "::"
	 * found after index 8: "/ms-its:book.chm::/a/b.htm" has "::" at 16, giving "/a/b.htm". Then it
	 * makes the result absolute. Finally it removes a 14-character prefix of the form
	 * "/X:Y:/makehtml" with uppercase letters: "/C:D:/makehtml/x.htm" becomes "/x.htm".
	 */
	public final String getRealPath(String path)
	{
		if(path.startsWith("/ms-its:"))
		{
			int i = path.indexOf("::", 8);
			if(i != -1)
				path = path.substring(i+2);
		}
		path = this.getAbsolutePath(path);
		if(path.length() >= 14 && path.charAt(0) == '/'
				&& path.charAt(1) >= 'A' && path.charAt(1) <= 'Z'
				&& path.charAt(2) == ':'
				&& path.charAt(3) >= 'A' && path.charAt(3) <= 'Z'
				&& path.startsWith(":/makehtml", 4))
		{
			path = path.substring(14);
		}

		return path;
	}

	/**
	 * Null, empty and '/'-rooted paths are returned unchanged. Any other path is converted against
	 * the directory of the current unit, or against a null base when no unit is open.
	 */
	private final String getAbsolutePath(String path)
	{
		if(path == null || path.length() <= 0 || path.charAt(0) == '/')
			return path;
		return FileInfo.convertPath(this.isOpen() && this.curOpenUnit != null ? FileInfo.getFilePath(this.curOpenUnit.path) : null, path);
	}
}
