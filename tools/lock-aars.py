#!/usr/bin/env python3
"""Flattens the Android dependency graph into android-deps/pom.xml (a lock file).

Maven's own resolution of AndroidX / Play services POMs fails (exact-range clashes, AAR dependencies
listed without <type>aar</type>, nearest-wins). This walks the POMs itself, keeps the highest version
asked for, reads each artifact's real packaging, and writes every artifact explicitly with
<exclusions>*:*</exclusions>, between the BEGIN LOCK / END LOCK markers.

usage: python3 tools/lock-aars.py android-deps/direct-deps.txt android-deps/pom.xml
direct-deps.txt: 'g:a:v' (direct), 'pin g:a:v' (force a version), 'exclude g:a' (leave out).
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

REPO = os.path.expanduser("~/.m2/repository")
SKIP = {"org.jetbrains.kotlin:kotlin-stdlib-common"}


def vkey(v):
    m = re.match(r"([\d.]*\d)?[.\-]?(.*)", v)
    nums = [int(x) for x in (m.group(1) or "0").split(".")]
    nums += [0] * (5 - len(nums))
    q = re.match(r"([a-zA-Z]*)(\d*)", m.group(2))
    rank = {"": 0, "dev": -4, "alpha": -3, "a": -3, "beta": -2, "b": -2, "rc": -1, "cr": -1}.get(q.group(1).lower(), 1)
    return nums, rank, int(q.group(2) or 0), m.group(2)


def pom_path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")


def fetch(gavs):
    """Fetches POMs (with parents and imports) through one throwaway Maven build; returns the missing ones."""
    todo = [x for x in gavs if not os.path.exists(pom_path(*x))]
    missing = set()
    while todo:
        deps = "".join(
            f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>"
            "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
            for g, a, v in todo)
        with tempfile.TemporaryDirectory() as d:
            with open(os.path.join(d, "pom.xml"), "w") as f:
                f.write("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
                        "<groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version><packaging>pom</packaging>"
                        f"<dependencies>{deps}</dependencies></project>")
            r = subprocess.run(["mvn", "-q", "-B", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"],
                               capture_output=True, text=True)
        if r.returncode == 0:
            break
        out = r.stdout + r.stderr
        bad = {(g, a, v) for g, a, v in todo if f"{g}:{a}:pom:{v}" in out}
        if not bad:
            sys.exit("mvn failed:\n" + r.stdout[-3000:] + r.stderr[-3000:])
        missing |= bad
        todo = [x for x in todo if x not in bad]
    return missing


class Pom:
    cache = {}

    @classmethod
    def load(cls, g, a, v):
        key = (g, a, v)
        if key not in cls.cache:
            cls.cache[key] = None
            cls.cache[key] = Pom(g, a, v)
        return cls.cache[key]

    def __init__(self, g, a, v):
        path = pom_path(g, a, v)
        if not os.path.exists(path):
            fetch([(g, a, v)])
        # a BOM that a library imports but the registry no longer serves only loses its version floors
        root = ET.parse(path).getroot() if os.path.exists(path) else ET.Element("project")
        for el in root.iter():
            el.tag = el.tag.split("}")[-1]
        self.root = root
        self.packaging = (root.findtext("packaging") or "jar").strip()
        self.parent = None
        p = root.find("parent")
        if p is not None:
            self.parent = Pom.load(p.findtext("groupId").strip(), p.findtext("artifactId").strip(),
                                   p.findtext("version").strip())
        self.props = dict(self.parent.props) if self.parent else {}
        self.props.update({"project.groupId": g, "project.artifactId": a, "project.version": v,
                           "pom.version": v, "version": v, "project.parent.version": self.parent and self.parent.props["project.version"] or v})
        for el in root.findall("properties/*"):
            self.props[el.tag] = (el.text or "").strip()
        self.managed = dict(self.parent.managed) if self.parent else {}
        for d in root.findall("dependencyManagement/dependencies/dependency"):
            dg, da, dv = (self.sub(d.findtext(t) or "") for t in ("groupId", "artifactId", "version"))
            if (d.findtext("scope") or "").strip() == "import":
                imp = Pom.load(dg, da, dv)
                for k, val in imp.managed.items():
                    self.managed.setdefault(k, val)
            else:
                self.managed[f"{dg}:{da}"] = dv

    def sub(self, s):
        for _ in range(5):
            s = re.sub(r"\$\{([^}]+)\}", lambda m: self.props.get(m.group(1), m.group(0)), s)
        return s.strip()

    def deps(self):
        out = []
        for d in self.root.findall("dependencies/dependency"):
            scope = (d.findtext("scope") or "compile").strip()
            if scope not in ("compile", "runtime") or (d.findtext("optional") or "").strip() == "true":
                continue
            g, a = self.sub(d.findtext("groupId")), self.sub(d.findtext("artifactId"))
            v = self.sub(d.findtext("version") or self.managed.get(f"{g}:{a}", ""))
            m = re.match(r"[\[(]([^,\])]*)", v)
            if m:
                v = m.group(1).strip() or re.sub(r"[\[\]()]", "", v).split(",")[-1].strip()
            if v and "${" not in v:
                out.append((g, a, v))
        return out


def main():
    direct, pins, excludes = [], {}, set()
    for line in open(sys.argv[1]):
        line = line.split("#")[0].strip()
        if not line:
            continue
        if line.startswith("pin "):
            g, a, v = line[4:].strip().split(":")
            pins[f"{g}:{a}"] = v
        elif line.startswith("exclude "):
            excludes.add(line[8:].strip())
        else:
            direct.append(tuple(line.split(":")))
    chosen = {}
    walked = set()
    for g, a, v in direct:
        ga = f"{g}:{a}"
        if ga not in chosen or vkey(v) > vkey(chosen[ga]):
            chosen[ga] = v
    chosen.update(pins)
    missing = set()
    while True:
        todo = [(ga.split(":")[0], ga.split(":")[1], v) for ga, v in chosen.items() if (ga, v) not in walked]
        if not todo:
            break
        missing = {m for m in missing | fetch(todo) if not os.path.exists(pom_path(*m))}
        for g, a, v in todo:
            walked.add((f"{g}:{a}", v))
            if (g, a, v) in missing:
                continue
            for dg, da, dv in Pom.load(g, a, v).deps():
                dga = f"{dg}:{da}"
                if dga in excludes or dga in SKIP or dga in pins:
                    continue
                if dga not in chosen or vkey(dv) > vkey(chosen[dga]):
                    chosen[dga] = dv
    live_missing = [m for m in missing if chosen.get(f"{m[0]}:{m[1]}") == m[2]]
    if live_missing:
        sys.exit("not served (add a pin line): " + ", ".join(":".join(m) for m in sorted(live_missing)))
    rows = []
    for ga in sorted(chosen):
        g, a = ga.split(":")
        v = chosen[ga]
        pk = Pom.load(g, a, v).packaging
        typ = {"aar": "aar", "pom": "pom"}.get(pk, "jar")
        if f"{g}:{a}-android" in chosen or f"{g}:{a}-jvm" in chosen:
            typ = "pom"  # a Kotlin Multiplatform root: metadata only, its platform artifact carries the classes
        rows.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                    f"<type>{typ}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                    f"</exclusion></exclusions></dependency>")
    text = open(sys.argv[2]).read()
    text = re.sub(r"(<!-- BEGIN LOCK -->).*(    <!-- END LOCK -->)", lambda m: m.group(1) + "\n" + "\n".join(rows) + "\n" + m.group(2),
                  text, flags=re.S)
    open(sys.argv[2], "w").write(text)
    print(f"{len(rows)} artifacts locked")


if __name__ == "__main__":
    main()
