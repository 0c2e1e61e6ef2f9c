package com.alrelio.wemission.personal;

import com.alrelio.wemission.view.BaseActivity;

/**
 * Placeholder so the tree compiles: the bind-email screen (result extra "content"), filled in later.
 */
public class BindEmailActivity extends BaseActivity {
}
