#!/usr/bin/env python3
"""Build step (maven-antrun, generate-sources): puts the classes of the AARs and jars that
maven-dependency-plugin copied to target/aars on the class path, and links the app's resources
with the libraries' through one run of Debian's aapt, as Android's build does.
Usage: android.py BASEDIR TARGET"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base, target = sys.argv[1], sys.argv[2]
aars, classes = os.path.join(target, "aars"), os.path.join(target, "classes")


def unzip_classes(jar, into):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("module-info.class") or name.startswith("META-INF/versions/") or name.endswith(".SF"):
                continue
            if not name.endswith("/"):
                z.extract(name, into)


# Attributes of the android: namespace that this framework-res (API 29) knows; aapt v1 fails on others.
dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True).stdout
known = set(re.findall(r"android:attr/(\w+)", dump))


def fix_res(src, dst):
    shutil.copytree(src, dst)
    for path in glob.glob(os.path.join(dst, "**", "*.xml"), recursive=True):
        text = original = open(path, encoding="utf-8").read()
        text = re.sub(r"<id name=", '<item type="id" name=', text)
        text = re.sub(r'<(item|attr) name="android:(\w+)"[^>]*?(/>|>.*?</\1>)',
                      lambda m: "" if m.group(2) not in known else m.group(0), text, flags=re.S)
        text = re.sub(r'\sandroid:(\w+)="[^"]*"', lambda m: "" if m.group(1) not in known else m.group(0), text)
        if text != original:
            open(path, "w", encoding="utf-8").write(text)


packages, res_dirs = [], []
shutil.rmtree(os.path.join(target, "aar-res"), ignore_errors=True)
for aar in sorted(glob.glob(os.path.join(aars, "*.aar"))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aars, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    # Robolectric's own androidx.test:monitor belongs to the tests' class path only.
    into = os.path.join(target, "test-classes") if name == "test-monitor" else classes
    for jar in glob.glob(os.path.join(out, "classes.jar")) + glob.glob(os.path.join(out, "libs", "*.jar")):
        unzip_classes(jar, into)
    if name == "test-monitor":
        continue
    has_res = os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res"))
    if has_res or os.path.isfile(os.path.join(out, "R.txt")):
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    if has_res:
        res_dirs.append(os.path.join(target, "aar-res", name))
        fix_res(os.path.join(out, "res"), res_dirs[-1])
for jar in glob.glob(os.path.join(aars, "*.jar")):
    unzip_classes(jar, classes)

generated = os.path.join(target, "generated-sources", "r")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-S", os.path.join(base, "src/main/res")]
for res in res_dirs:
    command += ["-S", res]
command += ["-A", os.path.join(base, "src/main/assets"), "-I", FRAMEWORK, "-J", generated,
            "--extra-packages", ":".join(sorted(set(packages))), "-F", os.path.join(target, "resources.ap_")]
os.makedirs(generated, exist_ok=True)
subprocess.run(command, check=True)
# The app's own R.java is checked in; aapt's copy of it must not be compiled twice.
os.remove(os.path.join(generated, "com", "ixbevia", "android", "R.java"))
