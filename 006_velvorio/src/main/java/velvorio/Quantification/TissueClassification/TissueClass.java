/*
 * Pairs a tissue description with an integer label value; equality and hashing ignore the
 * description's case, so classes read from different sources compare alike when only case differs.
 */
package velvorio.Quantification.TissueClassification;

import java.util.Arrays;

public class TissueClass {  
    private final String description;
    private final int value;
    
    public TissueClass(String _desc, int _val){
        description = _desc;
        value = _val;
    }
     
    public String getDescription() {  return description;}
    public Integer getValue() { return value; }
    /**
     * The narrowing cast keeps only the low eight bits, so values above 127 wrap: 200 becomes -56.
     */
    public byte getValueAsByte() { return (byte) value; }
    
    static public TissueClass getDefault(){
        return new TissueClass("Background", 1);
    }
    
    @Override
    public boolean equals(Object o){
        final boolean isEqual;        
        if (o instanceof TissueClass){
            final TissueClass tObj = (TissueClass) o;
            isEqual = tObj.getDescription().equalsIgnoreCase(description) && (tObj.getValue() == value);
        } else
            isEqual = false;      
        return isEqual;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Each code point is folded through upper then lower case, so descriptions equal under
        // equalsIgnoreCase, such as LIVER and liver, hash alike.
        hash = 23 * hash + (description == null ? 0 : Arrays.hashCode(description.codePoints()
                .map(cp -> Character.toLowerCase(Character.toUpperCase(cp))).toArray()));
        hash = 23 * hash + value;
        return hash;
    }

}
