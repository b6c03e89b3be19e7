/*
 * One static callback slot shared by the whole process; the last assignment replaces any earlier
 * one.
 */
package com.drateno.sns;

/**
 * 用于临时存放listener
 */

public class ListenerHolder {
    public static SnsCallback listener;
}
