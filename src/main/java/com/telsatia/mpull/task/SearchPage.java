/*
 * Holds the previous and next page links of a paged search result; both are null until set.
 */
package com.telsatia.mpull.task;

public class SearchPage {
	public String mPrevLink = null;
	public String mNextLink = null;
}
