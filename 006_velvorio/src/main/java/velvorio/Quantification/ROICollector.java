package velvorio.Quantification;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Extends TreeMap as grouping of ROIs by Class Description in a sorted Map
 */
public class ROICollector extends TreeMap<String, ArrayList<ROIObject>>{
    /**
     * Creates the list the first time a key is seen. Keys stay sorted in String order, and each
     * list keeps insertion order.
     */
    public void add (String _key, ROIObject _val) {
        ArrayList<ROIObject> found = this.get(_key);
        if (found != null)
            found.add(_val);
        else {
            found = new ArrayList<>();
            found.add(_val);
            this.put(_key, found);
        }  
    }
}
