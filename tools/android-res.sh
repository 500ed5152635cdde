#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; exec-maven-plugin runs this in generate-sources
# after maven-dependency-plugin copied the AARs to target/aar-files/{main,all}:
#   1. unpack every AAR; classes.jar (+ libs/*.jar) of main AARs go into target/classes, of
#      test-only AARs into target/test-classes, so kotlinc, javac and surefire see them
#   2. rewrite the AARs' res/ into what Debian's aapt (v1, Android 10) accepts
#   3. aapt: app res + library res -> target/resources.ap_ + the app's R.java; library R classes
#      from each AAR's R.txt with the app's final ids; ResTypeIds for public.xml type ids
#   4. write com/android/tools/test_config.properties for Robolectric (binary resources mode)
# Assets: target/merged-assets = src/main/assets + node_modules/vconsole/dist/vconsole.min.js (npm
# package "vconsole", installed by the pom's npm-ci step), for aapt and Robolectric alike.
# Usage: android-res.sh BASEDIR OUTDIR [FRAMEWORK [API [PROJECT_PACKAGES]]]
#   FRAMEWORK: framework-res.apk (default, Debian's, API 29) or an org.robolectric:android-all
#   jar whose resources.arsc aapt v1 can read (android-all 14 = API 34; 15 is too new for aapt v1)
#   API: the framework's API level; res dirs for newer API levels (-v30 ...) are dropped
#   PROJECT_PACKAGES: colon-separated packages of this project whose R the code imports; each gets
#   an R with the app's own resources (those of src/main/res) and the app's ids
# Needs: aapt (apt-get install -y aapt android-framework-res), unzip, perl, java.
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}
FRAMEWORK_API=${4:-29}
PROJECT_PACKAGES=${5:-}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$OUT/merged-assets
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
TOOLS=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)

command -v aapt >/dev/null || { echo "android-res.sh: aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install -y android-framework-res)" >&2; exit 1; }
if [[ "$FRAMEWORK" == *.jar ]]; then # aapt -I wants an apk: resources.arsc + AndroidManifest.xml
  rm -rf "$OUT/framework-apk" && mkdir -p "$OUT/framework-apk"
  unzip -q -o "$FRAMEWORK" resources.arsc AndroidManifest.xml -d "$OUT/framework-apk"
  (cd "$OUT/framework-apk" && "${JAVA%java}jar" --create --no-manifest -0 --file ../framework.apk resources.arsc AndroidManifest.xml)
  FRAMEWORK=$OUT/framework.apk
fi

AAR_DIR=$OUT/aar                 # unpacked AARs
GEN=$OUT/generated-sources/aapt  # R.java
APK=$OUT/resources.ap_
rm -rf "$AAR_DIR" "$GEN"
mkdir -p "$AAR_DIR" "$GEN" "$OUT/classes" "$OUT/test-classes"

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(pkg_of "$MANIFEST")

rm -rf "$APP_ASSETS" && mkdir -p "$APP_ASSETS"
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$APP_ASSETS/"
cp "$BASEDIR/node_modules/vconsole/dist/vconsole.min.js" "$APP_ASSETS/"

# ---- 1. unpack AARs ---------------------------------------------------------------------
res_args=()
lib_r=()
shopt -s nullglob
for aar in "$OUT"/aar-files/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$AAR_DIR/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$OUT/aar-files/main/$name.aar" ]; then classes=$OUT/classes; else classes=$OUT/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    unzip -q -o "$jar" -d "$classes"
  done
  rm -f "$classes/module-info.class" "$classes/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # a library needs its own R class when it declares resources (R.txt lists them)
  if [ -s "$dir/R.txt" ]; then
    p=$(pkg_of "$dir/AndroidManifest.xml")
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && lib_r+=("$p=$dir/R.txt")
  fi
done

# the project's own packages: a symbols list of the resources declared in src/main/res
if [ -n "$PROJECT_PACKAGES" ]; then
  own=$OUT/aapt-own-names.txt
  { find "$APP_RES" -type f | sed 's|.*/||; s|\..*||'
    grep -rhoE '(name="[A-Za-z0-9_.]+"|@\+id/[A-Za-z0-9_]+)' "$APP_RES" | sed 's|name="||; s|"||; s|@+id/||; s|\.|_|g'
  } | sort -u > "$own"
  IFS=: read -ra pp <<< "$PROJECT_PACKAGES"
  for p in "${pp[@]}"; do lib_r+=("$p=own:$own"); done
