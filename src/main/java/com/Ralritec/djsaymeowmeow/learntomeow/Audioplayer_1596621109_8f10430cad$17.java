/*
 * Shows track info for the captured AudioItem. It removes dialog 3, calls cancelTrackInfoFallback,
 * fills the activity's info fields, and then shows dialog 2.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

final class Audioplayer_1596621109_8f10430cad$17 implements TrackInfoListener {
  final Audioplayer_1596621109_8f10430cad outer;
  final AudioItem item;

  Audioplayer_1596621109_8f10430cad$17(Audioplayer_1596621109_8f10430cad activity, AudioItem audioItem) {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audioplayer_1596621109_8f10430cad.cancelTrackInfoFallback(outer);
    outer.infoTitle = item.title;
    // A null TrackInfo still opens dialog 2, with empty artist, album and year; the title and path
    // always come from the item.
    if (trackInfo != null) {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum= trackInfo.album;
      outer.infoYear = trackInfo.year;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum= "";
      outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoPath = item.path;
    Audioplayer_1596621109_8f10430cad.removeInfoDialog(outer);
    outer.showingTrackInfo = true;
    Audioplayer_1596621109_8f10430cad.closeLookup(outer);
    outer.showDialog(2);
  }
}
