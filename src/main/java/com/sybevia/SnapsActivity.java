package com.sybevia;

public class SnapsActivity extends ProfileUpload {
}
