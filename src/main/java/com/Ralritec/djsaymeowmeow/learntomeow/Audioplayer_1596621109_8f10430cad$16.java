/*
 * Passes a track lookup's result, with the activity and AudioItem captured when it was built, to
 * the activity's static onLookupResult.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

final class Audioplayer_1596621109_8f10430cad$16 implements TrackLookup.Listener {
  final Audioplayer_1596621109_8f10430cad outer;
  final AudioItem item;

  Audioplayer_1596621109_8f10430cad$16(Audioplayer_1596621109_8f10430cad activity, AudioItem audioItem) {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(TrackLookupResult response) {
    Audioplayer_1596621109_8f10430cad.onLookupResult(outer, item, response);
  }

  @Override
  public final void onStatus(final String language, final int statusCode) {
    // Only status codes -3 and -1 record the reported language on the activity; every other code
    // is ignored.
    if ((statusCode == -3) || (statusCode == -1)) {
      outer.language = language;
    }
  }
}
