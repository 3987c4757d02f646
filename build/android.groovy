// Android build steps for Maven, run in Maven's JVM by gmavenplus-plugin (phase generate-sources):
// 1. resolve the AAR/KMP libraries listed in the properties android.dependencies and
//    android.testDependencies, transitively, the way Gradle does (highest requested version wins,
//    POM <dependencyManagement> = Gradle constraints, KMP roots redirect to their -android/-jvm
//    artifact), with Maven's own resolver (settings.xml, mirrors, local repository, -o all apply).
//    Maven itself can't: androidx POMs declare AAR dependencies without <type>aar</type> and pin
//    versions with hard ranges such as [1.7.8] that conflict;
// 2. unpack the AARs into target/android/aars/;
// 3. put every classes.jar, libs/*.jar and plain jar of that graph on the class path;
// 4. merge the manifests into target/android/AndroidManifest.xml;
// 5. aapt2: R.java (app + library packages) and target/android/resources.ap_;
// 6. write com/android/tools/test_config.properties for Robolectric.
// Properties read (-Dname=value wins over the POM): android.dependencies, android.testDependencies,
// android.namespace, android.minSdk, android.targetSdk, android.manifest, android.res, android.assets, android.aapt2,
// android.linkFramework, android.libraryR, android.exclude, app.sources, app.testSources.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.VersionRangeRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import org.w3c.dom.Element

import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

def log = log
// -Dname=value on the command line wins over <properties> in the POM
def prop = { String name -> session.userProperties.getProperty(name) ?: project.properties.getProperty(name) }
def system = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def buildDir = new File(project.build.directory)
def outDir = new File(buildDir, 'android')
outDir.mkdirs()

def parseList = { String s ->
    (s ?: '').split(/[\s,]+/).findAll { it }.collect { String c ->
        def p = c.split(':')
        if (p.length != 3) throw new IllegalArgumentException("android dependency must be group:artifact:version, got " + c)
        [ga: p[0] + ':' + p[1], v: p[2]]
    }
}
def mainRoots = parseList(prop('android.dependencies'))
def testRoots = parseList(prop('android.testDependencies'))

// What Maven itself resolved from <dependencies> (gmavenplus makes Maven resolve the test scope first):
// those versions are floors for the same libraries here (else a system-scoped jar, nearer in Maven's
// graph, would silently downgrade e.g. Robolectric's guava), and Maven's AARs (Robolectric brings
// androidx.test:monitor) become roots so that their classes reach the class path too.
def mavenArts = [:]
project.artifacts.each { a -> mavenArts[a.groupId + ':' + a.artifactId] = [v: a.baseVersion ?: a.version, type: a.type, scope: a.scope] }
mavenArts.each { ga, m -> if (m.type == 'aar') (m.scope == 'test' ? testRoots : mainRoots) << [ga: ga, v: m.v] }
// g:a declared in <dependencies> (other than AARs) are left to Maven.
def mavenOwned = project.dependencies.findAll { it.type != 'aar' }.collect { it.groupId + ':' + it.artifactId } as Set
// Never taken from the graph: Kotlin's stdlib is declared in the POM at ${kotlin.version}.
// android.exclude: g:a never taken from the graph (androidx.media:media, which media3-ui pulls in for its
// notification helper, refers to @android:drawable/…, and aapt2 crashes resolving any framework drawable
// in android-all 14's resource table).
def excluded = (prop('android.exclude') ?: '').split(/[\s,]+/).findAll { it } as Set
def skip = { String ga -> ga in mavenOwned || ga in excluded || ga.startsWith('org.jetbrains.kotlin:kotlin-stdlib') ||
        ga.startsWith('org.jetbrains.kotlin:kotlin-test') }

def newer = { String a, String b -> new ComparableVersion(a).compareTo(new ComparableVersion(b)) > 0 }

