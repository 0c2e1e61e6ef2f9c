package com.alrelio.wemission.personal;

import com.alrelio.wemission.view.BaseActivity;

/**
 * Placeholder so the tree compiles: the user profile screen (extra "userID"), filled in later.
 */
public class UserDetailActivity extends BaseActivity {
}
