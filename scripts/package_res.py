#!/usr/bin/env python3
"""Packages src/main/res, assets and the manifest with aapt v1 so that resource ids equal R.java's.

Generates, into <target>/generated-res, a values/public.xml pinning every resource that res defines
to its R.java id, and the id items R.java names; runs aapt against Debian's framework-res.apk; writes
Robolectric's test_config.properties into <target>/test-classes. aapt's own R.java is not used.
Usage: package_res.py <target dir>
"""
import os
import re
import subprocess
import sys
import xml.etree.ElementTree as ET

MAIN = "src/main"
RES = MAIN + "/res"
R_JAVA = MAIN + "/java/com/app/waiguo/R.java"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "string-array": "array", "integer-array": "array", "array": "array", "attr": "attr",
              "bool": "bool", "integer": "integer", "plurals": "plurals"}


def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = m.group(2)
    return ids


def defined():
    found = set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(RES, folder)):
            path = os.path.join(RES, folder, name)
            if kind != "values":
                found.add((kind, name.split(".")[0]))
            if name.endswith(".xml"):
                text = open(path, encoding="utf-8").read()
                found.update(("id", n) for n in re.findall(r"@\+id/(\w+)", text))
            if kind == "values":
                for el in ET.parse(path).getroot().iter():
                    name_attr = el.get("name")
                    if el.tag == "item" and el.get("type"):
                        found.add((el.get("type"), name_attr))
                    elif el.tag in VALUE_TAGS and name_attr and not name_attr.startswith("android:"):
                        found.add((VALUE_TAGS[el.tag], name_attr))
    return found


def main():
    target = sys.argv[1]
    ids = r_ids()
    present = defined() | {key for key in ids if key[0] == "id"}
    gen = os.path.join(target, "generated-res", "values")
    os.makedirs(gen, exist_ok=True)
    with open(os.path.join(gen, "public.xml"), "w", encoding="utf-8") as out:
        out.write("<resources>\n")
        for kind, name in sorted(key for key in ids if key[0] == "id"):
            out.write('  <item type="id" name="%s"/>\n' % name)
        for (kind, name), value in sorted(ids.items()):
            if (kind, name) in present:
                out.write('  <public type="%s" name="%s" id="%s"/>\n' % (kind, name, value))
        out.write("</resources>\n")
    apk = os.path.join(target, "waiguo.ap_")
    subprocess.run(["aapt", "package", "-f", "--auto-add-overlay", "-M", MAIN + "/AndroidManifest.xml",
                    "-S", RES, "-S", os.path.dirname(gen), "-A", MAIN + "/assets", "-I", FRAMEWORK,
                    "-F", apk], check=True)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as out:
        out.write("android_resource_apk=%s\n" % os.path.abspath(apk))
        out.write("android_merged_manifest=%s\n" % os.path.abspath(MAIN + "/AndroidManifest.xml"))
        out.write("android_merged_assets=%s\n" % os.path.abspath(MAIN + "/assets"))
        out.write("android_custom_package=com.app.waiguo\n")


if __name__ == "__main__":
    main()