def rangeCache = [:]
def pinVersion = { String ga, String v ->
    if (!(v.startsWith('[') || v.startsWith('('))) return v
    def key = ga + ':' + v
    if (!rangeCache.containsKey(key)) {
        def p = ga.split(':')
        def r = system.resolveVersionRange(rs, new VersionRangeRequest(new DefaultArtifact(p[0], p[1], 'pom', v), repos, null))
        if (r.highestVersion == null) throw new IllegalStateException("no version of $ga in $v")
        rangeCache[key] = r.highestVersion.toString()
    }
    rangeCache[key]
}

def descCache = [:]
def describe = { String ga, String v ->
    def key = ga + ':' + v
    if (!descCache.containsKey(key)) {
        def p = ga.split(':')
        def res = system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact(p[0], p[1], 'pom', v), repos, null))
        if (!res.exceptions.isEmpty()) throw new IllegalStateException("android: cannot read the POM of $key: " + res.exceptions[0].message, res.exceptions[0])
        def deps = res.dependencies.findAll { d ->
            !d.optional && d.scope in ['compile', 'runtime', '']
        }.collect { d -> [ga: d.artifact.groupId + ':' + d.artifact.artifactId, v: d.artifact.version, ext: d.artifact.extension] }
        // Gradle publishes its dependency constraints as the POM's <dependencyManagement>: they raise
        // the version of a library that is in the graph anyway (e.g. all of androidx.lifecycle together).
        def constraints = res.managedDependencies.collect { d -> [ga: d.artifact.groupId + ':' + d.artifact.artifactId, v: d.artifact.version] }
        descCache[key] = [deps: deps, constraints: constraints]
    }
    descCache[key]
}

// Fixed point: walk from the roots with the highest version seen so far for each g:a.
def selected = [:]
def bump = { String ga, String v ->
    def cur = selected[ga]
    if (cur == null || newer(v, cur)) { selected[ga] = v; return true }
    false
}
def reach = { List roots ->
    def seen = new LinkedHashSet()
    def queue = new ArrayDeque(roots.collect { it.ga })
    while (!queue.isEmpty()) {
        def ga = queue.poll()
        if (!seen.add(ga)) continue
        describe(ga, selected[ga]).deps.each { d -> if (!skip(d.ga)) queue.add(d.ga) }
    }
    seen
}
boolean changed = true
int passes = 0
def softMisses = [] as Set
def ownedWanted = [:]   // g:a left to Maven -> highest version the graph asks for
while (changed) {
    changed = false
    passes++
    (mainRoots + testRoots).each { r -> if (bump(r.ga, pinVersion(r.ga, r.v))) changed = true }
    def seen = new LinkedHashSet()
    def constraints = []
    def queue = new ArrayDeque((mainRoots + testRoots).collect { it.ga })
    while (!queue.isEmpty()) {
        def ga = queue.poll()
        if (!seen.add(ga)) continue
        def desc = describe(ga, selected[ga])
        constraints.addAll(desc.constraints)
        desc.deps.each { d ->
            if (skip(d.ga)) {
                def w = d.v.replaceAll(/[\[\]()]/, '').split(',')[0]
                if (w && (ownedWanted[d.ga] == null || newer(w, ownedWanted[d.ga]))) ownedWanted[d.ga] = w
                return
            }
            if (bump(d.ga, pinVersion(d.ga, d.v))) changed = true
            queue.add(d.ga)
        }
    }
    constraints.each { c ->
        if (!(c.ga in seen) || skip(c.ga) || !c.v) return
        def v = pinVersion(c.ga, c.v)
        if (!newer(v, selected[c.ga])) return
        // A constraint names a version that this repository may not serve: then it is left out.
        try { describe(c.ga, v) } catch (Exception e) {
            if (softMisses.add(c.ga + ':' + v)) log.warn("android: constraint ${c.ga}:${v} not applied, its POM is not served; keeping ${selected[c.ga]}")
            return
        }
        if (bump(c.ga, v)) changed = true
    }
    seen.each { ga -> def m = mavenArts[ga]; if (m && bump(ga, m.v)) changed = true }
    selected.keySet().retainAll(seen)
}
project.dependencies.each { d ->
    def w = ownedWanted[d.groupId + ':' + d.artifactId]
    if (w && d.version && newer(w, d.version)) log.warn("android: the libraries ask for ${d.groupId}:${d.artifactId}:${w}, the POM declares ${d.version}")
}
def mainSet = reach(mainRoots)
def testSet = reach(testRoots)
testSet.removeAll(mainSet)
log.info("android: ${selected.size()} libraries after ${passes} passes (${mainSet.size()} main, ${testSet.size()} test only)")

