/*
 * Constants the tests write into: one static field per converted type, plus a final field that
 * writers skip.
 */
package com.al.uniconfig.testconst;

public class SampleMDA {
    public static String NAME = "init";
    public static Integer MAX = 0;
    public static int COUNT = 0;
    public static long SIZE = 0;
    public static double RATE = 0;
    public static boolean ON = false;
    public static final String FIXED = "fixed";
}
