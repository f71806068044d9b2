#!/bin/bash
# Copies src/main/java to the folder given, less every first-commit file that build/left-out.txt
# names (one path or bash glob a line, relative to src/main/java; '#' starts a comment).
# The compilers read that copy: the sources themselves stay where they are.
set -euo pipefail
shopt -s globstar nullglob
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$out" && mkdir -p "$out" && cp -r "$base/src/main/java/." "$out/"
cd "$out"
while read -r line; do
  line=${line%%#*}; line=${line%"${line##*[![:space:]]}"}
  [ -n "$line" ] || continue
  for f in $line; do rm -rf "$f"; done
done < "$base/build/left-out.txt"
find . -type d -empty -delete
