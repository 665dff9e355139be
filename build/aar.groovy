// Build step (generate-sources): Maven puts no AAR on a class path and has no aapt step.
// 1. Each resolved AAR is unpacked into target/aar/<group>.<artifact>/ (the pre-AndroidX ones are
//    jetified first) and its classes.jar takes the artifact's place on the class path.
// 2. Debian's aapt makes com.mobapps.driver.flow.R and each AAR's R from src/main/res and the AARs' res/.
// 3. Robolectric's test_config.properties points at the manifest, the resources and the assets.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor

def target = new File(project.build.directory)
def base = project.basedir
def aarDir = new File(target, 'aar')
def preAndroidX = ['com.parse', 'com.onesignal', 'com.jjoe64', 'com.flurry.android']
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def unzip = { File zip, File dest ->
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().each { entry ->
            def out = new File(dest, entry.name)
            if (entry.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(entry) }
        }
    }
}

def unpacked = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aarDir, "${artifact.groupId}.${artifact.artifactId}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.text != artifact.file.path) {
        dir.deleteDir()
        dir.mkdirs()
        def source = artifact.file
        if (preAndroidX.contains(artifact.groupId)) {
            def jetified = new File(aarDir, "${artifact.artifactId}-jetified.aar")
            def processor = Processor.getField('Companion').get(null).createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, true, null)
            processor.transform2([new FileMapping(source, jetified)] as Set, true, false)
            source = jetified
        }
        unzip(source, dir)
        def classes = new File(dir, 'classes.jar')
        if (!classes.exists()) new java.util.zip.ZipOutputStream(classes.newOutputStream()).withCloseable { it.putNextEntry(new java.util.zip.ZipEntry('META-INF/')) }
        stamp.text = artifact.file.path
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler = jarHandler
    unpacked << dir
}

// R classes
def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def frameworkRes = project.properties['framework.res']
def resourceApk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
               '-M', new File(base, 'src/main/AndroidManifest.xml').path,
               '-I', frameworkRes, '-J', rDir.path, '-F', resourceApk.path,
               '-S', new File(base, 'src/main/res').path]
def packages = []
unpacked.each { dir ->
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) command += ['-S', res.path]
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists() && new File(dir, 'R.txt').length() > 0) {
        packages << (manifest.text =~ /package="([^"]+)"/)[0][1]
    }
}
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) command += ['-A', assets.path]
if (packages) command += ['--extra-packages', packages.unique().join(':')]
def process = command.execute()
def errors = new StringBuilder()
process.consumeProcessErrorStream(errors)
process.inputStream.text
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + errors)

// Robolectric's configuration
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${resourceApk.path}
android_merged_assets=${assets.path}
android_custom_package=com.mobapps.driver.flow
"""
