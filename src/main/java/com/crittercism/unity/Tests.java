/*
 * Unity-callable triggers that each raise a deliberate Java exception. The first two catch theirs
 * and report them to Crittercism as handled exceptions. The third throws on a new thread and
 * leaves the exception uncaught.
 */
package com.crittercism.unity;

import com.crittercism.app.Crittercism;
import com.cymeza.unity.UnityCallable;

public final class Tests {

	// ---------- Public Methods ----------
	@UnityCallable
	public static void MakeJavaException() {
		try	{
			int[] array = {1};
			// An index of 10 into a one-element array throws ArrayIndexOutOfBoundsException, which
			// the catch block reports.
			array[10] = 1;
		} catch(Exception e) {
			Crittercism.logHandledException(e);
		}
	}


	@UnityCallable
	public static void MakeJavaNullRef() {
		try	{
			String str = null;
			str.toLowerCase();
		} catch(Exception e) {
			Crittercism.logHandledException(e);
		}		
	}

	@UnityCallable
	public static void MakeJavaCrash() {
		// Nothing catches this NullPointerException, so it goes to the new thread's
		// uncaught-exception handler instead of a catch block.
		new Thread(new Runnable() {
			public void run() {
				String str = null;
				str.toLowerCase();
			}
		}).start();
	}
}
