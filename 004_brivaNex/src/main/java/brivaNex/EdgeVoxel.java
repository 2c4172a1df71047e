/*
 * Pairs a 2D coordinate with the EdgeVoxel it came from, forming a parent-linked trail; isEqualTo
 * compares coordinates only.
 */
package brivaNex;

import brivaNex.geom.coords2D;

public class EdgeVoxel {
	coords2D myCoordinate;
	EdgeVoxel myParent;

	public EdgeVoxel( coords2D coord, EdgeVoxel parent ) {
		myCoordinate = coord;
		myParent     = parent;
	}

	public coords2D getCoords() {
		return( myCoordinate );
	}

	public EdgeVoxel getParent() {
		return( myParent );
	}

	public boolean isEqualTo( EdgeVoxel ev ) {
		return( myCoordinate.equals( ev.myCoordinate ) );
	}
}
