/*
 * Fixed buffer for up to four start/stop cell pairs plus their count.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

public class RangeList
{
	public int[] ranges = new int[8]; // 4 ranges
	public int count;
}
