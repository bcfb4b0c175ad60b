package com.selbenix.pocketdisk.util;

/**
 * The signed-in user; authCode is the connect code that later calls carry.
 */
public class AppUser {
	public static String id;
	public static String name;
	public static String pwd;
	public static String authCode;
}
