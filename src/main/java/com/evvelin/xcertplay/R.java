package com.evvelin.xcertplay;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int config_advanced_audio_channel_mapping = 0x7f050002;
  }
}
