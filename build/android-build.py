#!/usr/bin/env python3
"""Android steps of the Maven build (run by maven-antrun in generate-sources).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aar-files/{main,test}: their
   classes.jar and libs/*.jar go into target/classes (test AARs: target/test-classes), so that
   kotlinc, javac, surefire and exec see them without class-path tricks.
2. Rewrites the few aapt2-only constructs of the AARs' res folders that Debian's aapt (v1) rejects.
3. Links the sources listed in build/include/*.txt into target/included-src (the build's source root), and
   the tests into target/included-test-src.
4. Runs aapt: com.zendelix.hohetauern.R (also as com.zendelix.skyline.R) and target/resources.ap_,
   the resource APK that Robolectric reads (named in test-classes/com/android/tools/test_config.properties).
5. Writes one small R class per library package, with the ids that aapt gave in the app's R.txt.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, 'target')
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
EXTRA_PACKAGES = ['com.zendelix.skyline']


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(T, 'aars', name)
    stamp = os.path.join(dest, '.unpacked')
    if os.path.exists(stamp):
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    shutil.rmtree(os.path.join(dest, 'jni'), ignore_errors=True)
    jars = [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar'))
    for i, jar in enumerate(j for j in jars if os.path.exists(j)):
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith('/'):
                    continue
                target = entry
                if entry.startswith('META-INF/') and entry.endswith('.kotlin_module'):
                    target = f'META-INF/{name}-{i}.kotlin_module'
                elif entry.startswith('META-INF/') and not entry.startswith('META-INF/services/'):
                    continue
                path = os.path.join(classes_dir, target)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as out:
                    out.write(z.read(entry))
    fix_res(os.path.join(dest, 'res'))
    open(stamp, 'w').close()
    return dest


def fix_res(res):
    """aapt v1 cannot read some aapt2 syntax of newer AARs."""
    if not os.path.isdir(res):
        return
    files = glob.glob(os.path.join(res, '*', '*.xml'))
    macros = {}
    for f in files:
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2)
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                     r'<item type="dimen" format="fraction" name="\1">\2</item>', new)

        def strip_format(styleable):
            return re.sub(r'<attr [^>]*name="android:[^>]*>',
                          lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), styleable.group(0))
        new = re.sub(r'<declare-styleable.*?</declare-styleable>', strip_format, new, flags=re.S)
        if os.path.basename(os.path.dirname(f)).startswith('layout'):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def link_sources():
    """Links the listed sources into <build>/included-src and the tests into <build>/included-test-src.

    A list line names a path under src/main/java (a folder means every file under it, ** globs work);
    `!path` leaves a file out; `!test:path` leaves a test under src/test/java out (every other test is built);
    a list's exclusions apply when the list is in the build.
    """
    roots = {'': os.path.join(ROOT, 'src', 'main', 'java'), 'test:': os.path.join(ROOT, 'src', 'test', 'java')}
    chosen, dropped = {'': [], 'test:': [roots['test:']]}, set()
    # INCLUDE_LISTS=utils,sdk-core,sdk-knot narrows the build to some lists while others are being mended;
    # lists in build/include/pending/ join only when named there (INCLUDE_LISTS='*,pending/knot*')
    lists = set()
    for pattern in os.environ.get('INCLUDE_LISTS', '*').split(','):
        lists.update(glob.glob(os.path.join(ROOT, 'build', 'include', pattern.strip() + '.txt')))
    for listing in sorted(lists.union(glob.glob(os.path.join(ROOT, 'build', 'include', '*.txt')))):
        for line in open(listing, encoding='utf-8'):
            line = line.split('#', 1)[0].strip()
            if not line:
                continue
            exclude = line.startswith('!')
            line = line.lstrip('!')
            kind = 'test:' if line.startswith('test:') else ''
            if listing not in lists or (kind and not exclude):
                continue
            pattern = os.path.join(roots[kind], line[len(kind):])
            for p in glob.glob(pattern, recursive=True):
                (dropped.update if exclude else chosen[kind].extend)(source_files(p))
    # a file that a pending list in the build names builds even where another list leaves it out
    dropped -= {f for listing in lists if os.sep + 'pending' + os.sep in listing for line in open(listing, encoding='utf-8') for f in [os.path.join(roots[''], line.split('#', 1)[0].strip())] if os.path.isfile(f)}
    # the files and `test:` files of a pending knot-<area> list build only while that list is in the build
    # (a list outside pending/ may name such a file itself: then it builds)
    named = {f for listing in lists for line in open(listing, encoding='utf-8')
             for f in [os.path.join(roots[''], line.split('#', 1)[0].strip())] if os.path.isfile(f)}
    for listing in set(glob.glob(os.path.join(ROOT, 'build', 'include', 'pending', 'knot-*.txt'))) - lists:
        for line in open(listing, encoding='utf-8'):
            line = line.split('#', 1)[0].strip()
            if line and not line.startswith('!'):
                kind = 'test:' if line.startswith('test:') else ''
                for p in glob.glob(os.path.join(roots[kind], line[len(kind):]), recursive=True):
                    dropped.update(f for f in source_files(p) if f not in named)
    for kind, out in (('', 'included-src'), ('test:', 'included-test-src')):
        out = os.path.join(T, out)
        shutil.rmtree(out, ignore_errors=True)
        for f in dict.fromkeys(f for p in chosen[kind] for f in source_files(p)):
            package = os.path.dirname(os.path.relpath(f, roots[kind]))
            if f in dropped or (kind and 'INCLUDE_LISTS' in os.environ and not os.path.isdir(os.path.join(T, 'included-src', package))):
                continue  # a narrowed build builds the tests of the packages it holds
            link = os.path.join(out, os.path.relpath(f, roots[kind]))
            os.makedirs(os.path.dirname(link), exist_ok=True)
            os.symlink(f, link)


def source_files(path):
    files = [path] if os.path.isfile(path) else glob.glob(os.path.join(path, '**', '*'), recursive=True)
    return [f for f in files if f.endswith(('.kt', '.java')) and os.path.isfile(f)]


def package_of(manifest):
    m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
    return m.group(1) if m else None


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { ... }'."""
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(aar_dirs, app_symbols, out):
    by_package = {}
    for d in aar_dirs:
        rtxt, manifest = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
        if not (os.path.exists(rtxt) and os.path.exists(manifest)):
            continue
        pkg = package_of(manifest)
        if pkg and pkg != 'com.zendelix.hohetauern':
            by_package.setdefault(pkg, {}).update(read_symbols(rtxt))
    for pkg, symbols in by_package.items():
        if not symbols:
            continue
        types = {}
        for (rtype, name), (jtype, value) in sorted(symbols.items()):
            jtype, value = app_symbols.get((rtype, name), (jtype, value))
            if jtype == 'int[]':
                value = 'new int[] ' + value
            types.setdefault(rtype, []).append(f'    public static {jtype} {name} = {value};')
        body = ''.join(f'  public static final class {t} {{\n' + '\n'.join(lines) + '\n  }\n'
                       for t, lines in sorted(types.items()))
        text = f'package {pkg};\n\npublic final class R {{\n{body}}}\n'
        write_if_changed(os.path.join(out, *pkg.split('.'), 'R.java'), text)


