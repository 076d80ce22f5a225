/*
 * Handles a track-info result for one item: it cancels the pending fallback, copies the item's
 * title and path and the result's artist, album and genre into the outer player, marks the info
 * ready and shows dialog 2.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

final class Audioplayer_1614346930_e7754b5189$17 implements TrackInfoListener
{
	final Audioplayer_1614346930_e7754b5189 outer;
	final AudioItem item;

	Audioplayer_1614346930_e7754b5189$17(final Audioplayer_1614346930_e7754b5189 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		outer.removeDialog(3);
		Audioplayer_1614346930_e7754b5189.cancelTrackInfoFallback(outer);
		outer.trackTitle = item.title;

		// A null result still completes the flow, with empty artist, album and genre; the comment
		// is emptied either way.
		if (result != null)
		{
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackGenre = result.genre;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}

		outer.trackComment = "";
		outer.trackPath = item.path;
		Audioplayer_1614346930_e7754b5189.removeInfoDialog(outer);
		outer.trackInfoReady = true;
		Audioplayer_1614346930_e7754b5189.closeLookup(outer);
		outer.showDialog(2);
	}
}
