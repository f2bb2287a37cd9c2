// Before compiling: (1) the sources named in build/sources.txt (globs under src/main/java) are linked into
// target/selected-src, which becomes the only source root, so that javac and kotlinc compile just those files;
// (2) Debian's aapt makes R (for the app and every Android library) and the resource apk from src/main/res and the
// libraries' resources that deps/aars.groovy unpacked; (3) Robolectric is told where the manifest and resources are.
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

File root = new File(project.properties['root']).canonicalFile
File src = new File(root, 'src/main/java')
File target = new File(project.build.directory)
File selected = new File(target, 'selected-src')
selected.deleteDir()
selected.mkdirs()

def globs = new File(root, 'build/sources.txt').readLines()*.trim().findAll { it && !it.startsWith('#') }
def matchers = globs.collect { FileSystems.default.getPathMatcher('glob:' + it) }
Path base = src.toPath()
int n = 0
Files.walk(base).filter { Files.isRegularFile(it) }.forEach { Path p ->
    Path rel = base.relativize(p)
    if (matchers.any { it.matches(rel) }) {
        Path link = selected.toPath().resolve(rel)
        Files.createDirectories(link.parent)
        Files.createSymbolicLink(link, p)
        n++
    }
}
log.info("sources: $n files from build/sources.txt")
project.compileSourceRoots.clear()
project.addCompileSourceRoot(selected.path)

// aapt
File gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
File apk = new File(target, 'resources.ap_')
def libs = new File(project.properties['aar.dir'], 'libs.txt').readLines().findAll { it }.collect { it.split('\t', -1) }
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(root, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', gen.path, '-F', apk.path,
           '-S', new File(root, 'src/main/res').path]
libs.findAll { it[1] }.each { cmd += ['-S', it[1]] }
File assets = new File(root, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
cmd += ['--extra-packages', libs.collect { it[0] }.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")
project.addCompileSourceRoot(gen.path)

// Robolectric's binary resources
File config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(root, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_custom_package=com.zalvelio.forbittrex
"""
