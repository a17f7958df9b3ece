package com.tellabex.easytrack;

/**
 * Declares no members of its own; all behaviour is inherited.
 */
class PullRefreshLayout extends android.support.v4.widget.y {
}
