package com.mivorio.dev614087.app992844;

import android.widget.Toast;

final class Audio550669$19
  implements Runnable
{
  final Audio550680 this$0;

  Audio550669$19(Audio550680 paramAudio550669)
  {
    this.this$0 = paramAudio550669;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The duration value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
