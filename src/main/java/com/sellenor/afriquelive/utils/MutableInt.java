/*
 * Holds a public int that callers can change in place.
 */
package com.sellenor.afriquelive.utils;

public class MutableInt {
  
    public MutableInt(int value){
        this.value = value;
    }
 
    public int value;
}
