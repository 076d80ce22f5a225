/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. It leaves the
 * info fields and dialog 2 untouched.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import android.widget.Toast;

final class Audioplayer_1596621109_8f10430cad$19 implements Runnable {
  final Audioplayer_1596621109_8f10430cad outer;

  Audioplayer_1596621109_8f10430cad$19(Audioplayer_1596621109_8f10430cad activity) {
    this.outer = activity;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
