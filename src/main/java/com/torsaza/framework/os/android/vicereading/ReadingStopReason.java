package com.torsaza.framework.os.android.vicereading;

/**
 * Why the next chapter cannot be read (aloud): 1 it must be paid for, 3 it could not be fetched
 * (network). Handed to a chapter loader's callback in place of the chapter.
 */
public class ReadingStopReason {
	private final int id;

	public ReadingStopReason(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
