// validate phase: resolves the "android" profile Gradle-style (AARs, highest version wins, androidx
// dependencyManagement as upgrade-only constraints, project pins win), unpacks AARs under target/aar,
// puts their jars on the class path, runs aapt, writes the R classes and Robolectric's test config, and adds stubs/ to the tests.
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.util.version.GenericVersionScheme
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion
import static groovy.io.FileType.FILES

def sys = session.container.lookup(org.eclipse.aether.RepositorySystem)
def rs = session.repositorySession, repos = project.remoteProjectRepositories
def scheme = new GenericVersionScheme()
def newer = { a, b -> scheme.parseVersion(a) > scheme.parseVersion(b) }
def fetch = { c -> sys.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(c), repos, null)).artifact.file }
def desc = [:].withDefault { c -> sys.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact(c), repos, null)) }
def ver = { String v -> v.replaceAll(/[\[\]()]/, '').split(',').find { it } }
def key = { "$it.groupId:$it.artifactId".toString() }
def base = project.basedir, tgt = new File(project.build.directory)
def run = { List cmd ->
  def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start(), out = p.text
  if (p.waitFor()) throw new RuntimeException("aapt failed:\n$out")
}

def roots = project.model.profiles.find { it.id == 'android' }.dependencies
def tests = project.dependencies.findAll { it.scope == 'test' }  // Maven brings these; they join only to pick versions
def own = project.dependencies.findAll { it.scope != 'test' }.collect(key) as Set
def pins = (roots + tests + (project.dependencyManagement?.dependencies ?: [])).collectEntries { [key(it), it.version] }
def sel = [:] + pins, graph, main, mine
for (boolean changed = true; changed;) {
  changed = false
  graph = [:]
  def want = { k, v -> if (!pins[k] && (!sel[k] || newer(v, sel[k]))) { sel[k] = v; changed = true } }
  def visit
  visit = { k ->
    if (graph.containsKey(k)) return
    def d = desc["$k:pom:${sel[k]}".toString()]
    graph[k] = d.dependencies.findAll { !it.optional && it.scope in ['', 'compile', 'runtime'] && !(key(it.artifact) in own) }
        .collect { want(key(it.artifact), ver(it.artifact.version)); key(it.artifact) }
    if (k.startsWith('androidx.')) d.managedDependencies.each { if (sel[key(it.artifact)]) want(key(it.artifact), ver(it.artifact.version)) }
    graph[k].each { visit(it) }
  }
  roots.findAll { it.scope != 'test' }.each { visit(key(it)) }
  main = new HashSet(graph.keySet())
  roots.each { visit(key(it)) }
  mine = new HashSet(graph.keySet())
  tests.each { visit(key(it)) }
}

// dependents before their dependencies: the order aapt's -S overlays want
def order = [], seen = [] as Set, topo
topo = { k -> if (seen.add(k)) { graph[k].each { topo(it) }; order << k } }
mine.each { topo(it) }
order = order.reverse().findAll { it in mine }

