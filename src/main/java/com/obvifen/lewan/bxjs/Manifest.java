/*
 * Holds two custom permission name strings as constants, grouped under a nested permission class
 * for lookup by name.
 */
package com.obvifen.lewan.bxjs;

public final class Manifest { 
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.obvifen.x3dgame.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE="com.obvifen.x3dgame.permission.MIPUSH_RECEIVE";
  }
}
