/*
 * Wraps a list of control groups, keeping the list reference passed in.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import java.util.List;

public class GroupList
{
	public List<ViewControlGroup> groups;

	public GroupList(List<ViewControlGroup> groups)
	{
		this.groups = groups;
	}
}
