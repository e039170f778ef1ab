#!/usr/bin/env python3
"""What Maven cannot do for an Android app on a machine without the Android SDK.

Called by the build (pom.xml, phase generate-sources) as: prepare.py BUILD_DIR EXCLUDES_FILE FRAMEWORK_RES
 1. unpacks every AAR that dependency:copy-dependencies put in BUILD_DIR/aars and puts its classes
    on the class path (BUILD_DIR/classes; test-only AARs in BUILD_DIR/test-classes);
 2. compiles the app's and the AARs' res/ with aapt2 and links them against Debian's framework-res.apk
    into BUILD_DIR/resources.apk; R for the app comes from aapt2, the ids that the hand-written
    src/main/java/com/velmevik/R.java and androidx/recyclerview/R.java give are kept (--stable-ids);
    R for each library package is made from that AAR's R.txt with the linked ids;
 3. copies the sources that are in the build (all but R and the files in EXCLUDES_FILE) to BUILD_DIR/sources;
 4. builds the native stand-in stubs/native into BUILD_DIR/native;
 5. tells Robolectric where the manifest and the resources are.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
out, excludes_file, framework = (os.path.abspath(a) for a in sys.argv[1:4])
src = os.path.join(root, 'src/main/java')
res = os.path.join(root, 'src/main/res')
manifest = os.path.join(root, 'src/main/AndroidManifest.xml')
PACKAGE = 'com.velmevik'
# the hand-written R classes stay out of the compile: aapt2 makes R, these give the ids it keeps
HAND_WRITTEN_R = ['com/velmevik/R.java', 'androidx/recyclerview/R.java']


def run(*cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('failed: ' + ' '.join(cmd[:3]))
    return r.stdout


def skip_entry(name):
    return (name == 'META-INF/MANIFEST.MF' or name.endswith('module-info.class')
            or name.startswith('META-INF/versions/') or name.endswith('/'))


def unpack_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for e in z.namelist():
            if not skip_entry(e):
                z.extract(e, dest)


def unpack_aars():
    """Returns {aar name: unpacked folder} for the program's AARs; test-only AARs go to test-classes."""
    main = sorted(os.listdir(os.path.join(out, 'aars/main')))
    test = [a for a in sorted(os.listdir(os.path.join(out, 'aars/test'))) if a not in main]
    folders = {}
    for kind, names, classes in (('main', main, 'classes'), ('test', test, 'test-classes')):
        for name in names:
            aar = os.path.join(out, 'aars', kind, name)
            folder = os.path.join(out, 'aar', name[:-4])
            stamp = os.path.join(folder, '.unpacked')
            if not os.path.exists(stamp):
                shutil.rmtree(folder, ignore_errors=True)
                with zipfile.ZipFile(aar) as z:
                    z.extractall(folder)
                jars = [os.path.join(folder, 'classes.jar')]
                libs = os.path.join(folder, 'libs')
                if os.path.isdir(libs):
                    jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
                for j in jars:
                    if os.path.exists(j):
                        unpack_jar(j, os.path.join(out, classes))
                open(stamp, 'w').close()
            if kind == 'main':
                folders[name[:-4]] = folder
    return folders


def stable_ids():
    """aapt2 --stable-ids lines from the hand-written R classes."""
    lines = []
    for rel in HAND_WRITTEN_R:
        text = re.sub(r'/\*.*?\*/|//[^\n]*', '', open(os.path.join(src, rel), encoding='utf-8').read(), flags=re.S)
        for typ, body in re.findall(r'static final class (\w+)\s*\{(.*?)\}', text, flags=re.S):
            for name, value in re.findall(r'(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)', body):
                if typ == 'style':
                    name = name.replace('_', '.')
                lines.append(f'{PACKAGE}:{typ}/{name} = 0x{int(value, 0):08x}')
    path = os.path.join(out, 'stable-ids.txt')
    open(path, 'w').write('\n'.join(sorted(set(lines))) + '\n')
    return path


def compile_res(name, folder, dest):
    if not os.path.isdir(folder) or not os.listdir(folder):
        return None
    if os.path.exists(dest) and name != 'app':
        return dest
    if os.path.exists(dest):
        os.remove(dest)
    run('aapt2', 'compile', '--dir', folder, '-o', dest)
    return dest


