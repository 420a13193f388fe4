#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources): puts the classes of every AAR on the
class path (Maven never does), and runs Debian's aapt over the app's and the AARs' resources.

Usage: aar.py <project dir> <build dir>
- <build>/aar/main/*.aar (compile scope) -> classes into <build>/classes; test-scope AARs -> <build>/test-classes.
- src/main/AndroidManifest.xml + src/main/res + each AAR's res/ -> aapt -> <build>/resources.ap_, the AARs'
  R classes into <build>/generated-sources/r (the app keeps its own R.java files), and Robolectric's
  com/android/tools/test_config.properties in <build>/test-classes."""
import os, re, shutil, subprocess, sys, zipfile

project, build = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar_dir, out_dir):
    """Extracts classes.jar and libs/*.jar of each AAR into out_dir, once per AAR version."""
    if not os.path.isdir(aar_dir):
        return
    os.makedirs(out_dir, exist_ok=True)
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        aar = os.path.join(aar_dir, name)
        stamp = os.path.join(out_dir, "META-INF", "aar", name + ".stamp")
        if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
            continue
        with zipfile.ZipFile(aar) as z:
            jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            for jar in jars:
                tmp = os.path.join(build, "aar", "tmp.jar")
                with open(tmp, "wb") as f:
                    f.write(z.read(jar))
                with zipfile.ZipFile(tmp) as j:
                    for entry in j.namelist():
                        if entry.endswith("/"):
                            continue
                        target = entry
                        if entry.startswith("META-INF/") and entry.endswith(".kotlin_module"):
                            # Kotlin finds top-level functions through these: keep one per artifact.
                            target = "META-INF/" + name[:-4] + "-" + os.path.basename(entry)
                        elif entry.startswith("META-INF/"):
                            continue
                        path = os.path.join(out_dir, target)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        with open(path, "wb") as f:
                            f.write(j.read(entry))
                os.remove(tmp)
        os.makedirs(os.path.dirname(stamp), exist_ok=True)
        open(stamp, "w").close()


def high_api(folder):
    m = re.search(r"-v(\d+)(-|$)", folder)
    return m is not None and int(m.group(1)) >= 30


def library_res(aar_dir):
    """Extracts each AAR's res/ in a form aapt v1 reads; returns [(package, res dir)] of AARs with resources."""
    libs = []
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        out = os.path.join(build, "aar", "res", name[:-4])
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            rtxt = z.read("R.txt").decode("utf-8") if "R.txt" in z.namelist() else ""
            res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not rtxt.strip():
                continue
            shutil.rmtree(out, ignore_errors=True)
            for entry in res:
                folder = entry.split("/")[1]
                if high_api(folder):
                    continue
                data = z.read(entry)
                if entry.endswith(".xml") and folder.startswith("values"):
                    text = data.decode("utf-8")
                    text = re.sub(r"<id name=", '<item type="id" name=', text)
                    text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
                    data = text.encode("utf-8")
                path = os.path.join(out, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
        libs.append((package, os.path.join(out, "res")))
    return libs


def resources():
    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    if not os.path.exists(manifest):
        return
    libs = library_res(os.path.join(build, "aar", "main"))
    scratch = os.path.join(build, "aar", "r")
    shutil.rmtree(scratch, ignore_errors=True)
    os.makedirs(scratch)
    apk = os.path.join(build, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-S", os.path.join(project, "src", "main", "res")]
    for _, res in libs:
        if os.path.isdir(res):
            cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-J", scratch, "--extra-packages", ":".join(p for p, _ in libs), "-F", apk]
    subprocess.run(cmd, check=True)
    # The app's own R.java files stand in src/main/java; keep only the libraries' R classes.
    generated = os.path.join(build, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    for package, _ in libs:
        rel = os.path.join(*package.split("."), "R.java")
        os.makedirs(os.path.dirname(os.path.join(generated, rel)), exist_ok=True)
        shutil.copy(os.path.join(scratch, rel), os.path.join(generated, rel))
    config = os.path.join(build, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                f"android_custom_package=com.ralsavia.tv\n")


unpack_classes(os.path.join(build, "aar", "main"), os.path.join(build, "classes"))
unpack_classes(os.path.join(build, "aar", "test"), os.path.join(build, "test-classes"))
resources()