fi

# ---- 2. make library res acceptable to aapt v1 ---------------------------------------------
# the framework attributes aapt can resolve (API 29 with Debian's framework-res.apk)
known_attrs=$OUT/aapt-framework-attrs.txt
aapt dump resources "$FRAMEWORK" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$known_attrs"

# Resource dirs for newer API levels than the framework's (values-v31, color-v31 with API 29)
# reference framework resources that aapt cannot resolve: drop them (the fallbacks stay).
find "$AAR_DIR" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' | while read -r d; do
  v=$(basename "$d" | sed -n 's/.*-v\([0-9][0-9]*\)\(-.*\)\{0,1\}$/\1/p')
  if [ -n "$v" ] && [ "$v" -gt "$FRAMEWORK_API" ]; then rm -rf "$d"; fi
done

perl - "$known_attrs" "$AAR_DIR" <<'PERL'
# Rewrites aapt2-only syntax into aapt v1 syntax, in place:
#  <id name="x"/>                    -> <item type="id" name="x"/>
#  <macro name="m">v</macro>, @macro/m  -> v substituted (macros removed)
#  <dimen name="d">30%</dimen>       -> <item type="dimen" format="fraction" name="d">30%</item>
#  <attr format=".." name="android:a"/> -> format dropped (aapt v1: "already defined")
#  android:a unknown to the framework -> <item> and XML attributes removed; in
#                                       declare-styleable replaced by a local attr android_a
#  "@id/x" in layouts etc.           -> "@+id/x" (aapt v1 rejects forward references)
use strict; use warnings; use File::Find;
my ($attrs_file, $root) = @ARGV;
open my $a, '<', $attrs_file or die; my %known = map { chomp; ($_ => 1) } <$a>; close $a;
my @files; find(sub { push @files, $File::Find::name if /\.xml$/ && $File::Find::name =~ m{/res/} }, $root);
my (%text, %macro, %stub);
for my $f (@files) { local $/; open my $h, '<', $f or die "$f: $!"; $text{$f} = <$h>; close $h; }
for my $f (@files) {
  next unless $f =~ m{/res/values[^/]*/};
  while ($text{$f} =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}sg) { $macro{$1} = $2; }
}
for my $k (keys %macro) {
  for (1..10) { last unless $macro{$k} =~ s{\@macro/([\w.]+)}{$macro{$1} // die "unknown macro $1"}ge; }
}
my $unknown = sub { my $n = shift; return !$known{$n}; };
for my $f (@files) {
  my $s = $text{$f}; my $orig = $s;
  if ($f =~ m{/res/values[^/]*/}) {
    $s =~ s{[ \t]*<macro\s+name="[^"]+"\s*>.*?</macro>[ \t]*\n?}{}sg;
    $s =~ s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    $s =~ s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    $s =~ s{<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
    $s =~ s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
    $s =~ s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;
    # keep R.styleable.Foo_android_x (library code reads it): a local attr "android_x" gives the
    # field the same name; XML never sets it, as on a device older than that attribute
    $s =~ s{<attr\s+name="android:(\w+)"\s*/>}{$unknown->($1) ? do { $stub{$1} = 1; "<attr name=\"android_$1\"/>" } : $&}ge;
    $s =~ s{<item\s+name="android:(\w+)"\s*>.*?</item>}{$unknown->($1) ? "" : $&}sge;
  } else {
    $s =~ s{\s+android:(\w+)="[^"]*"}{$unknown->($1) ? "" : $&}ge;
    $s =~ s{"\@id/}{"\@+id/}g;
  }
  $s =~ s{\@macro/([\w.]+)}{exists $macro{$1} ? $macro{$1} : die "unknown macro $1 in $f"}ge;
  if ($s ne $orig) { open my $h, '>', $f or die; print $h $s; close $h; }
}
if (%stub) {
  mkdir "$root/_aapt1_stubs"; mkdir "$root/_aapt1_stubs/res"; mkdir "$root/_aapt1_stubs/res/values";
  open my $h, '>', "$root/_aapt1_stubs/res/values/attrs.xml" or die;
  print $h "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n";
  print $h "    <attr name=\"android_$_\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n" for sort keys %stub;
  print $h "</resources>\n"; close $h;
}
PERL

[ -d "$AAR_DIR/_aapt1_stubs/res" ] && res_args+=(-S "$AAR_DIR/_aapt1_stubs/res")

# ---- 3. aapt ------------------------------------------------------------------------------
# public.xml may pin ids with aapt2's type numbering (anim = 0x7f01...), which aapt v1 refuses
# ("First type is not attr!"): ResTypeIds swaps the type byte for aapt and back afterwards.
APP_RES_COPY=$OUT/aapt-app-res
rm -rf "$APP_RES_COPY" && cp -r "$APP_RES" "$APP_RES_COPY"
"$JAVA" "$TOOLS/ResTypeIds.java" prepare "$APP_RES_COPY" "$OUT/aapt-type-perm.txt"

aapt_args=(package -f -m --auto-add-overlay
  -M "$MANIFEST" -I "$FRAMEWORK" -J "$GEN" -F "$APK"
  -S "$APP_RES_COPY" "${res_args[@]}" -A "$APP_ASSETS")
rm -rf "$OUT/aapt-symbols" && mkdir -p "$OUT/aapt-symbols"
aapt "${aapt_args[@]}" --output-text-symbols "$OUT/aapt-symbols"

# R classes of the libraries: the names their R.txt lists, with the app's final ids
# (smaller than aapt --extra-packages, which copies the whole app R into every package)
perl - "$OUT/aapt-symbols/R.txt" "$GEN" "${lib_r[@]}" <<'PERL'
use strict; use warnings; use File::Path qw(make_path);
my ($app, $gen, @libs) = @ARGV;
my %val;
open my $h, '<', $app or die "$app: $!";
while (<$h>) { chomp; $val{"$2 $3"} = [$1, $4] if /^(int(?:\[\])?) (\w+) (\w+) (.*)$/; }
close $h;
my %seen;
for my $lib (@libs) {
  my ($pkg, $rtxt) = split /=/, $lib, 2;
  next if $seen{$pkg}++;
  my %types;
  my %own;
  if ($rtxt =~ s/^own://) { # a project package: the app's own names, from the app table
    open my $o, '<', $rtxt or die "$rtxt: $!"; %own = map { chomp; ($_ => 1) } <$o>; close $o;
    $rtxt = $app;
  }
  open my $r, '<', $rtxt or die "$rtxt: $!";
  while (<$r>) {
    next unless /^int(?:\[\])? (\w+) (\w+) /;
    next if %own && !$own{$2} && !($1 eq 'styleable' && $2 =~ /^([^_]+)_/ && $own{$1});
    my $v = $val{"$1 $2"} or next; # not in the app table (e.g. dropped API 30+ resource)
    my $init = $v->[0] eq 'int' ? $v->[1] : do { (my $a = $v->[1]) =~ s/^\{/{ /; $a };
    $types{$1}{$2} = "public static final $v->[0] $2 = $init;";
  }
  close $r;
  (my $dir = "$gen/$pkg") =~ s{\.}{/}g;
  make_path($dir);
  open my $o, '>', "$dir/R.java" or die;
  print $o "/* generated by android-res.sh from R.txt */\npackage $pkg;\n\npublic final class R {\n  private R() {}\n";
  for my $t (sort keys %types) {
    print $o "  public static final class $t {\n    private $t() {}\n";
    print $o "    $types{$t}{$_}\n" for sort keys %{$types{$t}};
    print $o "  }\n";
  }
  print $o "}\n";
  close $o;
}
PERL
"$JAVA" "$TOOLS/ResTypeIds.java" apply "$OUT/aapt-type-perm.txt" "$APK" "$GEN"

# ---- 4. Robolectric test config -------------------------------------------------------------
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$APP_ASSETS
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: $(ls "$OUT"/aar-files/all/*.aar | wc -l) AARs, ${#lib_r[@]} library R classes, $(du -k "$APK" | cut -f1) KiB resource apk"
