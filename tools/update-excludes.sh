#!/usr/bin/env bash
# Developer tool: recomputes the compiler plugin's excludes in pom.xml. Compiles every file under
# src/main/java (with R and stubs/), drops each file that fails, and repeats until the rest
# compiles; the dropped files become the <excludes> list. Run `mvn -q generate-sources` first.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
cp="target/classes:$(cat target/cp.txt)"
work=$(mktemp -d)
find src/main/java -name '*.java' | sort > "$work/all"
: > "$work/excl"
while true; do
  comm -23 "$work/all" <(sort "$work/excl") > "$work/incl"
  find target/generated-sources/r stubs -name '*.java' >> "$work/incl"
  mkdir -p "$work/out"
  javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -cp "$cp" -d "$work/out" @"$work/incl" > "$work/err" 2>&1 || true
  grep -oE '^src/main/java/[^:]+\.java' "$work/err" | sort -u > "$work/new" || true
  grep -E '^(stubs|target)/[^:]+\.java:[0-9]+: error' "$work/err" && { echo "stubs or R do not compile"; exit 1; }
  [ -s "$work/new" ] || break
  cat "$work/new" >> "$work/excl"
done
python3 - "$work/excl" <<'PY'
import re, sys
files = sorted(l.strip()[len('src/main/java/'):] for l in open(sys.argv[1]) if l.strip())
pom = open('pom.xml').read()
body = ''.join('                        <exclude>%s</exclude>\n' % f for f in files)
pom = re.sub(r'(<excludes>\n(?:\s*<!--.*-->\n)?)(?:\s*<exclude>.*</exclude>\n)*', lambda m: m.group(1) + body, pom)
open('pom.xml', 'w').write(pom)
print(len(files), 'files excluded')
PY
rm -rf "$work"
