/*
 * Turns hardware volume-key presses into device-volume changes on the player's playerExo.
 * setPlayer must run first: it stores the player and, when useVLC() is false, seeds the cached
 * volume from getDeviceVolume. Each key-down then steps that cached value by one and writes it
 * back.
 */
package com.velmevik.main.managers;

import android.content.Context;
import android.view.KeyEvent;

import androidx.media3.common.DeviceInfo;

import com.velmevik.main.player.player.APlayer;

public class VolumeManager {
    Context context;
    public APlayer player;
    int volume;

    public void setPlayer(Context ctx, APlayer p){
        player = p;
        context = ctx;
        if(p != null && !p.useVLC()){
            volume = p.playerExo.getDeviceVolume();
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event){
        if( event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||  event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ){

            int action = event.getAction();
            if(action == KeyEvent.ACTION_DOWN) {
                if( player != null && canChangeVolume() && !player.useVLC() ){
                    DeviceInfo info = player.playerExo.getDeviceInfo();
                    boolean increase = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP;
                    // Example: volume 15 with max 15 and volume-up gives min(15, 16) = 15, so it
                    // stays at the top.
                    volume = VolumePolicy.nextDeviceVolume(volume, info.minVolume, info.maxVolume, increase);
                    player.playerExo.setDeviceVolume(volume);
                }
            }
            // Both volume keys are reported handled on every action, including key-up, a null
            // player or useVLC() true, so they are always consumed.
            return true;
        }

        return false;
    }

    boolean canChangeVolume(){
        return true;
    }
}
