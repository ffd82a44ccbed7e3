/*
 * Rewrites a jar so that every class reference under FROM points under TO instead. Each .class
 * entry passes through ASM's ClassRemapper, and all other entries are copied byte for byte. Output
 * goes to a .tmp file that is moved over the target at the end. Nothing runs when the target is at
 * least as new as the input.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * The published org.jetbrains.kotlin:kotlin-android-extensions jar is built for Gradle's
 * kotlin-compiler-embeddable, whose IntelliJ classes live under org.jetbrains.kotlin.com.intellij.
 * kotlin-maven-plugin runs the plain kotlin-compiler (com.intellij), so the plugin fails with
 * "AndroidComponentRegistrar is not compatible with this version of compiler". This rewrites
 * the jar's references back to com.intellij. Usage (JDK 11+ single-file launch):
 *   java -cp asm.jar:asm-commons.jar:asm-tree.jar RelocateKotlinPlugin.java in.jar out.jar
 */
public class RelocateKotlinPlugin {
    static final String FROM = "org/jetbrains/kotlin/com/intellij/";
    static final String TO = "com/intellij/";

    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(in)) >= 0) {
            return; // up to date
        }
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // E.g. org/jetbrains/kotlin/com/intellij/openapi/Foo becomes
                // com/intellij/openapi/Foo, while names outside the prefix pass through.
                return name.startsWith(FROM) ? TO + name.substring(FROM.length()) : name;
            }
        };
        Path tmp = Paths.get(args[1] + ".tmp");
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(tmp))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                byte[] data = zin.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassReader cr = new ClassReader(data);
                    // Flags 0 reuse the frames and max values as read, with their names remapped,
                    // so ASM never loads classes to recompute frames.
                    ClassWriter cw = new ClassWriter(0);
                    cr.accept(new ClassRemapper(cw, remapper), 0);
                    data = cw.toByteArray();
                }
                // A fresh entry drops the old size and CRC, which a rewritten class no longer
                // matches; the stream computes them again.
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(data);
                zout.closeEntry();
            }
        }
        // Only a complete jar replaces the target, so the timestamp check never takes a partial
        // one as current.
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("relocated " + in.getFileName() + " -> " + out);
    }
}
