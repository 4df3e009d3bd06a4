// Stand-in for JavaCPP's Pointer (no JavaCPP natives can be had here): a handle to a codec object.
package com.googlecode.javacpp;

public class Pointer {

    public Object address;

    public Pointer() {
    }

    public Pointer(Object address) {
        this.address = address;
    }
}
