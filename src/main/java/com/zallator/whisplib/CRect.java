/*
 * An integer rectangle with public edges in which right and bottom act as exclusive bounds: width
 * is right minus left, a rectangle is empty when either span is zero or negative, and rectangles
 * that only share an edge do not intersect. Instance methods change the receiver in place. The
 * static IntersectRect and UnionRect build and return a new CRect and do not modify their
 * arguments.
 */
package com.zallator.whisplib;

public class CRect {
	public int left;
    public int top;
    public int right;
    public int bottom;

    public CRect() {
    }

    public void CopyFromRect(CRect r) {
        left = r.left;
        top = r.top;
        right = r.right;
        bottom = r.bottom;
    }

    public CRect(int L, int T, int R, int B) {
        left = L;
        top = T;
        right = R;
        bottom = B;
    }


    public CRect(CRect R) {
        left = R.left;
        top = R.top;
        right = R.right;
        bottom = R.bottom;
    }

    /**
     * Moves each edge outward by x or y, so the width grows by 2x and the height by 2y; negative
     * values shrink the rectangle, e.g. (0,0,10,10) with Grow(2,3) becomes (-2,-3,12,13).
     */
    void Grow(int x, int y) {
        left -= x;
        top -= y;
        right += x;
        bottom += y;
    }

    /**
     * A rectangle whose edges are reversed (left greater than right) also reports empty, so call
     * NormalizeRect first when edges may come from arbitrary points.
     */
    public boolean IsRectEmpty() {
        return (left >= right || top >= bottom);
    }


    public void OffsetRect(int x, int y) {
        left += x;
        right += x;
        top += y;
        bottom += y;
    }

    /**
     * Swaps reversed edges so that left <= right and top <= bottom, e.g. (10,0,2,5) becomes
     * (2,0,10,5); the size is kept.
     */
    public void NormalizeRect() {
        int nTemp;
        if (left > right) {
            nTemp = left;
            left = right;
            right = nTemp;
        }
        if (top > bottom) {
            nTemp = top;
            top = bottom;
            bottom = nTemp;
        }
    }

    void SetRect(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    public void SetRectEmpty() {
        right = 0;
        bottom = 0;
        top = 0;
        left = 0;
    }

    /**
     * True when the rectangles do not overlap; a shared edge counts as no overlap, e.g.
     * (0,0,10,10) and (10,0,20,10) give true because 10 >= 10.
     */
    static boolean IntersectRectEmpty(CRect rect1, CRect rect2) {
        if (rect1.left >= rect2.right || rect2.left >= rect1.right ||
                rect1.top >= rect2.bottom || rect2.top >= rect1.bottom)
            return true;
        return false;
    }

    /**
     * Disjoint inputs give an all-zero rectangle; otherwise the larger left/top and the smaller
     * right/bottom are taken, e.g. (0,0,10,10) and (5,5,20,20) give (5,5,10,10).
     */
    static CRect IntersectRect(CRect rect1, CRect rect2) {
        CRect desRect = new CRect();
        if (rect1.left >= rect2.right || rect2.left >= rect1.right ||
                rect1.top >= rect2.bottom || rect2.top >= rect1.bottom) {
            desRect.SetRectEmpty();
            return desRect;
        }

        desRect.left = Math.max(rect1.left, rect2.left);
        desRect.top = Math.max(rect1.top, rect2.top);
        desRect.right = Math.min(rect1.right, rect2.right);
        desRect.bottom = Math.min(rect1.bottom, rect2.bottom);

        return desRect;
    }

    static boolean IsIntersectRect(CRect rect1, CRect rect2) {
        if (rect1.left >= rect2.right)   return false;
        if (rect2.left >= rect1.right)   return false;
        if (rect1.top >= rect2.bottom)   return false;
        if (rect2.top >= rect1.bottom)   return false;

        return true;
    }

    /**
     * Same test as the two-rectangle form, with the second rectangle given as four edge values.
     */
    static boolean IsIntersectRect(CRect rect1, int left, int top, int right, int bottom) {
        if (rect1.left >= right) return false;
        if (left >= rect1.right) return false;
        if (rect1.top >= bottom) return false;
        if (top >= rect1.bottom) return false;
		return true;
    }


    /**
     * True when rect2 lies inside rect1, with coinciding edges allowed; the argument order
     * matters.
     */
    static boolean IsIncluded(CRect rect1, CRect rect2) {
        if (rect2.left < rect1.left)   return false;
        if (rect2.top < rect1.top)   return false;
        if (rect2.right > rect1.right)   return false;
        if (rect2.bottom > rect1.bottom)   return false;
        return true;
    }


    /**
     * Stores the intersection in this object, or all zeros when the inputs are disjoint. Each
     * result field is read from the same field of the inputs, so this may also be passed as rect1
     * or rect2.
     */
    void CRectIntersect(CRect rect1, CRect rect2) {
        if (rect1.top >= rect2.bottom) {
            left = 0;
            top = 0;
            bottom = 0;
            right = 0;
            return;
        }
        if (rect2.top >= rect1.bottom) {
            left = 0;
            top = 0;
            bottom = 0;
            right = 0;
            return;
        }

        if (rect1.left >= rect2.right) {
            this.left = 0;
            this.top = 0;
            this.bottom = 0;
            this.right = 0;
            return;
        }
        if (rect2.left >= rect1.right) {
            this.left = 0;
            this.top = 0;
            this.bottom = 0;
            this.right = 0;
            return;
        }

        this.left = Math.max(rect1.left, rect2.left);
        this.top = Math.max(rect1.top, rect2.top);
        this.right = Math.min(rect1.right, rect2.right);
        this.bottom = Math.min(rect1.bottom, rect2.bottom);
    }

    /**
     * Returns the bounding box of both rectangles without skipping empty ones, so an all-zero
     * rectangle stretches the result to the origin: (5,5,10,10) and (0,0,0,0) give (0,0,10,10).
     */
    static CRect UnionRect(CRect rect1, CRect rect2) {
        CRect desRect = new CRect();

        desRect.left = Math.min(rect1.left, rect2.left);
        desRect.top = Math.min(rect1.top, rect2.top);
        desRect.right = Math.max(rect1.right, rect2.right);
        desRect.bottom = Math.max(rect1.bottom, rect2.bottom);

        return desRect;
    }

    /**
     * Negative when the edges are reversed.
     */
    int getWidth() {
        return right - left;
    }

    int getHeight() {
        return bottom - top;
    }
}
