// Android libraries come as AARs, which Maven never puts on a class path, and several POMs name them without a type.
// This script reads the dependency graph of the app's Android libraries from their POMs, takes the highest version of
// each artifact (Gradle's rule), installs each AAR's classes (classes.jar + libs/*.jar) into the local repository as
// that artifact's .jar, and unpacks its resources (for aapt) under target/aar, listed in target/aar/libs.txt.
import groovy.xml.XmlSlurper
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import com.android.tools.build.jetifier.processor.TimestampsPolicy
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def repos = ['https://dl.google.com/dl/android/maven2/', 'https://repo.maven.apache.org/maven2/']
File localRepo = new File(session.localRepository.basedir)
File out = new File(project.build.directory, 'aar')
def roots = project.properties['aar.roots'].trim().split(/\s+/).collect { it.split(':') }
def jetify = (project.properties['aar.jetify'] ?: '').trim().split(/\s+/) as Set
def skipGroups = ['com.android.support', 'android.arch.core', 'android.arch.lifecycle']

def fetch = { String path ->
    File f = new File(localRepo, path)
    if (f.length() > 0) return f
    for (r in repos) {
        try {
            def c = new URL(r + path).openConnection()
            c.connectTimeout = 20000; c.readTimeout = 120000
            if (c.responseCode != 200) continue
            f.parentFile.mkdirs()
            File tmp = new File(f.path + '.part')
            tmp.withOutputStream { it << c.inputStream }
            tmp.renameTo(f)
            return f
        } catch (IOException ignored) { }
    }
    null
}
def gavPath = { g, a, v, ext -> "${g.replace('.', '/')}/$a/$v/$a-$v.$ext" }

def cmp = { String x, String y ->
    def px = x.split(/[.\-]/), py = y.split(/[.\-]/)
    for (int i = 0; i < Math.max(px.length, py.length); i++) {
        String a = i < px.length ? px[i] : '', b = i < py.length ? py[i] : ''
        if (a == b) continue
        if (a.isInteger() && b.isInteger()) return a.toInteger() <=> b.toInteger()
        if (a == '') return b.isInteger() ? -1 : 1   // 1.0 < 1.0.1, 1.0-alpha < 1.0
        if (b == '') return a.isInteger() ? 1 : -1
        if (a.isInteger()) return 1
        if (b.isInteger()) return -1
        return a <=> b
    }
    0
}

def poms = [:]
def pom = { String g, String a, String v ->
    String key = "$g:$a:$v"
    if (poms.containsKey(key)) return poms[key]
    File f = fetch(gavPath(g, a, v, 'pom'))
    def x = f ? new XmlSlurper().parse(f) : null
    poms[key] = x
    x
}
def props = { x ->
    def p = [:]
    def cur = x
    def chain = []
    while (cur != null) {
        chain << cur
        def par = cur.parent
        cur = par.size() ? pom(par.groupId.text(), par.artifactId.text(), par.version.text()) : null
    }
    chain.reverse().each { c ->
        c.properties.children().each { p[it.name()] = it.text() }
        p['project.version'] = c.version.text() ?: c.parent.version.text()
        p['project.groupId'] = c.groupId.text() ?: c.parent.groupId.text()
    }
    p
}
def subst = { String s, Map p -> s?.replaceAll(/\$\{([^}]+)\}/) { all, k -> p[k] ?: all } }

def depsOf = { String g, String a, String v ->
    def x = pom(g, a, v)
    if (x == null) return []
    def p = props(x)
    x.dependencies.dependency.findAll {
        def scope = it.scope.text() ?: 'compile'
        (scope in ['compile', 'runtime']) && it.optional.text() != 'true' && !(it.groupId.text() in skipGroups)
    }.collect {
        String dv = subst(it.version.text(), p).replaceAll(/[\[\]()]/, '').split(',')[0].trim()
        [subst(it.groupId.text(), p), it.artifactId.text(), dv]
    }.findAll { it[2] && !it[2].contains('$') }
}

