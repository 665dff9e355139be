package com.quaderio.utils;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Static helpers only.
 */
public class PathSimplifier {

    private static final String TAG = "f";
    private static final long maxAgeMs = 60000;

    private PathSimplifier() {
    }

    // Distance from a point to the segment between startPoint and endPoint
    private static double perpendicularDistance(Location point, Location startPoint, Location endPoint) {
        if (startPoint.equals(endPoint)) {
            return endPoint.distanceTo(point);
        } else {
            // The projection factor is computed on radian lat/lng treated as a flat plane. This
            // holds only for short segments.
            final double dr = Math.PI / 180.0;

            double x0 = point.getLatitude() * dr;
            double y0 = point.getLongitude() * dr;
            double x1 = startPoint.getLatitude() * dr;
            double y1 = startPoint.getLongitude() * dr;
            double x2 = endPoint.getLatitude() * dr;
            double y2 = endPoint.getLongitude() * dr;

            // Compute distance component:
            double yDelta_a = y0 - y1;
            double xDelta_a = x0 - x1;
            double yDelta_b = y2 - y1;
            double xDelta_b = x2 - x1;

            // Perform the dot product of the point to segment start with
            // segment:
            double dot = (xDelta_a * xDelta_b) + (yDelta_a * yDelta_b);
            double len2 = (xDelta_b * xDelta_b) + (yDelta_b * yDelta_b);
            // The perpendicular distance is returned only for 0 < param < 1. Outside that range,
            // the distance to the nearer endpoint is used.
            double param = dot / len2;

            // The dot product over the squared magnitude of the line segment
            // yields the scalar value of the perpendicular projection. We use
            // that to determine the nearest point on the line to our test
            // point:
            if (param <= 0) {
                // Left of segment; distance is to the point that's the segment
                // start:
                return point.distanceTo(startPoint);
            } else if (param >= 1) {
                // Right of segment; distance is to the point that's the segment
                // end:
                return point.distanceTo(endPoint);
            } else {
                // Perpendicular is along the segment between the endpoints:
                Location temp = new Location("");
                temp.setLatitude(point.getLatitude() - startPoint.getLatitude());
                temp.setLongitude(point.getLongitude() - startPoint.getLongitude());
                Location temp2 = new Location("");
                temp2.setLatitude(param * (endPoint.getLatitude() - startPoint.getLatitude()));
                temp2.setLongitude(param * (endPoint.getLongitude() - startPoint.getLongitude()));

                return temp.distanceTo(temp2);
            }
        }
    }

    /**
     * Ramer–Douglas–Peucker with an explicit stack instead of recursion. A non-zero factor marks a
     * kept point. The endpoints are always kept, and each kept interior point stores its distance.
     * simplifiedPointList must be a different list, since clearing it while it is pointList would
     * leave nothing to copy. One point yields that point, and two yield both.
     */
    private static void decimate(double epsilon, ArrayList<Location> pointList, ArrayList<Location> simplifiedPointList) {
        int point_count = pointList.size();

        if (point_count < 1) {
            return;
        }

        // Flag the start and end points as kept.

        double dmax = 0;
        int index = 0;
        double[] factor = new double[point_count];
        Stack<int[]> stack = new Stack<int[]>();

        factor[0] = 1.0;
        factor[point_count - 1] = 1.0;

        if (point_count > 2) {
            stack.push(new int[]{0, point_count - 1});

            while (stack.size() > 0) {
                int[] range = stack.pop();

                dmax = 0;

                // index may be left over from an earlier range. It is read only when dmax >
                // epsilon, which, for a non-negative epsilon, means it was set in this pass.
                for (int i = range[0] + 1; i < range[1]; i++) {
                    double d = perpendicularDistance(pointList.get(i), pointList.get(range[0]), pointList.get(range[1]));

                    if (d > dmax) {
                        dmax = d;
                        index = i;
                    }
                }

                // Points within epsilon of the chord are dropped. Otherwise both halves around the
                // farthest point are examined.
                if (dmax > epsilon) {
                    factor[index] = dmax;

                    stack.push(new int[]{range[0], index});
                    stack.push(new int[]{index, range[1]});
                }
            }
        }

        simplifiedPointList.clear();

        int i = 0;
        int n = 0;

        for (Location element : pointList) {
            if (factor[i] != 0.0) {
                // Keep the points flagged during simplification
                simplifiedPointList.add(element);
                n++;
            }
            i++;
        }

        Log.d(TAG, "Decimating " + point_count + " points to " + n + " w/ tolerance = " + epsilon);

    }

    /**
     * Null fails. Otherwise this is only a range check on the coordinates.
     */
    public static boolean isValidLocation(Location newLoc) {
        return newLoc != null &&
                (Math.abs(newLoc.getLatitude()) <= 90) &&
                (Math.abs(newLoc.getLongitude()) <= 180);
    }

    /**
     * Stale when invalid or when the fix time is more than 60 s behind the wall clock. A fix
     * 61,000 ms old is stale, and a fix with a future time never is.
     */
    public static boolean isStale(Location loc) {
        return !isValidLocation(loc) || System.currentTimeMillis() - loc.getTime() > maxAgeMs;
    }
}
