package com.sybevia;

public class SearchActivity extends SherlockActivityCustom {
}
