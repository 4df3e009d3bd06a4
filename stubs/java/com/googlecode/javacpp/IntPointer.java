// Stand-in for JavaCPP's IntPointer (no JavaCPP natives can be had here): the ints that a call fills.
package com.googlecode.javacpp;

public class IntPointer extends Pointer {

    // Null for an IntPointer made without a size: as in JavaCPP, it points at no memory, and
    // reading or writing through it fails.
    private int[] value;

    public IntPointer() {
    }

    public IntPointer(int size) {
        value = new int[size];
    }

    public int get() {
        return value[0];
    }

    public IntPointer put(int value) {
        this.value[0] = value;
        return this;
    }
}
