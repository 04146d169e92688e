"""Writes public.xml pinning every resource aapt's R.txt lists at the id the given R.java files give it."""
import glob, re, sys
# R names turn a style's dots into underscores; public.xml wants the real name.
real = {n.replace(".", "_"): n for f in glob.glob("src/main/res/values*/*.xml") + glob.glob("target/aar-res/*/values*/*.xml")
        for n in re.findall(r'<style name="([^"]+)"', open(f, encoding="utf-8").read())}
defined = set()
for line in open(sys.argv[1]):
    parts = line.split()
    if len(parts) >= 3 and parts[1] != "styleable":
        defined.add((parts[1], parts[2]))
pins = {}
for path in sys.argv[2:]:
    kind = None
    for line in open(path):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
        if m and kind not in ("styleable", "attr", "anim") and (kind, m.group(1)) in defined:
            pins[(kind, m.group(1))] = int(m.group(2), 0)
print("<resources>")
for (kind, name), value in sorted(pins.items()):
    name = real.get(name, name) if kind == "style" else name
    if kind == "id":  # this aapt takes a public id only where a values file defines it too
        print(f'  <item type="id" name="{name}"/>')
    print(f'  <public type="{kind}" name="{name}" id="0x{value:08x}"/>')
print("</resources>")
