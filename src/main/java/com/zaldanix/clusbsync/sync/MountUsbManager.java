package com.zaldanix.clusbsync.sync;

import android.os.IBinder;
import android.util.Log;

import com.zaldanix.clusbsync.App;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the mount service through reflection, because android.os.ServiceManager and
 * IMountService are not part of the public SDK. Above SDK_VERSION_IGNORE_IF_HIGHER every method
 * returns null or false, or does nothing.
 */
public class MountUsbManager {	
	private static final String TAG = "MountUsbManager";
	
	/**
	 * Public and mutable. initCompatibility lowers it to 15 on a Galaxy Note, and every method
	 * re-reads it, so the lowered cutoff applies everywhere afterwards.
	 */
	public static int SDK_VERSION_IGNORE_IF_HIGHER = 19;
	
	private static Object mountService;
	
	private static Method isUsbMassStorageConnectedMethod;
	private static Method setUsbMassStorageEnabledMethod;
	
	// strings for reflection
	private static String mountServiceStubClass;
	private static String isUsbMassStorageConnectedMethodName;
	private static String setUsbMassStorageEnabledMethodName;
	private static String serviceManagerClassName = "android.os.ServiceManager";
	
	/**
	 * Runs once on first use of the class, so the reflective lookups are finished before any
	 * public method runs.
	 */
	static
	{
	    initCompatibility();
	}

	/**
	 * Resolves the mount service and its methods for the running SDK version.
	 */
	public static void initCompatibility() {
		final int sdkVersion = App.GetSdkVersion();
		
		//The Samsung Galaxy Note is an exception
        if(App.isGalaxyNote())
            SDK_VERSION_IGNORE_IF_HIGHER = 15;
		// Checked after the Galaxy Note adjustment, so a Note on SDK 16 to 19 skips setup and
		// leaves mountService null.
		if ( sdkVersion > SDK_VERSION_IGNORE_IF_HIGHER )
			return;
	    
		// Before SDK 8 the stub lives in android.os and uses the older method names; from SDK 8 on
		// it lives in android.os.storage.
		if(sdkVersion < 8){//from 1 to 7
			setupSdk3_7();
		}else{//8 and up
			setupSdk8();
		}
	}

	public static void mount() {
		mount(true);
	}
	
	public static void unMount() {
		mount(false);
	}
	
	public static boolean isUsbMassStorageConnected() {
	    if ( App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER )
	        return false;
	        
		// A failed or skipped invoke gives null, which reads as not connected.
		Boolean connected = (Boolean)invoke(isUsbMassStorageConnectedMethod, mountService, new Object[]{});
		return connected != null && connected.booleanValue();
	}
	
