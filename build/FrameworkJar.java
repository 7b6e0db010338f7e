/*
 * Build step: makes, from the android-all jar on its class path, the framework that the
 * project's classes were written against and the one they run in.
 *
 *   open SOURCES CLASSES      before compile: writes into CLASSES each outer class of the project's
 *                             classes and its nested classes, opened (private members and nested
 *                             types to package access, access$ methods and constructors no longer
 *                             synthetic), and each superclass of a project class with the
 *                             no-argument constructor and $$robo$init() that Robolectric's
 *                             instrumentation adds (their bodies never run).
 *   jar SOURCES CLASSES DIR   after compile: writes DIR/<the android-all jar's name>, the android-all
 *                             jar with the same outer classes opened and the project's compiled
 *                             classes in place of the framework's own copies.
 *
 * A project class is named by its source file; its outer class is the part before the first '$'.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

public class FrameworkJar {
    private static final Pattern EXTENDS = Pattern.compile("class\\s+\\S+\\s+extends\\s+([\\w.]+)");

    private final Set<String> project = new HashSet<>();
    private final Set<String> outers = new HashSet<>();
    private final Set<String> superclasses = new HashSet<>();

    public static void main(String[] args) throws IOException {
        Path androidAll = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(Path::of)
                .filter(path -> path.getFileName().toString().startsWith("android-all-"))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("no android-all jar on the class path"));
        FrameworkJar build = new FrameworkJar(Path.of(args[1]));
        Path classes = Path.of(args[2]);
        if (args[0].equals("open")) {
            build.open(androidAll, classes);
        } else {
            build.jar(androidAll, classes, Path.of(args[3]));
        }
    }

    FrameworkJar(Path sources) throws IOException {
        try (Stream<Path> files = Files.walk(sources)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                String name = sources.relativize(file).toString().replace(File.separatorChar, '/').replaceFirst("\\.java$", "");
                project.add(name);
                outers.add(name.substring(0, name.indexOf('$')));
                String source = Files.readString(file);
                Matcher extended = EXTENDS.matcher(source);
                if (extended.find()) {
                    // The superclass is named as the source names it: its first part imported or in
                    // the same package, the rest nested types.
                    String type = extended.group(1);
                    String first = type.split("\\.")[0];
                    Matcher imported = Pattern.compile("import\\s+([\\w.]+)\\." + first + "\\s*;").matcher(source);
                    String owner = imported.find() ? imported.group(1).replace('.', '/') : name.substring(0, name.lastIndexOf('/'));
                    superclasses.add(owner + "/" + type.replace('.', '$'));
                }
            }
        }
    }

    /** A project class or a class nested in one: the framework's own copies are never used. */
    private boolean own(String name) {
        return project.stream().anyMatch(p -> name.equals(p) || name.startsWith(p + "$"));
    }

    private boolean opened(String name) {
        return outers.stream().anyMatch(o -> name.equals(o) || name.startsWith(o + "$"));
    }

    void open(Path androidAll, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(androidAll.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName().replaceFirst("\\.class$", "");
                boolean open = opened(name);
                boolean superclass = superclasses.contains(name);
                if (own(name) || !(open || superclass)) {
                    continue;
                }
                Path file = classes.resolve(entry.getName());
                Files.createDirectories(file.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.write(file, transform(in.readAllBytes(), open, superclass));
                }
            }
        }
    }

    void jar(Path androidAll, Path classes, Path dir) throws IOException {
        Files.createDirectories(dir);
        try (ZipFile zip = new ZipFile(androidAll.toFile());
                JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve(androidAll.getFileName())))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName().replaceFirst("\\.class$", "");
                if (own(name)) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream in = zip.getInputStream(entry)) {
                    if (opened(name)) {
                        out.write(transform(in.readAllBytes(), true, false));
                    } else {
                        in.transferTo(out);
                    }
                }
            }
            try (Stream<Path> files = Files.walk(classes)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    String entry = classes.relativize(file).toString().replace(File.separatorChar, '/');
                    if (own(entry.replaceFirst("\\.class$", ""))) {
                        out.putNextEntry(new ZipEntry(entry));
                        Files.copy(file, out);
                    }
                }
            }
        }
    }

    private static byte[] transform(byte[] bytes, boolean open, boolean superclass) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        if (open) {
            node.innerClasses.forEach(type -> type.access &= ~Opcodes.ACC_PRIVATE);
            node.fields.forEach(field -> field.access &= ~Opcodes.ACC_PRIVATE);
            for (MethodNode method : node.methods) {
                method.access &= ~Opcodes.ACC_PRIVATE;
                if (method.name.startsWith("access$") || method.name.equals("<init>")) {
                    method.access &= ~Opcodes.ACC_SYNTHETIC;
                }
            }
        }
        if (superclass) {
            // An inner (non-static) class has no constructor without its outer instance.
            boolean inner = node.innerClasses.stream()
                    .anyMatch(type -> type.name.equals(node.name) && type.outerName != null
                            && (type.access & Opcodes.ACC_STATIC) == 0);
            boolean noArguments = node.methods.stream().anyMatch(m -> m.name.equals("<init>") && m.desc.equals("()V"));
            if (!inner && !noArguments) {
                node.methods.add(unreached(Opcodes.ACC_PUBLIC, "<init>"));
            }
            node.methods.add(unreached(Opcodes.ACC_PROTECTED, "$$robo$init"));
        }
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** A method that only the compiler sees: its body throws. */
    private static MethodNode unreached(int access, String name) {
        MethodNode method = new MethodNode(access, name, "()V", null, null);
        method.instructions.add(new InsnNode(Opcodes.ACONST_NULL));
        method.instructions.add(new InsnNode(Opcodes.ATHROW));
        method.maxStack = 1;
        method.maxLocals = 1;
        return method;
    }
}
