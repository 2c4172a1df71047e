/*
 * Turns a boolean edge mask, indexed [row][column], into one ordered Chain of coordinates.
 * getContour works on a copy and repeatedly walks greedily from the first set cell in row-major
 * order, clearing each visited cell, so the mask is cut into separate chains. It then grows the
 * first chain by attaching any chain whose end touches one of its ends, reversing pieces as
 * needed, and finally splices leftover chains in at their nearest point. getContourCoords only
 * lists set cells in scan order without linking them.
 */
package brivaNex;

import brivaNex.geom.coords2D;

import java.util.ArrayList;

public class ContourExtractor {

    public static Chain getContour(boolean[][] contour) {
        // Walking clears cells, so the copy keeps the caller's mask unchanged.
        boolean[][] buf = MatrixOps.copy(contour);
        Chain theWalk = new Chain();
        int[] steps = { -1, 0, 1 };

        class ContourWalkerClass {
            private boolean isEdge(int x, int y, boolean[][] buffer) {
                return((x >= 0) && (x < buffer[0].length) && (y >= 0) && (y < buffer.length) && (buffer[y][x]));
            }

            /**
             * Neighbours are tried in the fixed order right, down, left, up; the first set one is
             * cleared and returned, so each cell joins at most one walk.
             */
            public coords2D getNextVoxel(coords2D src, boolean[][] buffer) {
                if (isEdge(src.getX()+1, src.getY(), buffer)) {
                    buffer[src.getY()][src.getX()+1] = false;
                    return(new coords2D(src.getX()+1, src.getY()));
                }
                else if (isEdge(src.getX(), src.getY()+1, buffer)) {
                    buffer[src.getY()+1][src.getX()] = false;
                    return(new coords2D(src.getX(), src.getY()+1));
                }
                else if (isEdge(src.getX()-1, src.getY(), buffer)) {
                    buffer[src.getY()][src.getX()-1] = false;
                    return(new coords2D(src.getX()-1, src.getY()));
                }
                else if (isEdge(src.getX(), src.getY()-1, buffer)) {
                    buffer[src.getY()-1][src.getX()] = false;
                    return(new coords2D(src.getX(), src.getY()-1));
                }
                else return(null);
            }
        }
        
        ContourWalkerClass cwc = new ContourWalkerClass();
        ArrayList<Chain> edges = new ArrayList<>();

        // Each pass starts a new chain, so a mask whose cells cannot all be reached in one walk
        // yields several chains.
        while (MatrixOps.countTrues(buf) > 0) {
            Chain aWalk = new Chain();
            coords2D voxel = getStartingCoord(buf);

            while (voxel != null) {
                // The starting cell must be cleared here; later cells were already cleared by
                // getNextVoxel, so clearing them again changes nothing.
                buf[voxel.getY()][voxel.getX()] = false;
                aWalk.add(voxel);
                voxel = cwc.getNextVoxel(voxel, buf);
            }

            edges.add(aWalk);
        }

        Chain aLink;
        int i, l;
        int count;

        // With no set cells, edges is empty and this removal throws IndexOutOfBoundsException.
        theWalk.addAll(edges.remove(0));

        // join chains whose ends touch the walk until no more can be joined
        do {
            count = 0;
            for (i=0; i<edges.size(); ) {
                if (theWalk.IsAdjacent(edges.get(i))) {
                    aLink = edges.remove(i);

                    if (theWalk.IsAdjacent(theWalk.getBottom(), aLink.getTop())) {
                        for (l=0; l<aLink.size(); l++)
                            theWalk.add(aLink.get(l));
                    }
                    else  if (theWalk.IsAdjacent(theWalk.getBottom(), aLink.getBottom())) {
                        for (l=aLink.size(); l>0; ) {
                            theWalk.add(aLink.get(l-1));
                            l--;
                        }
                    }
                    else if (theWalk.IsAdjacent(theWalk.getTop(), aLink.getTop())) {
                        Chain newWalk = new Chain();

                        for (l=aLink.size(); l>0; ) {
                            newWalk.add(aLink.get(l-1));
                            l--;
                        }
                        for (l=0; l<theWalk.size(); l++) {
                            newWalk.add(theWalk.get(l));
                        }
                        theWalk = newWalk;
                    }
                    else {
                        // Reaching here means only the walk's top touches the link's bottom, so
                        // the walk is appended after the link and the link becomes the new walk.
                        for (l=0; l<theWalk.size(); l++) {
                            aLink.add(theWalk.get(l));
                        }
                        theWalk = aLink;
                    }

                    count++;
                }
                else i++;
            }
        } while (count > 0);

        // Chains whose ends never touched the walk are merged by a spliced detour at the closest
        // pair of points.
        if (edges.size() > 0) {
            for (Chain link : edges) {
                theWalk = theWalk.insertAtClosestPoint(link);
            }
        }
        return(theWalk);
    }

    public static ArrayList<coords2D> getContourCoords(boolean[][] contour) {
        ArrayList<coords2D> theCoords = new ArrayList<>();

        for (int y=0;y<contour.length;y++) {
            for (int x=0; x<contour[0].length; x++) {
                if (contour[y][x]) theCoords.add(new coords2D(x, y));
            }
        }

        return(theCoords);
    }

    /**
     * Returns (0,0) when no cell is set; getContour calls it only while MatrixOps.countTrues
     * reports a positive count.
     */
    private static coords2D getStartingCoord(boolean[][] contour) {
        coords2D theFirst = new coords2D(0, 0);

        int y = 0;
        do {
            int x = 0;
            do {
                if (contour[y][x]) {
                    theFirst.setCoords(x, y);
                    return (theFirst);
                }
                x++;
            } while (x < contour[0].length);
            y++;
        } while (y < contour.length);

        return(theFirst);
    }
}
