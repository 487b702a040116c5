package com.torsaza.framework.model.file.encoding;

/**
 * UTF-8 in a file without the EF BB BF mark: the text starts at the first byte.
 */
public final class UTF8NoHeaderTextEncoding extends UTF8TextEncoding
{
	@Override
	public byte getType()
	{
		return 6;
	}

	@Override
	public byte getFlagSize()
	{
		return 0;
	}

	@Override
	public byte[] getFlag()
	{
		return null;
	}
}