def write_if_changed(path, text):
    if os.path.exists(path) and open(path, encoding='utf-8').read() == text:
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w', encoding='utf-8').write(text)


def standin_certificate():
    """The stand-in API server's TLS key (stubs/server) and a trust store holding its certificate."""
    d = os.path.join(T, 'standin')
    store, trust, cert = (os.path.join(d, n) for n in ('server.p12', 'truststore.p12', 'server.crt'))
    if os.path.exists(trust):
        return
    os.makedirs(d, exist_ok=True)
    keytool = ['keytool', '-noprompt', '-storetype', 'PKCS12']
    subprocess.run(keytool + ['-genkeypair', '-alias', 'standin', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
                              '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost,ip:127.0.0.1',
                              '-keystore', store, '-storepass', 'standin'], check=True)
    subprocess.run(['keytool', '-exportcert', '-rfc', '-alias', 'standin', '-keystore', store, '-storepass', 'standin',
                    '-file', cert], check=True)
    subprocess.run(keytool + ['-importcert', '-alias', 'standin', '-file', cert, '-keystore', trust,
                              '-storepass', 'standin'], check=True)


def main():
    main_classes, test_classes = os.path.join(T, 'classes'), os.path.join(T, 'test-classes')
    aar_dirs = [unpack(a, main_classes) for a in sorted(glob.glob(os.path.join(T, 'aar-files', 'main', '*.aar')))]
    for a in sorted(glob.glob(os.path.join(T, 'aar-files', 'test', '*.aar'))):
        unpack(a, test_classes)
    link_sources()
    standin_certificate()

    r_out, rtxt_dir, tmp = os.path.join(T, 'generated-sources', 'r'), os.path.join(T, 'r-txt'), os.path.join(T, 'r-tmp')
    for d in (rtxt_dir, tmp):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK_RES,
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for d in aar_dirs:
        res = os.path.join(d, 'res')
        if os.path.isdir(res) and os.listdir(res):
            cmd += ['-S', res]
    cmd += ['--extra-packages', ':'.join(EXTRA_PACKAGES), '-J', tmp, '--output-text-symbols', rtxt_dir,
            '-F', os.path.join(T, 'resources.ap_')]
    if subprocess.run(cmd).returncode != 0:
        sys.exit('aapt failed')
    for f in glob.glob(os.path.join(tmp, '**', 'R.java'), recursive=True):
        write_if_changed(os.path.join(r_out, os.path.relpath(f, tmp)), open(f, encoding='utf-8').read())
    write_library_r(aar_dirs, read_symbols(os.path.join(rtxt_dir, 'R.txt')), r_out)
    # Robolectric 4.18 reads the manifest, the resource APK and the R package from here
    write_if_changed(os.path.join(test_classes, 'com', 'android', 'tools', 'test_config.properties'),
                     f"android_merged_manifest={os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')}\n"
                     f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n"
                     "android_custom_package=com.zendelix.hohetauern\n")


if __name__ == '__main__':
    main()
