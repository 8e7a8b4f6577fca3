package base;

import androidx.appcompat.widget.Toolbar;

/**
 * A screen whose action bar is the toolbar from its own layout.
 */
public class BaseToolbarActivity extends BaseActivity {

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
