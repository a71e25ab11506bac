/*
 * Plain holder for an item's starting cell, its length in cells, its track number and its label.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

public class SeqItem
{
	public int start;
	public int length;
	public int track;
	public String label;

	public SeqItem(int start, int length, int track, String label)
	{
		this.start = start;
		this.length = length;
		this.track = track;
		this.label = label;
	}
}
