package com.sybevia;

public class ProfileActivity extends SherlockActivityCustom {
}
