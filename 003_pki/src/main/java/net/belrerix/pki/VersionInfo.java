/*
 * Holds the library version string and prints it when run directly.
 */
package net.belrerix.pki;

public final class VersionInfo {
	public final static String Version = "5.11.6.0";
	
	public static void main(String[] args) {
		System.out.println(Version);
	}
}
