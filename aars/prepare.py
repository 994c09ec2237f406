#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied, merges their classes, and runs Debian's aapt (aapt 1).

Usage: prepare.py <app src/main> <target dir>
Writes into the target dir:
  android-libs.jar, android-test-libs.jar  the classes of aar/*.aar and test-aar/*.aar
  generated-r/                            R.java for the app and for every library package
  resources.ap_                           the resource apk that Robolectric loads
  test-config/com/android/tools/test_config.properties
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGES = ["com.cyvonor.app", "im.crisp.client"]

main_dir, target = (os.path.abspath(a) for a in sys.argv[1:3])
res_root = os.path.join(target, "res")


def aapt1_res(src, dest):
    """Copies an AAR's res/ so that aapt 1 reads it: no -v30+ folders, ids as items,
    "@+id/" in layouts, no format= on android: attrs in styleables."""
    for folder in os.listdir(src):
        if re.search(r"-v(3\d|[4-9]\d)\b", folder):
            continue
        for name in os.listdir(os.path.join(src, folder)):
            os.makedirs(os.path.join(dest, folder), exist_ok=True)
            path = os.path.join(src, folder, name)
            out = os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                              lambda tag: re.sub(r'\s*format="[^"]*"', "", tag.group(0)), text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(out, "w", encoding="utf-8").write(text)


def unpack(aars, jar_name):
    """Merges the classes of the given AARs into one jar; returns (res dirs, packages)."""
    res_dirs, packages, seen = [], [], set()
    with zipfile.ZipFile(os.path.join(target, jar_name), "w") as merged:
        for aar in sorted(aars):
            name = os.path.basename(aar)[:-4]
            with zipfile.ZipFile(aar) as z:
                manifest = z.read("AndroidManifest.xml").decode("utf-8")
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
                jars = [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]
                for inner in jars:
                    with zipfile.ZipFile(z.open(inner)) as classes:
                        for entry in classes.namelist():
                            if entry.endswith("/") or entry in seen or entry.startswith("META-INF/"):
                                continue
                            seen.add(entry)
                            merged.writestr(entry, classes.read(entry))
                if any(n.startswith("res/") and not n.endswith("/") for n in z.namelist()):
                    raw = os.path.join(target, "unpacked", name)
                    z.extractall(raw, [n for n in z.namelist() if n.startswith("res/")])
                    res_dirs.append(os.path.join(res_root, name))
                    aapt1_res(os.path.join(raw, "res"), res_dirs[-1])
    return res_dirs, packages


shutil.rmtree(res_root, ignore_errors=True)
lib_res, lib_packages = unpack(glob.glob(os.path.join(target, "aar", "*.aar")), "android-libs.jar")
unpack(glob.glob(os.path.join(target, "test-aar", "*.aar")), "android-test-libs.jar")

gen = os.path.join(target, "generated-r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "resources.ap_")
manifest = os.path.join(main_dir, "AndroidManifest.xml")
extra = [p for p in APP_PACKAGES[1:] + lib_packages if p != APP_PACKAGES[0]]
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-J", gen, "-F", apk,
           "--custom-package", APP_PACKAGES[0], "--extra-packages", ":".join(sorted(set(extra)))]
for res in [os.path.join(main_dir, "res")] + lib_res:
    command += ["-S", res]
subprocess.run(command, check=True)

config = os.path.join(target, "test-config", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
            % (apk, manifest, APP_PACKAGES[0]))