def fix = { File res ->  // what aapt v1 can't take
  res.eachDir { if (it.name =~ /-v([3-9]\d)\b/) it.deleteDir() }
  def xml = []; res.eachFileRecurse(FILES) { if (it.name.endsWith('.xml')) xml << it }
  def macros = [:]
  xml.each { it.text.eachMatch(~/(?s)<macro name="([^"]+)">(.*?)<\/macro>/) { m -> macros[m[1]] = m[2].trim() } }
  xml.each { f ->
    def t = f.text, o = t
    if (f.parentFile.name.startsWith('values')) {
      t = t.replaceAll(/(?s)<macro name=.*?<\/macro>/, '').replaceAll(/<id\s/, '<item type="id" ').replace('</id>', '</item>')
          .replaceAll(/<dimen (name="[^"]+")>([^<]*%)<\/dimen>/, '<item type="dimen" format="fraction" $1>$2</item>')
          .replaceAll(/(<attr name="android:\w+")\s+format="[^"]*"/, '$1').replaceAll(/<attr format="[^"]*"\s+(name="android:)/, '<attr $1')
    } else t = t.replace('@id/', '@+id/')
    for (int i = 0; i < 9 && t.contains('@macro/'); i++) t = t.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] ?: all }
    if (t != o) f.text = t
  }
}
def unzip = { File z, File d ->
  new java.util.zip.ZipFile(z).withCloseable { zf ->
    zf.entries().findAll { !it.directory }.each { e -> def o = new File(d, e.name); o.parentFile.mkdirs(); o.withOutputStream { it << zf.getInputStream(e) } }
  }
}

def aars = []
order.each { k ->
  def (g, a) = k.split(':')
  def v = sel[k]
  def packaging = (fetch("$k:pom:$v").text =~ /<packaging>\s*(\w+)/).with { it.find() ? it.group(1) : 'jar' }
  if (packaging == 'pom') return
  def scope = k in main ? 'compile' : 'test'
  if (packaging != 'aar') {
    project.model.addDependency(new Dependency(groupId: g, artifactId: a, version: v, scope: scope,
        exclusions: [new Exclusion(groupId: '*', artifactId: '*')]))
    return
  }
  def dir = new File(tgt, "aar/$a-$v")
  if (!dir.exists()) {
    def tmp = new File(tgt, "aar/.tmp"); tmp.deleteDir()
    unzip(fetch("$k:aar:$v"), tmp)
    if (new File(tmp, 'res').exists()) fix(new File(tmp, 'res'))
    tmp.renameTo(dir)
  }
  def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
  jars.findAll { it.exists() }.eachWithIndex { j, i ->
    project.model.addDependency(new Dependency(groupId: g, artifactId: i ? "$a-${j.name}" : a, version: v, scope: 'system', systemPath: j.path))
  }
  if (scope == 'compile') aars << dir
}
project.dependencyArtifacts = null

// resources: the app's own (copied, fixed) first, then every AAR's
def copy = { File from, File to ->
  to.deleteDir()
  if (from.exists()) from.eachFileRecurse(FILES) { def o = new File(to, from.toPath().relativize(it.toPath()).toString()); o.parentFile.mkdirs(); o.bytes = it.bytes }
  to.exists()
}
def appRes = new File(tgt, 'res-app')
if (copy(new File(base, 'src/main/res'), appRes)) fix(appRes)
def fw = '/usr/share/android-framework-res/framework-res.apk', ext = new File(tgt, 'framework-ext')
if (!new File(ext, 'ext.apk').exists()) {  // android:attr/lStar (API 31) is missing from API 29's framework-res
  new File(ext, 'res/values').mkdirs()
  new File(ext, 'AndroidManifest.xml').text = '<manifest package="android"/>'
  new File(ext, 'res/values/attrs.xml').text = '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>'
  run(['aapt', 'package', '-f', '-x', '-M', "$ext/AndroidManifest.xml", '-S', "$ext/res", '-F', "$ext/ext.apk"])
}
def gen = new File(tgt, 'generated-sources/r'); gen.deleteDir(); gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--min-sdk-version', '21',
    '-M', "$base/src/main/AndroidManifest.xml", '-I', fw, '-I', "$ext/ext.apk", '-J', gen.path,
    '-F', "$tgt/resources.ap_", '--output-text-symbols', tgt.path]
if (appRes.exists()) cmd += ['-S', appRes.path]
aars.each { if (new File(it, 'res').exists()) cmd += ['-S', "$it/res"] }
if (new File(base, 'src/main/assets').exists()) cmd += ['-A', "$base/src/main/assets"]
run(cmd)

// each library's R from its R.txt, with the app's final ids
def ids = [:]
new File(tgt, 'R.txt').eachLine { def p = it.split(' ', 4); ids["${p[1]} ${p[2]}"] = p[3] }
def libs = [:].withDefault { new TreeMap() }
aars.each { d ->
  def m = new File(d, 'AndroidManifest.xml'), r = new File(d, 'R.txt')
  def pkg = m.exists() ? (m.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } : null
  if (pkg && r.exists() && pkg != 'br.cdn.tv.br.stbnative') r.eachLine { l ->
    def p = l.split(' ', 4)
    if (p.length == 4) libs[pkg]["${p[1]} ${p[2]}"] = "${p[0]} ${p[2]} = ${ids["${p[1]} ${p[2]}"] ?: p[3]}"
  }
}
libs.each { pkg, entries ->
  def f = new File(gen, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
  f.withWriter { w ->
    w << "package $pkg;\npublic final class R {\n"
    entries.groupBy { k, v -> k.split(' ')[0] }.each { type, e ->
      w << "public static final class $type {\n"; e.values().each { w << "public static final $it;\n" }; w << "}\n"
    }
    w << "}\n"
  }
}
project.addCompileSourceRoot(gen.path)
// the stand-in server (package stubs) for the tests
if (copy(new File(base, 'stubs'), new File(tgt, 'generated-test-sources/stubs/stubs'))) project.addTestCompileSourceRoot("$tgt/generated-test-sources/stubs")

def cfg = new File(tgt, 'test-classes/com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=$base/src/main/AndroidManifest.xml\nandroid_resource_apk=$tgt/resources.ap_\n" +
    "android_custom_package=br.cdn.tv.br.stbnative\n"
log.info("android: ${aars.size()} AARs")