	public static boolean isAvailable() {
		// True once the service object resolved, even though either of its two methods may still
		// be null.
		if (mountService == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Mount or unMount UsbStorage, depends on the boolean value.
	 * @param enable Mount when true, unMount otherwise.
	 */
	private static void mount(boolean enable) {
	    if ( App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER )
            return;

		// With no resolved method, method.invoke throws NullPointerException. The generic catch in
		// invoke logs it, so the call does nothing.
		invoke(setUsbMassStorageEnabledMethod, mountService, new Object[]{enable});
	}


	private static Object getMountService() {
	    if ( App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER )
            return null;
	    
		Class<?> serviceManagerClass = getClassForName(serviceManagerClassName);
		// getService and asInterface are static, so the receiver passed to invoke is ignored.
		// getService("mount") yields the IBinder that asInterface then wraps.
		Object[] asInterfaceParameters = new Object[]{invoke(getMethodFromClass(serviceManagerClass,
									    "getService", new Class[]{String.class}),
									    serviceManagerClass,
									    new Object[]{"mount"})};
		Class<?> stubClass = getClassForName(mountServiceStubClass);
		return invoke(getMethodFromClass(stubClass,
				     			   "asInterface", new Class[]{IBinder.class}),
				     			   stubClass,
				     			   asInterfaceParameters);
	}
	
	
	/**
	 * Wrapper method for checking Usb Mass storage connected mounted process
	 * @param mountService mount service-stub for IMountService 
	 * @return Method for checking Usb Mass Storage is connected, {@code null} if no method found.
	 */
	private static Method getUsbMassStorageConnectedMethod(Object mountService) 
	{
	    if ( App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER )
            return null;
	    
		Method massStorageStatusMethod = null;
		
		if (mountService != null)
			massStorageStatusMethod = getMethodFromClass(mountService.getClass(),
							    isUsbMassStorageConnectedMethodName, new Class[]{});
		if (massStorageStatusMethod == null) {
			Log.e(TAG, "getMassStorageConnectedMethod is null");
		}
		return massStorageStatusMethod;
	}
	
	/**
	 * Wrapper method for setMassStorage process.
	 * @param mountService mount service-stub for IMountService 
	 * @return Method for Mount or UnMount usb Storage, {@code null} if no method found.
	 */
	private static Method setMassStorageEnabledMethod(Object mountService) {
        if ( App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER )
            return null;
        
		Method setMassStorageMethod = null;
		
		if (mountService != null)
			setMassStorageMethod = getMethodFromClass(mountService.getClass(),
							    setUsbMassStorageEnabledMethodName, new Class[]{boolean.class});
		if (setMassStorageMethod == null) {
			Log.d(TAG, "setMassStorageEnabledMethod is null");
		}
		return setMassStorageMethod;
	}
	
	
	/**
	 * Invoke method to execute by reflection technique.
	 * @param method invoked method.
	 * @param mountService represent IMountService interface for object that object can be <code>null</code> if the method is a static method.
	 * @param parameters method <i>Arguments</i>.
	 * @return the result of dispatching the invocation.
	 */
	private static Object invoke(Method method, Object mountService, Object[] parameters) {
        if ( App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER )
            return null;
        
		Object invocationResult = null;
		// Every failure is logged and turned into a null result; no checked or runtime exception
		// reaches the caller.
		try {
			invocationResult = method.invoke(mountService, parameters);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "invoke()", e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, "invoke()", e);
		} catch (InvocationTargetException e) {
			Log.e(TAG, "invoke()", e);	
		}
		catch (UnsupportedOperationException e)
		{
			// Logged only below SDK 14; from 14 on this exception is swallowed without a log.
			if (App.GetSdkVersion()<14) Log.e(TAG, "invoke()", e);	
		}
		catch (Exception e)
		{
		    Log.e(TAG, "invoke()", e);	
		}
		
		return invocationResult;
	}
	
	/**
	 * Get class for name by given parameter.
	 * @param strClassName full qualified name.
	 * @return Class object associated with clsName. <br/>
	 * <code>null</code> if no class found for strClassName.
	 */
	private static Class<?> getClassForName(String strClassName) {
		Class<?> foundClass = null;
		try {
			foundClass = Class.forName(strClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		if (foundClass==null) {
			Log.d(TAG, "class by name not found: " + strClassName);
		}
		
		return foundClass;
	}
	
	
	/**
	 * Get method from given clazz and its name.
	 * @param clazz the class of method
	 * @param methodName the name of method
	 * @param parameterTypes Array of parameters type, if no parameter type pass <code>null</code> (it is behave as method with empty parameters).
	 * @return the Method object that matches the specified <var>name</var> and <var>parameterTypes</var> <br/>
	 * <code>null</code> if no found such method.
	 */
	private static Method getMethodFromClass(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        if ( App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER )
            return null;
        
		Method currentMethod = null;
		
		try {
			// getMethod finds only public methods, inherited ones included, and an empty type
			// array matches a no-argument method.
			if (clazz != null)
				currentMethod = clazz.getMethod(methodName, parameterTypes);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		if (currentMethod==null) {
			Log.d(TAG, "method not found: " + methodName);
		}
		
		return currentMethod;
	}
	

	private static void setupSdk3_7 ()
	{
		mountServiceStubClass			= "android.os.IMountService$Stub";
		setUsbMassStorageEnabledMethodName		= "setMassStorageEnabled";
		isUsbMassStorageConnectedMethodName		= "getMassStorageConnected";
		
		mountService = getMountService(); // sdk <8: getMountService() make mountService object
		if (mountService == null) {
			Log.e(TAG, "mountService could not be loaded");
		}
		
		setUsbMassStorageEnabledMethod = setMassStorageEnabledMethod(mountService); //sdk <8: setMassStorageEnabledMethod(Object mountService)
		if (setUsbMassStorageEnabledMethod == null) {
			Log.e(TAG, "setUsbMassStorageEnabledMethod could not be loaded");
		}
		
		isUsbMassStorageConnectedMethod = getUsbMassStorageConnectedMethod(mountService); //sdk <8: getUsbMassStorageConnectedMethod(Object mountService)
		if (isUsbMassStorageConnectedMethod == null) {
			Log.e(TAG, "isUsbMassStorageConnectedMethod could not be loaded");
		}
	}
	
	private static void setupSdk8 ()
	{
		mountServiceStubClass			= "android.os.storage.IMountService$Stub";
		isUsbMassStorageConnectedMethodName		= "isUsbMassStorageConnected";
		setUsbMassStorageEnabledMethodName		= "setUsbMassStorageEnabled";
		
		mountService = getMountService();
		if (mountService == null) {
			Log.e(TAG, "mountService could not be loaded");
		}
		
		setUsbMassStorageEnabledMethod = setMassStorageEnabledMethod(mountService);
		if (setUsbMassStorageEnabledMethod == null) {
			Log.e(TAG, "setUsbMassStorageEnabledMethod could not be loaded");
		}
		
		isUsbMassStorageConnectedMethod = getUsbMassStorageConnectedMethod(mountService);
		if (isUsbMassStorageConnectedMethod == null) {
			Log.e(TAG, "isUsbMassStorageConnectedMethod could not be loaded");
		}
		
	}
	
	public static Class<? extends Object> getMountServiceClass () {
        if ( App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER )
            return null;
        
		// Also null when setup was skipped or the service could not be resolved.
		return mountService!=null?mountService.getClass():null;
	}
	
    // Mounting a volume is not supported, always returns null
    protected static Object mountVolume() {
        if (App.GetSdkVersion() > SDK_VERSION_IGNORE_IF_HIGHER)
            return null;
        return null;
    }
}
