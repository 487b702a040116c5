/*
 * Decodes UTF-8 one character at a time, forward with nextChar and backward with prevChar, through
 * a CharsetConvertArg. Bit masks on the lead byte pick a one-, two- or three-byte sequence.
 * toUnicode chains nextChar across a whole array, and FLAG is the three-byte mark that
 * TextEncoding.parseEncodingType compares against.
 */
package com.torsaza.framework.model.file.encoding;

import com.torsaza.framework.model.file.CharsetConvertArg;

public class UTF8TextEncoding implements ITextEncoding
{
	public final static byte[] FLAG = {
			-17, -69, -65
	};

	@Override
	public byte getType()
	{
		return 1;
	}

	@Override
	public byte getMaxByteCount()
	{
		return 3;
	}

	@Override
	public byte getFlagSize()
	{
		return 3;
	}

	@Override
	public byte[] getFlag()
	{
		return FLAG;
	}

	public String toUnicode(byte[] bytes)
	{
		CharsetConvertArg arg = new CharsetConvertArg();

		StringBuffer sb = new StringBuffer();
		// Each pass starts at the nextPos the previous call left behind. A failed call, such as a
		// multi-byte sequence cut off at the end, ends the loop and drops the remaining bytes.
		for (int pos = 0; pos < bytes.length; pos = arg.nextPos)
		{
			arg.init(bytes, pos);
			if (!nextChar(arg))
				break;
			sb.append(arg.result);
		}
		return sb.substring(0);
	}

	@Override
	public boolean isFixedBytes()
	{
		return false;
	}

	@Override
	public boolean nextChar(CharsetConvertArg arg)
	{
		// Needs beginPos inside fromBuf; multi-byte sequences also need their trailing bytes.
		if (arg == null || arg.fromBuf == null || arg.beginPos >= arg.fromBuf.length || arg.beginPos < 0)
			return false;
		if (((char) arg.fromBuf[arg.beginPos] & 0x80) == 0)// 1字节编码(0xxxxxxx)
		{
			arg.result = (char) TextEncoding.byte2char(arg.fromBuf[arg.beginPos], (byte) 0);
			arg.nextPos = arg.beginPos + 1;
		}
		else if (((char) arg.fromBuf[arg.beginPos] & 0xE0) == 0xE0)// 3字节编码(1110xxxx 10xxxxxx 10xxxxxx)
		{
			// Both trailing bytes must lie inside the array. For example, E4 B8 AD gives 0x4000 +
			// 0xE00 + 0x2D = 0x4E2D.
			if (arg.beginPos + 2 >= arg.fromBuf.length)
				return false;
			arg.result = (char) ((arg.fromBuf[arg.beginPos] & 0x0F) << 12);
			arg.result += (char) ((arg.fromBuf[arg.beginPos + 1] & 0x3F) << 6);
			arg.result += (char) (arg.fromBuf[arg.beginPos + 2] & 0x3F);
			arg.nextPos = arg.beginPos + 3;
		}
		else if (((char) arg.fromBuf[arg.beginPos] & 0xC0) == 0xC0)// 2字节编码(110xxxxx 10xxxxxx)
		{
			if (arg.beginPos + 1 >= arg.fromBuf.length)
				return false;
			// For example, C3 A9 gives (0x03 << 6) + 0x29 = 0xE9.
			arg.result = (char) ((arg.fromBuf[arg.beginPos] & 0x1F) << 6);
			arg.result += (char) (arg.fromBuf[arg.beginPos + 1] & 0x3F);
			arg.nextPos = arg.beginPos + 2;
		}
		else
		// 不支持的编码
		{
			// A continuation byte found in lead position becomes a space, and only that byte is
			// skipped.
			arg.result = ' ';
			arg.nextPos = arg.beginPos + 1;
		}
		return true;
	}

	@Override
	public boolean prevChar(CharsetConvertArg arg)
	{
		if (arg == null || arg.fromBuf == null || arg.beginPos < 1)
			return false;
		// Going backward only the candidate lead byte is checked, three bytes back before two; the
		// trailing bytes are not validated.
		if ((arg.fromBuf[arg.beginPos - 1] & 0x80) == 0)// 1字节编码(0xxxxxxx)
		{
			arg.result = (char) TextEncoding.byte2char(arg.fromBuf[arg.beginPos - 1], (byte) 0);
			arg.nextPos = arg.beginPos - 1;
		}
		else if (arg.beginPos >= 3 && (arg.fromBuf[arg.beginPos - 3] & 0xE0) == 0xE0)// 3字节编码(1110xxxx 10xxxxxx 10xxxxxx)
		{
			arg.result = (char) ((arg.fromBuf[arg.beginPos - 3] & 0x0F) << 12);
			arg.result += (char) ((arg.fromBuf[arg.beginPos - 2] & 0x3F) << 6);
			arg.result += (char) (arg.fromBuf[arg.beginPos - 1] & 0x3F);
			arg.nextPos = arg.beginPos - 3;
		}
		else if (arg.beginPos >= 2 && (arg.fromBuf[arg.beginPos - 2] & 0xC0) == 0xC0)// 2字节编码(110xxxxx 10xxxxxx)
		{
			arg.result = (char) ((arg.fromBuf[arg.beginPos - 2] & 0x1F) << 6);
			arg.result += (char) (arg.fromBuf[arg.beginPos - 1] & 0x3F);
			arg.nextPos = arg.beginPos - 2;
		}
		// 不支持的编码
		else
		{
			// A byte matching no pattern stops the backward scan and leaves result and nextPos
			// unchanged.
			return false;
		}
		return true;
	}

}
