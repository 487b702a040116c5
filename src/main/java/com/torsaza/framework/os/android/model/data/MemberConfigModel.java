package com.torsaza.framework.os.android.model.data;

/**
 * A membership plan on sale: its name, price and original price in yuan (shown struck through
 * when higher), and the promotion id (pmid) a purchase of it carries.
 */
public class MemberConfigModel {
	private final String ncItemName;
	private final int iPrice;
	private final int iOrgPrice;
	private final int pmid;

	/** A plan sold at its full price. */
	public MemberConfigModel(String ncItemName, int iPrice, int pmid) {
		this(ncItemName, iPrice, iPrice, pmid);
	}

	public MemberConfigModel(String ncItemName, int iPrice, int iOrgPrice, int pmid) {
		this.ncItemName = ncItemName;
		this.iPrice = iPrice;
		this.iOrgPrice = iOrgPrice;
		this.pmid = pmid;
	}

	public String getNcItemName() {
		return ncItemName;
	}

	public int getiPrice() {
		return iPrice;
	}

	public int getiOrgPrice() {
		return iOrgPrice;
	}

	public int getPmid() {
		return pmid;
	}
}
