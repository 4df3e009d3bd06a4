// Stand-in for JavaCPP's IntPointer (no JavaCPP natives can be had here): one int that a call fills.
package com.googlecode.javacpp;

public class IntPointer extends Pointer {

    private int value;

    public IntPointer() {
    }

    public int get() {
        return value;
    }

    public IntPointer put(int value) {
        this.value = value;
        return this;
    }
}