// Which file does each g:a:v contribute?
def pomText = { String ga, String v ->
    def p = ga.split(':')
    system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(p[0], p[1], 'pom', v), repos, null)).artifact.file.getText('UTF-8')
}
def tryResolve = { String ga, String v, String ext ->
    def p = ga.split(':')
    try {
        system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(p[0], p[1], ext, v), repos, null)).artifact.file
    } catch (org.eclipse.aether.resolution.ArtifactResolutionException e) { null }
}
def entries = []   // [ga, v, kind: aar|jar|none, file, scope: main|test]
selected.each { String ga, String v ->
    def pom = pomText(ga, v)
    def m = pom =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/
    def packaging = m.find() ? m.group(1) : 'jar'
    def a = ga.split(':')[1]
    // Kotlin Multiplatform root: its own file is metadata; its -android / -jvm dependency has the code.
    def redirect = describe(ga, v).deps.any { d -> d.ga.split(':')[0] == ga.split(':')[0] && d.ga.split(':')[1] in [a + '-android', a + '-jvm'] }
    def scope = ga in mainSet ? 'main' : 'test'
    if (redirect || packaging == 'pom') { entries << [ga: ga, v: v, kind: 'none', scope: scope]; return }
    File f = null
    String kind = null
    if (packaging == 'aar') { f = tryResolve(ga, v, 'aar'); kind = 'aar' }
    if (f == null) { f = tryResolve(ga, v, 'jar'); kind = 'jar' }
    if (f == null) { f = tryResolve(ga, v, 'aar'); kind = 'aar' }
    if (f == null) throw new IllegalStateException("android: neither an aar nor a jar for $ga:$v")
    entries << [ga: ga, v: v, kind: kind, file: f, scope: scope]
}

// Unpack the AARs (once per version).
def aarRoot = new File(outDir, 'aars')
def unzip = { File zip, File dest, Closure<Boolean> want ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory || !want(e.name)) return
            def t = new File(dest, e.name)
            if (!t.canonicalPath.startsWith(dest.canonicalPath + File.separator)) throw new IllegalStateException("bad entry " + e.name)
            t.parentFile.mkdirs()
            z.getInputStream(e).withCloseable { ins -> t.withOutputStream { it << ins } }
        }
    }
}
entries.findAll { it.kind == 'aar' }.each { e ->
    def dir = new File(aarRoot, e.ga.replace(':', '_') + '-' + e.v)
    def done = new File(dir, '.unpacked')
    if (!done.exists() || done.lastModified() < e.file.lastModified()) {
        dir.deleteDir()
        unzip(e.file, dir) { String n -> n == 'classes.jar' || n.startsWith('libs/') || n.startsWith('res/') ||
                n == 'AndroidManifest.xml' || n == 'R.txt' || n.startsWith('assets/') }
        done.text = e.file.path
    }
    e.dir = dir
    e.jars = []
    if (new File(dir, 'classes.jar').exists()) e.jars << new File(dir, 'classes.jar')
    def libs = new File(dir, 'libs')
    if (libs.isDirectory()) libs.listFiles().findAll { it.name.endsWith('.jar') }.sort().each { e.jars << it }
}
entries.findAll { it.kind == 'jar' }.each { it.jars = [it.file] }

// Drop unpacked AARs of versions no longer selected.
def keep = entries.findAll { it.dir }.collect { it.dir.name } as Set
aarRoot.listFiles()?.each { if (it.isDirectory() && !(it.name in keep)) it.deleteDir() }

new File(outDir, 'libraries.txt').withWriter('UTF-8') { w ->
    entries.sort { it.ga }.each { e -> w.println("${e.scope}\t${e.kind}\t${e.ga}:${e.v}" + (mavenArts[e.ga] ? "\t(Maven: ${mavenArts[e.ga].v} ${mavenArts[e.ga].type} ${mavenArts[e.ga].scope})" : '')) }
}

