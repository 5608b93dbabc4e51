/*
 * Starts the game center by prefetching one cloud config key, scheduling a delayed network
 * message, and then registering the game center module.
 */
package com.jalnenor;

import android.content.Context;

import com.jalnenor.net.GameCenterNetManager;

import ms.cloudconfig.CloudConfigReader;
import ms.modules.ModuleRegistrar;

public class GameCenterManager {

    public static void init(Context ctx) {
        CloudConfigReader.prefetch(new String[]{"g_mod_flutter"});
        GameCenterNetManager.delaySendMessage(ctx);
        ModuleRegistrar.register(new String[]{"game_center"});
    }


}
