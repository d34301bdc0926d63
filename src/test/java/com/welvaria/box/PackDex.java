package com.welvaria.box;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ART's part for a pack's DexClassLoader: defines a class from the pack file in the loader that
 * asks, as ART defines a dex class. The sample pack holds .class files in place of classes.dex.
 * Use with @Config(shadows = PackDex.class); needs java.lang opened (surefire's argLine).
 */
@Implements(DexFile.class)
public class PackDex {

    @RealObject
    private DexFile dex;

    @Implementation
    protected Class<?> loadClassBinaryName(String name, ClassLoader loader, List<Throwable> suppressed) {
        try (ZipFile zip = new ZipFile(dex.getName())) {
            ZipEntry entry = zip.getEntry(name.replace('.', '/') + ".class");
            if (entry == null) return null;
            byte[] b = zip.getInputStream(entry).readAllBytes();
            Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
            define.setAccessible(true);
            return (Class<?>) define.invoke(loader, name, b, 0, b.length);
        } catch (ReflectiveOperationException | java.io.IOException e) {
            suppressed.add(e);
            return null;
        }
    }
}
