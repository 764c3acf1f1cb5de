package com.zallator.whisplib;

/**
 * A point of a tap given to the elements' DoAction.
 */
public class CPoint
{
	public int x, y;

	public CPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