// the graph at the chosen versions, raising a version whenever something asks for a higher one
def chosen = [:]
roots.each { chosen["${it[0]}:${it[1]}"] = it[2] }
boolean changed = true
Set reached = []
while (changed) {
    changed = false
    reached = [] as Set
    def queue = new ArrayDeque(roots.collect { "${it[0]}:${it[1]}" })
    while (queue) {
        String ga = queue.poll()
        if (!reached.add(ga)) continue
        def (g, a) = ga.split(':')
        depsOf(g, a, chosen[ga]).each { d ->
            String dga = "${d[0]}:${d[1]}"
            if (!chosen[dga] || cmp(d[2], chosen[dga]) > 0) { chosen[dga] = d[2]; changed = true }
            queue << dga
        }
    }
}

def rewriteRes = { File dir ->
    dir.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        String t = f.getText('UTF-8'), o = t
        t = t.replaceAll(/<id\s+name=("[^"]*")\s*\/>/, '<item type="id" name=$1/>')
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/, '$1')
            t = t.replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/, '<attr $1')
        }
        if (f.parentFile.name.startsWith('layout')) t = t.replace('"@id/', '"@+id/')
        if (t != o) f.setText(t, 'UTF-8')
    }
}

out.deleteDir()
out.mkdirs()
def index = new StringBuilder()
chosen.findAll { it.key in reached }.sort().each { ga, v ->
    def (g, a) = ga.split(':')
    def x = pom(g, a, v)
    File aar = x != null && x.packaging.text() == 'aar' ? fetch(gavPath(g, a, v, 'aar')) : null
    if (aar == null) return
    if (ga in jetify) { // support-library AARs: classes and layouts rewritten to AndroidX
        File jet = new File(out, "${g}_${a}.aar")
        def proc = Processor.getField('Companion').get(null).createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.getField('Companion').get(null).getKEEP_PREVIOUS())
        proc.transform2([new FileMapping(aar, jet)] as Set, true, false)
        aar = jet
    }
    log.info("aar ${ga}:${v}")
    File jar = new File(localRepo, gavPath(g, a, v, 'jar'))
    File lib = new File(out, "${g}_${a}")
    def z = new ZipFile(aar)
    try {
        if (!(jar.length() > 0)) {
            File tmp = new File(jar.path + '.part')
            Set names = []
            tmp.withOutputStream { os ->
                def zo = new ZipOutputStream(os)
                z.entries().findAll { it.name == 'classes.jar' || (it.name.startsWith('libs/') && it.name.endsWith('.jar')) }.each { e ->
                    def zi = new java.util.zip.ZipInputStream(z.getInputStream(e))
                    for (def ie = zi.nextEntry; ie != null; ie = zi.nextEntry) {
                        if (ie.directory || !names.add(ie.name)) continue
                        zo.putNextEntry(new ZipEntry(ie.name)); zo << zi; zo.closeEntry()
                    }
                }
                if (names.isEmpty()) { zo.putNextEntry(new ZipEntry('META-INF/empty')); zo.closeEntry() }
                zo.close()
            }
            tmp.renameTo(jar)
        }
        def manifest = z.getEntry('AndroidManifest.xml')
        String pkg = new XmlSlurper().parse(z.getInputStream(manifest)).@package.text()
        boolean hasRes = false
        z.entries().findAll { it.name.startsWith('res/') && !it.directory }.each { e ->
            File f = new File(lib, e.name)
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
            hasRes = true
        }
        if (hasRes) rewriteRes(new File(lib, 'res'))
        index << pkg << '\t' << (hasRes ? new File(lib, 'res').path : '') << '\n'
    } finally {
        z.close()
    }
}
new File(out, 'libs.txt').text = index.toString()
log.info("versions: " + chosen.findAll { it.key in reached }.sort().collect { k, v -> "$k:$v" }.join(' '))
