/*
 * A deprecated callback that receives a GridCornerType as the grid start point.
 */
package nl.ixvodex.util;

/**
 * @deprecated
 */
@Deprecated
public interface GridStartPointConsumer
{
	@Deprecated
	public void setGridStartPoint(GridCornerType gridCornerType);
}
