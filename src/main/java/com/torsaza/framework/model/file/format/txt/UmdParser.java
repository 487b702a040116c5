/*
 * Walks a UMD file section by section and fills a UmdFileInfo with metadata strings, chapter
 * offsets and titles, the total text length, and the positions of compressed text blocks or
 * picture blocks. open checks the header against the requested mode. It then loops over section
 * headers and dispatches each '#'-marked type to a reader, which consumes the body and leaves the
 * file at the next section. Chapter offsets (0x83) must be read before chapter titles (0x84),
 * because titles are attached to the bookmarks the offsets created. The text length (0x0b) must
 * precede the compressed blocks so the last block can be trimmed.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;
import com.torsaza.framework.model.viewer.BookmarkWithContent;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

public class UmdParser {

	public static final int OPENMODE_NOCARE = 0;
	public static final int OPENMODE_TEXT = 1;
	public static final int OPENMODE_PIC = 2;

	/**
	 * Returns false when the header is not UMD, when the document type does not match the mode, or
	 * when a required reader fails. The 0x0C end section or any unknown type returns true and
	 * stops parsing.
	 */
	public boolean open(IRandomAccessFile file, UmdFileInfo info, int mode) {
		// 文档头
		UmdHeader header = new UmdHeader();
		header.read(file);
		if (!header.isValidUmdFormat())
			return false;
		switch (mode) {
		case OPENMODE_PIC:
			if (!header.isPicDoc())
				return false;
			break;
		case OPENMODE_TEXT:
			if (!header.isTextDoc())
				return false;
			break;
		case OPENMODE_NOCARE:
		default:
			break;
		}

		UmdSection section = new UmdSection();
		while (section.read(file) == true) {
			// Unmarked headers are passed over; the loop simply reads the next header from the
			// current position.
			if (section.firstChar != '#')
				continue;
			switch (section.type) {
			case 0x02: // 标题
				info.title = readStringSection(file);
				break;
			case 0x03: // 作者
				info.author = readStringSection(file);
				break;
			case 0x04: // 年
				info.year = readStringSection(file);
				break;
			case 0x05: // 月
				info.mouth = readStringSection(file);
				break;
			case 0x06: // 日
				info.day = readStringSection(file);
				break;
			case 0x07: // 性别
				info.gender = readStringSection(file);
				break;
			case 0x08: // 发行商
				info.publisher = readStringSection(file);
				break;
			case 0x09: // vendor
				info.vendor = readStringSection(file);
				break;
			case 0x0E:
			case 0x0F:
				if (!readPicFile(file, info)) {
					return false;
				}
				break;
			case 0x0B:
				if (!readContentLen(file, info)) {
					return false;
				}
				break;
			case 0x82:
				readCoverFile(file, info);
				break;
			case 0x83:
				if (!readChapterOff(file, info)) {
					return false;
				}
				break;
			case 0x84:
				// A failed 0x84 read only rewinds, and parsing continues. The compressed text
				// blocks after it are read only for text documents.
				if (!readChapterContent(file, info))
					break;
				if (!header.isTextDoc())
					break;
				if (!readZipSegment(file, info))
					return false;
				break;
				// 中间过程的一些字段，暂时不认识，直接跳过
			case 0x81:
				readNoUsedSection2(file);
				break;
			case 0xF1:
				readNoUsedSection3(file);
				break;
			case 0x0C: // umd文档解析完成，结束，读取最后部分，完成
				readFinishSection(file);
				return true;
			default:
				return true;
			}
		}

		return true;
	}

	/**
	 * Records each compressed block's file position and compressed size without inflating it, and
	 * gives each block a nominal 32KB of text, so block n starts at text offset n*32768. After the
	 * end marker, the last block is trimmed to the remaining text: with txtLength 100000 and four
	 * blocks, the last starts at 98304 and gets 1696. The trailing length table is then checked
	 * against the block count and skipped.
	 */
	protected boolean readZipSegment(IRandomAccessFile file, UmdFileInfo info) {
		boolean ret = false;
		long nowPos = 0;
		UmdZipSegSection section;
		while (true) {
			section = new UmdZipSegSection();
			if (!section.read(file) || !section.isValid())
				return false;
			if (section.isNoused()) {
				// Filler segments are skipped and do not advance the text offset.
				file.seek(file.getCurPos() + section.getSkipNousedBytes());
				continue;
			} else if (section.isEnd()) {
				ret = true;
				break;
			}
			{
				FileBlockInfo blockInfo = new FileBlockInfo();
				blockInfo.txtPosBegin = nowPos;
				blockInfo.filePos = file.getCurPos();
				blockInfo.zipLength = section.getCount();
				blockInfo.txtLength = 32768L;	//先把解压大小都设为32KB，稍后会根据整体长度统一调整
				info.zipSegs.blocks.add(blockInfo);
				file.seek(blockInfo.filePos + section.getCount());
			}
			nowPos += 32768L;
		}
		if (!info.zipSegs.blocks.isEmpty()){
			int last = info.zipSegs.blocks.size() - 1; 
			FileBlockInfo blockInfo = info.zipSegs.blocks.get(last);
			blockInfo.txtLength = info.txtLength - blockInfo.txtPosBegin;
			if (blockInfo.txtLength > 32768L){
				blockInfo.txtLength = 32768L;
			}
		}
		file.readByte();		//跳过一字节，值为0x24
		Integer secLen = file.readInt();
		// The trailing header must repeat the end segment's length, and its table must hold one
		// four-byte entry per block; otherwise the file is rejected.
		if (section.length != secLen)
			return false;
		Integer length = file.readInt();
		int count = (length - 9) / 4;		//剩下的分段长度
		if (count != info.zipSegs.blocks.size())
			return false;
		file.seek(file.getCurPos() + 4 * count);	//跳过描述每个章节所占字节长度的信息，应该是zip文件的分段长度
		return ret;
	}

	/**
	 * Reads the 0x84 body into one buffer and hands slices of it, in order, to the bookmarks that
	 * readChapterOff created. Each entry is a length byte followed by that many bytes: a body of
	 * {2,a,b,1,c} gives bytes a,b to the first chapter and c to the second. Stops at the end of
	 * the body, or when an entry would overrun it, leaving later bookmarks without content. On a
	 * failed read the position is restored.
	 */
	protected boolean readChapterContent(IRandomAccessFile file, UmdFileInfo info) {
		UmdChapterContentSection section = new UmdChapterContentSection();
		boolean ret = false;

		long backup = file.getCurPos();
		if (section.read(file) && section.isValid() && section.getCount() >= 0) {
			byte[] content = null;
			try {
				content = new byte[section.getCount()];
			} catch (OutOfMemoryError e) {
				content = null;
			}
			if (content != null) {
				file.read(content);

				// 每章内容：一字节长度，后接该长度的数据
				Iterator<BookmarkWithContent> it = info.chapters.iterator();
				int i = 0;
				while (it.hasNext()) {
					if (i >= content.length)
						break;
					int num = content[i] & 0xFF;
					if (num < 0 || i + 1 + num > content.length)
						break;
					BookmarkWithContent mark = it.next();
					i++;
					mark.setContent(content, i, num);
					i += num;
				}
				ret = true;
			}
		}
		if (!ret)
			file.seek(backup);
		return ret;
	}

	/**
	 * Replaces any earlier chapter list with one bookmark per four-byte offset. A short read ends
	 * the list early but still reports success.
	 */
	protected boolean readChapterOff(IRandomAccessFile file, UmdFileInfo info) {
		UmdChapterOffSection section = new UmdChapterOffSection();
		boolean ret = false;

		long backup = file.getCurPos();
		if (section.read(file) && section.isValid()) {
			ret = true;
			info.chapters.clear();
			
			int num = section.getCount();
			for (int i = 0; i < num; i++) {
				Integer pos = file.readInt();
				if (pos == null)
					break;
				BookmarkWithContent bookmark = new BookmarkWithContent();
				bookmark.txtPos = (int) pos;
				info.chapters.add(bookmark);
			}
		}
		if (!ret)
			file.seek(backup);
		return ret;
	}

	/**
	 * The cover bytes start right after the header. A failed allocation or read is ignored, but
	 * the position still moves past the declared cover so parsing can continue.
	 */
	protected boolean readCoverFile(IRandomAccessFile file, UmdFileInfo info) {
		UmdCoverSection section = new UmdCoverSection();
		boolean ret = false;
		long backup = file.getCurPos();
		if (section.read(file) && section.isValid()) {
			ret = true;
			info.coverPos = (int) file.getCurPos();
			info.coverLength = section.getLength();
			try{
				file.seek(info.coverPos);
				info.cover = new byte[info.coverLength];
				file.read(info.cover);
			} catch(Error e){
			} catch(Exception e){
			}
			
			file.seek(info.coverPos + info.coverLength);
		}
		if (!ret)
			file.seek(backup);
		return ret;
	}

	/**
	 * Skips three bytes, then reads consecutive picture headers. Each picture's position and
	 * length is recorded as a block whose text and compressed sizes are equal. A header without
	 * the '$' marker is unread by seeking back the nine bytes UmdPicSection.read consumed, so the
	 * main loop sees it as the next section. Returns true in every case.
	 */
	protected boolean readPicFile(IRandomAccessFile file, UmdFileInfo info) {
		UmdPicSection section = new UmdPicSection();
		boolean ret = true;
		file.readByte();			//0x24
		file.readShort();			//0x0002
		while (section.read(file)) {
			if (!section.isValid()){
				file.seek(file.getCurPos() - 9);
				break;
			}

			FileBlockInfo blockInfo = new FileBlockInfo();
			blockInfo.txtPosBegin = file.getCurPos();
			blockInfo.filePos = blockInfo.txtPosBegin;
			blockInfo.zipLength = section.getLength();
			blockInfo.txtLength = blockInfo.zipLength;
			info.zipSegs.blocks.add(blockInfo);
			file.seek(blockInfo.filePos + blockInfo.zipLength);
			// When a '#' 0x000a section follows a picture, its body is consumed; otherwise the
			// position returns to the end of the picture.
			UmdPicNousedSection nousedSection = new UmdPicNousedSection();
			if (nousedSection.read(file) && nousedSection.isValid()){
				UmdPicNousedBody1 body1 = new UmdPicNousedBody1();
				body1.read(file);
			} else{
				file.seek(blockInfo.filePos + blockInfo.zipLength);
			}
		}
		return ret;
	}

	/**
	 * On failure it rewinds and returns false, which makes open reject the file.
	 */
	protected boolean readContentLen(IRandomAccessFile file, UmdFileInfo info) {
		UmdContentSizeSection section = new UmdContentSizeSection();
		boolean ret = true;
		long backup = file.getCurPos();
		if (section.read(file)) {
			info.txtLength = section.contentLen;
		} else {
			file.seek(backup);
			ret = false;
		}
		return ret;
	}

	/**
	 * Skips the body by its length rounded down to whole four-byte units: a stored length of 30
	 * skips 20 bytes.
	 */
	protected boolean readNoUsedSection2(IRandomAccessFile file) {
		UmdPicNousedBody2 body = new UmdPicNousedBody2();
		if (body.read(file)) {
			long old = file.getCurPos();
			file.seek(old + body.getLength());
			return true;
		}
		return false;
	}

	protected boolean readNoUsedSection3(IRandomAccessFile file) {
		UmdPicNousedBody3 body = new UmdPicNousedBody3();
		return body.read(file);
	}

	/**
	 * Consumes the final int and short after the 0x0C marker.
	 */
	protected boolean readFinishSection(IRandomAccessFile file) {
		return file.readInt() != null && file.readShort() != null;
	}

	/**
	 * Decodes the body as UTF-16LE. If the header read fails, the length is zero or the charset is
	 * unsupported, it rewinds to where it started and returns null.
	 */
	protected String readStringSection(IRandomAccessFile file) {
		UmdStrSection section = new UmdStrSection();
		long old = file.getCurPos();
		if (section.read(file))
			if (section.getStrLen() > 0) {
				byte[] msg = new byte[section.getStrLen()];
				file.read(msg);
				try {
					return new String(msg, "UTF-16LE");
				} catch (UnsupportedEncodingException e) {
				}
			}
		file.seek(old);
		return null;
	}

}
