/*
 * Holds application IDs and a secret for cloud storage services as public constants; the private
 * constructor blocks instantiation.
 */
package com.lanvonix;

public final class LanvoNixConfig {
	public static final String DROPBOX_APP_ID = "YOUR_DROPBOX_APP_ID";
	public static final String GOOGLE_DRIVE_APP_ID = "YOUR_GOOGLE_DRIVE_APP_ID";
	public static final String GOOGLE_DRIVE_APP_SECRET = "YOUR_GOOGLE_DRIVE_APP_SECRET";
	public static final String MICROSOFT_GRAPH_APP_ID = "YOUR_MICROSOFT_GRAPH_APP_ID";

	private LanvoNixConfig() {
	}
}
