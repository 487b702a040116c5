/*
 * Value type for a half-open span [begin, end) of long text positions. It is ordered by begin
 * alone, compared for equality on both ends, and (0,0) counts as empty.
 */
package com.torsaza.framework.model.viewer;

/******************************************************************************/
/**
 * @file TextRange.java
 */
/**
 * @brief 描述起始范围的值对象.如果begin=0且end=0则表示range为空. 比较时 tr2.begin > tr1.begin
 *        返回 1, tr2.begin < tr1.begin 返回 -1, tr2.begin = tr1.begin 返回 0
 */
/******************************************************************************/

public final class TextRange implements Comparable<TextRange> {

	public long begin, end;

	public TextRange() {
		setEmpty(); /* empty in default */
	}

	public TextRange(final long b, final long e) {
		begin = b;
		end = e;
	}

	public TextRange(final TextRange r) {
		begin = r.begin;
		end = r.end;
	}

	public boolean isEmpty() {
		// Only (0,0) is empty; a range such as (5,5) is not empty but is still invalid.
		return begin == end && end == 0;
	}

	public void setEmpty() {
		end = 0;
		begin = 0;
	}

	public boolean isValid() {
		return begin < end;
	}

	public void normalize() {
		if (begin > end) {
			final long t = begin;
			begin = end;
			end = t;
		}
	}

	@Override
	public int compareTo(final TextRange r) {
		// end is ignored, so two ranges can compare as 0 while equals returns false.
		return begin < r.begin ? -1 : (begin == r.begin ? 0 : 1);
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof TextRange)) {
			return false;
		}
		return begin == ((TextRange) o).begin && end == ((TextRange) o).end;
	}

	@Override
	public int hashCode() {
		return 31 * (int) (begin ^ (begin >>> 32)) + (int) (end ^ (end >>> 32));
	}

	public boolean intersect(
			final TextRange r1, /* range1 */
			final TextRange rs /* intersect range */
	) {
		// The overlap goes into rs: [2,8) with [5,12) gives [5,8) and true, while disjoint ranges
		// give false.
		rs.begin = begin > r1.begin ? begin : r1.begin;
		rs.end = end < r1.end ? end : r1.end;
		return rs.isValid();
	}

	public boolean in(final long pos) {
		return begin <= pos && pos < end;
	}
}
