/*
 * Quick Settings tile that toggles the floating window by writing "Current" to the "s"
 * preferences, which FloatService listens to. It keeps the tile's active state in step with that
 * value.
 */
package com.elravel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class tileService extends TileService {

    @Override
    public void onClick() {
        // Started first so a service exists to react to the write, even when the tile is
        // unavailable and the method returns early.
        startService(new Intent(this, FloatService.class)) ;
        SharedPreferences.Editor edit = this.getSharedPreferences("s", MODE_PRIVATE).edit() ;
        Tile tile = this.getQsTile();
        if (tile == null) return ;
        if(tile.getState() != Tile.STATE_ACTIVE){
            edit.putInt("Current",1).apply() ;
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        }else {
            edit.putInt("Current",0).apply();
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
        super.onClick() ;
    }

    // Shows the state in "Current" each time the tile comes into view, as the app's switch may
    // have changed it.
    @Override
    public void onStartListening() {
        Tile tile = this.getQsTile();
        tile.setState(this.getSharedPreferences("s", MODE_PRIVATE).getInt("Current", 0) == 1 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

}
