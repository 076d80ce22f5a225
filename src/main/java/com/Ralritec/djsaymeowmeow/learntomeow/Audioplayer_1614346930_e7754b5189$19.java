/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained, leaving the
 * outer player's track fields untouched.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.widget.Toast;

final class Audioplayer_1614346930_e7754b5189$19 implements Runnable
{
	final Audioplayer_1614346930_e7754b5189 outer;

	Audioplayer_1614346930_e7754b5189$19(final Audioplayer_1614346930_e7754b5189 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
