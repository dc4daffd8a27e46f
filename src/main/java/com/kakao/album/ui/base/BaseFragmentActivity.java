package com.kakao.album.ui.base;

/**
 * Base of the screens that host BaseFragments; BaseFragment accepts no other host. The fragments
 * reach the repositories, the API session and the progress and error display through it.
 */
public class BaseFragmentActivity extends BaseActivity {
}
