package cn.welreza.app;

import android.os.Bundle;
import android.widget.TextView;

import cn.welreza.app.activity.MyBaseActivity;

/**
 * The screen a login ends on; shows the identity (utype) it was opened with.
 */
public class MainActivity extends MyBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without an identity extra the text ends in the word null, since string concatenation
        // prints a missing value that way.
        super.onCreate(savedInstanceState);
        TextView identity = new TextView(this);
        identity.setText("身份：" + getIntent().getStringExtra("identity"));
        setContentView(identity);
    }
}
