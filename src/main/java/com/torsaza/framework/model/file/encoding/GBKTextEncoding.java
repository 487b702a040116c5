/*
 * Speeds up GBK decoding with a static table, shared by all instances and keyed by the two bytes
 * at beginPos, and falls back to the parent decoder when there is no hit.
 */
package com.torsaza.framework.model.file.encoding;

import com.torsaza.framework.model.file.CharsetConvertArg;

public final class GBKTextEncoding extends ANSITextEncoding
{
	// cache of decoded GBK double-byte codes (low byte first) to Unicode chars
	public static char[] GBK_2_UNI_MAP = new char[0x10000];

	public GBKTextEncoding()
	{
		super("GBK");
	}

	@Override
	public boolean nextChar(CharsetConvertArg arg)
	{
		int x1 = arg.fromBuf[arg.beginPos] & 0x00FF;
		int x2 = arg.fromBuf[arg.beginPos + 1] & 0x00FF;
		// The low byte comes first, so bytes 0xD6 0xD0 give index 0xD0D6.
		int pos = (x2 << 8) + x1;
		if (x2 >= 0x40 && x2 <= 0xFE && x1 >= 0x81 && x1 <= 0xFE && GBK_2_UNI_MAP[pos] != 0)
		{
			arg.nextPos = arg.beginPos + 2;
			arg.result = GBK_2_UNI_MAP[pos];
			return true;
		}
		if (super.nextChar(arg))
		{
			// Only results that consumed two bytes are stored, and a zero entry counts as not yet
			// stored.
			if (arg.nextPos - arg.beginPos == 2)
				GBK_2_UNI_MAP[pos] = arg.result;
			return true;
		}
		return false;
	}

}
