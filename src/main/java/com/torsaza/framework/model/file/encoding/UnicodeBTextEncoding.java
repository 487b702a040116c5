package com.torsaza.framework.model.file.encoding;

/**
 * UTF-16 big-endian: every char is two bytes, high byte first. A file in it starts with FE FF.
 */
public final class UnicodeBTextEncoding extends UnicodeLTextEncoding
{
	public final static byte[] FLAG = {
			-2, -1
	};

	@Override
	public byte getType()
	{
		return 3;
	}

	@Override
	public byte[] getFlag()
	{
		return FLAG;
	}

	@Override
	protected char toChar(byte first, byte second)
	{
		return TextEncoding.byte2char(second, first);
	}
}
