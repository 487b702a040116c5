/*
 * Static helpers for the text encodings. They pick a default ANSI charset name from a locale, map
 * type codes (1 UTF-8 with mark, 2 UTF-16LE, 3 UTF-16BE, 6 UTF-8 without mark, 10 ANSI) to
 * decoders and Java charset names, and guess a type from the leading bytes. They also classify
 * characters and pack values in little-endian order. DefaultAnsiCharsetName is a mutable static
 * field, so calling init changes what later create and toEncodingString calls return for type 10.
 */
package com.torsaza.framework.model.file.encoding;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class TextEncoding
{

	public static final String CharsetName_BIG5 = "BIG5";
	public static final String CharsetName_GB2312 = "HZ-GB-2312";
	public static final String CharsetName_GBK = "GBK";
	public static final String CharsetName_KOR = "EUC-KR";
	public static final String CharsetName_ENG = "iso-8859-1";

	public static String DefaultAnsiCharsetName = CharsetName_GBK;
	public static String DefaultEnCharsetName = CharsetName_ENG;

	/**
	 * Chinese with country CN gives GBK, other Chinese locales give BIG5, Korean gives EUC-KR, and
	 * every other language gives GBK.
	 */
	public static void init(Locale local)
	{
		if (local.getLanguage().equalsIgnoreCase("zh") || local.getLanguage().equalsIgnoreCase("zh"))
		{
			if (local.getCountry().equalsIgnoreCase("cn"))
				DefaultAnsiCharsetName = CharsetName_GBK;
			else
				DefaultAnsiCharsetName = CharsetName_BIG5;
		}
		else if (local.getLanguage().equalsIgnoreCase("ko") || local.getLanguage().equalsIgnoreCase("ko"))
			DefaultAnsiCharsetName = CharsetName_KOR;
		else
			DefaultAnsiCharsetName = CharsetName_GBK;
	}

	/**
	 * An unknown type code returns null. For type 10, a GBK or HZ-GB-2312 default gets the caching
	 * GBK decoder, and any other name gets a generic ANSI decoder.
	 */
	public final static ITextEncoding create(byte encodeType)
	{
		ITextEncoding encoding = null;
		switch (encodeType)
		{
			case 2:
				encoding = new UnicodeLTextEncoding();
				break;
			case 3:
				encoding = new UnicodeBTextEncoding();
				break;
			case 1:
				encoding = new UTF8TextEncoding();
				break;
			case 6:
				encoding = new UTF8NoHeaderTextEncoding();
				break;
			case 10:
				if (DefaultAnsiCharsetName.equalsIgnoreCase(CharsetName_GBK) || DefaultAnsiCharsetName.equalsIgnoreCase(CharsetName_GB2312))
					encoding = new GBKTextEncoding();
				else
					encoding = new ANSITextEncoding(DefaultAnsiCharsetName);
				break;
		}

		return encoding;
	}

	public final static String toEncodingString(byte encodeType)
	{
		String encoding = null;
		switch (encodeType)
		{
			case 2:
				encoding = "UTF-16LE";
				break;
			case 3:
				encoding = "UTF-16BE";
				break;
			// Types 1 and 6 differ only by the leading mark, which is not part of the charset
			// name.
			case 1:
			case 6:
				encoding = "UTF-8";
				break;
			case 10:
				encoding = DefaultAnsiCharsetName;
				break;
		}
		return encoding;
	}

	// 根据BOM判断编码；无BOM时按字节特征推测是否为无BOM的UTF-8，参数无效时返回0
	public final static byte parseEncodingType(byte[] data, int dataOffset, int dataLen)
	{
		// dataLen acts as an exclusive end index into data, not as a count after dataOffset.
		if (data == null || dataLen <= 1 || dataOffset >= dataLen)
			return 0;

		if (data[dataOffset] == UnicodeBTextEncoding.FLAG[0] && data[dataOffset + 1] == UnicodeBTextEncoding.FLAG[1])
			return 3;
		else if (data[dataOffset] == UnicodeLTextEncoding.FLAG[0] && data[dataOffset + 1] == UnicodeLTextEncoding.FLAG[1])
			return 2;

		if (dataLen > 2 && data[dataOffset] == com.torsaza.framework.model.file.encoding.UTF8TextEncoding.FLAG[0] && data[dataOffset + 1] == UTF8TextEncoding.FLAG[1] && data[dataOffset + 2] == UTF8TextEncoding.FLAG[2])
			return 1;

		// With three or more bytes the guess starts as UTF-8 without a mark until a byte
		// contradicts it. For example, C3 A9 41 matches a two-byte sequence and stays type 6,
		// while D6 D0 41 fails because D0 is no continuation byte, giving 10.
		byte encodeType = (byte) (dataLen < 3 ? 10 : 6);
		int count = 0, c1, c2, c3, pos = dataOffset;
		// Each step needs three bytes in range, so a sequence that starts in the last two
		// positions is never examined.
		while (pos + 3 <= dataLen)
		{
			c1 = data[pos] & 0x00FF;
			if (c1 < 0x80)
			{
				pos++;
				continue;
			}
			c2 = data[pos + 1] & 0x00FF;
			c3 = data[pos + 2] & 0x00FF;
			if (c1 >= 0xE0 && c1 <= 0xEF && c2 >= 0x80 && c2 <= 0xBF && c3 >= 0x80 && c3 <= 0xBF)
			{
				count++;
				pos += 3;
			}
			else if (c1 >= 0xC0 && c1 <= 0xDF && c2 >= 0x80 && c2 <= 0xBF)
			{
				count++;
				pos += 2;
			}
			else
			{
				encodeType = 10;
				break;
			}
		}

		// Pure ASCII input has no multi-byte sequence and is reported as ANSI.
		if (encodeType == 6)
			if (count <= 0)
				encodeType = 10;

		return encodeType;
	}

	public final static boolean isNewLine(char ch)
	{
		return ch == 0x000A || ch == 0x000D;
	}

	public final static boolean isUnicodeNewLine(char ch)
	{
		return ch == 0x2029;
	}

	public final static char space()
	{
		return 0x0020;
	}

	public final static boolean isSpace(char ch)
	{
		return ch == 0x0020;
	}

	public final static boolean isPrivateArea(char ch)
	{
		if (ch >= 0xE000 && ch <= 0xF8FF)
			return true;
		else
			return false;
	}

	public final static boolean isChineseSpace(char ch)
	{
		return ch == 0x3000;
	}

	public final static boolean isChinese(char ch)
	{
		return ch >= 0x4E00 && ch <= 0x9FA5;
	}

	public final static boolean isEnglishLetter(char ch)
	{
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
	}

	public final static boolean isEnglishLinkLetter(char ch)
	{
		return ch == '\'' || ch == '_';
	}

	public final static boolean isDigital(char ch)
	{
		// Accepts ASCII digits and also the further characters listed in digs.
		return digs.indexOf(ch) != -1;
	}

	final static String digs = "0123456789\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u96f6\u58f9\u4fe9\u4e24\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u7396\u62fe\u3007\u767e\u4f70\u5343\u4edf\u25cb\u039f\uff10\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19\uff2f";

	public final static char byte2char(byte low, byte high)
	{
		// Little-endian: low 0x41 with high 0x4E gives 0x4E41.
		char ch = (char) (((char) (high & 0xFF) << 8) + (low & 0xFF));
		return ch;
	}

	public final static int byte2int(byte b1, byte b2, byte b3, byte b4)
	{
		// b1 is the least significant byte.
		return (b1 & 0xFF) + ((b2 & 0xFF) << 8) + ((b3 & 0xFF) << 16) + ((b4 & 0xFF) << 24);
	}

	public final static byte[] int2bytes(int value, byte[] buf)
	{
		// buf must hold at least four bytes; it is filled low byte first and returned as the same
		// array.
		buf[0] = (byte) (value & 0x000000FF);
		buf[1] = (byte) ((value >> 8) & 0x000000FF);
		buf[2] = (byte) ((value >> 16) & 0x000000FF);
		buf[3] = (byte) ((value >> 24) & 0x000000FF);
		return buf;
	}

	public final static byte[] short2bytes(short value, byte[] buf)
	{
		buf[0] = (byte) (value & 0x000000FF);
		buf[1] = (byte) ((value >> 8) & 0x000000FF);
		return buf;
	}

	public final static byte[] char2bytes(char value, byte[] buf)
	{
		buf[0] = (byte) (value & 0x000000FF);
		buf[1] = (byte) ((value >> 8) & 0x000000FF);
		return buf;
	}

	public final static int reverse(int value)
	{
		// Reverses the byte order, e.g. 0x11223344 becomes 0x44332211.
		return byte2int((byte) ((value >> 24) & 0x00FF), (byte) ((value >> 16) & 0x00FF), (byte) ((value >> 8) & 0x00FF), (byte) (value & 0x00FF));
	}

	public final static short word(short value)
	{
		// Swaps the two bytes: 0x1234 becomes 0x3412.
		return (short) (((short) (byte) (value & 0x00FF) << 8) + ((value >> 8) & 0x00FF));
	}

	public static String convert(String src, String srcEncodeType, String dstEncodeType)
	{
		String dst = null;
		try
		{
			// The characters are encoded under one charset and the bytes read back under another;
			// an unsupported name on either side leaves dst null.
			byte[] buf = src.getBytes(srcEncodeType);
			dst = new String(buf, dstEncodeType);
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return dst;
	}
}
