package com.zallator.whisplib;

import java.util.Comparator;

/**
 * Orders page elements by ascending priority, as CPage.sortObjects does.
 */
public class ElementComparator implements Comparator<CElement>
{
	@Override
	public int compare(CElement o1, CElement o2)
	{
		return o1.GetPriority() - o2.GetPriority();
	}
}
