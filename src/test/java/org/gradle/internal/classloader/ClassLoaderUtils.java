package org.gradle.internal.classloader;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import org.gradle.internal.UncheckedException;
import org.gradle.internal.reflect.JavaMethod;
import org.gradle.internal.reflect.JavaReflectionUtil;

/**
 * Test-side replacement of Gradle 4.1's class-loader helper, with the members Gradle calls. Gradle
 * 4.1 defines its generated classes through Unsafe.defineClass, which Java 17 no longer has; this
 * one calls ClassLoader.defineClass by reflection (the tests open java.lang for it). Test classes
 * come before the Gradle jar on the class path, so this class is the one loaded.
 */
public abstract class ClassLoaderUtils
{
  public static ClassLoader getPlatformClassLoader()
  {
    return ClassLoader.getPlatformClassLoader();
  }

  public static void tryClose(ClassLoader classLoader)
  {
    if (classLoader instanceof Closeable)
    {
      try
      {
        ((Closeable)classLoader).close();
      }
      catch (IOException ignored)
      {
        // as Gradle does, a loader that cannot close stays open
      }
    }
  }

  public static void disableUrlConnectionCaching()
  {
    try
    {
      new URL("jar:file://valid_jar_url_syntax.jar!/").openConnection().setDefaultUseCaches(false);
    }
    catch (IOException e)
    {
      throw UncheckedException.throwAsUncheckedException(e);
    }
  }

  public static JavaMethod<ClassLoader, Package[]> getPackagesMethod()
  {
    return JavaReflectionUtil.method(ClassLoader.class, Package[].class, "getPackages");
  }

  public static JavaMethod<ClassLoader, Package> getPackageMethod()
  {
    return JavaReflectionUtil.method(ClassLoader.class, Package.class, "getPackage", String.class);
  }

  @SuppressWarnings("unchecked")
  public static <T> Class<T> define(ClassLoader loader, String name, byte[] bytes)
  {
    try
    {
      return (Class<T>)DEFINE_CLASS.invoke(loader, name, bytes, 0, bytes.length);
    }
    catch (Exception e)
    {
      throw UncheckedException.throwAsUncheckedException(e);
    }
  }

  private static final Method DEFINE_CLASS;

  static
  {
    try
    {
      DEFINE_CLASS = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
      DEFINE_CLASS.setAccessible(true);
    }
    catch (NoSuchMethodException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }
}
