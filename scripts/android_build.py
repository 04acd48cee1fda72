#!/usr/bin/env python3
"""The Android build steps that no Maven plugin does here (run by pom.xml at generate-sources).

Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path, packages
src/main/res with the libraries' res/ through Debian's aapt, writes each library's R class with
the final ids, and writes the file through which Robolectric finds the app. The app's own R.java
is the one in src/main/java; res/values/public.xml pins its ids, and this checks that they match.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
MAIN = os.path.join(BASE, "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_ONLY = ("monitor-", "espresso-idling-resource-")


def unpack(path, dest, skip=lambda name: False):
    with zipfile.ZipFile(path) as z:
        for name in z.namelist():
            if not name.endswith("/") and not skip(name):
                z.extract(name, dest)


def fix_values(text):
    """aapt v1 predates some of the newer AARs' resource syntax."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)

    def styleable(m):
        seen = set()

        def attr(a):
            name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if name in seen and a.group(0).endswith("/>"):
                return ""
            seen.add(name)
            if name.startswith("android:"):
                return re.sub(r'\s+format="[^"]*"', "", a.group(0))
            return a.group(0)

        return re.sub(r"<attr\b[^>]*>", attr, m.group(0))

    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def fix_res(src, dest):
    """Copies one library's res/ to dest with the fixes aapt v1 needs."""
    macros = {}
    for f in glob.glob(os.path.join(src, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value.strip()
    for folder in sorted(os.listdir(src)):
        v = re.search(r"-v(\d+)$", folder)
        if v and int(v.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, os.path.join(dest, folder, name))
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            for _ in range(3):
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
            text = re.sub(r'\s+android:lStar="[^"]*"|<attr name="android:lStar"\s*/>', "", text)
            if folder.startswith("values"):
                text = fix_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(dest, folder, name), "w", encoding="utf-8").write(text)


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { values }'."""
    symbols = []
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return symbols


def write_library_r(package, symbols, final, out_dir):
    classes = {}
    for kind, rtype, name, value in symbols:
        classes.setdefault(rtype, {})[name] = (kind, final.get((rtype, name), value))
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(classes):
        lines.append("  public static final class %s {" % rtype)
        for name, (kind, value) in sorted(classes[rtype].items()):
            lines.append("    public static %s %s = %s;" % (kind, name, value))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(out_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    aar_root = os.path.join(TARGET, "aar")
    res_dirs, libraries = [], {}
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(aar_root, name)
        if not os.path.isdir(out):
            unpack(aar, out)
            classes = os.path.join(TARGET, "test-classes" if name.startswith(TEST_ONLY) else "classes")
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.exists(jar):
                    unpack(jar, classes, lambda n: n == "META-INF/MANIFEST.MF")
            if os.path.isdir(os.path.join(out, "res")):
                fix_res(os.path.join(out, "res"), os.path.join(out, "res-fixed"))
        if os.path.isdir(os.path.join(out, "res-fixed")):
            res_dirs.append(os.path.join(out, "res-fixed"))
        r_txt = os.path.join(out, "R.txt")
        manifest = os.path.join(out, "AndroidManifest.xml")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) and not name.startswith(TEST_ONLY):
            package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
            libraries.setdefault(package, []).extend(read_symbols(r_txt))

    symbols_dir = os.path.join(TARGET, "aapt-symbols")
    os.makedirs(symbols_dir, exist_ok=True)
    os.makedirs(os.path.join(TARGET, "aapt-r"), exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-I", FRAMEWORK,
               "-S", os.path.join(MAIN, "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-J", os.path.join(TARGET, "aapt-r"), "--output-text-symbols", symbols_dir,
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    final = {(rtype, name): value for _, rtype, name, value in read_symbols(os.path.join(symbols_dir, "R.txt"))}
    r_dir = os.path.join(TARGET, "generated-sources", "android-r")
    shutil.rmtree(r_dir, ignore_errors=True)
    for package, symbols in libraries.items():
        if package != "com.example.courierapp":
            write_library_r(package, symbols, final, r_dir)

    # The shipped R.java is compiled, not aapt's: every id it gives must be the one aapt assigned.
    shipped = open(os.path.join(MAIN, "java", "com", "example", "courierapp", "R.java"), encoding="utf-8").read()
    wrong = []
    for block in re.finditer(r"class (\w+) \{(.*?)\n    \}", shipped, re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", block.group(2)):
            got = final.get((block.group(1), name))
            if got is not None and int(got, 16) != int(value):
                wrong.append("%s.%s: R.java %s, aapt %s" % (block.group(1), name, value, got))
    if wrong:
        sys.exit("res/values/public.xml does not pin these as R.java gives them:\n" + "\n".join(wrong))

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, "w", encoding="utf-8").write(
        "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.courierapp\n"
        % (os.path.join(MAIN, "AndroidManifest.xml"), os.path.join(TARGET, "resources.ap_")))


if __name__ == "__main__":
    main()
