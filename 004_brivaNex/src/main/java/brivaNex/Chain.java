/*
 * Holds an ordered path of 2D grid coordinates and offers 4-neighbour adjacency tests between
 * points and between chain ends, plus ways to reverse or splice chains. ContourExtractor uses
 * these to join separately walked edge pieces into one contour; methods that read the first or
 * last point assume the chain is not empty.
 */
package brivaNex;

import brivaNex.geom.coords2D;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Chain extends ArrayList<coords2D> {
    private static final Logger LOGGER = Logger.getLogger(Chain.class.getName());

    /**
     * Adjacent means exactly one step horizontally or vertically: (2,3) and (3,3) give 1+0=1 and
     * match, while diagonal (3,4) gives 2 and the same point gives 0, so neither counts.
     */
    public boolean IsAdjacent(coords2D c1, coords2D c2) {
        return (Math.abs(c1.getX() - c2.getX()) + Math.abs(c1.getY() - c2.getY()) == 1);
    }

    /**
     * Only the four pairings of end points are tested; interior points are ignored.
     */
    public boolean IsAdjacent(Chain other) {
        return IsAdjacent(this.get(0), other.get(0)) ||
                IsAdjacent(this.get(0), other.get(other.size()-1)) ||
                IsAdjacent(this.get(this.size()-1), other.get(0)) ||
                IsAdjacent(this.get(this.size()-1), other.get(other.size()-1));
    }

    public boolean isLoop() {
        return(IsAdjacent(this.get(0), this.get(this.size()-1)));
    }

    public coords2D getTop() {
        return(get(0));
    }

    public coords2D getBottom() {
        return(get(size()-1));
    }

    private double getDistance(coords2D c1, coords2D c2) {
        return(Math.sqrt((c1.getX() - c2.getX())*(c1.getX() - c2.getX()) + (c1.getY() - c2.getY())*(c1.getY() - c2.getY())));
    }

    public Chain insertAtClosestPoint(Chain link) {
        Chain result = this;
        double min_distance = Double.MAX_VALUE;
        int source_coord = -1;
        int link_coord = -1;

        for (int s=0; s<this.size(); s++) {
            for (int l=0; l<link.size(); l++) {
                double distance = getDistance(this.get(s), link.get(l));

                if (distance < min_distance) {
                    min_distance = distance;
                    source_coord = s;
                    link_coord = l;
                }
            }
        }

        if (source_coord != -1 && link_coord != -1) {
            // The closest pair is spliced so the path detours through the whole link and comes
            // back: this=[A,B,C], link=[P,Q] with B and Q closest give A,B,Q,P,Q,B,C, repeating
            // both touching points.
            Chain newResult = new Chain();
            for (int s=0; s<=source_coord; s++) newResult.add(this.get(s));
            for (int l=link_coord; l<link.size(); l++) newResult.add(link.get(l));
            for (int l=0; l<=link_coord; l++) newResult.add(link.get(l));
            for (int s=source_coord; s<this.size(); s++) newResult.add(this.get(s));

            result = newResult;
        }
        else LOGGER.log(Level.WARNING, "Error inserting link into chain!");

        return(result);
    }

    /**
     * Returns this same instance when the first point touches c, a reversed copy when only the
     * last point does, and null when neither does.
     */
    public Chain getFrom(coords2D c) {
        if (this.IsAdjacent(get(0), c)) {
            return(this);
        }
        else if (this.IsAdjacent(get(this.size()-1), c)) {
            Chain result = new Chain();

            for (int i=this.size()-1; i>=0; )
                result.add(this.get(i--));

            return(result);
        }
        else return(null);
    }

}
