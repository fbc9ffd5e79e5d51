// Stand-in for the host framework: the type registry. It finds the classes on the class path that
// carry @NiagaraType (read from the class files, without starting them) and answers type specs,
// concrete subtypes and the agents declared by @AgentOn.
package javax.baja.registry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.jar.JarEntry;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Type;

/**
 * Types, agents and ord schemes are found here by reading class files on the class path for the
 * NiagaraType annotation, indexed once on first use and never rebuilt, whereas the framework
 * builds its registry from the type declarations of installed modules and hands it out through
 * Sys.getRegistry() rather than a static instance.
 */
public final class Registry
{
  public static final Registry INSTANCE = new Registry();

  private Registry() {}

  /** The type with the spec module:Name, or null. */
  public TypeInfo getType(String typeSpec)
  {
    String cls = index().specs.get(typeSpec);
    return cls == null ? null : TypeInfo.make(cls);
  }

  /** Every concrete registered type that is the base type or extends it. */
  public TypeInfo[] getConcreteTypes(TypeInfo base)
  {
    List<TypeInfo> list = new ArrayList<>();
    for (String cls : index().specs.values())
    {
      TypeInfo t = TypeInfo.make(cls);
      if (!t.isAbstract() && !t.isInterface() && t.is(base)) list.add(t);
    }
    return list.toArray(new TypeInfo[0]);
  }

  /** The agents declared on the type spec and, where that type exists, on its base types and interfaces. */
  public TypeInfo[] getAgents(String typeSpec)
  {
    Set<String> specs = new LinkedHashSet<>();
    specs.add(typeSpec);
    TypeInfo t = getType(typeSpec);
    if (t != null)
    {
      for (Class<?> c : ancestors(t.getTypeClass())) specs.add(Type.moduleName(c) + ":" + Type.typeName(c));
    }
    Set<TypeInfo> agents = new LinkedHashSet<>();
    for (String s : specs)
    {
      for (String cls : index().agents.getOrDefault(s, List.of())) agents.add(TypeInfo.make(cls));
    }
    return agents.toArray(new TypeInfo[0]);
  }

  /** The registered type declaring this ord scheme, or null. */
  public TypeInfo getOrdScheme(String scheme)
  {
    String cls = index().schemes.get(scheme);
    return cls == null ? null : TypeInfo.make(cls);
  }

  private static List<Class<?>> ancestors(Class<?> cls)
  {
    List<Class<?>> list = new ArrayList<>();
    for (Class<?> c = cls; c != null; c = c.getSuperclass())
    {
      list.add(c);
      for (Class<?> i : c.getInterfaces()) list.addAll(ancestors(i));
    }
    return list;
  }

////////////////////////////////////////////////////////////////
// Index
////////////////////////////////////////////////////////////////

  private static final class Index
  {
    final Map<String, String> specs = new LinkedHashMap<>();
    final Map<String, List<String>> agents = new LinkedHashMap<>();
    final Map<String, String> schemes = new LinkedHashMap<>();
  }

  private synchronized Index index()
  {
    if (index == null)
    {
      Index idx = new Index();
      ClassLoader loader = Registry.class.getClassLoader();
      for (String name : scan())
      {
        Class<?> cls;
        try
        {
          cls = Class.forName(name, false, loader);
        }
        catch (ClassNotFoundException | LinkageError e)
        {
          continue;
        }
        NiagaraType nt = cls.getAnnotation(NiagaraType.class);
        if (nt == null) continue;
        idx.specs.put(Type.moduleName(cls) + ":" + Type.typeName(cls), name);
        for (AgentOn on : nt.agent())
        {
          for (String target : on.types()) idx.agents.computeIfAbsent(target, k -> new ArrayList<>()).add(name);
        }
        if (!nt.ordScheme().isEmpty()) idx.schemes.put(nt.ordScheme(), name);
      }
      index = idx;
    }
    return index;
  }

  /** The names of the classes on the class path whose class files name the NiagaraType annotation. */
  private static List<String> scan()
  {
    List<String> names = new ArrayList<>();
    for (Path root : roots())
    {
      try
      {
        if (Files.isDirectory(root))
        {
          try (Stream<Path> files = Files.walk(root))
          {
            for (Path f : (Iterable<Path>)files::iterator)
            {
              if (f.toString().endsWith(".class") && marked(Files.readAllBytes(f)))
              {
                names.add(className(root.relativize(f).toString().replace(File.separatorChar, '/')));
              }
            }
          }
        }
        else if (Files.isRegularFile(root) && !root.toString().contains(File.separator + ".m2" + File.separator))
        {
          try (JarFile jar = new JarFile(root.toFile()))
          {
            for (JarEntry e : (Iterable<JarEntry>)jar.stream()::iterator)
            {
              if (!e.getName().endsWith(".class")) continue;
              try (InputStream in = jar.getInputStream(e))
              {
                if (marked(in.readAllBytes())) names.add(className(e.getName()));
              }
            }
          }
        }
      }
      catch (IOException ignore)
      {
      }
    }
    return names;
  }

  private static String className(String path)
  {
    return path.substring(0, path.length() - ".class".length()).replace('/', '.');
  }

  private static final byte[] MARK = "Ljavax/baja/nre/annotations/NiagaraType;".getBytes(StandardCharsets.US_ASCII);

  private static boolean marked(byte[] b)
  {
    outer:
    for (int i = 0; i <= b.length - MARK.length; i++)
    {
      for (int j = 0; j < MARK.length; j++) if (b[i + j] != MARK[j]) continue outer;
      return true;
    }
    return false;
  }

  /** The class path, with the Class-Path of manifest-only jars followed. */
  private static Set<Path> roots()
  {
    Set<Path> roots = new LinkedHashSet<>();
    for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
    {
      if (!e.isEmpty()) addRoot(roots, Path.of(e).toAbsolutePath());
    }
    try
    {
      addRoot(roots, Path.of(Registry.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }
    catch (Exception ignore)
    {
    }
    return roots;
  }

  private static void addRoot(Set<Path> roots, Path p)
  {
    if (!roots.add(p) || !Files.isRegularFile(p)) return;
    try (JarFile jar = new JarFile(p.toFile()))
    {
      Manifest mf = jar.getManifest();
      String cp = mf == null ? null : mf.getMainAttributes().getValue("Class-Path");
      if (cp == null) return;
      for (String entry : cp.trim().split("\\s+"))
      {
        URI uri = p.getParent().toUri().resolve(entry);
        addRoot(roots, Path.of(uri));
      }
    }
    catch (Exception ignore)
    {
    }
  }

  private Index index;
}
