/*
 * Installs and uninstalls packages by calling PackageManager's installPackage and deletePackage
 * through reflection, with both methods looked up once in the constructor on the runtime
 * PackageManager class. An install request passes from a path string to a File, then to a Uri,
 * then to the reflective call. Installs report back through one shared install observer, and
 * uninstalls through one shared delete observer. Each observer forwards the package name and
 * result code to whichever listener is registered when the result arrives. Results come back
 * later, so set listeners before starting an operation. getInfoError turns a negative install
 * result code into a readable message.
 */
package com.cytavex.android.multistore.installer;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * class uses to manage packages
 */
public class ApplicationManager
{
    /**
     * The Android Package Manager
     */
    private PackageManager pm;
    /**
     * Callback used to obtain information about installed packages
     */
    private PackageInstallObserver observer;
    /**
     * Single delete observer reused for every uninstall; callers tell results apart by the package
     * name it passes on.
     */
    private PackageDeleteObserver deleteObserver;
    /**
     * Hidden PackageManager methods looked up via reflection
     */
    private Method methodInstall;
    /**
     * Both Method objects are resolved per instance in the constructor; if either lookup fails the
     * constructor throws NoSuchMethodException, so a constructed ApplicationManager holds both.
     */
    private Method methodDelete;
    /**
     * Installation flag
     */
    public final int INSTALL_REPLACE_EXISTING = 0x00000002;

    /**
     * Callback
     */
    private OnInstalledPackaged onInstalledPackaged;
    /**
     * Either listener may stay null; the matching observer then drops its results.
     */
    private OnDeleteFinished onDeleteFinished;

    /**
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    public ApplicationManager(Context context) throws SecurityException, NoSuchMethodException
    {
	observer = new PackageInstallObserver();
	deleteObserver = new PackageDeleteObserver();
	pm = context.getPackageManager();
	// The parameter types must match the runtime signature exactly (Uri, install observer, int,
	// String), otherwise getMethod throws NoSuchMethodException; getMethod only finds public
	// methods of the concrete class of pm or its supertypes.
	Class[] types = new Class[] { Uri.class, IPackageInstallObserver.class, int.class, String.class };
	methodInstall = pm.getClass().getMethod("installPackage", types);

	// Delete signature is looked up the same way: String, delete observer, int.
	Class[] typesDelete = new Class[] { String.class, IPackageDeleteObserver.class, int.class };
	methodDelete = pm.getClass().getMethod("deletePackage", typesDelete);

    }

    /**
     * Replaces any earlier listener; the install observer reads this field only when a result
     * arrives, so a change also affects installs already started.
     */
    public void setOnInstalledPackaged(OnInstalledPackaged o)
    {
	onInstalledPackaged = o;
    }

    /**
     * Same late binding as for installs: the delete observer reads this field at callback time.
     */
    public void setOnUninstalledPackaged(OnDeleteFinished o)
    {
	onDeleteFinished = o;
    }

    /*******************************************************************/
    /*________________________________INSTALL__________________________*/
    /*******************************************************************/

