/*
 * Quick Settings tile that shows as active while the panel listens and, when tapped, opens
 * WriterActivity and collapses the panel.
 */
package com.drakeet.purewriter;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.annotation.Keep;

@Keep
public final class MainTileService extends TileService {
  @Override
  public void onStartListening() {
    final Tile qsTile = getQsTile();
    if (qsTile != null) {
      qsTile.setState(Tile.STATE_ACTIVE);
    }
    if (qsTile != null) {
      qsTile.updateTile();
    }
  }

  @Override
  public void onClick() {
    super.onClick();
    Intent intent = new Intent(this, WriterActivity.class);
    // NEW_TASK is required to start from a service; CLEAR_TASK drops any existing stack first.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivityAndCollapse(intent);
  }
}
