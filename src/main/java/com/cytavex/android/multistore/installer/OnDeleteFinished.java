package com.cytavex.android.multistore.installer;

public interface OnDeleteFinished {

	/**
	 * @param exception 0 if success; else go to http://developer.android.com/reference/android/content/pm/PackageManager.html for codes of error.
	 */
	public void onDelete(String packagename, int exception);

}
