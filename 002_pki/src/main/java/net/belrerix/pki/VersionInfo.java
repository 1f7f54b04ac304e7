/*
 * Holds the API version string and prints it when run as a program.
 */
package net.belrerix.pki;

/**
 * <p>Title: Java Api版本信息</p>
 * 
 */
public final class VersionInfo {

	/**
	 * 5.11.2.0
	 */
	public static final String Version = "5.11.2.0";
	
	public static void main(String[] args) {
		System.out.println(Version);
	}
}
