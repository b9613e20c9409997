/*
 * When run, removes the owner's dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.misadex;

final class TrackInfoErrorRunnable492798 implements java.lang.Runnable {
	final Audio492798 owner;
	
	TrackInfoErrorRunnable492798(Audio492798 activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
