#!/usr/bin/env python3
"""Does the Android part of the Maven build, which Maven has no plugin for here.

Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into
target/classes, androidx.test's into target/test-classes), links the app's, Capacitor's and the
AARs' resources with Debian's aapt into R classes and target/resources.ap_, and writes the
test_config.properties through which Robolectric finds that apk and the manifest.
Usage: android_resources.py CAPACITOR_SRC_MAIN (run from the project's root).
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = "0x01010647"  # android:lStar, API 31: aapt1 links against API 29 and doesn't know it


def unpack_jar(jar, into):
    with zipfile.ZipFile(jar) as archive:
        for name in archive.namelist():
            if name.endswith(".class"):
                archive.extract(name, into)


def unpack_aar(aar, root):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(root, name)
    with zipfile.ZipFile(aar) as archive:
        archive.extractall(out)
    classes = "target/test-classes" if name.startswith("monitor-") else "target/classes"
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            unpack_jar(jar, classes)
    return out


def fix_values(res):
    """Rewrites what aapt1 rejects in AAR values: <id name/> and the lStar attribute."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def package_of(manifest):
    with open(manifest, encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def restore_lstar(r_java):
    """Puts android:lStar back into R.styleable.ColorStateListItem, which androidx.core reads."""
    with open(r_java, encoding="utf-8") as f:
        text = f.read()
    array = re.search(r"(int\[\] ColorStateListItem\s*=\s*\{)([^}]*)\}", text)
    if not array or LSTAR in array.group(2):
        return
    ids = [v.strip() for v in array.group(2).split(",") if v.strip()]
    at = sum(1 for v in ids if int(v, 16) < int(LSTAR, 16))
    ids.insert(at, LSTAR)
    text = text[:array.start(2)] + ", ".join(ids) + text[array.end(2):]

    def shift(match):
        index = int(match.group(2))
        return match.group(1) + str(index + 1 if index >= at else index)

    text = re.sub(r"(int ColorStateListItem_\w+\s*=\s*)(\d+)", shift, text)
    text = re.sub(r"(\n(\s*)public static (final )?int ColorStateListItem_android_alpha\s*=\s*\d+;)",
                  r"\1\n\2public static \3int ColorStateListItem_android_lStar = " + str(at) + ";",
                  text, count=1)
    with open(r_java, "w", encoding="utf-8") as f:
        f.write(text)


def main():
    capacitor = sys.argv[1]
    root = "target/aar"
    shutil.rmtree(root, ignore_errors=True)
    os.makedirs("target/classes", exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob("target/aars/*.aar")):
        out = unpack_aar(aar, root)
        res = os.path.join(out, "res")
        if os.path.isdir(res):
            fix_values(res)
            res_dirs.append(res)
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(package_of(os.path.join(out, "AndroidManifest.xml")))

    assets = "target/assets"
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(capacitor, "assets"), assets)
    shutil.copytree("src/main/assets", assets, dirs_exist_ok=True)

    generated = "target/generated-sources/aapt"
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-S", os.path.join(capacitor, "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-A", assets, "-I", FRAMEWORK, "-J", generated,
                "--custom-package", "com.getcapacitor.android",
                "--extra-packages", ":".join(packages), "-F", "target/resources.ap_"]
    subprocess.run(command, check=True)
    for r_java in glob.glob(os.path.join(generated, "**", "R.java"), recursive=True):
        restore_lstar(r_java)

    config = "target/test-classes/com/android/tools"
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.abspath("target/resources.ap_"))
        f.write("android_custom_package=cloud.dorrobex.walkietalkie\n")


if __name__ == "__main__":
    main()
