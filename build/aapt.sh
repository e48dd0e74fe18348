#!/usr/bin/env bash
# Unpacks the support library's AARs (their classes onto the class path, their res to aapt),
# then makes R and the resource package with Debian's aapt.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(); packages=()
for aar in "$aars"/main/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$aars"/test/*.aar; do
  [ -f "$aars/main/${aar##*/}" ] && continue
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
# The tracks' placeholder assets: two one-second tones in each screen's asset folder, made here
# so that no binary file is kept in the sources.
assets=$target/assets
mkdir -p "$assets"
python3 - "$assets" <<'PY'
import math, os, struct, sys, wave
folders = ["Audio569150/playlist_0", "Audio569760/playlist_1", "Audio569794/playlist_2",
           "Audio569805/playlist_3", "Audio569815/playlist_4", "Audio569829/playlist_5"]
for n, folder in enumerate(folders):
    os.makedirs(os.path.join(sys.argv[1], folder), exist_ok=True)
    for tone in (1, 2):
        hz = 330 + 55 * n + 110 * (tone - 1)
        with wave.open(os.path.join(sys.argv[1], folder, "tone%d.wav" % tone), "wb") as w:
            w.setparams((1, 2, 8000, 0, "NONE", "not compressed"))
            w.writeframes(b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * hz * i / 8000)))
                                   for i in range(8000)))
PY
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -A "$assets" -0 mp3 -0 wav -0 ogg \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
