package com.Ralritec.djsaymeowmeow.learntomeow;

final class Audioplayer_1614346930_e7754b5189$18 implements Runnable
{
	final Audioplayer_1614346930_e7754b5189 outer;
	final AudioItem item;

	Audioplayer_1614346930_e7754b5189$18(final Audioplayer_1614346930_e7754b5189 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This leaves the same track fields as a null result from the track-info callback, but
		// closeLookup runs before the fields are filled.
		outer.removeDialog(3);
		Audioplayer_1614346930_e7754b5189.cancelTrackInfoFallback(outer);
		Audioplayer_1614346930_e7754b5189.closeLookup(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.path;
		Audioplayer_1614346930_e7754b5189.removeInfoDialog(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
