/*
 * Reads a text file one character at a time, forward or backward, through a fixed-size byte
 * window. open sizes the window and copies the encoding details from the file. next and prev
 * decode characters from byteBuf at curBufPos, and they refill the window through loadBuf when the
 * cursor nears an edge. The absolute text position is always bufHeadTxtPos + curBufPos, which
 * getBookmark returns. Encoder type codes 2 and 3 are decoded inline as two-byte units; every
 * other type goes through the encoder using the shared arg object.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.CharsetConvertArg;
import com.torsaza.framework.model.file.encoding.ITextEncoding;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;

public final class TextStream implements ITextStream {
	/**
	 * Capacity in bytes that open(f) passes on when no size is given.
	 */
	public static int DEF_BUF_SIZE = 16384;
	
	protected IKJTextFile file;
	
	/*byte缓存*/		
	protected byte[] byteBuf;
	
	private byte encoderType;
	private ITextEncoding encoder;
	/*缓存总容量*/
	protected long bufCap;
	/*可用缓存大小*/
	protected long bufSize;
	/*当前指针位置在缓存中的偏移*/
	protected long curBufPos;
	/*缓存头部在file中的位置*/
	protected long bufHeadTxtPos;		
	
	/**
	 * Largest byte count of one character in the current encoding; next uses it to decide when the
	 * window must be refilled.
	 */
	private byte readBytes = 2;
	
	private CharsetConvertArg arg = new CharsetConvertArg();
	
	@Override
	protected void finalize() throws Throwable {		
		clear();		 
		super.finalize();
	}
	
	public boolean open(IKJTextFile f) {
		return open(f, DEF_BUF_SIZE);
	}
	
	@Override
	public boolean open(IKJTextFile f, int bufCap) {
		// Resets the window and cursor before the new file and buffer are set.
		clear();
		file = f;
		this.bufCap = bufCap;
		encoder = file.getEncoder();
		readBytes = encoder.getMaxByteCount();
		byteBuf = new byte[bufCap];
		encoderType = encoder.getType();
		return true;
	}
	
	public boolean isOpen() {
		return file != null ? file.isOpen():false;
	}	
	
	public boolean close() {
		boolean res = false;
		if (file != null && file.close()) {
			clear();
			res = true;
		}
		return res;
	}

	public IKJTextFile getTextFile() {
		return file;
	}
	
	public boolean isValidBookmark(long offset) {
		return  ( file != null ) && (offset <= file.getTextLength());
	}
	
	public long getBookmark() {
		return bufHeadTxtPos + curBufPos;
	}
	
	/**
	 * Moves the cursor inside the current window if possible. Otherwise it reloads the window
	 * around the offset. An offset equal to the text length is valid but never in the window, so
	 * it always triggers a reload.
	 */
	public boolean setBookmark(long offset) {
		boolean res = false;
		do {
			if (!isValidBookmark(offset))
				break;
			if (!inBuf(offset)) {
				res = loadRandomBuf(offset);
				break;
			}
			curBufPos = offset - bufHeadTxtPos;
			assert curBufPos < bufSize;
			res = true;
		} while (false);
		return res;
	}

	public void clearBuf() {
		curBufPos = 0;
		bufSize = 0;		
		bufHeadTxtPos = 0;
		if ( file != null ) {
			encoder = file.getEncoder();
			readBytes = encoder.getMaxByteCount();
			encoderType = encoder.getType();
		}
	}
	
	public boolean next(char[] wr) {
		boolean res = false;
		do {
			// step 1 判定是否超出读取范围
			if (curBufPos + readBytes >= bufSize) {
				if (isEof() || !loadNextBuf())
					break;
			}
			switch (encoderType) {
			case 2:
				// Type 2 joins the bytes in stream order; type 3 below passes them swapped.
				wr[0] = TextEncoding.byte2char(byteBuf[(int)curBufPos], byteBuf[(int)(curBufPos + 1)]);
				curBufPos += 2;
				res = true;
				break;
			case 3:
				wr[0] = TextEncoding.byte2char(byteBuf[(int)(curBufPos + 1)],byteBuf[(int)curBufPos]);			
				curBufPos += 2;
				res = true;
				break;
			default:			
				arg.init(byteBuf, (int)curBufPos);
				if ( encoder.nextChar(arg) ) {
					wr[0] = arg.result;
					curBufPos = arg.nextPos;
					res = true;
				}
				break;
			}
		}while(false);
		return res;
	}
	
	public boolean prev( char[] wr ) {
	    boolean res = false;
		ITextEncoding enc = file.getEncoder();	
		byte maxCount = enc.getMaxByteCount();

		do {
			// Near the window start, a window that begins past the text start is re-centred on the
			// bookmark. In the first window, prev yields the first character (or a space if
			// decoding fails) and parks the cursor at 0.
			if  ( curBufPos < maxCount ) {
				if ( bufHeadTxtPos > 0 ) {
					if ( !loadPrevBuf() ) 
						break;
				} else {
					if ( curBufPos == 0 ) 
						break;
					//第一页文本
					arg.init(byteBuf, 0);
					if ( enc.nextChar(arg) ) 
						wr[0] = arg.result;
					else
						wr[0] = ' ';
					curBufPos = 0;
					res = true;
					break;
				}									
			}

			arg.init(byteBuf, (int)curBufPos);
			if ( enc.prevChar(arg) ) {
				wr[0] = arg.result;
				curBufPos = arg.nextPos;
				res = true;
			}			
		}while(false);
		return res;		
	}	
	
	public boolean isEof() {		
		return bufHeadTxtPos + curBufPos >= file.getTextLength();
	}
	
	public boolean isBof() {
	    return bufHeadTxtPos + curBufPos == 0;
	}
	
	//当前位置是否在第一页
	protected boolean inFirstPage() {
		// True while the absolute position is below the smaller of bufCap and the text length.
		long headPos = bufHeadTxtPos;
		long total = (bufCap < file.getTextLength()) 
			? bufCap:file.getTextLength();		
		return curBufPos + headPos < total;
	}
	
	protected boolean isEmpty() {
		return (bufSize == 0);
	}
	
	protected long getBufHeadPos() {
		return bufHeadTxtPos;
	}
	
	protected long getBufTailPos() {
		return bufHeadTxtPos + bufSize;
	}
	
	protected void clear() {
		byteBuf = null;
		file = null;
		curBufPos = 0;
		bufSize = 0;
		bufCap = 0;
		bufHeadTxtPos = 0;
	}
	
	/**
	 * Leaves the cursor at the window head, because offset equals bufHeadTxtPos; callers that need
	 * another cursor set it afterwards.
	 */
	protected boolean loadBuf( long offset ) {
		boolean res = false;
		do {
			if (byteBuf == null)
				break;
			//A:设置bufSize为0
			bufSize = 0;
			curBufPos = 0;
			//B:更新缓存头部
			bufHeadTxtPos = offset;
			//C:文本文件指针指向缓存头部
			file.setTextPos(bufHeadTxtPos);
			//D:读取数据并更新bufSize
			bufSize = file.read(byteBuf);
			//E:修改文本缓冲区指针的位置
			curBufPos = offset - bufHeadTxtPos;
			//返回更新结果
			res = true;
		}while(false);
		return res;
	}
	
	/**
	 * Half-open range: the text position at bufHeadTxtPos + bufSize is outside the window.
	 */
	protected boolean inBuf(long textPos) {
		return textPos >= bufHeadTxtPos && textPos < bufHeadTxtPos + bufSize;
	}
	
	protected boolean loadPrevBuf() {
		return loadRandomBuf(getBookmark());
	}
	
	protected boolean loadNextBuf() {
		return loadBuf(bufHeadTxtPos + curBufPos);
	}
	
	/**
	 * Centres the offset in the window. With bufCap 16384, an offset of 20000 gives head 11808 and
	 * cursor 8192, while an offset of 5000 gives head 0 and cursor 5000.
	 */
	protected boolean loadRandomBuf(long offset) {
		long halfCap = (bufCap / 2);
		long head = (offset >= halfCap) ? offset - halfCap : 0;
		long pos = offset - head;
		boolean res = false;
		if ( loadBuf(head) ) {
			curBufPos = pos;
			res = true;
		}
		return res;
	}
	
}
