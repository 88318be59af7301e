/*
 * Returns a new instance implementing an interface, taken from a class registered through set or
 * else found by a naming convention.
 */
package com.esri.arcgis.interop.spi;

import java.util.Hashtable;

public class Manager
{
  private static Hashtable implementors = new Hashtable();
  public static final long serialVersionUID = 1L;
  public static int count = 0;

  public static Object get(Class pkgClass, Class iface) {
	Class impl = (Class)implementors.get(iface);
	if ( impl != null ) {
	  // A registered class that cannot be instantiated is not an error here; control falls through
	  // to the naming convention.
	  try { return impl.newInstance(); } catch (Exception e) {  }
	}
	String className = pkgClass.getName();
    String pkg = className.substring(0, className.lastIndexOf("."));
    String ifaceName = iface.getName();
    String simpleSuffix = ifaceName.substring(ifaceName.lastIndexOf("."));
    try {
      // Example: pkgClass a.b.C and iface x.y.IFoo load a.b.IFooImpl. Any failure to find or
      // instantiate that class returns null.
      return Class.forName(pkg + simpleSuffix + "Impl").newInstance();
    } catch (Exception e) {
    	return null;
    }
  }

  /** Registers pkgClass as the implementor that get returns for iface. */
  public static void set(Class pkgClass, Class iface) {
	implementors.put(iface, pkgClass);
}


}
