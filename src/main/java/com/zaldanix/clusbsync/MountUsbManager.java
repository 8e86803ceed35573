/*
 * Reaches the platform mount service by reflection so the app can turn USB mass storage on or off
 * and ask whether it is connected. Loading the class runs initCompatibility once. It picks class
 * and method names by SDK level, fetches the service through ServiceManager.getService("mount")
 * and Stub.asInterface, and caches the service object and two Method objects in static fields.
 * mount, unMount and isUsbMassStorageConnected then call those cached methods through invoke. Each
 * of these paths does nothing and returns null, false or void when the SDK level is above
 * SDK_VERSION_IGNORE_IF_HIGHER.
 */
package com.zaldanix.clusbsync;

import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MountUsbManager {
	private static final String TAG = "MountUsbManager";
	/**
	 * Cutoff above which every reflective path is skipped. It is 19 by default, and
	 * initCompatibility lowers it to 15 on a Galaxy Note; for example, SDK 16 on a Note gives 16 >
	 * 15, so nothing is loaded and isAvailable returns false.
	 */
	public static int SDK_VERSION_IGNORE_IF_HIGHER = 19;

	/**
	 * Proxy returned by asInterface, or null when setup was skipped or failed; isAvailable reports
	 * exactly this.
	 */
	private static Object mountService = null;
	private static Method setUsbMassStorageEnabledMethod = null;
	private static String setUsbMassStorageEnabledMethodName = null;
	private static String isUsbMassStorageConnectedMethodName = null;
	private static Method isUsbMassStorageConnectedMethod = null;
	private static String mountServiceStubClass = null;
	private static String serviceManagerClassName = "android.os.ServiceManager"; 
	
	// Runs when class is loaded
	static
	{
		initCompatibility();
	}

	/**
	 * Public and callable again; a second call re-runs setup and overwrites the cached fields. The
	 * Galaxy Note check only ever lowers the cutoff. For example, SDK 10 uses setupSdk8, SDK 7
	 * uses setupSdk3_7, and SDK 20 returns with every field still null.
	 */
	public static void initCompatibility() 
	{
		int iVersion = App.GetSdkVersion();
		
		if (App.isGalaxyNote())
			SDK_VERSION_IGNORE_IF_HIGHER = 15;
			
		if (iVersion > SDK_VERSION_IGNORE_IF_HIGHER)
			return;

		if (iVersion >= 8) {
			setupSdk8();
		} else {
			setupSdk3_7();
		}
	}

	public static void mount() {
		mount(true);
	}

	public static void unMount() {
		mount(false);
	}

	/**
	 * A null result from invoke, which also covers a missing Method because the resulting
	 * exception is caught there, maps to false.
	 */
	public static boolean isUsbMassStorageConnected() {
		if (App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER)
			return false;
		
		boolean connected = false;
		Object boolObj = invoke(isUsbMassStorageConnectedMethod, mountService,
				new Object[] {});
		if (boolObj != null)
			connected = (Boolean) boolObj;
		return connected;
	}

	public static boolean isAvailable() {
		return (mountService != null);
	}
	/**
	 * The flag is boxed to Boolean to match the Boolean.TYPE parameter the setter was looked up
	 * with, and the call's result is discarded.
	 */
	private static void mount(boolean enable) {
		if (App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER)
			return;
		
		invoke(setUsbMassStorageEnabledMethod, mountService,
					new Object[] { enable });
	}

	/**
	 * Relies on mountServiceStubClass being set first, which is why both setup methods assign the
	 * names before calling this.
	 */
	private static Object getMountService() {
		if (App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER)
			return null;
		
		Object mountServiceObj = null;
		Class<?> smClass = getClassForName(serviceManagerClassName);
		Method getServiceMethod = getMethodFromClass(smClass, "getService",
				new Class[] { String.class });
		// getService and asInterface are static, so Method.invoke ignores the class object passed
		// as the target.
		Object binder = invoke(getServiceMethod, smClass,
				new Object[] { "mount" });
		Class<?> stubClass = getClassForName(mountServiceStubClass);
		Method asInterfaceMethod = getMethodFromClass(stubClass, "asInterface",
				new Class[] { IBinder.class });
		mountServiceObj = invoke(asInterfaceMethod, stubClass,
				new Object[] { binder });
		return mountServiceObj;
	}

	/**
	 * Looks up a no-argument method on the proxy's runtime class, using the name chosen by the
	 * setup method for this SDK range.
	 */
	private static Method getUsbMassStorageConnectedMethod(Object mountServiceObj) {
		if (App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER)
			return null;
		
		Method getMassStorageConnectedMethod = null;
		if (mountServiceObj != null) {
			getMassStorageConnectedMethod = getMethodFromClass(
					mountServiceObj.getClass(),
					isUsbMassStorageConnectedMethodName, new Class[] {});
		}
		if(getMassStorageConnectedMethod == null) {
			android.util.Log.e(TAG, "getMassStorageConnectedMethod is null");
		}
		return getMassStorageConnectedMethod;
	}

	/**
	 * Same lookup for the setter, which takes one primitive boolean.
	 */
	private static Method setMassStorageEnabledMethod(Object mountServiceObj) {
		if (App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER)
			return null;
		
		Method setMassStorageEnabledMethod = null;
		if (mountServiceObj != null) {
			setMassStorageEnabledMethod = getMethodFromClass(
					mountServiceObj.getClass(),
					setUsbMassStorageEnabledMethodName,
					new Class[] { Boolean.TYPE });
		}
		if(setMassStorageEnabledMethod == null) {
			android.util.Log.d(TAG, "setMassStorageEnabledMethod is null");
		}
		return setMassStorageEnabledMethod;
	}

	/**
	 * Any exception from the reflective call is caught and turned into a null result.
	 * UnsupportedOperationException is logged only below SDK 14 and is silent otherwise.
	 */
	private static Object invoke(Method method, Object object, Object[] args) {
		if (App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER)
			return null;
		
		Object invokeResult = null;
		try {
			invokeResult = method.invoke(object, args);
		} catch (IllegalArgumentException e) {
			android.util.Log.e(TAG, "invoke()", e);
		} catch (IllegalAccessException e) {
			android.util.Log.e(TAG, "invoke()", e);
		} catch (InvocationTargetException e) {
			android.util.Log.e(TAG, "invoke()", e);
		} catch (UnsupportedOperationException e) {
			if(App.GetSdkVersion() < 14) {
				android.util.Log.e(TAG, "invoke()", e);
			}
		} catch( Exception e ) {
			android.util.Log.e(TAG, "invoke()", e);
		}
		return invokeResult;
	}

	/**
	 * Unlike the other helpers, this lookup is not gated by the SDK cutoff.
	 */
	private static Class<?> getClassForName(String className) {
		Class<?> returnClass = null;
		try {
			returnClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		if (returnClass == null) {
			android.util.Log.d(TAG, "class by name not found: " + className);
		}
		return returnClass;
	}

	/**
	 * getMethod finds only public methods, including inherited ones, and matches the exact
	 * parameter types given.
	 */
	private static Method getMethodFromClass(Class<?> clazz, String methodName,
			Class<?>[] parameterTypes) {
		if (App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER)
			return null;
		
		Method method = null;
		try {
			method = clazz.getMethod(methodName, parameterTypes);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if(method == null) {
			android.util.Log.d(TAG, "method not found: " + methodName);
		}
		return method;
	}

	/**
	 * For SDK 3 to 7 the interface lives in android.os and uses the older method names. The order
	 * matters: names first, then the service, then methods resolved on that service.
	 */
	private static void setupSdk3_7() {
		mountServiceStubClass = "android.os.IMountService$Stub";
		setUsbMassStorageEnabledMethodName = "setMassStorageEnabled";
		isUsbMassStorageConnectedMethodName = "getMassStorageConnected";
		mountService = getMountService();
		if (mountService == null) {
			android.util.Log.e(TAG, "mountService could not be loaded");
		}
		setUsbMassStorageEnabledMethod = setMassStorageEnabledMethod(mountService);
		if(setUsbMassStorageEnabledMethod == null) {
			android.util.Log.e(TAG, "setUsbMassStorageEnabledMethod could not be loaded");
		}
		isUsbMassStorageConnectedMethod = getUsbMassStorageConnectedMethod(mountService);
		if(isUsbMassStorageConnectedMethod == null) {
			android.util.Log.e(TAG, "isUsbMassStorageConnectedMethod could not be loaded");
		}
	}

	/**
	 * For SDK 8 and up, the interface lives in android.os.storage and the methods carry a Usb
	 * prefix; otherwise this follows the same order as setupSdk3_7.
	 */
	private static void setupSdk8() {
		mountServiceStubClass = "android.os.storage.IMountService$Stub";
		isUsbMassStorageConnectedMethodName = "isUsbMassStorageConnected";
		setUsbMassStorageEnabledMethodName = "setUsbMassStorageEnabled";
		mountService = getMountService();
		if (mountService == null) {
			android.util.Log.e(TAG, "mountService could not be loaded");
		}
		setUsbMassStorageEnabledMethod = setMassStorageEnabledMethod(mountService);
		if(setUsbMassStorageEnabledMethod == null) {
			android.util.Log.e(TAG, "setUsbMassStorageEnabledMethod could not be loaded");
		}
		isUsbMassStorageConnectedMethod = getUsbMassStorageConnectedMethod(mountService);
		if(isUsbMassStorageConnectedMethod == null) {
			android.util.Log.e(TAG, "isUsbMassStorageConnectedMethod could not be loaded");
		}
	}

	/**
	 * Returns the runtime class of the cached proxy, or null when the SDK is above the cutoff or
	 * no service was loaded.
	 */
	public static Class<? extends Object> getMountServiceClass() {
		if (App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER)
			return null;
		
		Class<? extends Object> clazz = null;
		
		if(mountService != null) {
			clazz = mountService.getClass();
		}
		return clazz;
	}
	@SuppressWarnings("unused")
	protected static Object mountVolume()
	{
		if (App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER)
			return null;

		return null;
	}
}
