// Single-file Java program. Makes views of src/main/java for a tree that already contains
// hand-placed Dagger/Hilt output next to the sources it was generated from.
//   kapt-view  <src> <out>                      : what kapt (Dagger/Hilt processors) may see. Hides
//        hand-placed files the processors would generate again anyway (they do not check for
//        existing types): *_HiltModules*, *_LazyMapKey, <Module>_<method>Factory. Keeps Foo_Factory
//        (Dagger skips generating an @Inject factory whose class already exists).
//        -Dmode=regenerate-all hides every Dagger-shaped file instead.
//   javac-view <src> <kaptGen> <out> [<dropped>] : what kotlinc/javac compile besides kapt's output.
//        A path present both in src/main/java and in kaptGen is a "twin"; -Dwins decides which one
//        is compiled:
//          wins=generated (default): the hand-placed twin is left out of <out>.
//          wins=hand: <out> = all of src/main/java, and kapt's twin is MOVED out of <kaptGen> into
//                     <dropped> (in place, because kotlin-maven-plugin adds generated-sources/kapt/compile
//                     to kotlinc's sources by itself, whatever sourceDirs says).
//   -Dleftout=<rel>,<rel>... : first-commit files that don't compile yet, left out of both views.
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.*;

public class SrcSplit {
  static final Pattern MODULE_DERIVED = Pattern.compile(
      ".*_HiltModules(_.*)?\\.java|.*_LazyMapKey\\.java|.*_[A-Za-z0-9]+Factory\\.java");
  static final Pattern DAGGER_SHAPED = Pattern.compile(
      ".*_Factory\\.java|.*_MembersInjector\\.java|Hilt_.*\\.java|.*_GeneratedInjector\\.java|" + MODULE_DERIVED.pattern());

  static final Set<String> LEFT_OUT = new HashSet<>();

  public static void main(String[] a) throws IOException {
    for (String r : System.getProperty("leftout", "").split(",")) if (!r.isBlank()) LEFT_OUT.add(r.trim());
    String mode = System.getProperty("mode", "keep-inject-factories");
    // kapt never deletes what an earlier run generated: stale output would later hide sources
    for (String d : System.getProperty("clean", "").split(",")) if (!d.isEmpty()) deleteTree(Paths.get(d));
    Path src = Paths.get(a[1]);
    if (a[0].equals("kapt-view")) {
      Pattern hide = mode.equals("regenerate-all") ? DAGGER_SHAPED : MODULE_DERIVED;
      copy("kapt-view", src, Paths.get(a[2]), (rel, name) -> hide.matcher(name).matches());
      return;
    }
    if (!a[0].equals("javac-view")) throw new IllegalArgumentException("unknown verb " + a[0]);
    Path gen = Paths.get(a[2]);
    Path out = Paths.get(a[3]);
    String wins = System.getProperty("wins", "generated");
    Set<String> generated = rels(gen);
    if (wins.equals("generated")) {
      copy("javac-view(generated wins)", src, out, (rel, name) -> generated.contains(rel));
    } else if (wins.equals("hand")) {
      if (a.length < 5) throw new IllegalArgumentException("wins=hand needs <dropped>");
      Path dropped = Paths.get(a[4]);
      copy("javac-view(hand wins)", src, out, (rel, name) -> false);
      deleteTree(dropped);
      List<String> moved = new ArrayList<>();
      for (String rel : new TreeSet<>(rels(src))) {
        if (!generated.contains(rel) || LEFT_OUT.contains(rel)) continue;
        Path d = dropped.resolve(rel);
        Files.createDirectories(d.getParent());
        Files.move(gen.resolve(rel), d);
        moved.add(rel);
      }
      Files.write(dropped.resolveSibling(dropped.getFileName() + ".txt"), moved);
      System.out.println("[SrcSplit] hand wins: moved " + moved.size() + " kapt twins to " + dropped + " " + moved);
    } else throw new IllegalArgumentException("-Dwins=generated|hand, not " + wins);
  }

  interface Hide { boolean test(String rel, String name); }

  static Set<String> rels(Path dir) throws IOException {
    Set<String> r = new HashSet<>();
    if (Files.isDirectory(dir)) try (Stream<Path> s = Files.walk(dir)) {
      s.filter(Files::isRegularFile).forEach(p -> r.add(dir.relativize(p).toString()));
    }
    return r;
  }

  static void copy(String label, Path from, Path out, Hide hide) throws IOException {
    deleteTree(out);
    Files.createDirectories(out);
    List<String> hidden = new ArrayList<>();
    int kept = 0;
    if (Files.isDirectory(from)) {
      List<Path> files;
      try (Stream<Path> s = Files.walk(from)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
      for (Path f : files) {
        String rel = from.relativize(f).toString();
        if (LEFT_OUT.contains(rel) || hide.test(rel, f.getFileName().toString())) { hidden.add(rel); continue; }
        Path o = out.resolve(rel);
        Files.createDirectories(o.getParent());
        Files.copy(f, o, StandardCopyOption.COPY_ATTRIBUTES);
        kept++;
      }
    }
    Collections.sort(hidden);
    Files.write(out.resolveSibling(out.getFileName() + ".hidden.txt"), hidden);
    System.out.println("[SrcSplit] " + label + ": " + kept + " files, " + hidden.size() + " hidden" + (hidden.isEmpty() ? "" : " " + hidden));
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
