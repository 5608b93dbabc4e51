// Stand-in for the host game (a Unity game, which is not rebuilt). It does the game's part and no
// more: it starts the module at launch and opens the game center from one button.
package com.jalnenor.host;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalnenor.GameCenterManager;
import com.jalnenor.MainActivity;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameCenterManager.init(this);
        Button button = new Button(this);
        button.setText("Game Center");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.startThisActivity(LauncherActivity.this, 0, "game");
            }
        });
        setContentView(button);
    }
}
