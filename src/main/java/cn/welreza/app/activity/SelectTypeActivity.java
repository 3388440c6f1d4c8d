package cn.welreza.app.activity;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The screen a new account's login ends on, where a role is chosen.
 */
public class SelectTypeActivity extends MyBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads nothing from its intent, so any extras a login passes are ignored here.
        TextView title = new TextView(this);
        title.setText("选择身份");
        setContentView(title);
    }
}
