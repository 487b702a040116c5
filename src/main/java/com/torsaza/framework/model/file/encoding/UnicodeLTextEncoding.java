/*
 * Decodes UTF-16 from a byte buffer two bytes at a time, forwards or backwards, through
 * CharsetConvertArg. Subclasses change the byte order only by overriding toChar.
 */
package com.torsaza.framework.model.file.encoding;

import com.torsaza.framework.model.file.CharsetConvertArg;

/**
 * UTF-16 little-endian: every char is two bytes, low byte first. A file in it starts with FF FE.
 */
public class UnicodeLTextEncoding implements ITextEncoding
{
	public final static byte[] FLAG = {
			-1, -2
	};

	@Override
	public byte getType()
	{
		return 2;
	}

	@Override
	public byte getMaxByteCount()
	{
		return 2;
	}

	@Override
	public byte getFlagSize()
	{
		return 2;
	}

	@Override
	public byte[] getFlag()
	{
		return FLAG;
	}

	@Override
	public boolean isFixedBytes()
	{
		return true;
	}

	protected char toChar(byte first, byte second)
	{
		return TextEncoding.byte2char(first, second);
	}

	@Override
	public boolean nextChar(CharsetConvertArg arg)
	{
		// Two whole bytes must start at beginPos. With a 4-byte buffer, beginPos 3 fails because 3
		// + 1 >= 4.
		if (arg == null || arg.fromBuf == null || arg.beginPos < 0 || arg.beginPos + 1 >= arg.fromBuf.length)
			return false;
		arg.result = toChar(arg.fromBuf[arg.beginPos], arg.fromBuf[arg.beginPos + 1]);
		arg.nextPos = arg.beginPos + 2;
		return true;
	}

	@Override
	public boolean prevChar(CharsetConvertArg arg)
	{
		// Reads the two bytes just before beginPos, so beginPos may equal the buffer length. With
		// a 4-byte buffer, beginPos 4 decodes bytes 2 and 3 and sets nextPos to 2.
		if (arg == null || arg.fromBuf == null || arg.beginPos < 2 || arg.beginPos > arg.fromBuf.length)
			return false;
		arg.result = toChar(arg.fromBuf[arg.beginPos - 2], arg.fromBuf[arg.beginPos - 1]);
		arg.nextPos = arg.beginPos - 2;
		return true;
	}
}
