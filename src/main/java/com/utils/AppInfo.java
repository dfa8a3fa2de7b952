/*
 * Holds the game's release package name as a shared constant.
 */
package com.utils;

public class AppInfo {

    //遊戲正式包名
    public static final String PACKAGE_NAME = "com.evvenor.xsml";

}
