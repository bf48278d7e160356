/*
 * Part of the stand-in for ARouter's runtime (not an ARouter class): finds the route path of a class. @Route of
 * arouter-annotation is kept in the class file only (RetentionPolicy.CLASS), so it is read from the class file's
 * RuntimeInvisibleAnnotations attribute instead of by reflection.
 */
package com.alibaba.android.arouter.launcher;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

final class RouteScanner {

    private static final String ROUTE_DESCRIPTOR = "Lcom/alibaba/android/arouter/facade/annotation/Route;";

    private RouteScanner() {
    }

    /** The path of the @Route on this class, or null when it has none (or its class file cannot be read). */
    static String routePath(ClassLoader loader, String className) {
        InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class");
        if (in == null) {
            return null;
        }
        try {
            return routePath(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Names of the classes in {@code pkg} and its subpackages, in every class path root that has them. */
    static List<String> classesIn(ClassLoader loader, String pkg) {
        List<String> names = new ArrayList<>();
        String prefix = pkg.replace('.', '/') + "/";
        try {
            Enumeration<URL> roots = loader.getResources(prefix);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    collect(new File(URLDecoder.decode(url.getPath(), "UTF-8")), prefix, names);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(prefix) && name.endsWith(".class")) {
                            names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return names;
    }

    private static void collect(File dir, String relative, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, relative + name + "/", names);
            } else if (name.endsWith(".class")) {
                names.add((relative + name.substring(0, name.length() - 6)).replace('/', '.'));
            }
        }
    }

    // ---------------------------------------------------------------- class file reading (JVMS chapter 4)

    private static String routePath(InputStream raw) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(raw));
        if (in.readInt() != 0xCAFEBABE) {
            return null;
        }
        in.readUnsignedShort();
        in.readUnsignedShort();
        int count = in.readUnsignedShort();
        String[] utf8 = new String[count];
        // Constant pool index 0 is unused, so entries start at 1; only UTF-8 entries are kept,
        // because attribute names and string annotation values are looked up by index into them.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1:
                    utf8[i] = in.readUTF();
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    in.skipBytes(4);
                    break;
                case 5: case 6:
                    in.skipBytes(8);
                    // Long and double constants take two pool slots, so the index also passes over
                    // the unusable slot after them.
                    i++;
                    break;
                case 7: case 8: case 16: case 19: case 20:
                    in.skipBytes(2);
                    break;
                case 15:
                    in.skipBytes(3);
                    break;
                default:
                    throw new IOException("unknown constant pool tag " + tag);
            }
        }
        in.skipBytes(6); // access flags, this class, super class
        in.skipBytes(2 * in.readUnsignedShort()); // interfaces
        for (int members = 0; members < 2; members++) { // fields, then methods
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                in.skipBytes(6);
                skipAttributes(in);
            }
        }
        int attributes = in.readUnsignedShort();
        for (int i = 0; i < attributes; i++) {
            String name = utf8[in.readUnsignedShort()];
            int length = in.readInt();
            if ("RuntimeInvisibleAnnotations".equals(name) || "RuntimeVisibleAnnotations".equals(name)) {
                int annotations = in.readUnsignedShort();
                for (int a = 0; a < annotations; a++) {
                    String path = readAnnotation(in, utf8);
                    if (path != null) {
                        return path;
                    }
                }
            } else {
                skipFully(in, length);
            }
        }
        return null;
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            in.skipBytes(2);
            skipFully(in, in.readInt());
        }
    }

    private static void skipFully(DataInputStream in, int length) throws IOException {
        in.readFully(new byte[length]);
    }

    /** Reads one annotation; returns its "path" value when it is @Route. */
    private static String readAnnotation(DataInputStream in, String[] utf8) throws IOException {
        String type = utf8[in.readUnsignedShort()];
        int pairs = in.readUnsignedShort();
        String path = null;
        for (int p = 0; p < pairs; p++) {
            String element = utf8[in.readUnsignedShort()];
            String value = readElementValue(in, utf8);
            if ("path".equals(element)) {
                path = value;
            }
        }
        // All pairs are read even for other annotations, so the stream stays aligned for the next
        // one.
        return ROUTE_DESCRIPTOR.equals(type) ? path : null;
    }

    /** Reads one element value; returns it when it is a string constant. */
    private static String readElementValue(DataInputStream in, String[] utf8) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 's':
                return utf8[in.readUnsignedShort()];
            case 'B': case 'C': case 'D': case 'F': case 'I': case 'J': case 'S': case 'Z': case 'c':
                in.skipBytes(2);
                return null;
            case 'e':
                in.skipBytes(4);
                return null;
            case '@':
                readAnnotation(in, utf8);
                return null;
            case '[':
                int n = in.readUnsignedShort();
                for (int i = 0; i < n; i++) {
                    readElementValue(in, utf8);
                }
                return null;
            default:
                throw new IOException("unknown element value tag " + (char) tag);
        }
    }

}
