package com.sybevia;

public class ImageOnlyActivity extends SherlockActivityCustom {
}
