/*
 * Recognises the '#' 0x000a section that may follow a picture. UmdParser.readPicFile consumes its
 * body only when isValid holds.
 */
package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.IRandomAccessFile;

/**后面紧接着的片段(x08x0A)*/
class UmdPicNousedSection {

	public byte firstChar3 = 0; // #
	public short skipType = 0; // 0x000a

	public boolean isValid() {
		return firstChar3 == '#' && skipType == 0x000a;
	}

	/**
	 * Reads three bytes; success depends on the short alone.
	 */
	public boolean read(IRandomAccessFile file) {
		Byte fisrt = file.readByte();
		Short type = file.readShort();

		boolean ret = false;
		if (type != null) {
			firstChar3 = fisrt.byteValue();
			skipType = type.shortValue();

			ret = true;
		}
		return ret;
	}

}
