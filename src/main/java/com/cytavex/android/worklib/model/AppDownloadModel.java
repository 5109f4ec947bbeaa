package com.cytavex.android.worklib.model;

public class AppDownloadModel extends ToDownload {

}