// ---------------------------------------------------------------------------------------------
// 3. Class path: every jar of the graph becomes a system-scoped dependency of this project, so
//    kotlin-maven-plugin, maven-compiler-plugin and surefire all see it. Test-only libraries are
//    on the compile class path too (system scope has no test-only variant).
// ---------------------------------------------------------------------------------------------
// A jar that Maven already has at the same version, on a class path wide enough, is left to Maven.
def mavenHas = { e ->
    def m = mavenArts[e.ga]
    m && m.type == 'jar' && m.v == e.v && (e.scope == 'test' || m.scope in ['compile', 'provided', 'system'])
}
entries.findAll { it.jars && !mavenHas(it) }.each { e ->
    def p = e.ga.split(':')
    e.jars.eachWithIndex { File jar, int i ->
        def d = new org.apache.maven.model.Dependency()
        d.groupId = p[0]
        d.artifactId = p[1]
        d.version = e.v
        d.type = 'jar'
        if (i > 0) d.classifier = 'lib' + i
        d.scope = 'system'
        d.systemPath = jar.absolutePath
        project.model.addDependency(d)
    }
}
// Maven caches the resolved class path per set of declared dependencies: forget the old set.
project.setDependencyArtifacts(null)

// ---------------------------------------------------------------------------------------------
// 4. Manifest: the app's src/main/AndroidManifest.xml merged with the libraries' manifests
//    (components, permissions, startup meta-data), as Robolectric reads it.
// ---------------------------------------------------------------------------------------------
def ANDROID = 'http://schemas.android.com/apk/res/android'
def TOOLS = 'http://schemas.android.com/tools'
def basedir = project.basedir
def appManifest = new File(basedir, prop('android.manifest') ?: 'src/main/AndroidManifest.xml')
def appRes = new File(basedir, prop('android.res') ?: 'src/main/res')
def dbf = DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def parse = { File f -> dbf.newDocumentBuilder().parse(f) }
def doc = parse(appManifest)
def root = doc.documentElement
def appPackage = prop('android.namespace') ?: root.getAttribute('package')
if (!root.getAttribute('package')) root.setAttribute('package', appPackage)
def childElements = { Element el -> (0..<el.childNodes.length).collect { el.childNodes.item(it) }.findAll { it instanceof Element } }
def appApp = childElements(root).find { it.localName == 'application' }
if (appApp == null) { appApp = doc.createElement('application'); root.appendChild(appApp) }
// AGP keeps minSdk/targetSdk in Gradle; here they come from the properties android.minSdk/targetSdk.
if (!childElements(root).any { it.localName == 'usesSdk' || it.localName == 'uses-sdk' } && (prop('android.minSdk') || prop('android.targetSdk'))) {
    def us = doc.createElement('uses-sdk')
    if (prop('android.minSdk')) us.setAttributeNS(ANDROID, 'android:minSdkVersion', prop('android.minSdk'))
    if (prop('android.targetSdk')) us.setAttributeNS(ANDROID, 'android:targetSdkVersion', prop('android.targetSdk'))
    root.insertBefore(us, root.firstChild)
}
def key = { Element el -> el.localName + ':' + el.getAttributeNS(ANDROID, 'name') }
def removed = [] as Set
def walkRemoved
walkRemoved = { Element el -> childElements(el).each { c -> if (c.getAttributeNS(TOOLS, 'node') == 'remove') removed << key(c); walkRemoved(c) } }
walkRemoved(root)
def fixNames = { Element el, String libPackage ->
    def attrs = el.attributes
    for (int i = 0; i < attrs.length; i++) {
        def a = attrs.item(i)
        def v = a.nodeValue.replace('${applicationId}', appPackage)
        if (a.namespaceURI == ANDROID && a.localName == 'name' && v.startsWith('.')) v = libPackage + v
        a.nodeValue = v
    }
    childElements(el).each { owner.call(it, libPackage) }
}
def libManifests = entries.findAll { it.dir && new File(it.dir, 'AndroidManifest.xml').exists() }
libManifests.each { e ->
    def lib = parse(new File(e.dir, 'AndroidManifest.xml')).documentElement
    def libPackage = lib.getAttribute('package')
    childElements(lib).each { Element el ->
        if (el.localName in ['uses-permission', 'permission']) {
            if (!childElements(root).any { key(it) == key(el) } && !(key(el) in removed)) {
                def n = doc.importNode(el, true); fixNames(n, libPackage); root.insertBefore(n, appApp)
            }
        } else if (el.localName == 'application') {
            childElements(el).each { Element c ->
                if (key(c) in removed) return
                def existing = childElements(appApp).find { key(it) == key(c) }
                if (existing == null) {
                    def n = doc.importNode(c, true); fixNames(n, libPackage); appApp.appendChild(n)
                } else {   // e.g. androidx.startup's InitializationProvider: add the library's meta-data
                    childElements(c).each { Element m ->
                        if (!(key(m) in removed) && !childElements(existing).any { key(it) == key(m) }) {
                            def n = doc.importNode(m, true); fixNames(n, libPackage); existing.appendChild(n)
                        }
                    }
                }
            }
        }
    }
}
// drop the tools:node="remove" markers themselves
def dropRemoved
dropRemoved = { Element el -> childElements(el).each { c -> if (c.getAttributeNS(TOOLS, 'node') == 'remove') el.removeChild(c) else dropRemoved(c) } }
dropRemoved(root)
def stripBlank
stripBlank = { org.w3c.dom.Node n ->
    (0..<n.childNodes.length).collect { n.childNodes.item(it) }.each { c ->
        if (c.nodeType == org.w3c.dom.Node.TEXT_NODE && !c.nodeValue.trim()) n.removeChild(c) else stripBlank(c)
    }
}
stripBlank(root)
def mergedManifest = new File(outDir, 'AndroidManifest.xml')
def tf = TransformerFactory.newInstance().newTransformer()
tf.setOutputProperty(OutputKeys.INDENT, 'yes')
tf.setOutputProperty('{http://xml.apache.org/xslt}indent-amount', '4')
mergedManifest.withOutputStream { tf.transform(new DOMSource(doc), new StreamResult(it)) }

