/*
 * Decodes one character at a time from a byte array in a locale charset, either the platform
 * default or a named one, with no byte-order mark. Bytes below 0x80 map straight to characters,
 * and a higher byte is fed with at most one following byte to a CharsetDecoder. Both nextChar and
 * prevChar take fromBuf and beginPos from a CharsetConvertArg and write result and nextPos back
 * into it, and every call reuses the decoder and the two buffer fields.
 */
package com.torsaza.framework.model.file.encoding;

import com.torsaza.framework.model.file.CharsetConvertArg;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class ANSITextEncoding implements ITextEncoding
{
	private CharsetDecoder decoder;
	private CharBuffer charBuf;
	private ByteBuffer byteBuf;

	public ANSITextEncoding()
	{
		// The output buffer holds a single char, so the decoder stops after the first character;
		// nextChar relies on this to tell a two-byte character from two one-byte ones.
		charBuf = CharBuffer.allocate(1);
		byteBuf = ByteBuffer.allocate(2);
		decoder = Charset.defaultCharset().newDecoder();
	}

	public ANSITextEncoding(String charsetName)
	{
		charBuf = CharBuffer.allocate(1);
		byteBuf = ByteBuffer.allocate(2);
		if (charsetName != null && charsetName.length() > 0)
			decoder = Charset.forName(charsetName).newDecoder();
		else
			decoder = Charset.defaultCharset().newDecoder();
	}

	@Override
	public byte[] getFlag()
	{
		return null;
	}

	@Override
	public byte getFlagSize()
	{
		return 0;
	}

	@Override
	public byte getMaxByteCount()
	{
		return 2;
	}

	@Override
	public byte getType()
	{
		// Type 10 is the code TextEncoding.create and toEncodingString use for the ANSI charset.
		return 10;
	}

	@Override
	public boolean isFixedBytes()
	{
		return false;
	}

	@Override
	public boolean nextChar(CharsetConvertArg arg)
	{
		// Returns false when no byte remains at beginPos.
		if (arg.beginPos >= arg.fromBuf.length)
			return false;
		char c1 = (char) (arg.fromBuf[arg.beginPos] & 0x00FF);// 强制转型，避免JAVA认为是负数
		if (c1 < 0x80)
		{
			arg.nextPos = arg.beginPos + 1;
			arg.result = c1;
			return true;
		}
		else
		{
			// At most two bytes are offered, and fewer at the end of the array: with 5 bytes and
			// beginPos 4, readBytes is 1.
			int readBytes = (arg.fromBuf.length - arg.beginPos) <= 2 ? (arg.fromBuf.length - arg.beginPos) : 2;
			try
			{
				((Buffer) byteBuf).clear();
				byteBuf.put(arg.fromBuf, arg.beginPos, readBytes);
				((Buffer) byteBuf).flip();
				((Buffer) charBuf).rewind();
				CoderResult result = decoder.decode(byteBuf, charBuf, true);
				if (result.isError())
				{
					// Undecodable bytes become a space, and only one byte is skipped.
					arg.result = ' ';
					arg.nextPos = arg.beginPos + 1;
				}
				else if (result.isOverflow())
				{
					// Overflow means the bytes held more than one character, such as two high
					// bytes in a single-byte charset, so only the first byte is consumed.
					arg.nextPos = arg.beginPos + 1;
					arg.result = charBuf.get(0);
				}
				else
				{
					// Underflow means all readBytes went into the one character, as with a GBK
					// pair, so all of them are consumed.
					arg.nextPos = arg.beginPos + readBytes;
					arg.result = charBuf.get(0);
				}
				return true;
			}
			catch (Exception e)
			{
				arg.result = ' ';
				arg.nextPos = arg.beginPos + 1;
				return true;
			}
		}
	}

	@Override
	public boolean prevChar(CharsetConvertArg arg)
	{
		if (arg == null || arg.fromBuf == null || arg.beginPos < 1)
			return false;
		char prev = (char) (arg.fromBuf[arg.beginPos - 1] & 0x00FF);// 强制转型，避免JAVA认为是负数
		if (arg.beginPos == 1)
		{
			arg.result = prev;
			arg.nextPos = 0;
			return true;
		}
		else
		{
			char curr = (char) (arg.fromBuf[arg.beginPos] & 0x00FF);// 强制转型，避免JAVA认为是负数
			char prevPrev = (char) (arg.fromBuf[arg.beginPos - 2] & 0x00FF);// 强制转型，避免JAVA认为是负数
			// A CR or LF before beginPos that sits next to another line-break byte is returned on
			// its own rather than paired with its neighbour.
			if (TextEncoding.isNewLine(prev) && (TextEncoding.isNewLine(prevPrev) || TextEncoding.isNewLine(curr)))// 很可能出现干扰
			{
				arg.result = prev;
				arg.nextPos = arg.beginPos - 1;
				return true;
			}
			try
			{
				((Buffer) byteBuf).clear();
				// The two bytes before beginPos are tried as one character; on an error or
				// overflow the step backs up one byte and returns that byte's raw value.
				byteBuf.put(arg.fromBuf, arg.beginPos - 2, 2);
				((Buffer) byteBuf).rewind();
				((Buffer) charBuf).rewind();
				CoderResult result = decoder.decode(byteBuf, charBuf, true);
				if (result.isError())
				{
					arg.nextPos = arg.beginPos - 1;
					arg.result = prev;
				}
				else if (result.isOverflow())
				{
					arg.nextPos = arg.beginPos - 1;
					arg.result = prev;
				}
				else
				{
					arg.nextPos = arg.beginPos - 2;
					((Buffer) charBuf).clear();
					arg.result = charBuf.get(0);
				}
				return true;
			}
			catch (Exception e)
			{
				arg.nextPos = arg.beginPos - 1;
				arg.result = prev;
				return true;
			}
		}
	}
}
