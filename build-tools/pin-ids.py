#!/usr/bin/env python3
"""Keeps src/main/res/values/public.xml (and ids.xml) in step with the committed R.java.

Every resource that src/main/res defines and whose name R.java holds is pinned to R.java's id, so the
packaged resource table matches the ids compiled into the code. An id that a layout or menu creates
with @+id and that R.java names is declared in values/ids.xml, as aapt needs for a pinned id.
Run it after adding or removing resources: python3 build-tools/pin-ids.py
"""
import os, re

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
res = os.path.join(root, "src/main/res")
r_java = open(os.path.join(root, "src/main/java/com/tortavio/pdfcreator/R.java")).read()
ids = {}
for block in re.finditer(r"class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"public static int (\w+) = (\d+);", block.group(2)):
        ids[(block.group(1), name)] = int(value)

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "integer": "integer", "plurals": "plurals",
              "array": "array", "string-array": "array", "integer-array": "array", "style": "style"}
defined, created_ids, xml_names = set(), set(), {}
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for file in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, file)
        if kind == "values":
            if file in ("public.xml", "ids.xml"):
                continue
            text = open(path).read()
            for tag, name in re.findall(r"<([\w-]+)\s+name=\"([^\"]+)\"", text):
                if tag in VALUE_TAGS:
                    defined.add((VALUE_TAGS[tag], name.replace(".", "_")))
                    xml_names[(VALUE_TAGS[tag], name.replace(".", "_"))] = name
            for name in re.findall(r"<item\s+type=\"id\"\s+name=\"([^\"]+)\"", text):
                created_ids.add(name)
        else:
            defined.add((kind, file.split(".")[0]))
            if file.endswith(".xml"):
                created_ids.update(re.findall(r"@\+id/(\w+)", open(path, errors="replace").read()))
declared = sorted(n for n in created_ids if ("id", n) in ids)
with open(os.path.join(res, "values/ids.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build-tools/pin-ids.py -->\n<resources>\n')
    out.writelines(f'    <item type="id" name="{n}"/>\n' for n in declared)
    out.write("</resources>\n")
defined.update(("id", n) for n in declared)
pinned = sorted((ids[key], key) for key in defined if key in ids)
with open(os.path.join(res, "values/public.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by build-tools/pin-ids.py: R.java\'s ids -->\n<resources>\n')
    for value, (kind, name) in pinned:
        out.write(f'    <public type="{kind}" name="{xml_names.get((kind, name), name)}" id="0x{value:08x}"/>\n')
    out.write("</resources>\n")
print(f"pinned {len(pinned)} resources, declared {len(declared)} ids")
