#!/bin/sh
# The Android build steps Maven lacks: unpacks the aars, makes R and the resource apk with aapt,
# and builds the native voice client's stand-in (stubs/jni) for this machine.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native
res="-S src/main/res"; pkgs=""
for a in $T/aars/*.aar; do
    d=${a%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J $T/generated-sources/r -F $T/app.ap_
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/jni/HxTeamSpeakJni.c \
    -o $T/native/libcom_aldenex_www_weiqianbi_HxTeamSpeakJni.so