    public void installPackage(String pathApk) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
	// Delegates to the File overload, which checks that the path exists.
	installPackage(new File(pathApk));
    }

    public void installPackage(File pathApk) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
	// Fails fast with IllegalArgumentException, before any reflective call, when nothing exists at
	// the path.
	if (!pathApk.exists())
	    throw new IllegalArgumentException();

	Uri packageURI = Uri.fromFile(pathApk);
	installPackage(packageURI);
    }

    public void installPackage(Uri uriApk) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
	// Passes INSTALL_REPLACE_EXISTING as the flags and null for the String argument; the outcome
	// arrives later through observer, while an exception thrown inside the package manager reaches
	// the caller wrapped in InvocationTargetException.
	methodInstall.invoke(pm, uriApk, observer, INSTALL_REPLACE_EXISTING, null);

    }

    /*******************************************************************/
    /*________________________________DELETE__________________________*/
    /*******************************************************************/

    public void uninstallPackage(String packageName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    { 
	// Passes 0 for the int argument, so no delete flags are set; the result arrives later through
	// deleteObserver.
	methodDelete.invoke(pm, packageName, deleteObserver, 0x00000000);
    }

    /*******************************************************************/
    /*________________________________OBSERVERMS__________________________*/
    /*******************************************************************/

    /**
     * Callback
     */
    class PackageInstallObserver extends IPackageInstallObserver.Stub
    {
	/**
	 * Called by the package manager through the binder stub, so it may run on a binder thread; a
	 * listener that touches views has to post to the UI thread itself.
	 */
	@Override
	public void packageInstalled(String packageName, int returnCode) throws RemoteException
	{
	    if (onInstalledPackaged != null)
		onInstalledPackaged.packageInstalled(packageName, returnCode);
	}
    }

    class PackageDeleteObserver extends IPackageDeleteObserver.Stub
    {
	@Override
	public void packageDeleted(String packageName, int returnCode) throws RemoteException
	{
	    // The null check lets uninstalls run with no listener registered; their results are then
	    // lost.
	    if (onDeleteFinished != null)
		onDeleteFinished.onDelete(packageName, returnCode);
	}
    }

    /**
     * Maps a package manager install result code to a readable message
     */
    public static String getInfoError(int err)
    {
	// Codes with no case, including 0, fall to default and return this empty string, never null;
	// e.g. getInfoError(-4) returns the storage message, getInfoError(0) returns "".
	String ret = "";
	switch (err)
	{
	    case -110:
		ret = "System failed to install the package because of system issues";
		break;
	    case -109:
		ret = "Parser did not find any actionable tags (instrumentation or application) in the manifest";
		break;
	    case -108:
		ret = "Parser encountered some structural problem in the manifest";
		break;
	    case -107:
		ret = "Parser encountered a bad shared user id name in the manifest";
		break;
	    case -106:
		ret = "Parser encountered a bad or missing package name in the manifest";
		break;
	    case -105:
		ret = "Parser encountered a CertificateEncodingException in one of the files in the .apk";
		break;
	    case -104:
		ret = "Parser found inconsistent certificates on the files in the .apk";
		break;
	    case -103:
		ret = "Parser did not find any certificates in the .apk";
		break;
	    case -102:
		ret = "Parser encountered an unexpected exception";
		break;
	    case -101:
		ret = "Parser was unable to retrieve the AndroidManifest.xml file";
		break;
	    case -100:
		ret = "Parser was given a path that is not a file, or does not end with the expected '.apk' extension";
		break;
	    case -20:
		ret = "New package couldn't be installed in the specified install location because the media is not available";
		break;
	    case -19:
		ret = "New package couldn't be installed in the specified install location";
		break;
	    case -18:
		ret = "Secure container mount point couldn't be accessed on external media";
		break;
	    case -17:
		ret = "New package uses a feature that is not available";
		break;
	    case -16:
		ret = "Package being installed contains native code, but none that is compatible with the the device's CPU_ABI";
		break;
	    case -15:
		ret = "New package failed because it has specified that it is a test-only package and the caller has not supplied";
		break;
	    case -14:
		ret = "New package failed because the current SDK version is newer than that required by the package";
		break;
	    case -13:
		ret = "New package failed because it contains a content provider with the same authority as a provider already installed in the system";
		break;
	    case -12:
		ret = "New package failed because the current SDK version is older than that required by the package";
		break;
	    case -11:
		ret = "New package failed while optimizing and validating its dex files, either because there was not enough storage or the validation failed";
		break;
	    case -10:
		ret = "New package couldn't be installed because the existing package could not be deleted";
		break;
	    case -9:
		ret = "New package uses a shared library that is not available";
		break;
	    case -8:
		ret = "New package is requested a shared user which is already installed on the device and does not have matching signature";
		break;
	    case -7:
		ret = "Previously installed package of the same name has a different signature than the new package (and the old package's data was not removed)";
		break;
	    case -6:
		ret = "Requested shared user does not exist";
		break;
	    case -5:
		ret = "Package is already installed with the same name";
		break;
	    case -4:
		ret = "Package manager service found that the device didn't have enough storage space to install the app";
		break;
	    case -3:
		ret = "URI passed in is invalid";
		break;
	    case -2:
		ret = "Package archive file is invalid";
		break;
	    case -1:
		ret = "Package is already installed";
		break;
	    default:
		break;
	}
	return ret;
    }
}
