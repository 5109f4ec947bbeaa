package com.cytavex.android.multistore.installer;

public interface OnInstalledPackaged {

	/**
	 * @param exception 
	 *            int result, specified by one of
	 *             {@link PackageManager#INSTALL_SUCCEEDED},
	 *             {@link PackageManager#INSTALL_FAILED_ALREADY_EXISTS},
	 *             {@link PackageManager#INSTALL_FAILED_CONTAINER_ERROR},
	 *             {@link PackageManager#INSTALL_FAILED_INSUFFICIENT_STORAGE},
	 *             {@link PackageManager#INSTALL_FAILED_INVALID_APK},
	 *             {@link PackageManager#INSTALL_FAILED_INVALID_URI},
	 *             {@link PackageManager#INSTALL_FAILED_INVALID_INSTALL_LOCATION}
	 */
	public void packageInstalled(String packagename, int exception);

}
