package weblogic.utils.classloaders;

/** Test target of FilteringClassLoaderCBP. */
public class FilteringClassLoader extends ClassLoader {
  public FilteringClassLoader(ClassLoader parent) {
    super(parent);
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    throw new ClassNotFoundException(name);
  }
}
