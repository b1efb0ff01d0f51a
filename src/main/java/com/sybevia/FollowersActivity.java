package com.sybevia;

public class FollowersActivity extends SherlockActivityCustom {
}
