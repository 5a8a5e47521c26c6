package com.cymeza.unity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method that Unity's C# scripts call by class and method name. Such a method must keep
 * its name and parameters, or the C# side no longer finds it.
 */
@Target(ElementType.METHOD)
public @interface UnityCallable {
}
