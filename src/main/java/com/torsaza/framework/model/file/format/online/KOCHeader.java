/*
 * Header of an online resource cache file, holding the owning user, the book id, the write time
 * and the cached chapter numbers, with checks to run before reusing the cache.
 */
package com.torsaza.framework.model.file.format.online;

/**在线资源缓存文件头*/
public class KOCHeader {
	public String user;
	public String bid;	// book id
	public long time;
	public int[] chapters;

	public boolean isAuthority(String user_) {
		return user.equals(user_);
	}

	public boolean isOverTime() {
		long now = System.currentTimeMillis();
		// Uses the absolute difference, so a time more than a day in the future also counts as
		// expired.
		return Math.abs(now - time) > (24L*3600*1000);	// 24 hour
	}

	public boolean isRange(String bid_, int chapter_) {
		boolean res = false;
		if(null == chapters || null == bid_ || !bid_.equals(bid)) {
			return false;
		}
		final int len = chapters.length;
		for(int i=0; i<len; i++) {
			if(chapters[i] == chapter_) {
				res = true;
				break;
			}
		}
		return res;
	}
	public boolean isContainSameChapter(int startIndex, int endIndex){
		boolean res = false;
		if( chapters == null ){
			return false;
		}else{
			// Finds the smallest and largest chapter and reports whether [startIndex, endIndex]
			// overlaps that span; with chapters {3,7,5}, the ranges (1,4) and (1,9) give true and
			// (8,9) gives false.
			int startCid = chapters[0];
			int endId = chapters[0];
			for( int i=0; i< chapters.length; i++ ){
				if( startCid > chapters[i]){
					startCid = chapters[i];
				}
				if( endId <= chapters[i]){
					endId = chapters[i];
				}
			}
			if( startIndex >= startCid && startIndex <= endId ){
				res = true;
			}else if( endIndex >= startCid && endIndex <= endId){
				res = true;
			}else if( startIndex <= startCid  && endIndex >= endId ){
				res = true;
			}
		}
		return res;
	}
	/** get current chapter position in chapters
	 *  @param cur: current chapter
	 *  @param nblereadIndex: counter pass-reading chapters
	 */
	public boolean curPos(int cur, int nblereadIndex[]) {
		boolean res = false;
		if(null == chapters) {
			return false;
		}
		int i=0, index=0;
		for(; i<chapters.length; i++) {
			// Chapters at or below cur are counted into slot 0 and the rest into slot 1, so the
			// array needs two slots; with {2,5,9}, cur 5 gives [2,1] and true, and cur 6 gives
			// [2,1] and false.
			if(chapters[i] < cur) {
				index++;
			} else if(chapters[i] == cur) {
				index++;
				res = true;
			}
		}
		nblereadIndex[0] = index;
		nblereadIndex[1] = chapters.length - index;
		return res;
	}
	
	/*	return max in chapters;
	 */
	public int maxIndex(String bid_){
		// Because max starts at 0, negative chapter numbers never raise the result.
		int max = 0;
		if( chapters == null || !bid_.equals(bid)){
			return 0;
		}
		else{
			for(int i=0; i< chapters.length; i++){
				if( max < chapters[i]){
					max = chapters[i];
				}
			}
		}
		return max;
	}
}