def read_symbols(path):
    """R.txt: {(type, name): (javatype, value)}"""
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def library_r(folders, linked):
    """R for each AAR package, with the ids the link gave, compiled into classes."""
    gen = os.path.join(out, 'generated/library-r')
    shutil.rmtree(gen, ignore_errors=True)
    sources = []
    packages = {}
    for name, folder in folders.items():
        rtxt = os.path.join(folder, 'R.txt')
        mf = os.path.join(folder, 'AndroidManifest.xml')
        if not os.path.exists(rtxt) or not os.path.exists(mf):
            continue
        pkg = re.search(r'package="([^"]+)"', open(mf, encoding='utf-8').read()).group(1)
        if pkg == PACKAGE:
            continue
        packages.setdefault(pkg, set()).update(read_symbols(rtxt).keys())
    for pkg, keys in packages.items():
        by_type = {}
        for typ, name in sorted(keys):
            if (typ, name) in linked:
                by_type.setdefault(typ, []).append((name,) + linked[(typ, name)])
        body = []
        for typ, fields in sorted(by_type.items()):
            body.append(f'  public static final class {typ} {{')
            for name, jtype, value in fields:
                value = value.replace(' ', '') if jtype == 'int[]' else value
                body.append(f'    public static {jtype} {name} = {value};')
            body.append('  }')
        path = os.path.join(gen, pkg.replace('.', '/'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, 'w').write(f'package {pkg};\n\npublic final class R {{\n' + '\n'.join(body) + '\n}\n')
        sources.append(path)
    if sources:
        listing = os.path.join(out, 'library-r.txt')
        open(listing, 'w').write('\n'.join(sources))
        run('javac', '-nowarn', '-d', os.path.join(out, 'classes'), '@' + listing)


def resources(folders):
    os.makedirs(os.path.join(out, 'res'), exist_ok=True)
    zips = [z for z in (compile_res(n, os.path.join(f, 'res'), os.path.join(out, 'res', n + '.zip'))
                        for n, f in sorted(folders.items())) if z]
    app = compile_res('app', res, os.path.join(out, 'res', 'app.zip'))
    gen = os.path.join(out, 'generated/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt2', 'link', '-o', os.path.join(out, 'resources.apk'), '-I', framework,
           '--manifest', manifest, '--auto-add-overlay', '--no-version-vectors',
           '--java', gen, '--output-text-symbols', os.path.join(out, 'R.txt'),
           '--stable-ids', stable_ids()]
    for z in zips + ([app] if app else []):
        cmd += ['-R', z]
    run(*cmd)
    library_r(folders, read_symbols(os.path.join(out, 'R.txt')))


def sync_sources():
    left_out = set(HAND_WRITTEN_R)
    if os.path.exists(excludes_file):
        left_out |= {l.strip() for l in open(excludes_file) if l.strip() and not l.startswith('#')}
    dest = os.path.join(out, 'sources')
    wanted = set()
    for d, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), src)
            if rel not in left_out and re.search(r'\.(java|kt)$', f) and not re.search(r'\.\d+\.(java|kt)$', f):
                wanted.add(rel)
    for d, _, files in os.walk(dest):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), dest)
            if rel not in wanted:
                os.remove(os.path.join(d, f))
    # the stand-in for the ICMP library that no registry serves compiles with the program
    stub = os.path.join(root, 'stubs/icmp4a')
    for d, _, files in os.walk(stub):
        for f in files:
            if re.search(r'\.(java|kt)$', f):
                wanted.add(os.path.relpath(os.path.join(d, f), stub))
    for rel in wanted:
        a = os.path.join(src, rel)
        if not os.path.exists(a):
            a = os.path.join(stub, rel)
        b = os.path.join(dest, rel)
        if not os.path.exists(b) or open(a, 'rb').read() != open(b, 'rb').read():
            os.makedirs(os.path.dirname(b), exist_ok=True)
            shutil.copyfile(a, b)


def native():
    javac = os.path.realpath(shutil.which('javac'))
    java_home = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(javac))
    inc = os.path.join(java_home, 'include')
    os.makedirs(os.path.join(out, 'native'), exist_ok=True)
    run('gcc', '-shared', '-fPIC', '-O2', '-I', inc, '-I', os.path.join(inc, 'linux'),
        os.path.join(root, 'stubs/native/myapplication.c'), '-o', os.path.join(out, 'native/libmyapplication.so'))


def robolectric_config():
    d = os.path.join(out, 'test-classes/com/android/tools')
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'test_config.properties'), 'w').write(
        f'android_merged_manifest={manifest}\n'
        f'android_resource_apk={os.path.join(out, "resources.apk")}\n'
        f'android_custom_package={PACKAGE}\n')


for d in ('classes', 'test-classes'):
    os.makedirs(os.path.join(out, d), exist_ok=True)
# the program's classes of an earlier build go, so that a file left out leaves no class behind
for d in ('com/velmevik', 'com/marsounjan'):
    shutil.rmtree(os.path.join(out, 'classes', d), ignore_errors=True)
folders = unpack_aars()
resources(folders)
sync_sources()
native()
robolectric_config()
