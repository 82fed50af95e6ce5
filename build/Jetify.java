/*
 * Copies a jar entry by entry, running each .class entry through ASM and copying every other entry
 * byte for byte. ClassReader streams the class through ClassRemapper into ClassWriter.
 * ClassRemapper asks the shared remapper for each internal name it meets in types, fields and
 * method signatures, and the remapper rewrites the name with the first matching prefix in
 * PREFIXES.
 */
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Rewrites the old support-library names in a jar's classes to their androidx names, as the
 * Android build's jetifier does for AARs built against the support library.
 * Usage: java -cp asm.jar:asm-commons.jar Jetify.java in.jar out.jar
 */
public class Jetify {
    /**
     * Order matters because the first match wins. The ViewPager entry sits before
     * android/support/v4/view/ and CoordinatorLayout before design/widget/, so
     * android/support/v4/view/ViewPager becomes androidx/viewpager/widget/ViewPager rather than
     * androidx/core/view/ViewPager.
     */
    static final String[][] PREFIXES = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/", "androidx/core/widget/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        {"android/support/design/widget/", "com/google/android/material/appbar/"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] p : PREFIXES) {
                    if (name.startsWith(p[0])) return p[1] + name.substring(p[0].length());
                }
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // Only the name is carried into the new entry, so times and other entry fields
                // take defaults, and putNextEntry throws ZipException if a name repeats.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(bytes);
            }
        }
    }
}
