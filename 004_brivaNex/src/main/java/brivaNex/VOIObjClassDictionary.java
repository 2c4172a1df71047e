package brivaNex;

import java.util.TreeMap;

/**
 * Groups the objects of a VOI object vector by their class, in class-name
 * order.
 *
 * @see VOIObjVector
 */
public class VOIObjClassDictionary {

    private final TreeMap<String, VOIObjVector> dictionary = new TreeMap<>();

    public VOIObjClassDictionary(VOIObjVector objects) {
        for (VOIObject vObj : objects) {
            dictionary.computeIfAbsent(vObj.getVOIClass(), k -> new VOIObjVector()).add(vObj);
        }
    }

    /**
     * @return one vector per class, keyed by the class name; its size is the number of objects
     * in that class
     */
    public TreeMap<String, VOIObjVector> getVOIClassDictionary() {
        return dictionary;
    }
}