// ---------------------------------------------------------------------------------------------
// 5. Resources: aapt2 (Debian package "aapt") compiles the libraries' and the app's res/ and links
//    them into target/android/resources.ap_ plus R.java for the app and for every library package
//    (libraries' classes.jar refer to their own R class, e.g. androidx.lifecycle.runtime.R, which
//    AGP would generate). Linked against the framework resources of android-all 14: Debian's
//    framework-res.apk (API 29) lacks android:attr/lStar & co., and aapt2 can't read the
//    resources.arsc of android-all 15.
// ---------------------------------------------------------------------------------------------
def aapt2 = prop('android.aapt2') ?: 'aapt2'
def run = { List<String> cmd ->
    def pb = new ProcessBuilder(cmd).redirectErrorStream(true)
    def proc = pb.start()
    def out = proc.inputStream.getText('UTF-8')
    int rc = proc.waitFor()
    def lines = out.readLines().findAll { !it.contains("Unknown chunk type '200'") }
    if (rc != 0) throw new IllegalStateException("failed (${rc}): ${cmd.take(3).join(' ')} ...\n" + lines.join('\n'))
    lines.each { log.warn(it) }
}
boolean haveAapt2 = ['sh', '-c', 'command -v ' + aapt2].execute().waitFor() == 0
if (!haveAapt2 && aapt2 == 'aapt2' && new File('/usr/bin/apt-get').exists() && 'id -u'.execute().text.trim() == '0') {
    log.info('android: aapt2 missing, installing the Debian package aapt')
    run(['sh', '-c', 'apt-get install -y aapt >/dev/null 2>&1 || (apt-get update >/dev/null && apt-get install -y aapt >/dev/null)'])
}
def fwCoords = (prop('android.linkFramework') ?: 'org.robolectric:android-all:14-robolectric-10818077').split(':')
def fwJar = system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(fwCoords[0], fwCoords[1], 'jar', fwCoords[2]), repos, null)).artifact.file
def fwApk = new File(outDir, 'framework-' + fwCoords[2] + '.apk')
if (!fwApk.exists()) {
    new java.util.zip.ZipOutputStream(new FileOutputStream(fwApk)).withCloseable { zos ->
        new ZipFile(fwJar).withCloseable { z ->
            ['AndroidManifest.xml', 'resources.arsc'].each { n ->
                byte[] bytes = z.getInputStream(z.getEntry(n)).withCloseable { it.bytes }
                def ze = new java.util.zip.ZipEntry(n)
                def crc = new java.util.zip.CRC32(); crc.update(bytes)
                ze.method = java.util.zip.ZipEntry.STORED; ze.size = bytes.length; ze.compressedSize = bytes.length; ze.crc = crc.value
                zos.putNextEntry(ze); zos.write(bytes); zos.closeEntry()
            }
        }
    }
}
def flatDir = new File(outDir, 'flat'); flatDir.mkdirs()
def resLibs = entries.findAll { it.dir && new File(it.dir, 'res').isDirectory() && new File(it.dir, 'res').list().length > 0 }
def libFlats = resLibs.collect { e ->
    def f = new File(flatDir, e.dir.name + '.flata')
    if (!f.exists()) run([aapt2, 'compile', '--dir', new File(e.dir, 'res').path, '-o', f.path])
    f
}
def appFlat = new File(flatDir, 'app.flata')
appFlat.delete()
if (appRes.isDirectory()) run([aapt2, 'compile', '--dir', appRes.path, '-o', appFlat.path])
def rDir = new File(buildDir, 'generated-sources/android-r')
rDir.deleteDir(); rDir.mkdirs()
def apk = new File(outDir, 'resources.ap_')
// R classes for every library whose R.txt lists something (as AGP does), same ids as the app's.
def rPackages = entries.findAll { it.dir && new File(it.dir, 'R.txt').length() > 0 }
        .collect { parse(new File(it.dir, 'AndroidManifest.xml')).documentElement.getAttribute('package') }
        .findAll { it && it != appPackage }.unique().sort()
