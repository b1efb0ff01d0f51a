package com.sybevia;

public class ImageDetails extends SherlockActivityCustom {
}
