// Stand-in for Icy's icy.roi.ROI: the common type of the regions a sequence holds.
package icy.roi;

public abstract class ROI
{
}