def link = [aapt2, 'link', '-I', fwApk.path, '--manifest', mergedManifest.path, '-o', apk.path,
            '--java', rDir.path, '--auto-add-overlay', '--no-version-vectors']
if (rPackages && prop('android.libraryR') != 'false') link += ['--extra-packages', rPackages.join(':')]
libFlats.each { link += ['-R', it.path] }    // overlays: later ones win, the app last
if (appFlat.exists()) link += ['-R', appFlat.path]
def appAssets = new File(basedir, prop('android.assets') ?: 'src/main/assets')
if (appAssets.isDirectory()) link += ['-A', appAssets.path]
entries.findAll { it.dir && new File(it.dir, 'assets').isDirectory() }.each { link += ['-A', new File(it.dir, 'assets').path] }
run(link)
project.addCompileSourceRoot(rDir.path)
// The app's Kotlin folders (property app.sources) and test folders (app.testSources).
(prop('app.sources') ?: '').split(/[\s,]+/).findAll { it }.each { project.addCompileSourceRoot(new File(basedir, it).path) }
(prop('app.testSources') ?: '').split(/[\s,]+/).findAll { it }.each { project.addTestCompileSourceRoot(new File(basedir, it).path) }

// ---------------------------------------------------------------------------------------------
// 6. Robolectric's build-system API: com/android/tools/test_config.properties on the test class path.
// ---------------------------------------------------------------------------------------------
def cfgDir = new File(buildDir, 'generated-test-resources/android')
def cfg = new File(cfgDir, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = mergedManifest.absolutePath
props['android_resource_apk'] = apk.absolutePath
props['android_custom_package'] = appPackage
cfg.withWriter('UTF-8') { props.store(it, 'written by build/android.groovy') }
def tr = new org.apache.maven.model.Resource()
tr.directory = cfgDir.path
project.addTestResource(tr)
log.info("android: ${entries.count { it.jars && !mavenHas(it) }} jars added to the class path, ${rPackages.size() + 1} R classes, ${apk}")
