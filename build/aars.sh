#!/usr/bin/env bash
# Unpacks the AARs that build/aars copied to its target/aar: their classes go to that module's
# target/classes (so the app module has them on its class path), and their resources are
# rewritten for Debian's aapt 1, which build/resources.sh links. SmartRefreshLayout's classes
# name the old support library: build/Jetify.java points them at androidx.
set -euo pipefail
cd "$(dirname "$0")/aars/target"
mkdir -p classes
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar/x/$name
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  case "$name" in refresh-layout-*)
    java -cp "tools/*" ../../Jetify.java "$dir/classes.jar" "$dir/classes-androidx.jar"
    mv "$dir/classes-androidx.jar" "$dir/classes.jar" ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
      s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
      s{<attr\b([^>]*)>}{my $a=$1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; "<attr$a>"}ge;
      s{(<declare-styleable\b.*?</declare-styleable>)}{ my $b=$1; my %s; $b =~ s/(<attr\b[^>]*?name="([^"]*)"[^>]*\/>)/$s{$2}++ ? "" : $1/ge; $b }gse;
    ' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  fi
  touch "$dir/.done"
done
