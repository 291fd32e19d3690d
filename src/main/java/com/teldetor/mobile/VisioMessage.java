package com.teldetor.mobile;

/**
 * An event of the native visio stack, built through JNI (no-arg constructor, then the fields) and
 * read by VisioClient. The meaning of paramInt, paramObj1 and paramObj2 depends on type.
 */
public class VisioMessage {
    public int type;
    public int paramInt;
    public Object paramObj1;
    public Object paramObj2;

    public VisioMessage() {
    }
}
