package com.pelrilor.life;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.pelrilor.life.ai.PelrilorAIPlugin;

// Registers the PelrilorAIPlugin before super.onCreate() sets up the bridge.
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(PelrilorAIPlugin.class);
    // The bridge is built here, so it sees only plugins registered earlier.
    super.onCreate(savedInstanceState);
  }
}
