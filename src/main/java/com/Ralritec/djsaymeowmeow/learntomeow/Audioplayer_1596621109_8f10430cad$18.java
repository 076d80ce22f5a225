/*
 * Shows dialog 2 with only the item's title and path, blanking artist, album, year and comment. It
 * makes the same dismiss and cleanup calls as the listener in $17, but calls closeLookup before
 * filling the fields.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

final class Audioplayer_1596621109_8f10430cad$18 implements Runnable {
  final Audioplayer_1596621109_8f10430cad outer;
  final AudioItem item;

  Audioplayer_1596621109_8f10430cad$18(Audioplayer_1596621109_8f10430cad activity, AudioItem audioItem) {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audioplayer_1596621109_8f10430cad.cancelTrackInfoFallback(outer);
    Audioplayer_1596621109_8f10430cad.closeLookup(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum= "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoPath = item.path;
    Audioplayer_1596621109_8f10430cad.removeInfoDialog(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
